/*
 * Shows one PDF from the app's data folder full screen and remembers the reading position per book
 * in default shared preferences under scbv- plus the book id. onCreate reads the book id, page
 * count and file location from the launching intent, then loadPdf opens the file at the saved page
 * and posts a small floating button that opens a tools popup with a progress bar and page label.
 * The page buttons and the progress bar jump pages, capped at maxAllowedPage when restrictPages is
 * set, and onPageChanged keeps currentPage in step. The position is saved on pause and on back,
 * and back also deletes the cache folder made in onCreate.
 */
package com.jalbenex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.lang.reflect.Method;

import unnamed.AppUtils;
import unnamed.PageChangeListener;
import unnamed.PageDrawListener;

public class PdfViewerActivity extends Activity implements PageDrawListener, PageChangeListener {

    PDFView pdfView;
    Intent intent;
    PopupWindow bookToolsPopup = null;
    PopupWindow bookToolsButtonPopup = null;
    SharedPreferences prefs;
    /**
     * lastPage is the zero-based index of the final page, the tp extra minus one; currentPage
     * follows the viewer through onPageChanged.
     */
    int bookId, lastPage, currentPage, maxAllowedPage;
    String dataFolder;
    String appVersion, cacheDir;
    boolean restrictPages;

    void loadPdf () {

        // A missing key means a first opening, which starts at page 0.
        currentPage = prefs.getInt("scbv-" + bookId, 0);

        pdfView
                .fromFile(new File(intent.getStringExtra("appDataFolder"), intent.getStringExtra("fn")))
                .a(false)
                .defaultPage(currentPage)
                .onPageChange(this)
                .onDraw(this)
                .load();

        // Posting defers the popup until the layout is attached to a window, since
        // PopupWindow.showAtLocation needs the window token.
        findViewById(R.id.activity_pdf_viewer).post(new Runnable() {
            @Override
            public void run() {
                showBookToolsButton();
            }
        });

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        currentPage = page;
    }

    /**
     * Draws black borders for every page on the shared canvas, shifting x left by position page
     * widths so the lines sit on the page column. Example: position 2, pageWidth 500, pageHeight
     * 800 and 4 pages give left -999, right -501, vertical lines from y 1 to 3199, and horizontal
     * lines at 1, 799, 1601, 2399 and 3199.
     */
    @Override
    public void onPageDraw(Canvas canvas, float pageWidth, float pageHeight, int position) {

        Paint p = new Paint();
        p.setColor(Color.BLACK);

        float left = 1.0f + position * -1.0f * pageWidth;
        float right = position * -1.0f * pageWidth + pageWidth - 1.0f;

        float top = 1;
        float bottom2 = position * pageHeight + 1;
        float bottom3 = (position + 1) * pageHeight - 1;

        float visibleCanvasHeight = pdfView.getPageCount() * pageHeight;

        // page borders
        canvas.drawLine(left, top, left, visibleCanvasHeight - 1, p);
        canvas.drawLine(right, top, right, visibleCanvasHeight - 1, p);

        canvas.drawLine(left, top, right, top, p);

        for (int i = 0; i < position - 1 && i < pdfView.getPageCount(); i++) {
            float y = (i + 1) * pageHeight - 1;
            canvas.drawLine(left, y, right, y, p);
        }

        canvas.drawLine(left, bottom2, right, bottom2, p);
        canvas.drawLine(left, bottom3, right, bottom3, p);

        for (int i = position + 1; i < pdfView.getPageCount(); i++) {
            float y = (i + 1) * pageHeight - 1;
            canvas.drawLine(left, y, right, y, p);
        }

    }


    /**
     * Depth-first, so each directory is emptied before its own delete, which fails on a non-empty
     * folder.
     */
    void deleteRecursive(File dir){
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }

