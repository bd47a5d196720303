/*
 * Runs the app's main screen: four WebViews for home, categories, search and the personal library,
 * switched by a bottom navigation bar, with a toolbar whose buttons and title follow the page
 * shown in the active tab. One WebViewClient intercepts every link. Special endings and query
 * parameters become native actions such as sharing, opening or downloading a book, or changing the
 * library, while ordinary links of the app's site get version, marker and token parameters and are
 * pushed onto a per-tab history stack. The library page is built locally from an encrypted JSON
 * book list cached in preferences, which AsyncTasks calling ApiClient fetch or update before
 * showLibraryBooks renders it again.
 */
package com.jalbenex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.BookInfo;
import unnamed.FontApplier;
import unnamed.NetworkChecker;

public class MainActivity extends AppCompatActivity {
    /**
     * One flag per web tab (index 0 home, 1 categories, 2 search); loadCurrentTab loads a tab's
     * root page only while its flag is false, and the navigation listener clears a flag to force a
     * reload. Index 3 is never read or written in this class.
     */
    boolean[] tabLoaded = new boolean[4];
    /**
     * Set by the JavaScript bridge or by a library-share link; shareBook uses it as the subject
     * and inside the book message, and falls back to the generic app message while it is null.
     */
    String sharedBookTitle;
    /**
     * Book id taken from a library share link; shareBook prefers it over the book parameter of the
     * current page URL and resets it to empty after one use.
     */
    String bookIdToShare = "";

    //User;
    String appVersion;
    /**
     * Default SharedPreferences; this class reads and writes token_id, full_name, libraryBookList
     * and AppDataFolder in it.
     */
    SharedPreferences prefs;
    String fullName;
    /**
     * Sign-in token read by loadSignInState; added as the t parameter to app links and sent,
     * encrypted, to the API.
     */
    String tokenId = "";
    /**
     * Boxed Boolean that stays null until onCreate calls loadSignInState; onResume reads it again
     * so a sign-in finished in another activity takes effect on return.
     */
    Boolean signedIn;

    //WebViews;
    WebView homeWebView;
    WebView searchWebView;
    WebView categoriesWebView;
    WebView libraryWebView;

    /**
     * Rebuilt by showLibraryBooks. Its positions are the indexes written into the rbdb and sm
     * links and the b<index> row ids of the library HTML, so those links stay meaningful only
     * until the list is rebuilt.
     */
    List<BookInfo> bookList = new ArrayList<>();
    /**
     * Set by ensureAppDataFolder; book files are stored directly inside it under the file name
     * taken from their download URL.
     */
    String appDataFolder;
    String coversFolder;
    /**
     * Cover URLs that had no local file when showLibraryBooks ran; that method appends to it and
     * starts a DownloadCoverTask for each entry while online.
     */
    List<String> coversToDownload = new ArrayList<>();
    /**
     * Id of the active bottom navigation item; it decides which WebView is visible, which history
     * stack is used, which toolbar state is shown and which tab loadCurrentTab loads.
     */
    private int selectedMenuItemId;
    /**
     * Position in bookList of the book whose context menu was opened from a library-context-menu
     * link; read later by onContextItemSelected, showRemoveConfirmation and RemoveBookTask.
     */
    int contextMenuBookIndex;
    /**
     * Set by ensureStoragePermission or by the permission callbacks; the library page is rendered
     * only once it is true.
     */
    boolean storagePermissionGranted = false;
    private BottomNavigationView bottomNavigation;
    Context context;
    /**
     * Modal spinner created by showProgress and closed by dismissProgress from the task callbacks.
     */
    ProgressDialog loadingDialog;
    /**
     * Recreated by createDownloadDialog after each download ends or is cancelled, so every
     * DownloadBookTask shows a fresh dialog from onPreExecute.
     */
    ProgressDialog downloadDialog;
    /**
     * Set in onResume from a package check; while true, root pages and intercepted app links carry
     * hk=1. Nothing in this class sets it back to false.
     */
    boolean ketabrahInstalled = false;
    /**
     * True when the launching intent carried a start url. While set, onPageFinished clears history
     * after each page and refreshToolbar leaves the toolbar alone; the home view's next
     * intercepted navigation resets it.
     */
    boolean homeReloadPending = false;

