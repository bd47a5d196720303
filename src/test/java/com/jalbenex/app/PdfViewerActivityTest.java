/*
 * Drives PdfViewerActivity under Robolectric with a four-page PDF made by PDFBox and a saved page
 * of 1. The @Before method builds a fresh activity for each test. The tests then work it through
 * the tools popup (page label, progress bar and four buttons), the menu and back keys, and
 * pausing. They read the outcome from the popup's views, the started intents and the page kept in
 * the default preferences.
 */
package com.jalbenex.app;

import static com.jalbenex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    ActivityController<PdfViewerActivity> controller;

    // A four-page book, opened as the library opens it;
    @Before
    public void open() throws Exception {
        // The book is written to the app's files folder, and that same path goes in appDataFolder,
        // so the fn extra names a file the activity can find there.
        File folder = app().getFilesDir();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < 4; i++) pdf.addPage(new PDPage());
            pdf.save(new File(folder, "book-9.pdf"));
        }
        // The saved-page key is scbv- plus the ei extra, 9. The first test expects currentPage 1
        // from this value, and the back and pause tests read the page back from the same key.
        prefs().edit().putInt("scbv-9", 1).commit();
        Intent intent = new Intent(app(), PdfViewerActivity.class).putExtra("appDataFolder", folder.getPath())
                .putExtra("tokenId", "tk1").putExtra("ei", "9").putExtra("fn", "book-9.pdf").putExtra("tp", "4").putExtra("bt", "کتاب آزمایشی");
        controller = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        idle();
    }

    /**
     * With tp 4 the label counts only the pages after the cover: page 1 reads "1 / 3", page 3
     * reads "3 / 3", and page 0 reads "جلد".
     */
    static String pageText(PdfViewerActivity a) {
        return ((TextView) a.bookToolsPopup.getContentView().findViewById(R.id.tv_read_percent)).getText().toString();
    }

    // The popup's buttons: previous, next, open with, share;
    static void press(PdfViewerActivity a, int button) {
        ((ViewGroup) ((ViewGroup) a.bookToolsPopup.getContentView()).getChildAt(2)).getChildAt(button).performClick();
    }

    @Test
    public void opensAtSavedPageWithToolsButtonAndPageBorders() {
        PdfViewerActivity a = controller.get();
        assertEquals(4, a.pdfView.getPageCount());
        assertEquals(1, a.currentPage);
        assertTrue(a.bookToolsButtonPopup.isShowing());

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        a.pdfView.layout(0, 0, 100, 200);
        a.pdfView.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        assertEquals(7, drawn.getLinePaintHistoryCount());
        assertEquals(799f, drawn.getDrawnLine(0).stopY, 0f);
    }

    @Test
    public void toolsPopupTurnsAndJumpsPagesOpensWithAndShares() {
        PdfViewerActivity a = controller.get();
        ((ViewGroup) a.bookToolsButtonPopup.getContentView()).getChildAt(0).performClick();
        assertTrue(a.bookToolsPopup.isShowing());
        ProgressBar progress = a.bookToolsPopup.getContentView().findViewById(R.id.pb_read_percent);
        // Page 1 of the three after the cover shows 33 on the bar. Going back twice from page 2
        // lands on the cover, where the bar shows 1, not 0.
        assertEquals("1 / 3", pageText(a));
        assertEquals(33, progress.getProgress());
        press(a, 1);
        assertEquals("2 / 3", pageText(a));
        press(a, 0);
        press(a, 0);
        assertEquals("جلد", pageText(a));
        assertEquals(1, progress.getProgress());

        // The bar needs a 200-pixel width before the touch. A press at x 200, its right end, jumps
        // to the last page, 3.
        progress.layout(0, 0, 200, 20);
        progress.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 5, 0));
        assertEquals(3, a.currentPage);
        assertEquals("3 / 3", pageText(a));

        press(a, 2);
        Intent openWith = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", openWith.getType());
        assertTrue(openWith.getData().getPath().endsWith("book-9.pdf"));
        // Sharing closes the popup, then starts a chooser whose text holds the bt title and a link
        // for book 9.
        press(a, 3);
        assertFalse(a.bookToolsPopup.isShowing());
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("کتاب آزمایشی"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://bargeno.example/go/b9"));
    }

    @Test
    public void menuKeyTogglesPopupBackClosesItThenSavesPageAndClearsCache() throws Exception {
        PdfViewerActivity a = controller.get();
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(a.bookToolsPopup.isShowing());
        press(a, 1);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The menu key opened the popup and button 1 moved to page 2. This first back press only
        // closes the popup, and the activity keeps running.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.bookToolsPopup.isShowing() || a.isFinishing());

        // cacheDir is a path string. A file is put in it so the check below proves the folder is
        // removed even when it is not empty.
        File cached = new File(a.cacheDir, "page.png");
        assertTrue(cached.createNewFile());
        // The second back press, with no popup open, saves page 2 and removes the cache folder.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, prefs().getInt("scbv-9", 0));
        assertFalse(new File(a.cacheDir).exists());
    }

    @Test
    public void pauseSavesThePage() {
        PdfViewerActivity a = controller.get();
        a.pdfView.jumpTo(3);
        controller.pause();
        assertEquals(3, prefs().getInt("scbv-9", 0));
    }
}
