// Part of the PDF view stand-in (see com.github.barteksc.pdfviewer.PDFView).
package unnamed;

public interface PageChangeListener {
    void onPageChanged(int page, int pageCount);
}