    /**
     * Exposed to page scripts under the name Android by configureWebView; its single method stores
     * a title that pages report for later sharing.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Methods marked JavascriptInterface run on a WebView thread, not the UI thread; this one
         * only writes a field that shareBook reads later.
         */
        @JavascriptInterface
        public void SendBookTitle(String bookTitle) {
            sharedBookTitle = bookTitle;
        }
    }

    //History Stacks;
    Stack<String> homeHistory = new Stack<>();
    /**
     * Each tab keeps its own stack of visited URLs, seeded in onCreate with the tab's root URL
     * (the library uses the marker "library"). The top is what refreshToolbar and shareBook treat
     * as the current page, and handleBackNavigation pops it together with the WebView's own back
     * step.
     */
    Stack<String> categoriesHistory = new Stack<>();
    Stack<String> searchHistory = new Stack<>();
    Stack<String> libraryHistory = new Stack<>();

    /**
     * True only for http or https URLs whose host matches the app's site host, ignoring case; it
     * keeps the token and marker parameters off every other host.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "app.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Rebuilds the URL with buildUpon, adding v=appVersion when v is absent and key=value when key
     * is absent, so repeated calls never duplicate a parameter. Example: the home root URL with
     * key t and a token becomes the same URL followed by v=<version>&t=<token>.
     */
    private String appendQueryParams(String url, String key, String value) {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        Uri existing = Uri.parse(url);
        if (existing.getQueryParameter("v") == null) {
            uri.appendQueryParameter("v", appVersion);
        }
        // Add the parameter only if it is not already present;
        if (existing.getQueryParameter(key) == null) {
            uri.appendQueryParameter(key, value);
        }
        return uri.toString();
    }

    /**
     * Gives each of the four views the same settings, bridge and client; onCreate calls it before
     * any load because the first load of loading.html relies on this client's onPageFinished.
     */
    void configureWebView(WebView webView) {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        webView.setBackgroundResource(R.color.backgroundActivity);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        // Page scripts call the bridge through the global name Android.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setOnLongClickListener(new View.OnLongClickListener() {    //Disable long click;
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        // The client reads and writes activity state (history stacks, tab flags, selected tab), so
        // all four views share one set of navigation rules.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // loading.html is only a placeholder: once it finishes, loadCurrentTab
                    // replaces it with the selected tab's real root page.
                    if (view.getUrl().endsWith("loading.html")) loadCurrentTab();
                    // Tab root pages (recognised by their titles), cover pages, the empty and
                    // sign-in library pages, and every page while a start URL is pending, drop the
                    // back history so Back cannot return past them; exceptions such as a null
                    // title are swallowed.
                    if(view.getTitle().equals("home_page") || view.getTitle().equals("navigation_page") || view.getTitle().equals("search_page") || view.getTitle().equals("my_library") || url.contains("/jalbenex/covers/") || url.endsWith("empty-library.html") || url.endsWith("signin-library.html") || homeReloadPending)
                        view.clearHistory();
                } catch (Exception e) {
                }
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Replaces the failed page with the AppUtils error page built for the failing URL;
                // that page's title is what handleBackNavigation later looks for to step over it.
                String errorPage = AppUtils.getErrorPage(failingUrl);
                view.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Returns true when the WebView must not load the URL itself. Every native branch
            // returns true after its action; the plain-link branch returns true only when it has
            // already loaded a rewritten URL, and false otherwise so the view loads the original.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    // Offline: only local library actions are handled, other links show the error page;
                    if (!isOnline() && !url.endsWith("my-library") && !url.contains("library-share") && !url.contains("library-context-menu") && !url.contains("rbdb") && !url.contains("openpermission")) {
                        // While offline, library actions pass through; add-to-library and account
                        // links only show a toast so the current page stays, and every other link
                        // is replaced by the error page.
                        if (!url.endsWith("addToLibrary") && !url.endsWith("account-signin") && !url.endsWith("account-signup")) {
                            String offlinePage = AppUtils.getErrorPage(url);
                            view.loadDataWithBaseURL(null, offlinePage, "text/html", "UTF-8", null);
                        } else {
                            Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    // The endings map to the type codes shareBook switches on: 1 and 2 try one
                    // messenger package each, 4 always opens the chooser.
                    if (url.endsWith("book-share-telegram")) {
                        shareBook(1);
                    } else if (url.endsWith("book-share-whatsapp")) {
                        shareBook(2);
                    } else if (url.endsWith("book-share-other")) {
                        shareBook(4);
                    } else if (uri.getQueryParameter("openbrowser") != null) {
                        // A link with openbrowser is handed to whatever app handles ACTION_VIEW
                        // instead of this WebView.
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    } else if (uri.getQueryParameter("openactivity") != null) {
                        // Only the exact forms &openactivity=1 and ?openactivity=1 are removed
                        // from the URL passed on; the title parameter becomes the new screen's
                        // title.
                        Intent i = new Intent(MainActivity.this, ShowPageActivity.class);
                        i.putExtra("title", uri.getQueryParameter("title"));
                        i.putExtra("url", url.replace("&openactivity=1", "").replace("?openactivity=1", ""));
                        startActivity(i);
                    } else if (uri.getQueryParameter("openpermission") != null) {
                        // Opens this app's system details screen with request code 100;
                        // onActivityResult checks the storage permission again for that code.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 100);
                    } else if (url.endsWith("account-signin")) {
                        // The sign-in and sign-up pages are local asset pages shown in
                        // ShowPageActivity with fixed titles.
                        Intent i = new Intent(MainActivity.this, ShowPageActivity.class);
                        i.putExtra("url", "file:///android_asset/html/signin.html");
                        i.putExtra("title", "ورود به کتاب سبز");
                        startActivity(i);

                    } else if (url.endsWith("account-signup")) {
                        Intent i = new Intent(MainActivity.this, ShowPageActivity.class);
                        i.putExtra("url", "file:///android_asset/html/signup.html");
                        i.putExtra("title", "ثبت نام در کتاب سبز");
                        startActivity(i);
                    } else if (url.endsWith("addToLibrary")) {
                        // Passes the page currently shown, not the clicked link, because
                        // addToLibrary reads the book id from that page's book parameter.
                        addToLibrary(view.getUrl());
                    } else if (url.endsWith("my-library")) {
                        // Switches to the library tab in code; loadLibrary renders only when a
                        // reload is pending.
                        selectedMenuItemId = R.id.action_my_library;
                        MenuItem item = bottomNavigation.getMenu().findItem(R.id.action_my_library);
                        loadLibrary();
                        highlightMenuItem(item);
                        updateWebViewVisibility();
                    } else if (uri.getQueryParameter("rbdb") != null) {
                        // rbdb holds a bookList index written by showLibraryBooks; a value that is
                        // not a number throws and ends in the error toast below.
                        openBook(Integer.parseInt(uri.getQueryParameter("rbdb")));
                    } else if (uri.getQueryParameter("do") != null) {
                        // The do parameter carries the library page's own actions, share and
                        // context menu.
                        String action = uri.getQueryParameter("do");
                        if (action.equals("library-share")) {
                            sharedBookTitle = uri.getQueryParameter("title");
                            if (uri.getQueryParameter("book") != null) {
                                bookIdToShare = uri.getQueryParameter("book");
                            }
                            shareBook(4);
                        } else if (action.equals("library-context-menu")) {
                            // sm is a bookList index; the view is registered only for the length
                            // of openContextMenu, so long presses on the WebView never open the
                            // menu.
                            contextMenuBookIndex = Integer.parseInt(uri.getQueryParameter("sm"));
                            registerForContextMenu(view);
                            openContextMenu(view);
                            unregisterForContextMenu(view);
                        }
                    } else {
                        // Mark requests when the Ketabrah app is installed;
                        if (ketabrahInstalled) {
                            // Marker parameter added when the package checked in onResume is
                            // present.
                            url = appendQueryParams(url, "hk", "1");
                        }
                        // Auth token injection: if signed in and token not already in URL, add it;
                        if (signedIn && uri.getQueryParameter("t") == null && isOnline() && uri.getQueryParameter("do") == null && isAppUrl(url)) {
                            // The token is only added to app-site links that are not do actions,
                            // while online.
                            url = appendQueryParams(url, "t", tokenId);
                        }
                        // A link of the app's site with added parameters is loaded in its place;
                        boolean reload = !url.equals(uri.toString()) && isAppUrl(url);
                        // Links of other hosts are never rewritten, so they load normally through
                        // the false return below.
                        if (reload) view.loadUrl(url);
                        // The pending start URL is done once the home view navigates;
                        if(homeReloadPending && view.getId() == R.id.wv_home)
                            homeReloadPending = false;

                        // URL history tracking: skip loading-intermediate pages to keep history clean;
                        if (!url.endsWith("loading.html")) {
                            // The URL is pushed onto the stack of the view that navigated, so each
                            // tab's history follows only its own WebView.
                            switch (view.getId()) {
                                case R.id.wv_categories:
                                    categoriesHistory.push(url);
                                    break;
                                case R.id.wv_home:
                                    homeHistory.push(url);
                                    break;
                                case R.id.wv_my_library:
                                    libraryHistory.push(url);
                                    break;
                                case R.id.wv_search:
                                    searchHistory.push(url);
                                    break;
                            }
                            // Runs after the push so the toolbar reflects the new top of the
                            // active stack.
                            refreshToolbar();
                        }
                        return reload;
                    }
                } catch (Exception ex) {
                    // Any exception above shows a toast and the URL is swallowed by the true
                    // return below.
                    Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
                }

                // Returning true tells the WebView we handled the URL — don't load it internally;
                return true;
            }
        });
    }
    /**
     * Reselecting the active tab while away from its root clears that tab's history and loaded
     * flag so loadCurrentTab loads the root again; selecting a different tab only switches.
     * selectedMenuItemId is updated after the switch, so the comparisons inside it see the tab
     * that was active before.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            highlightMenuItem(item);
            switch (item.getItemId()) {
                case R.id.action_home:
                    // A start URL from the launching intent that is still pending also forces the
                    // reset, dropping it so the home root loads instead.
                    if ((selectedMenuItemId == R.id.action_home && !homeWebView.getUrl().endsWith("home=1")) || !pendingHomeUrl.equals("")) {
                        pendingHomeUrl = "";
                        homeHistory.clear();
                        homeHistory.push("http://app.example/?home=1");
                        tabLoaded[0] = false; //reset tab;
                    }
                    // Shift mode is switched off again after each selection.
                    disableShiftMode(bottomNavigation);
                    break;

                case R.id.action_search:
                    if (selectedMenuItemId == R.id.action_search && !searchWebView.getUrl().endsWith("search=1")) {
                        searchHistory.clear();
                        searchHistory.push("http://app.example/?search=1");
                        tabLoaded[2] = false; //reset tab;
                    }
                    disableShiftMode(bottomNavigation);
                    break;

                case R.id.action_categories:
                    if (selectedMenuItemId == R.id.action_categories && !categoriesWebView.getUrl().endsWith("c=1")) {
                        categoriesHistory.clear();
                        categoriesHistory.push("http://app.example/?c=1");
                        tabLoaded[1] = false; //reset tab;
                    }
                    disableShiftMode(bottomNavigation);
                    break;

                case R.id.action_my_library:
                    // Reselecting the library forces a fresh render from the cached list and
                    // resets its history to the library marker.
                    if (selectedMenuItemId == R.id.action_my_library) {
                        AppUtils.libraryReloadPending = true;
                        loadLibrary();
                        libraryHistory.clear();
                        libraryHistory.push("library");
                    } else {
                        // On switching to the library, it is rendered only when the view has no
                        // back history; an existing history stack is kept as it is.
                        if (!libraryWebView.canGoBack()) {
                            loadLibrary();
                        }
                        if (libraryHistory.isEmpty()) {
                            libraryHistory.push("library");
                        } else {
                            disableShiftMode(bottomNavigation);
                            break;
                        }
                    }
                    disableShiftMode(bottomNavigation);
                    break;
            }
            // Set only after the switch above, then used by loadCurrentTab, visibility and toolbar
            // updates, which all read it.
            selectedMenuItemId = item.getItemId();
            // Acts only for home, categories and search; the library is loaded through loadLibrary
            // instead.
            loadCurrentTab();
            updateWebViewVisibility();
            refreshToolbar();
            return true;
        }
    };

    /**
     * Checks the menu item with the same id as the given item; used when the tab is changed in
     * code rather than by a tap.
     */
    private void highlightMenuItem(MenuItem item) {
        for (int i = 0; i < bottomNavigation.getMenu().size(); i++) {
            MenuItem menuItem = bottomNavigation.getMenu().getItem(i);
            // The items are exclusive checkable: setChecked, even with false, checks the item;
            if (menuItem.getItemId() == item.getItemId()) menuItem.setChecked(true);
        }
    }

    /**
     * Opens the file at once when it already exists under appDataFolder; otherwise, while online,
     * downloads it with DownloadBookTask, whose success result reopens the book by index; offline
     * it only shows a toast.
     */
    private void openBook(int bookIndex) {
        ensureAppDataFolder();
        final File localFile = new File(appDataFolder + "/" + bookList.get(bookIndex).fileName);
        if (localFile.exists()) {
            openDownloadedBook(bookIndex);
        } else if (isOnline()) {
            try {
                //create download dialog;
                createDownloadDialog();

                // Download file: params = [bookIndex, downloadUrl, localFilePath];
                final DownloadBookTask task = new DownloadBookTask(MainActivity.this);
                // doInBackground reads index 1 as the URL and index 2 as the target path, and
                // returns index 0 so onDownloadResult can open the same book.
                task.execute(new String[]{Integer.toString(bookIndex), bookList.get(bookIndex).fileUrl, appDataFolder + "/" + bookList.get(bookIndex).fileName});

                //Cancel;
                downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, which createDownloadDialog made cancelable, stops
                        // the task, prepares a fresh dialog and removes the partly written file.
                        task.cancel(true);
                        createDownloadDialog();
                        if (localFile.exists()) localFile.delete();
                    }
                });
            } catch (Exception ex) {
            }
        } else {
            Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Chooses a viewer by the extension found anywhere in the lower-cased file name, checking mp3,
     * then pdf, then zip: audio and zip files go to an external app picked through a chooser, PDFs
     * open in PdfViewerActivity, and any other name gets an error toast.
     */
    void openDownloadedBook(int index) {
        Intent intent = null;
        if (bookList.get(index).fileName.toLowerCase().contains(".mp3")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            File file = new File(appDataFolder + "/" + bookList.get(index).fileName);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "audio/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // The chooser always asks the user; the startActivity below catches
            // ActivityNotFoundException when no app can handle the file.
            intent = Intent.createChooser(intent, "باز کردن با استفاده از...");
        } else if (bookList.get(index).fileName.toLowerCase().contains(".pdf")) {
            // The PDF viewer receives the data folder, token and book fields under short extra
            // keys; this branch returns after starting it.
            intent = new Intent(MainActivity.this, PdfViewerActivity.class);
            intent.putExtra("appDataFolder", appDataFolder);
            intent.putExtra("tokenId", tokenId);
            intent.putExtra("ei", Integer.toString(bookList.get(index).id));
            intent.putExtra("fn", bookList.get(index).fileName);
            intent.putExtra("tp", bookList.get(index).tp);
            intent.putExtra("bt", bookList.get(index).title);
            startActivity(intent);
            return;
        } else if (bookList.get(index).fileName.toLowerCase().contains(".zip")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File file = new File(appDataFolder + "/" + bookList.get(index).fileName);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/zip");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            intent = Intent.createChooser(intent, "باز کردن با استفاده از...");
        } else {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "برنامه ای برای باز کردن پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * showResult decides whether toasts appear; a missing file gives no toast at all.
     */
    void deleteBookFile(int bookIndex, Boolean showResult) {
        try {
            File file = new File(appDataFolder + "/" + bookList.get(bookIndex).fileName);
            if (file.exists()) {
                file.delete();
                if (showResult)
                    Toast.makeText(context, "فایل کتاب حذف شد", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            if (showResult)
                Toast.makeText(context, "حذف فایل با خطا مواجه شد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the most recent dialog is kept in loadingDialog, and dismissProgress closes that one.
     */
    void showProgress(String message) {
        loadingDialog = ProgressDialog.show(this, "", message, true);
    }

    /**
     * Builds but does not show the dialog; it starts indeterminate and becomes a bar only when
     * onDownloadProgress receives a known length.
     */
    void createDownloadDialog() {
        downloadDialog = new ProgressDialog(MainActivity.this);
        downloadDialog.setMessage("در حال دانلود فایل...");
        downloadDialog.setIndeterminate(true);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Safe to call when no spinner was shown, since it checks both for null and for the dialog
     * still showing.
     */
    void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A new NetworkChecker is made on every call, so each check reflects the current connection.
     */
    private boolean isOnline() {
        NetworkChecker checker = new NetworkChecker(context);
        return checker.isConnected();
    }

    /**
     * Shows only the view of the selected tab. The library branch returns early after hiding the
     * other three; the other branches fall through to hide the library, and an unknown id changes
     * nothing.
     */
    private void updateWebViewVisibility() {
        if (selectedMenuItemId == R.id.action_home) {
            homeWebView.setVisibility(View.VISIBLE);
            searchWebView.setVisibility(View.GONE);
            categoriesWebView.setVisibility(View.GONE);
        } else if (selectedMenuItemId == R.id.action_search) {
            searchWebView.setVisibility(View.VISIBLE);
            homeWebView.setVisibility(View.GONE);
            categoriesWebView.setVisibility(View.GONE);
        } else if (selectedMenuItemId == R.id.action_categories) {
            categoriesWebView.setVisibility(View.VISIBLE);
            searchWebView.setVisibility(View.GONE);
            homeWebView.setVisibility(View.GONE);
        } else if (selectedMenuItemId == R.id.action_my_library) {
            homeWebView.setVisibility(View.GONE);
            searchWebView.setVisibility(View.GONE);
            categoriesWebView.setVisibility(View.GONE);
            libraryWebView.setVisibility(View.VISIBLE);
            return;
        } else {
            return;
        }
        libraryWebView.setVisibility(View.GONE);
    }

    /**
     * Signed in means a non-empty token_id preference; the name and token are then read into
     * fields. If reading throws, every preference (library list and data folder path included) is
     * cleared and the user counts as signed out.
     */
    private Boolean loadSignInState() {
        if (prefs.getString("token_id", "").equals("")) {
            return false;
        } else {
            try {
                fullName = prefs.getString("full_name", "");
                tokenId = prefs.getString("token_id", "");
                return true;
            } catch (Exception ex) {
                prefs.edit().clear().apply();
                return false;
            }
        }
    }

    /**
     * Returns true only when nothing was handled, which lets onBackPressed hand over to the
     * default behaviour. A tab with back history pops its stack and steps its WebView back; a
     * non-home tab with no history switches to home.
     */
    private boolean handleBackNavigation() {
        if (selectedMenuItemId == R.id.action_home && (homeWebView.canGoBack() ||
                !pendingHomeUrl.equals(""))) {
            if(pendingHomeUrl.equals("")) {
                if (!homeHistory.isEmpty()) homeHistory.pop();
                WebBackForwardList history = homeWebView.copyBackForwardList();
                // canGoBack guarantees an earlier entry exists; when that entry is the offline
                // error page, recognised by its title, the view steps back once more to skip it.
                if (history.getItemAtIndex(history.getCurrentIndex() - 1).getTitle().equals("internet_connection_error_message"))
                    homeWebView.goBack();
                if (homeWebView.canGoBack()) homeWebView.goBack();
            }
            else{
                // Back from a pending start URL returns to the home root instead of walking the
                // WebView's history.
                pendingHomeUrl = "";
                homeHistory.clear();
                homeHistory.push("http://app.example/?home=1");
                homeWebView.loadUrl("http://app.example/?home=1");
            }
            return false;
        }
        if (selectedMenuItemId == R.id.action_categories && categoriesWebView.canGoBack()) {
            if (!categoriesHistory.isEmpty()) categoriesHistory.pop();
            WebBackForwardList history = categoriesWebView.copyBackForwardList();
            if (history.getItemAtIndex(history.getCurrentIndex() - 1).getTitle().equals("internet_connection_error_message"))
                categoriesWebView.goBack();
            if (categoriesWebView.canGoBack()) categoriesWebView.goBack();
            return false;
        }
        if (selectedMenuItemId == R.id.action_search && searchWebView.canGoBack()) {
            if (!searchHistory.isEmpty()) searchHistory.pop();
            WebBackForwardList history = searchWebView.copyBackForwardList();
            if (history.getItemAtIndex(history.getCurrentIndex() - 1).getTitle().equals("internet_connection_error_message"))
                searchWebView.goBack();
            if (searchWebView.canGoBack()) searchWebView.goBack();
            return false;
        }
        if (selectedMenuItemId == R.id.action_my_library && libraryWebView.canGoBack()) {
            if (!libraryHistory.isEmpty()) libraryHistory.pop();
            WebBackForwardList history = libraryWebView.copyBackForwardList();
            if (history.getItemAtIndex(history.getCurrentIndex() - 1).getTitle().equals("internet_connection_error_message"))
                libraryWebView.goBack();
            if (libraryWebView.canGoBack()) libraryWebView.goBack();
            return false;
        }
        // This relies on the first menu item being home; the caller then refreshes the toolbar for
        // the home tab.
        if (selectedMenuItemId != R.id.action_home) {
            //go to home page;
            selectedMenuItemId = R.id.action_home;
            updateWebViewVisibility();
            highlightMenuItem(bottomNavigation.getMenu().getItem(0));
            return false;
        }
        return true;
    }

    /**
     * Must run in onCreate before any code that reads bottomNavigation.
     */
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        disableShiftMode(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    /**
     * Signed out, the sign-in library page is shown. Signed in, it acts only when
     * AppUtils.libraryReloadPending is set, and clears that flag first. Without a cached list it
     * fetches one (online) behind loading.html; with one, it renders after the permission check.
     * Exceptions are swallowed.
     */
    private void loadLibrary() {
        try {
            if (!signedIn) {
                libraryWebView.loadUrl("file:///android_asset/html/signin-library.html");
            } else {
                if (AppUtils.libraryReloadPending) {
                    AppUtils.libraryReloadPending = false;
                    // No cached list yet: LibraryFetchTask stores the server list and renders it.
                    if (!prefs.contains("libraryBookList")) {
                        //user is signed in but hasn't downloaded the book list, so fetch it from the server;
                        if (isOnline()) {
                            libraryWebView.loadUrl("file:///android_asset/html/loading.html");
                            new LibraryFetchTask().execute(new String[]{tokenId, appVersion});
                        } else {
                            Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Without the permission a request is issued and nothing is shown yet;
                        // onRequestPermissionsResult sets the flag again and calls this method
                        // once more.
                        ensureStoragePermission();
                        if(storagePermissionGranted) {
                            selectedMenuItemId = R.id.action_my_library;
                            showLibraryBooks();
                            highlightMenuItem(bottomNavigation.getMenu().findItem(R.id.action_my_library));
                            updateWebViewVisibility();
                            AppUtils.libraryReloadPending = false;
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the title from the query parameters: related-books gives a fixed title, book or cover
     * hides the title, category uses its title parameter, and any other page uses its title
     * shortened to 40 characters by AppUtils.ellipsize. A page with no title parameter returns,
     * leaving the title text as it was; any error hides and clears it.
     */
    private void updateToolbarTitle(Uri address) {
        try {
            ImageView logo = findViewById(R.id.toolbar_logo);
            TextView title = findViewById(R.id.toolbar_title);
            // The title is shown whenever the logo is hidden; the branches below may hide it
            // again.
            if (logo.getVisibility() == View.GONE)
                title.setVisibility(View.VISIBLE);
            String titleStr = "";
            if (address.getQueryParameter("related-books") != null) {
                title.setVisibility(View.VISIBLE);
                titleStr = "کتاب‌های مرتبط";
            } else if (address.getQueryParameter("book") != null || address.getQueryParameter("cover") != null) {
                title.setVisibility(View.GONE);
            } else if (address.getQueryParameter("category") != null) {
                if (address.getQueryParameter("title") != null) {
                    title.setVisibility(View.VISIBLE);
                    titleStr = address.getQueryParameter("title");
                } else return;
            } else {
                if (address.getQueryParameter("title") != null) {
                    title.setVisibility(View.VISIBLE);
                    titleStr = AppUtils.ellipsize(address.getQueryParameter("title"), 40);
                } else return;
            }
            title.setText(titleStr);
        } catch (Exception ex) {
            TextView title = findViewById(R.id.toolbar_title);
            title.setText("");
            title.setVisibility(View.GONE);
        }
    }

    private void showLibraryBooks() {
        StringBuilder bookRowsBuilder = new StringBuilder();
        bookList.clear();
        String coverId = "";
        try {
            JSONArray jsonArray = new JSONArray(prefs.getString("libraryBookList", ""));
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                BookInfo book = new BookInfo();
                // Each field is stored encrypted under a short key and decrypted with the app key;
                // one bad entry sends the whole render to the catch with bookList only partly
                // filled.
                book.id = Integer.parseInt(AppUtils.decryptData(jsonObject.getString("ei"), AppUtils.getAppKey()));
                book.title = AppUtils.decryptData(jsonObject.getString("en"), AppUtils.getAppKey());
                book.fileUrl = AppUtils.decryptData(jsonObject.getString("fu"), AppUtils.getAppKey());
                // The file name is the last path segment of the file URL; for example a URL ending
                // in /files/abc.pdf gives abc.pdf.
                book.fileName = book.fileUrl.substring(book.fileUrl.lastIndexOf('/') + 1, book.fileUrl.length());
                book.tp = AppUtils.decryptData(jsonObject.getString("tp"), AppUtils.getAppKey());
                book.coverUrl = AppUtils.decryptData(jsonObject.getString("ia"), AppUtils.getAppKey());
                bookList.add(book);
            }
            for (int i = 0; i < bookList.size(); i++) {
                coverId = bookList.get(i).coverUrl;
                coverId = coverId.substring(coverId.lastIndexOf('/') + 1, coverId.length());
                String imgUri;
                //Testing if cover image exists;
                File coverFile = new File(coversFolder,
                        coverId);
                // A cover that exists is referenced by its bare file name, which resolves against
                // the covers base URL given to loadDataWithBaseURL.
                if (coverFile.exists()) {
                    //Local protocol is used in HTML;
                    imgUri = "<img src=\"" + TextUtils.htmlEncode(coverId) + "\" />";
                } else {
                    // The placeholder's id is the file name without dots, for example x1.jpg gives
                    // x1jpg; onCoverDownloaded derives the same id to swap in the real image.
                    imgUri = "<img id=\"" + TextUtils.htmlEncode(coverId.replace(".", "")) + "\" src=\"file:///android_asset/book-cover.jpg\" />"; //default image;
                    coversToDownload.add(bookList.get(i).coverUrl);
                }
                // Row ids b<index> are what RemoveBookTask hides after a removal.
                bookRowsBuilder.append("<li id=\"b" + i + "\">");
                if (bookList.get(i).fileName.toLowerCase().contains(".mp3")) {
                    bookRowsBuilder.append("<div class=\"sound-book\"></div>");
                }
                // The open link carries the bookList index in rbdb, which shouldOverrideUrlLoading
                // passes to openBook.
                bookRowsBuilder.append("<a href=\"http://app.example?rbdb=" + i + "\" >" + imgUri + "</a>");
                bookRowsBuilder.append("<div class=\"book-options\">");
                // The title is URI-encoded so characters such as & cannot split the query;
                // shouldOverrideUrlLoading reads it back as sharedBookTitle.
                bookRowsBuilder.append("<a class=\"book-share\" href=\"http://app.example?do=library-share" + "&book=" + bookList.get(i).id + "&title=" + Uri.encode(bookList.get(i).title) + "\"></a>");
                bookRowsBuilder.append("<a class=\"more-button\" href=\"http://app.example?do=library-context-menu" + "&sm=" + i + "\"></a>");
                bookRowsBuilder.append("</div>");
                bookRowsBuilder.append("</li>");
            }
            // Rendering resets the library history to its root marker, so the toolbar shows the
            // library state.
            libraryHistory.clear();
            libraryHistory.push("library");
            refreshToolbar();

            //load the library html;
            String html = AppUtils.readAssetText(context, "library-html.txt").replace("@Books", bookRowsBuilder.toString());
            libraryWebView.loadDataWithBaseURL("content://com.jalbenex.app.localfile/" + coversFolder + "/", html, "text/html", "UTF-8", null);

            //Download non-exist covers;
            if (coversToDownload.size() > 0) {
                // Covers are only fetched while online; offline the placeholders stay until the
                // next render.
                if (isOnline()) {
                    for (String item : coversToDownload) {
                        String fn = item.substring(item.lastIndexOf('/') + 1, item.length());
                        new DownloadCoverTask().execute(new String[]{item, fn});
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
        }
        return;
    }

    /**
     * Title from the launching intent, shown in the toolbar once by onCreate and then reset.
     */
    String pendingTitle = "";
    /**
     * Start URL from the launching intent; while non-empty, loadCurrentTab loads it in place of
     * the home root, and reselecting home or pressing Back resets it.
     */
    String pendingHomeUrl = "";

    /**
     * Reads the launch extras, preferences and sign-in state, seeds the history stacks, and
     * configures the views before loading anything. Online, the three web tabs load the
     * placeholder, whose finish calls loadCurrentTab; only the selected home tab loads then, the
     * others when first selected. Offline, error pages load directly. The library view is not
     * loaded here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first because isOnline, toasts and the tasks all use this field.
        context = this;

        // Optional start URL and title from the launching intent;
        Intent i = getIntent();
        // A url extra marks a pending start page for the home tab, and an optional title replaces
        // the logo in the toolbar.
        if (i.hasExtra("url")) {
            homeReloadPending = true;
            pendingHomeUrl = i.getStringExtra("url");
            if(i.hasExtra("title")) {
                pendingTitle = i.getStringExtra("title");
            }
        }

        //Initialize state and web views;
        Arrays.fill(tabLoaded, false);
        // Preferences must be ready before loadSignInState, which reads the token from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appVersion = AppUtils.getVersionName(context);
        signedIn = loadSignInState();
        selectedMenuItemId = R.id.action_home;

        // The seeded roots are what refreshToolbar compares against (home=1, c=1, search=1 and the
        // library marker).
        homeHistory.push("http://app.example/?home=1");
        categoriesHistory.push("http://app.example/?c=1");
        searchHistory.push("http://app.example/?search=1");
        libraryHistory.push("library");

        homeWebView = findViewById(R.id.wv_home);
        categoriesWebView = findViewById(R.id.wv_categories);
        searchWebView = findViewById(R.id.wv_search);
        libraryWebView = findViewById(R.id.wv_my_library);

        // All four views are configured before the first load below.
        configureWebView(homeWebView);
        configureWebView(categoriesWebView);
        configureWebView(searchWebView);
        configureWebView(libraryWebView);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Initial page load: loading.html triggers the first real URL load via onPageFinished → loadCurrentTab();
        if (isOnline()) {
            // When each placeholder finishes, onPageFinished calls loadCurrentTab, which loads
            // only the selected tab; tabLoaded stops a second load of the home root.
            homeWebView.loadUrl("file:///android_asset/html/loading.html");
            categoriesWebView.loadUrl("file:///android_asset/html/loading.html");
            searchWebView.loadUrl("file:///android_asset/html/loading.html");
        } else {
            // No connection: load error pages directly;
            String errorPage = AppUtils.getErrorPage("http://app.example/?home=1");
            homeWebView.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);

            errorPage = AppUtils.getErrorPage("http://app.example/?c=1");
            categoriesWebView.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);

            errorPage = AppUtils.getErrorPage("http://app.example/?search=1");
            searchWebView.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
        }
        updateWebViewVisibility();
        // Without a launch title the home root buttons and logo show; with one, only the back
        // button and that title.
        if (pendingTitle.equals("")) {
            setToolbarButtons(true, true, false, true, false);
        } else {
            setToolbarButtons(false, false, true, false, false);
            TextView title = findViewById(R.id.toolbar_title);
            title.setVisibility(View.VISIBLE);
            title.setText(pendingTitle);
            pendingTitle = "";
        }
        setupBottomNavigation();

        // Apply custom font across all views;
        try {
            FontApplier fontApplier = new FontApplier(getAssets(), "webYekan.ttf");
            fontApplier.applyTypeface(findViewById(android.R.id.content));
        } catch (Exception ignored) { }

        // AppStarter only runs while online.
        if (isOnline()) {
            AppStarter.start(MainActivity.this);
        }
    }

    /**
     * Loads the selected tab's root page at most once, guarded by tabLoaded. Offline it loads the
     * error page and leaves the flag false, so the next call tries again. The library tab is not
     * handled here.
     */
    void loadCurrentTab() {
        if (selectedMenuItemId == R.id.action_home) {
            if (!tabLoaded[0]) {
                tabLoaded[0] = true;
                String url = "http://app.example/?home=1";
                // A pending start URL from the intent replaces the home root, and only app-site
                // URLs receive the token below.
                if(!pendingHomeUrl.equals("")) {
                    url = pendingHomeUrl;
                }
                if (ketabrahInstalled) {
                    url = appendQueryParams(url, "hk", "1");
                }
                // Example: signed in on the home root with no pending URL gives the home=1 URL
                // plus v=<version>&t=<token>.
                if (signedIn && isAppUrl(url)) {
                    url = appendQueryParams(url, "t", tokenId);
                }
                if (isOnline()) {
                    homeWebView.loadUrl(url);
                } else {
                    String offlinePage = AppUtils.getErrorPage(url);
                    homeWebView.loadDataWithBaseURL(null, offlinePage, "text/html", "UTF-8", null);
                    // Reset so the next call retries the real page.
                    tabLoaded[0] = false;
                }
            }
        } else if (selectedMenuItemId == R.id.action_categories) {
            if (!tabLoaded[1]) {
                String url;
                if (isOnline()) {
                    url = "http://app.example/?c=1";
                    if (ketabrahInstalled) {
                        // The root URL already has a query, so the marker is appended with &.
                        url += "&hk=1";
                    }
                    if (signedIn) {
                        url = appendQueryParams(url, "t", tokenId);
                        categoriesWebView.loadUrl(url);
                    } else {
                        categoriesWebView.loadUrl(url);
                    }
                    tabLoaded[1] = true;
                } else {
                    url = AppUtils.getErrorPage("http://app.example/?c=1");
                    categoriesWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
                    tabLoaded[1] = false;
                }
            }
        } else if (selectedMenuItemId == R.id.action_search) {
            if (!tabLoaded[2]) {
                String url;
                if (isOnline()) {
                    url = "http://app.example/?search=1";
                    if (ketabrahInstalled) {
                        url += "&hk=1";
                    }
                    if (signedIn) {
                        url = appendQueryParams(url, "t", tokenId);
                        searchWebView.loadUrl(url);
                    } else {
                        searchWebView.loadUrl(url);
                    }
                    tabLoaded[2] = true;
                } else {
                    url = AppUtils.getErrorPage("http://app.example/?search=1");
                    searchWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
                    tabLoaded[2] = false;
                }
            }
        }
    }

    /**
     * Raw AsyncTask: execute passes the String[] itself as the varargs array, so the cast back to
     * String[] holds. Params are [appVersion, tokenId, bookId], each encrypted with the app key
     * before ApiClient.addToLibrary.
     */
    class AddBookTask extends AsyncTask {
        protected JSONObject doInBackground(Object[] objects) {
            String[] params = (String[]) objects;
            return new ApiClient().addToLibrary(AppUtils.encryptData(params[0], AppUtils.getAppKey()), AppUtils.encryptData(params[1], AppUtils.getAppKey()), AppUtils.encryptData(params[2], AppUtils.getAppKey()));
        }

        @Override
        protected void onPostExecute(Object result) {
            onAddBookResult((JSONObject) result);
        }

        /**
         * Decides by comparing the response's JSON text: null or notfound means an error,
         * alreadyadded a notice, and anything else success, which is merged into the cached list
         * and rendered.
         */
        protected void onAddBookResult(JSONObject jobj) {
            super.onPostExecute(jobj);
            dismissProgress();
            try {
                Toast t;
                if (jobj == null) {
                    t = Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT);
                } else {
                    String serverResponse = jobj.toString();
                    // The toast chosen in each branch is shown at the end; the success branches
                    // return early after acting.
                    if (serverResponse.equals("[]") || serverResponse.equals("{\"result\":\"notfound\"}")) {
                        t = Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT);
                    } else if (serverResponse.equals("{\"result\":\"alreadyadded\"}")) {
                        t = Toast.makeText(context, "قبلا به کتابخانه افزوده شده است", Toast.LENGTH_LONG);
                    } else {
                        // No cached list yet, so the whole library is fetched instead of merged.
                        if (!prefs.contains("libraryBookList")) {
                            // First time: fetch the whole library from the server;
                            libraryWebView.loadUrl("file:///android_asset/html/loading.html");
                            new LibraryFetchTask().execute(new String[]{tokenId, appVersion});
                            return;
                        } else {
                            // An empty merge result from AppUtils.mergeJson is treated as an
                            // error.
                            String res = AppUtils.mergeJson(prefs.getString("libraryBookList", ""), serverResponse);
                            if (!res.equals("")) {
                                prefs.edit().putString("libraryBookList", res).apply();
                                // Without the permission the success toast is skipped; the library
                                // renders later from onRequestPermissionsResult.
                                ensureStoragePermission();
                                if(storagePermissionGranted) {
                                    Toast.makeText(context, "به کتابخانه افزوده شد", Toast.LENGTH_SHORT).show();
                                    selectedMenuItemId = R.id.action_my_library;
                                    showLibraryBooks();
                                    highlightMenuItem(bottomNavigation.getMenu().findItem(R.id.action_my_library));
                                    updateWebViewVisibility();
                                    AppUtils.libraryReloadPending = false;
                                }
                                return;
                            } else
                                t = Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT);
                        }
                    }
                }
                t.show();
            } catch (Exception ex) {
                Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Signed in, sends the book parameter of the given page URL to AddBookTask behind a spinner;
     * signed out, shows a notice and opens the sign-in page.
     */
    private void addToLibrary(String addr) {
        try {
            if (signedIn) {
                Uri uri = Uri.parse(addr);
                showProgress("لطفا منتظر بمانید...");
                new AddBookTask().execute(new String[]{appVersion, tokenId, uri.getQueryParameter("book")});
            } else {
                Toast.makeText(context, R.string.need_to_signin, Toast.LENGTH_LONG).show();
                Intent i = new Intent(MainActivity.this, ShowPageActivity.class);
                i.putExtra("url", "file:///android_asset/html/signin.html");
                i.putExtra("title", "ورود به کتاب سبز");
                startActivity(i);
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The covers folder is a subfolder of the data folder; coversFolder is set to its path even if
     * mkdir fails.
     */
    void createCoversFolder(){
        ensureAppDataFolder();
        File dir = new File(appDataFolder, "covers");
        if (!dir.exists()) dir.mkdir();
        coversFolder = dir.getPath();
    }

    void deleteFileAt(String path) {
        File file = new File(path);
        if (file.exists()) file.delete();
    }

    /**
     * Builds a plain-text ACTION_SEND from the top of the active tab's history. A book message
     * needs a known book id, from the URL's book parameter or bookIdToShare, and a non-null
     * sharedBookTitle; otherwise the generic app message is used. Codes 1 to 3 go straight to one
     * messenger package when installed, else to the chooser; 4 opens the chooser; every other code
     * returns without sharing.
     */
    void shareBook(int type) {
        try {
            Uri uri;
            String address = "";
            String book = "";
            // Resolve the current WebView's URL from the history stack based on active tab;
            switch (selectedMenuItemId) {
                // On the library tab the top is usually the library marker, which has no book
                // parameter, so only bookIdToShare can select a book message there.
                case R.id.action_home:
                    if (!homeHistory.isEmpty()) address = homeHistory.peek();
                    break;
                case R.id.action_categories:
                    if (!categoriesHistory.isEmpty()) address = categoriesHistory.peek();
                    break;
                case R.id.action_search:
                    if (!searchHistory.isEmpty()) address = searchHistory.peek();
                    break;
                case R.id.action_my_library:
                    if (!libraryHistory.isEmpty()) address = libraryHistory.peek();
                    break;
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            uri = Uri.parse(address);
            if (uri.getQueryParameter("book") != null) book = uri.getQueryParameter("book");
            String message;
            String chooserTitle;
            String subject;
            // Example: a home page with book=12 and a title sent by the page gives the book
            // message with a short link ending in b12.
            if ((book.equals("") && bookIdToShare.equals("")) || sharedBookTitle == null) {
                chooserTitle = "معرفی کتاب سبز به دوستان";
                subject = "معرفی کتاب سبز به دوستان";
                 message = "❗من اپلیکیشن \"کتاب سبز\" را نصب کردم.\n\n"
                        + "\uD83D\uDCDA \"کتاب سبز\"  امکان دانلود رایگان هزاران کتاب از داستان و رمان تا روانشناسی، علمی و... را می دهد.\n\n"
                        + "\uD83D\uDCCC امکانات برنامه کتاب سبز:\n"
                        + "ایجاد کتابخانه شخصی که همیشه همراه شماست، دسته بندی کتاب‌ها، جستجو میان کتاب‌ها، مشاهده کتاب‌های پربازدید و امکانات دیگر\n\n"
                        + "✅ برای نصب رایگان اپلیکیشن روی لینک زیر کلیک کنید:\n"
                        + "http://site.example/go/24"
                        + "\n\nکانال تلگرام کتاب سبز:\n\uD83C\uDD94 https://t.me/example_channel";
            } else {
                subject = sharedBookTitle;
                //Message with title and link;
                String shortURL;
                // A book id set from the library share link takes precedence;
                if(!bookIdToShare.equals("")){
                    shortURL = "http://site.example/go/b" + bookIdToShare;
                    // Cleared after use so a later share does not reuse a library book id.
                    bookIdToShare = "";
                } else
                shortURL = "http://site.example/go/b" + book;
                message = "✅ " + sharedBookTitle + " از \"کتاب سبز\"\n\n"+
                        "✅ لینک دانلود:\n" + shortURL + "\n\n\n"+
                        "✅ برای نصب رایگان اپلیکیشن \"کتاب سبز\" و دسترسی آسان به هزاران کتاب روی لینک زیر کلیک کنید:\n" + "http://site.example/go/24" + "\n\n" +
                        "✅ کانال تلگرام کتاب سبز:\n\uD83C\uDD94 https://t.me/example_channel";
                chooserTitle = "معرفی کتاب به دوستان";
            }
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            switch (type) {
                case 1:
                    // With the package installed the intent goes straight to it, with no subject
                    // and no chooser.
                    if (AppUtils.isPackageInstalled("org.telegram.messenger", this)) {
                        //Telegram messenger;
                        shareIntent.setPackage("org.telegram.messenger");
                        startActivity(shareIntent);
                        return;
                    } else
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    break;
                case 2:
                    if (AppUtils.isPackageInstalled("com.whatsapp", this)) {
                        //Whatsapp messenger;
                        shareIntent.setPackage("com.whatsapp");
                        startActivity(shareIntent);
                        return;
                    } else
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    break;
                case 3:
                    if (AppUtils.isPackageInstalled("com.viber.voip", this)) {
                        //Viber messenger;
                        shareIntent.setPackage("com.viber.voip");
                        startActivity(shareIntent);
                        return;
                    } else
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    break;
                case 5:
                    //Line messenger;
                    shareIntent.setPackage("jp.naver.line.android");
                    return;
                case 4:
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    break;
                default:
                    return;
            }
            // The subject is set in every branch that reaches this chooser.
            startActivity(Intent.createChooser(shareIntent, chooserTitle));
        } catch (Exception ex) {
        }
    }

    /**
     * Downloads a book file to a local path while holding a partial wake lock. It returns the book
     * index on success, "app-update|<path>" when the first param is that marker, or "HttpError",
     * "Error" or "Cancelled".
     */
    class DownloadBookTask extends AsyncTask {
        private Context context;

        public DownloadBookTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Object[] objects) {
            return downloadBookFile((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onDownloadProgress((Integer[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute, before the background work starts.
            downloadDialog.show();
        }

        // Downloads a book file via raw InputStream.
        // Params: [bookIndex, downloadUrl, localFilePath];
        // WakeLock keeps CPU awake during download.
        protected String downloadBookFile(String... params) {
            int size = -1;
            OutputStream output = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            // The wake lock is released in the finally block, which runs on every return path,
            // early ones included.
            PowerManager.WakeLock wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            try {
                URL url = new URL(params[1]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length; no progress is
                    // then published and the dialog stays indeterminate.
                    size = connection.getContentLength();

                    inputStream = connection.getInputStream();
                    output = new FileOutputStream(params[2]);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        // Cancellation is checked once per 4096-byte chunk; the partial file is
                        // closed and deleted before returning.
                        if (isCancelled()) {
                            output.close();
                            inputStream.close();
                            // Remove partial/corrupt file on cancel;
                            deleteFileAt(params[2]);
                            return "Cancelled";
                        }
                        total += count;
                        if (size > 0) {   //Indeterminate downloads ignore publishProgress;
                            publishProgress(new Integer[]{(int) total, size});
                        }
                        output.write(data, 0, count);
                    }
                } else {
                    return "HttpError";
                }
            } catch (Exception e) {
                // Remove the partial file on failure;
                try {
                    if (output != null)
                        output.close();
                    // Any failure closes the output and deletes the partly written file before
                    // returning "Error".
                    deleteFileAt(params[2]);
                } catch (IOException ignored) {
                }
                return "Error";
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
                if (connection != null)    //To free up resources;
                    connection.disconnect();
                // The finally block closes the streams and disconnects in every case.
                wakeLock.release();
            }
            // For a book, the index string returned here is what onDownloadResult parses to open
            // it.
            if (params[0].equals("app-update"))
                return params[0] + "|" + params[2]; //app-update|file-path;
            else
                return params[0];   //bookIndex;
        }

        /**
         * Progress arrives as [bytes so far, total bytes] and is shown in kilobytes; the first
         * call switches the dialog to a determinate bar.
         */
        protected void onDownloadProgress(Integer... values) {
            super.onProgressUpdate(values);
            // Show progress in kilobytes;
            downloadDialog.setIndeterminate(false);
            // Example: 524288 of 2097152 bytes gives progress 512 with a max of 2048.
            downloadDialog.setMax(values[1] / 1024);
            downloadDialog.setProgress(values[0] / 1024);
        }

        /**
         * Closes the dialog, reports the outcome and on success parses the result as a bookList
         * index and opens that book; a fresh dialog is prepared for the next download.
         */
        protected void onDownloadResult(String message) {
            try {
                downloadDialog.dismiss();
                if (message.equals("HttpError") || message.equals("Error")) {
                    Toast.makeText(context, "خطایی هنگام دانلود فایل رخ داده است", Toast.LENGTH_LONG).show();
                } else if (message.equals("Cancelled")) {
                    Toast.makeText(context, "دانلود متوقف شد", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "کتاب دانلود شد.", Toast.LENGTH_SHORT).show();
                    openDownloadedBook(Integer.parseInt(message));
                }
                createDownloadDialog();
            } catch (Exception ex) {
            }
        }
    }

    // Downloads a book cover image into the covers folder.
    // Params: [imageUrl, localFileName];
    class DownloadCoverTask extends AsyncTask {
        @Override
        protected String doInBackground(Object[] objects) {
            return downloadCoverImage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCoverDownloaded((String) result);
        }

        /**
         * Saves the image into coversFolder under the given name and returns that name, or
         * "HttpError" (no file written), "Error" (partial file deleted) or "Cancelled". Progress
         * is published as a percentage when the length is known.
         */
        protected String downloadCoverImage(String... params) {
            //Params: [imageUrl, localFileName];
            String fileName = "";
            int size = -1;
            OutputStream output = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // A non-OK response writes nothing and reports HttpError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    fileName = "HttpError";
                else{
                    size = connection.getContentLength();
                    inputStream = connection.getInputStream();

                    fileName = params[1];   //save with the same name as server file name;
                    output = new FileOutputStream(coversFolder + "/" + params[1]);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        if (isCancelled()) {
                            inputStream.close();
                            output.close();
                            deleteFileAt(coversFolder + "/" + params[1]);
                            return "Cancelled";
                        }
                        total += count;
                        if (size > 0) {   //Indeterminate downloads ignore publishProgress;
                            // Example: 3000 of 12000 bytes gives 25.
                            publishProgress(new Integer[]{(int) (total * 100 / size)});
                        }
                        output.write(data, 0, count);
                    }
                }

            } catch (Exception e) {
                // Remove the partial file on failure;
                try {
                    if (output != null)
                        output.close();
                    deleteFileAt(coversFolder + "/" + params[1]);
                } catch (IOException ignored) {
                }
                return "Error";
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }

                if (connection != null)    //To free up resources;
                    connection.disconnect();
            }
            return fileName;
        }

        /**
         * Failures keep the placeholder. Otherwise a script finds the placeholder by the
         * dot-stripped id and sets its source to the file name, which resolves against the covers
         * base URL. JSONObject.quote turns both values into quoted, escaped JavaScript strings;
         * for example x1.jpg sets the element with id x1jpg to x1.jpg.
         */
        protected void onCoverDownloaded(String fileName) {
            if (fileName.equals("HttpError") || fileName.equals("Error")) {
                return;
            } else {
                //Fixing images' source on HTML after downloading them;
                libraryWebView.loadUrl("javascript:(function(){document.getElementById(" +
                        JSONObject.quote(fileName.replace(".", "")) + ").src=" + JSONObject.quote(fileName) + ";})()");
            }
        }
    }

    /**
     * Fetches the whole library list; params are [tokenId, appVersion], both encrypted with the
     * app key before ApiClient.getBooks.
     */
    class LibraryFetchTask extends AsyncTask {
        @Override
        protected JSONArray doInBackground(Object[] params) {
            return requestLibraryFetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLibraryFetched((JSONArray) result);
        }

        protected JSONArray requestLibraryFetch(String... params) {
            return new ApiClient().getBooks(AppUtils.encryptData(params[0], AppUtils.getAppKey()),
                    AppUtils.encryptData(params[1], AppUtils.getAppKey()));
        }

        /**
         * A notfound response shows an error and the empty library page, and emptyLibrary shows
         * only the empty page; both leave the cached list as it was. Any other response is stored
         * whole as libraryBookList and rendered once the storage permission is held. A null result
         * only closes the spinner.
         */
        protected void onLibraryFetched(JSONArray jarr) {
            super.onPostExecute(jarr);
            try {
                dismissProgress();
                if (jarr != null) {
                    String serverResponse = jarr.toString();
                    if (serverResponse.equals("[{\"result\":\"notfound\"}]")) {
                        Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
                        libraryWebView.loadUrl("file:///android_asset/html/empty-library.html");
                    } else if (serverResponse.equals("[{\"result\":\"emptyLibrary\"}]")) {
                        libraryWebView.loadUrl("file:///android_asset/html/empty-library.html");
                    } else {
                        // The raw response text becomes the cache that showLibraryBooks, mergeJson
                        // and removeEntriesById work on.
                        prefs.edit().putString("libraryBookList", serverResponse).apply();
                        ensureStoragePermission();
                        if(storagePermissionGranted){
                            selectedMenuItemId = R.id.action_my_library;
                            showLibraryBooks();
                            highlightMenuItem(bottomNavigation.getMenu().findItem(R.id.action_my_library));
                            updateWebViewVisibility();
                            AppUtils.libraryReloadPending = false;
                        }
                        return;
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes one book from the user's account; params are [bookId, tokenId], both encrypted, with
     * appVersion sent as it is.
     */
    class RemoveBookTask extends AsyncTask {
        @Override
        protected JSONObject doInBackground(Object[] objects) {
            return requestRemoveBook((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRemoveResult((JSONObject) result);
        }

        protected JSONObject requestRemoveBook(String... params) {
            return new ApiClient().removeFromLibrary(AppUtils.encryptData(params[0], AppUtils.getAppKey()),
                    AppUtils.encryptData(params[1], AppUtils.getAppKey()), appVersion);
        }

        /**
         * On a done reply, the entry is removed from the cached list by id, the local file is
         * deleted without a toast, and the row is hidden by script. A null reply shows nothing.
         */
        protected void onRemoveResult(JSONObject jobj) {
            super.onPostExecute(jobj);
            dismissProgress();
            Toast t;
            if (jobj != null) {
                if (jobj.toString().equals("{\"result\":\"done\"}")) {
                    // The book is found again through contextMenuBookIndex, which still points at
                    // the row the menu was opened for.
                    String newLibrary = AppUtils.removeEntriesById(prefs.getString("libraryBookList", ""), "" + bookList.get(contextMenuBookIndex).id);
                    prefs.edit().putString("libraryBookList", newLibrary).apply();
                    deleteBookFile(contextMenuBookIndex, false);
                    // The row is hidden instead of the page being rebuilt, so the indexes in the
                    // remaining rows still match bookList.
                    libraryWebView.loadUrl("javascript:(function(){document.getElementById('b" + contextMenuBookIndex + "').style.display ='none';})()");
                    t = Toast.makeText(context, "از کتابخانه حذف شد", Toast.LENGTH_SHORT);
                } else
                    t = Toast.makeText(context, "اجرای عملیات با خطا مواجه شد", Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }

    /**
     * Always opens the generic chooser (code 4) for the current page.
     */
    public void ShareButtonOnToolbar(View view) {
        shareBook(4);
    }

    /**
     * Signed in and online opens the account page, signed in and offline shows a toast, and signed
     * out opens the sign-in page.
     */
    public void AccountButtonOnToolbar(View view) {
        try {
            Intent i = new Intent(MainActivity.this, ShowPageActivity.class);
            if (signedIn) {
                if (isOnline()) {
                    i.putExtra("url", "http://app.example/page/account");
                    i.putExtra("title", "حساب کاربری");
                } else {
                    Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                i.putExtra("url", "file:///android_asset/html/signin.html");
                i.putExtra("title", "ورود به کتاب سبز");
            }
            startActivity(i);

        } catch (Exception ex) {
        }
    }

    public void BackButtonOnToolbar(View view) {
        onBackPressed();
    }

    /**
     * Fetches the list again behind a spinner; when signed out it does nothing.
     */
    public void RefreshLibraryOnToolbar(View view) {
        if (isOnline()) {
            if (signedIn) {
                showProgress("در حال بروز رسانی...");
                new LibraryFetchTask().execute(new String[]{tokenId, appVersion});
            }
        } else
            Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each flag makes its view VISIBLE or GONE; errors, such as a missing view, are swallowed.
     */
    public void setToolbarButtons(boolean showShareButton, boolean showAccountButton, boolean showBackButton, boolean showLogo, boolean showRefreshButton) {
        try {
            ImageButton shareButton = findViewById(R.id.btn_share);
            ImageButton accountButton = findViewById(R.id.btn_account);
            ImageButton backButton= findViewById(R.id.btn_back);
            ImageButton refreshButton = findViewById(R.id.btn_refresh_library);
            ImageView logo= findViewById(R.id.toolbar_logo);
            if (showShareButton)
                shareButton.setVisibility(View.VISIBLE);
            else
                shareButton.setVisibility(View.GONE);
            if (showAccountButton)
                accountButton.setVisibility(View.VISIBLE);
            else
                accountButton.setVisibility(View.GONE);
            if (showBackButton)
                backButton.setVisibility(View.VISIBLE);
            else
                backButton.setVisibility(View.GONE);
            if(showRefreshButton)
                refreshButton.setVisibility(View.VISIBLE);
            else
                refreshButton.setVisibility(View.GONE);
            // Showing the logo also hides the title, while hiding it leaves the title's visibility
            // to the caller.
            if (showLogo) {
                logo.setVisibility(View.VISIBLE);
                TextView title= findViewById(R.id.toolbar_title);
                title.setVisibility(View.GONE);
            } else
                logo.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the top of the active tab's stack. At a tab root it applies that tab's fixed buttons
     * (and fixed title for non-home tabs) and returns. Deeper pages with book, page, category,
     * cover, related-books, authors or translators parameters get share and back buttons, others
     * the root set, and updateToolbarTitle then sets the title. An empty stack makes peek throw,
     * which ends with only the logo shown.
     */
    public void refreshToolbar() {
        String address = "";
        Uri uri;
        try {
            TextView title = findViewById(R.id.toolbar_title);
            uri = Uri.parse(address);
            if (selectedMenuItemId == R.id.action_home) {
                if (!homeHistory.isEmpty() && homeHistory.peek().contains("home=1")) {
                    setToolbarButtons(true, true, false,true, false);
                    return;
                } else {
                    // Leave the toolbar unchanged while a start URL is pending;
                    if (homeReloadPending) return;
                    address = homeHistory.peek();
                    uri = Uri.parse(address);
                    // Example: a home page with book=5 shows share and back, with the title hidden
                    // by updateToolbarTitle.
                    if (uri.getQueryParameter("book") != null || uri.getQueryParameter("page") != null || uri.getQueryParameter("category") != null || uri.getQueryParameter("cover") != null || uri.getQueryParameter("related-books") != null || uri.getQueryParameter("authors") != null || uri.getQueryParameter("translators") != null)
                        setToolbarButtons(true, false, true, false, false);
                    else
                        setToolbarButtons(true, true, false, true, false);
                }
            } else if (selectedMenuItemId == R.id.action_categories) {
                if (!categoriesHistory.isEmpty() && categoriesHistory.peek().contains("c=1")) {
                    setToolbarButtons(false, false, false, false, false);
                    title.setVisibility(View.VISIBLE);
                    title.setText("دسته بندی‌ها");
                    return;
                } else {
                    address = categoriesHistory.peek();
                    uri = Uri.parse(address);
                    if (uri.getQueryParameter("book") != null || uri.getQueryParameter("page") != null || uri.getQueryParameter("category") != null || uri.getQueryParameter("cover") != null || uri.getQueryParameter("related-books") != null || uri.getQueryParameter("authors") != null || uri.getQueryParameter("translators") != null)
                        setToolbarButtons(true, false, true, false, false);
                    else
                        setToolbarButtons(false, false, false, false, false);
                }
            } else if (selectedMenuItemId == R.id.action_search) {
                // Search result URLs containing search?q count as the search root as well.
                if (!searchHistory.isEmpty() && (searchHistory.peek().contains("search=1") || searchHistory.peek().contains("search?q"))) {
                    setToolbarButtons(false, false, false,false, false);
                    title.setVisibility(View.VISIBLE);
                    title.setText("جستجو کتاب");
                    return;
                } else {
                    address = searchHistory.peek();
                    uri = Uri.parse(address);
                    if (uri.getQueryParameter("book") != null || uri.getQueryParameter("page") != null || uri.getQueryParameter("category") != null || uri.getQueryParameter("cover") != null || uri.getQueryParameter("related-books") != null || uri.getQueryParameter("authors") != null || uri.getQueryParameter("translators") != null)
                        setToolbarButtons(true,false, true, false, false);
                    else
                        setToolbarButtons(false,false, false, false, false);
                }
            } else if (selectedMenuItemId == R.id.action_my_library) {
                // Any top entry containing "library" counts as the root, the seeded marker
                // included.
                if (!libraryHistory.isEmpty() && libraryHistory.peek().contains("library")) {
                    setToolbarButtons(false, true, false, false, true);
                    title.setVisibility(View.VISIBLE);
                    title.setText("کتابخانه من");
                    return;
                } else {
                    address = libraryHistory.peek();
                    uri = Uri.parse(address);
                    if (uri.getQueryParameter("book") != null || uri.getQueryParameter("page") != null || uri.getQueryParameter("category") != null || uri.getQueryParameter("cover") != null || uri.getQueryParameter("related-books") != null || uri.getQueryParameter("authors") != null || uri.getQueryParameter("translators") != null)
                        setToolbarButtons(true, false, true, false, false);
                    else
                        setToolbarButtons(false, true, false, false, true);
                }
            }
            // Reached only for pages below a tab root, or for a pending start URL that has no exit
            // above.
            updateToolbarTitle(uri);
        } catch (Exception ex) {
            // Any failure above leaves only the logo visible.
            setToolbarButtons(false, false, false, true,  false);
        }
    }

    /**
     * Adds three items with ids 2, 3 and 4, which onContextItemSelected switches on; each title is
     * wrapped in an AlignmentSpan with ALIGN_NORMAL, and the condensed title keeps the plain text.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, 2, 0, "حذف فایل کتاب");
        menu.add(0, 3, 0, "حذف از کتابخانه من");
        menu.add(0, 4, 0, "باز کردن با...");
        SpannableString alignedTitle;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            alignedTitle = new SpannableString(item.getTitle());
            alignedTitle.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0,
                    alignedTitle.length(), 0);
            item.setTitleCondensed(item.getTitle());
            item.setTitle(alignedTitle);
        }
    }

    /**
     * Acts on the book at contextMenuBookIndex: 2 deletes its local file, 3 asks before removing
     * it from the account (online only), and 4 opens the local file in an external app or
     * downloads it first through openBook.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Read before the switch, so an index outside bookList throws here.
        BookInfo book = bookList.get(contextMenuBookIndex);
        switch (item.getItemId()) {
            case 1:
                if (isOnline()) {
                    libraryHistory.push("http://app.example?book=" + book.id);
                    refreshToolbar();
                    libraryWebView.loadUrl("http://app.example?book=" + book.id);
                } else {
                    Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                deleteBookFile(contextMenuBookIndex, true);
                break;
            case 3:
                if (isOnline()) {
                    showRemoveConfirmation();
                } else {
                    Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                File file = new File(appDataFolder + "/" + book.fileName);
                if (file.exists()){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The type comes from the file name, with PDF as the default when neither mp3
                    // nor zip is found.
                    String mimeType="application/pdf";
                    if (book.fileName.toLowerCase().contains(".mp3")) {
                        mimeType ="audio/*";
                    } else if (book.fileName.toLowerCase().contains(".zip")) {
                        mimeType ="application/zip";
                    }
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent = Intent.createChooser(intent, "باز کردن با استفاده از...");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "برنامه ای برای باز کردن پیدا نشد", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // A missing file goes through openBook, which downloads it and then opens it
                    // with openDownloadedBook.
                    openBook(contextMenuBookIndex);
                }
            break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Yes starts RemoveBookTask for contextMenuBookIndex behind a spinner; No only closes the
     * dialog.
     */
    void showRemoveConfirmation() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(MainActivity.this);
        alertBox.setMessage("آیا مطمئن هستید؟");
        alertBox.setIcon(R.drawable.ic_warning_white_24dp);
        alertBox.setCancelable(true);
        alertBox.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                //Remove book from user's account;
                showProgress("لطفا منتظر بمانید...");
                // Params are [bookId, tokenId], the order requestRemoveBook encrypts them in.
                new RemoveBookTask().execute(new String[]{String.valueOf(bookList.get(contextMenuBookIndex).id), tokenId});
            }
        });

        alertBox.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                //Cancel;
            }
        });
        AlertDialog dialog = alertBox.create();
        dialog.show();
        dialog.getWindow().getAttributes();
        try {
            // The font is applied after show, since the message view exists only once the dialog
            // is shown.
            Typeface font = Typeface.createFromAsset(getAssets(), "webYekan.ttf");
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTypeface(font);
        } catch (Exception ex) {
        }
    }

    /**
     * A stored path is reused while its directory exists; otherwise the stored value is cleared
     * and the recursive call takes the first branch, resolving and saving a new path, so it goes
     * at most one level deep.
     */
    private void ensureAppDataFolder() {
        if (prefs.getString("AppDataFolder", "").equals(""))
        {
            appDataFolder = resolveAppDataFolder();
            prefs.edit().putString("AppDataFolder", appDataFolder).apply();
        } else
            {
                appDataFolder = prefs.getString("AppDataFolder", "");
                if (new File(appDataFolder).exists())
                    return;
                else {
                    prefs.edit().putString("AppDataFolder", "").apply();
                    // The first branch of the recursive call always runs, since the preference was
                    // just emptied.
                    ensureAppDataFolder();
                }
            }
    }

    /**
     * Uses a folder named jalbenex on external storage when it is mounted, and an epub folder in
     * the cache directory otherwise; mkdir creates only that last level.
     */
    private String resolveAppDataFolder() {
        File dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory(), "jalbenex");
        } else {
            dir = new File(getCacheDir(), "epub");
        }
        if (!dir.exists()) dir.mkdir();
        return dir.getPath();
    }

    /**
     * Before API 23 the permission is granted at install. From 23 it is checked at run time; if
     * missing, a request with code 100 is made and the method returns without changing the flag or
     * creating the covers folder, and the answer arrives in onRequestPermissionsResult.
     */
    void ensureStoragePermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    storagePermissionGranted = true;
                else {
                    // The answer arrives later in onRequestPermissionsResult with code 100.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    return;
                }
            } else {
                storagePermissionGranted = true;
            }
            createCoversFolder();
        } catch (Exception ex) {
            Toast.makeText(context,"GetPermissionAndCreateFolder: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles code 100. A grant sets the reload flag and loads the library, which now passes the
     * permission check; a denial shows the permission error page in the library view.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                try {
                    // An empty grantResults array, as after an interrupted request, throws here
                    // and ends in the toast.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        storagePermissionGranted = true;
                        AppUtils.libraryReloadPending = true;
                        loadLibrary();
                    } else {
                        storagePermissionGranted = false;
                        libraryWebView.loadUrl("file:///android_asset/html/permission-error.html");
                    }
                } catch (Exception ex) {
                    Toast.makeText(context,"onRequestPermissionsResult: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Code 100 returns from the app settings screen, which reports no result, so the permission is
     * checked again and the library loaded if it was granted there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 100:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            storagePermissionGranted = true;
                            AppUtils.libraryReloadPending = true;
                            loadLibrary();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context,"onActivityResult: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Falls back to the default behaviour only when handleBackNavigation handled nothing;
     * otherwise the toolbar is refreshed for the new page or tab.
     */
    @Override
    public void onBackPressed() {
        if (handleBackNavigation()) super.onBackPressed();
        else
            refreshToolbar();
    }

    //Disable shift mode of the bottom navigation;
    @SuppressLint("RestrictedApi")
    public void disableShiftMode(BottomNavigationView view) {
        // The support library offers no public switch for shift mode here, so its private
        // mShiftingMode field is set by reflection. If the field is missing, the exception skips
        // the item loop as well and the bar is left as it was.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                //set once again checked value, so view will be updated;
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    // Set when the activity is paused;
    Boolean paused = false;

    @Override
    public void onPause() {
        super.onPause();
        try {
            paused = true;
        } catch (Exception ex) {
        }
    }

    /**
     * On each return to the activity the sign-in state is read again, the library is reloaded when
     * it is the active tab (loadLibrary renders only if a reload is pending), and the marker
     * package check is repeated.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-read sign-in state from SharedPreferences;
        signedIn = loadSignInState();
        // Reload the library when returning to the library tab;
        if (selectedMenuItemId == R.id.action_my_library)
            loadLibrary();

        // Detect whether the Ketabrah app is installed;
        if (AppUtils.isPackageInstalled("com.ketabrah", context))
            ketabrahInstalled = true;
    }
}
