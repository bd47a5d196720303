// Stand-in for the PDF view library (a renderer, not rebuilt here): it reads the file's page count
// with PDFBox, keeps the current page, reports page changes on load and on each jump, and hands its
// canvas to the draw listener when it draws; it draws no page content itself.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

import unnamed.PageChangeListener;
import unnamed.PageDrawListener;

public class PDFView extends View {
    private int pageCount;
    private int currentPage;
    private PageChangeListener pageChangeListener;
    private PageDrawListener pageDrawListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    // Jumps to a page within the file's pages;
    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (pageChangeListener != null) pageChangeListener.onPageChanged(currentPage, pageCount);
        invalidate();
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageDrawListener != null) pageDrawListener.onPageDraw(canvas, getWidth(), getHeight(), currentPage);
    }

    public class Configurator {
        private File file;
        private int defaultPage;

        Configurator(File file) {
            this.file = file;
        }

        // Swipe direction: a rendering option, nothing to do without pages drawn;
        public Configurator a(boolean swipeHorizontal) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(PageChangeListener listener) {
            pageChangeListener = listener;
            return this;
        }

        public Configurator onDraw(PageDrawListener listener) {
            pageDrawListener = listener;
            return this;
        }

        // Loads the file and opens it at the default page;
        public void load() {
            try (PDDocument document = Loader.loadPDF(file)) {
                pageCount = document.getNumberOfPages();
            } catch (IOException e) {
                pageCount = 0;
            }
            PDFView.this.jumpTo(defaultPage);
        }
    }
}