        if (dir.exists()) {
            dir.delete();
        }
    }

    void saveCurrentPage() {
        int currentPageToSave = currentPage;
        // Near the limit the saved page steps back one: with maxAllowedPage 10, page 9 or later is
        // stored as one less, so 9 becomes 8.
        if ((restrictPages) && (currentPage >= (maxAllowedPage - 1))) currentPageToSave--;
        prefs
                .edit()
                .putInt("scbv-" + bookId, currentPageToSave)
                .apply();
    }

    public void btnBookToolsButtonClick(View v) {
        showBookToolsPopup();
    }

    public void btnNextPageClick(View v) {
        // Bounded by lastPage so the button does nothing on the final page; the cap then keeps
        // restricted books from passing maxAllowedPage.
        if (currentPage < lastPage) {
            int nextPage = currentPage + 1;
            if ((restrictPages) && (nextPage > maxAllowedPage)) nextPage = maxAllowedPage;
            pdfView.jumpTo(nextPage);
            updateReadProgress();
        }
    }

    public void btnOpenWithClick(View v) {
        try {

            // From API 24 the platform throws when a file URI leaves the app; the reflective call
            // switches that check off so Uri.fromFile can be handed to the chooser, and a failure
            // here is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Built from the field intent; the local variable named intent below shadows it only
            // after this point.
            File pdfFile = new File(intent.getStringExtra("appDataFolder") + "/" + intent.getStringExtra("fn"));
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(pdfFile),"application/pdf");
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Intent intent = Intent.createChooser(target, "باز کردن با استفاده از...");
            try {
                // A missing handler gets its own short toast; any other failure reaches the outer
                // catch and shows its message.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "برنامه ای برای باز کردن پیدا نشد", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void btnPdfShowShareClick(View v) {
        bookToolsPopup.dismiss();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The share text links to the book by its ei extra and names it by the bt extra.
        String link = "http://bargeno.example/go/b" + intent.getStringExtra("ei");
        String msg = "✅ " + intent.getStringExtra("bt") + " از \"برگ نو\"\n\n✅ لینک دانلود:\n" + link + "\n\n\n✅ برای نصب رایگان اپلیکیشن \"برگ نو\" و دسترسی آسان به هزاران کتاب روی لینک زیر کلیک کنید:\nhttp://bargeno.example/go/24\n\n✅ کانال تلگرام برگ نو:\n🆔 https://t.me/bargeno_channel";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "کتاب " + intent.getStringExtra("bt"));
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sendIntent, "معرفی کتاب به دوستان"));
    }

    public void btnPrevPageClick(View v) {
        if (currentPage > 0) {
            int prevPage = currentPage - 1;
            if ((restrictPages) && (prevPage > maxAllowedPage)) prevPage = maxAllowedPage;
            pdfView.jumpTo(prevPage);
            updateReadProgress();
        }
    }

    void showBookToolsButton () {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.book_tools_button, findViewById(R.id.ll_book_tools_button));
            // Not focusable, so key presses still reach the activity's onKeyDown while the button
            // shows.
            bookToolsButtonPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            bookToolsButtonPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            bookToolsButtonPopup.showAtLocation(popupView, Gravity.BOTTOM|Gravity.RIGHT, 0, 0);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void showBookToolsPopup () {
        // A new popup is built each time none is showing, and updateReadProgress fills its views
        // before display.
        if ((bookToolsPopup == null) || ( ! bookToolsPopup.isShowing())) {
            try {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.pdf_book_tools_popup, findViewById(R.id.ll_book_tools_popup));
                bookToolsPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
                bookToolsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);

                updateReadProgress();

                bookToolsPopup.getContentView()
                        .findViewById(R.id.pb_read_percent)
                        .setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // jump to the page matching the touched position on the progress bar
                                int percent = (int) (event.getX() / v.getWidth() * 100.0f);
                                int gotoPage = (percent * lastPage) / 100;
                                if ((restrictPages) && (gotoPage > maxAllowedPage)) gotoPage = maxAllowedPage;
                                pdfView.jumpTo(gotoPage);
                                updateReadProgress();
                                return false;
                            }
                        });

                bookToolsPopup.setOutsideTouchable(true);
                bookToolsPopup.setTouchable(true);
                // On older platform versions outside touches dismiss a popup only when it has a
                // background drawable, hence the background set here.
                bookToolsPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                bookToolsPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    void updateReadProgress () {
        if (bookToolsPopup != null) {
            // Percent is page index over last index: page 50 with lastPage 199 gives 25; 0 is
            // raised to 1, and page 0 shows a fixed label instead of a count.
            int percent = lastPage == 0 ? 0 : (currentPage * 100) / lastPage;
            if (percent == 0) percent = 1;
            ((TextView) bookToolsPopup.getContentView().findViewById(R.id.tv_read_percent))
                    .setText(currentPage == 0 ? "جلد" : (currentPage + " / " + lastPage));
            ((ProgressBar) bookToolsPopup.getContentView().findViewById(R.id.pb_read_percent))
                    .setProgress(percent);
        }
    }

    void createCacheDir () {
        File file = new File(getCacheDir(), "cache");
        if ( ! file.exists()) {
            file.mkdir();
        }
        // The path is kept so the back key can delete this folder and everything under it.
        cacheDir = file.getPath();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and flags come before setContentView, which requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        pdfView = findViewById(R.id.pdfview);

        intent = getIntent();
        appVersion = AppUtils.getVersionName(getApplicationContext());
        dataFolder = intent.getStringExtra("appDataFolder");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // ei and tp must be decimal integer strings or parseInt throws and the activity fails to
        // start; tp 200 gives lastPage 199.
        bookId = Integer.parseInt(intent.getStringExtra("ei"));
        lastPage = Integer.parseInt(intent.getStringExtra("tp")) - 1;

        createCacheDir();

        loadPdf();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Menu toggles the tools popup and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ((bookToolsPopup != null) && (bookToolsPopup.isShowing())) bookToolsPopup.dismiss();
            else showBookToolsPopup();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // A showing popup takes the first back press; the next one saves the page, deletes the
            // cache folder and lets the default handling close the activity.
            if ((bookToolsPopup != null) && (bookToolsPopup.isShowing())) {
                bookToolsPopup.dismiss();
                return true;
            }

            if (bookToolsButtonPopup != null) bookToolsButtonPopup.dismiss();
            saveCurrentPage();
            File oldCache = new File(cacheDir);
            deleteRecursive(oldCache);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Saving here as well keeps the position when the activity is left other than by back.
        saveCurrentPage();
        super.onPause();
    }
}
