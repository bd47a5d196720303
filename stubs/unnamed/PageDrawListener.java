// Part of the PDF view stand-in (see com.github.barteksc.pdfviewer.PDFView).
package unnamed;

import android.graphics.Canvas;

public interface PageDrawListener {
    void onPageDraw(Canvas canvas, float pageWidth, float pageHeight, int page);
}
