/*
 * Robolectric tests of MainActivity's four tabs, toolbar, back handling, link routing, library
 * page, downloads and sharing, run against the local book server with fixtures from TestSupport.
 * The static helpers are the shared steps: launch builds the activity and lets its queued work
 * run, select picks a bottom navigation item and idles, checked, shown and title read the screen,
 * and library chains sign-in, storage grant, launch and the library tab. Results are read through
 * TestSupport's lastUrl, lastData and nextStarted. AppTest reuses launch, shown and library.
 */
package com.jalbenex.app;

import static com.jalbenex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tab web views show this asset page first; tests compare against it to tell a tab that
     * has not yet loaded its real url.
     */
    static final String LOADING = "file:///android_asset/html/loading.html";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idle runs before returning, so each test starts from the state left once the activity's
        // pending work has run.
        idle();
        return activity;
    }

    static MainActivity launch() {
        // A null intent lets Robolectric supply a default one, as for a plain launch with no
        // notification extras.
        return launch(null);
    }

    static void select(MainActivity a, int itemId) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        // Selecting a tab can queue work such as the library fetch; idling here makes it finish
        // before the caller checks.
        idle();
    }

    static boolean checked(MainActivity a, int itemId) {
        return ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).getMenu().findItem(itemId).isChecked();
    }

    static boolean shown(MainActivity a, int viewId) {
        return a.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    static String title(MainActivity a) {
        TextView title = a.findViewById(R.id.toolbar_title);
        // null means the title is hidden, which tests tell apart from a shown but empty title.
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }

    // Signed in with these books, storage allowed, the library tab open;
    static MainActivity library(String... bookIds) throws Exception {
        // The ids go to signIn, and the library tests rely on them to decide which books the page
        // lists.
        signIn(bookIds);
        // Storage must be granted before launch; without it the library tab asks for the
        // permission instead of listing books, as
        // refusedStoragePermissionShowsErrorPageAndGrantReloadsLibrary shows.
        grantStorage();
        MainActivity a = launch();
        select(a, R.id.action_my_library);
        return a;
    }

    @Test
    public void launchOpensMainScreenAndLoadsHomeAfterLoadingPage() throws Exception {
        // signIn returns the token that the home url must carry as t.
        String token = signIn();
        // With this package installed the home url gains hk=1 between v and t.
        install("com.ketabrah");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The splash finishes right after starting MainActivity, so back does not return to it.
        assertTrue(splash.isFinishing());

        MainActivity a = launch(main);
        for (WebView tab : new WebView[]{a.homeWebView, a.categoriesWebView, a.searchWebView}) {
            assertEquals(LOADING, lastUrl(tab));
        }
        // Only home's loading page is completed; categories stays on its own, showing each tab
        // leaves its loading page independently.
        pageFinished(a.homeWebView);
        // Worked url: home's start url, then v for the app version 1.0, hk=1 for the installed
        // package and t for the token.
        assertEquals("http://app.example/?home=1&v=1.0&hk=1&t=" + token, lastUrl(a.homeWebView));
        assertEquals(LOADING, lastUrl(a.categoriesWebView));
        assertTrue(shown(a, R.id.toolbar_logo) && shown(a, R.id.btn_share) && shown(a, R.id.btn_account));
    }

    @Test
    public void launchOfflineShowsErrorPageInEachTab() {
        // Set before launch so each tab's first load already finds no network.
        offline();
        MainActivity a = launch();
        String[] starts = {"http://app.example/?home=1", "http://app.example/?c=1", "http://app.example/?search=1"};
        WebView[] tabs = {a.homeWebView, a.categoriesWebView, a.searchWebView};
        for (int i = 0; i < tabs.length; i++) {
            // The error page is loaded as data, so it is read through lastData; its retry link
            // holds each tab's bare start url, without the v, hk and t added online.
            assertTrue(lastData(tabs[i]).contains("<title>internet_connection_error_message</title>"));
            assertTrue(lastData(tabs[i]).contains("href=\"" + starts[i] + "\""));
        }
    }

    @Test
    public void bottomNavigationSwitchesTabsLoadsOnceAndResetsOnReselect() {
        MainActivity a = launch();
        // Switching hides the previous tab's web view and shows the selected one's, rather than
        // reusing a single view.
        select(a, R.id.action_categories);
        assertTrue(shown(a, R.id.wv_categories));
        assertFalse(shown(a, R.id.wv_home));
        assertTrue(checked(a, R.id.action_categories) && !checked(a, R.id.action_home));
        assertEquals("دسته بندی‌ها", title(a));
        // The first selection of a tab loads its start url.
        assertEquals("http://app.example/?c=1", lastUrl(a.categoriesWebView));

        a.categoriesWebView.loadUrl("http://app.example/?book=101");
        select(a, R.id.action_search);
        assertEquals("جستجو کتاب", title(a));
        assertEquals("http://app.example/?search=1", lastUrl(a.searchWebView));
        select(a, R.id.action_categories);
        // Coming back to a tab keeps the page it was on instead of reloading its start url.
        assertEquals("http://app.example/?book=101", lastUrl(a.categoriesWebView));

        // Selecting the already selected tab resets it to its start url.
        select(a, R.id.action_categories);
        assertEquals("http://app.example/?c=1", lastUrl(a.categoriesWebView));
    }

    @Test
    public void tabLinksAreRoutedToTheirActions() throws Exception {
        String token = signIn();
        MainActivity a = launch();
        WebView home = a.homeWebView;

        // openbrowser=1 hands the link to an outside app through ACTION_VIEW.
        assertTrue(click(home, "http://app.example/help?openbrowser=1"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        click(home, "http://app.example/page/about?title=درباره&openactivity=1");
        Intent page = nextStarted();
        assertEquals(ShowPageActivity.class.getName(), page.getComponent().getClassName());
        // openactivity=1 opens ShowPageActivity; that parameter is dropped from the url extra
        // while title stays in the url and is also passed as the title extra.
        assertEquals("http://app.example/page/about?title=درباره", page.getStringExtra("url"));
        assertEquals("درباره", page.getStringExtra("title"));
        click(home, "http://app.example/?openpermission=1");
        // openpermission=1 opens the app's settings page for a result, so it is read from the
        // started-for-result queue.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        click(home, "http://app.example/account-signin");
        // The sign-in and sign-up links open local asset pages in a separate activity rather than
        // the server's pages.
        assertEquals("file:///android_asset/html/signin.html", nextStarted().getStringExtra("url"));
        click(home, "http://app.example/account-signup");
        assertEquals("file:///android_asset/html/signup.html", nextStarted().getStringExtra("url"));

        assertTrue(click(home, "http://app.example/?book=101"));
        // A book link loads in the tab itself with v and t appended and is pushed on top of
        // homeHistory.
        assertEquals("http://app.example/?book=101&v=1.0&t=" + token, lastUrl(home));
        assertEquals("http://app.example/?book=101&v=1.0&t=" + token, a.homeHistory.peek());
        // Deeper pages swap the account button for the back button.
        assertTrue(shown(a, R.id.btn_back) && !shown(a, R.id.btn_account));

        click(home, "http://app.example/my-library");
        // my-library switches to the library tab instead of loading inside home.
        assertTrue(shown(a, R.id.wv_my_library) && checked(a, R.id.action_my_library));

        // signed out, links are marked when the other store is installed;
        prefs().edit().clear().commit();
        // After clearing, no token is added, so a book link gains only v and hk.
        install("com.ketabrah");
        a = launch();
        assertTrue(click(a.homeWebView, "http://app.example/?book=101"));
        assertEquals("http://app.example/?book=101&v=1.0&hk=1", lastUrl(a.homeWebView));
        // click returns false for a url that already carries v and hk, where the bare one gave
        // true, so the parameters are added only once.
        assertFalse(click(a.homeWebView, "http://app.example/?book=101&v=1.0&hk=1"));
    }

    @Test
    public void tabLinksOfflineShowErrorPageOrToast() {
        MainActivity a = launch();
        // Going offline after launch leaves the tabs as loaded, so only the links below meet the
        // offline handling.
        offline();
        assertTrue(click(a.homeWebView, "http://app.example/?book=101"));
        // An offline book link is answered with the error page, whose retry link holds the
        // requested url.
        assertTrue(lastData(a.homeWebView).contains("http://app.example/?book=101"));
        click(a.homeWebView, "http://app.example/addToLibrary");
        // addToLibrary offline shows a toast with the same text as the error page and starts
        // nothing.
        assertEquals("خطا در اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void toolbarFollowsPageAndButtonsAct() {
        MainActivity a = launch();
        // Each visited url is pushed onto the shadow web view's history by hand so back has
        // entries to walk.
        shadowOf(a.homeWebView).pushEntryToHistory("http://app.example/?home=1");
        click(a.homeWebView, "http://app.example/?category=7&title=رمان");
        shadowOf(a.homeWebView).pushEntryToHistory("http://app.example/?category=7&title=رمان");
        // The page url's title parameter becomes the toolbar title.
        assertEquals("رمان", title(a));
        assertTrue(shown(a, R.id.btn_back) && shown(a, R.id.btn_share));
        assertFalse(shown(a, R.id.btn_account) || shown(a, R.id.toolbar_logo));
        // 50 identical characters exceed the limit; the toolbar shows the first 40 plus an
        // ellipsis, 41 in all.
        String longTitle = new String(new char[50]).replace('\0', 'ک');
        click(a.homeWebView, "http://app.example/?page=3&title=" + longTitle);
        shadowOf(a.homeWebView).pushEntryToHistory("http://app.example/?page=3&title=" + longTitle);
        assertEquals(longTitle.substring(0, 40) + "…", title(a));

        a.findViewById(R.id.btn_back).performClick();
        // Two backs walk from the long-title page to the category page and then to home, where the
        // logo and account button come back.
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(shown(a, R.id.toolbar_logo) && shown(a, R.id.btn_account));
        a.findViewById(R.id.btn_account).performClick();
        assertEquals("file:///android_asset/html/signin.html", nextStarted().getStringExtra("url"));
        a.findViewById(R.id.btn_share).performClick();
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing the app goes through a chooser whose wrapped intent carries the app's link in
        // its text.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://site.example/go/24"));
    }

    @Test
    public void backWalksTabHistorySkipsErrorPagesThenFallsBackToHome() {
        MainActivity a = launch();
        ShadowWebView home = shadowOf(a.homeWebView);
        home.pushEntryToHistory("http://app.example/?home=1");
        // an error page: the shadow's history items take their title from the url
        home.pushEntryToHistory("internet_connection_error_message");
        home.pushEntryToHistory("http://app.example/?book=101");
        // The click makes the book page current before back is pressed.
        click(a.homeWebView, "http://app.example/?book=101");
        a.onBackPressed();
        // From the book page, back steps to the error entry, sees its marking title and steps
        // again to home, so goBack is called 2 times.
        assertEquals(2, home.getGoBackInvocations());
        assertTrue(shown(a, R.id.toolbar_logo));

        select(a, R.id.action_search);
        // In a tab other than home, back switches to the home tab instead of leaving the app.
        a.onBackPressed();
        assertTrue(shown(a, R.id.wv_home) && checked(a, R.id.action_home));
        assertFalse(a.isFinishing());
        // In home with no history left, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void libraryWhenSignedOutShowsSignInPage() {
        MainActivity a = launch();
        select(a, R.id.action_my_library);
        // Without a sign-in the library tab shows a local sign-in page and keeps the refresh
        // button visible.
        assertEquals("file:///android_asset/html/signin-library.html", lastUrl(a.libraryWebView));
        assertEquals("کتابخانه من", title(a));
        assertTrue(shown(a, R.id.btn_refresh_library));
    }

    @Test
    public void libraryFirstFetchOfEmptyLibraryShowsEmptyPage() throws Exception {
        signIn();
        MainActivity a = launch();
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_library);
        // The tab was selected without select's idle, so the loading page can be seen before the
        // fetch ends.
        assertEquals(LOADING, lastUrl(a.libraryWebView));
        idle();
        // An empty library shows the empty-library page and saves nothing, so libraryBookList
        // stays absent.
        assertEquals("file:///android_asset/html/empty-library.html", lastUrl(a.libraryWebView));
        assertFalse(prefs().contains("libraryBookList"));
    }

    @Test
    public void librarySavedListIsBuiltIntoPageAndMissingCoversDownloaded() throws Exception {
        MainActivity a = library("101", "102");
        // Two books give a saved list of length 2.
        assertEquals(2, new org.json.JSONArray(prefs().getString("libraryBookList", "")).length());
        String page = lastData(a.libraryWebView);
        // The page's base url is the covers folder behind the app's content provider, so cover
        // file names in it resolve to that folder.
        assertEquals("content://com.jalbenex.app.localfile/" + a.coversFolder + "/", shadowOf(a.libraryWebView).getLastLoadDataWithBaseURL().baseUrl);
        // Entries are numbered by list index, b0 and rbdb=0 for the first book; a cover not yet
        // saved shows the bundled asset image under an id made from its file name without the dot,
        // cover-101jpg.
        assertTrue(page.contains("<li id=\"b0\"><a href=\"http://app.example?rbdb=0\" ><img id=\"cover-101jpg\" src=\"file:///android_asset/book-cover.jpg\" /></a>"));
        // The second book is marked with the sound-book div instead of a cover link.
        assertTrue(page.contains("<li id=\"b1\"><div class=\"sound-book\"></div>"));
        // titles go into the share links encoded, and come back whole;
        String title = "قصه‌های \"شب & روز\" <صوتی>", link = "http://app.example?do=library-share&book=102&title=" + Uri.encode(title);
        // The raw title, with its quotes, ampersand and angle brackets, must not appear anywhere
        // in the page.
        assertTrue(page.contains("href=\"" + link + "\"") && !page.contains(title));
        click(a.libraryWebView, link);
        assertEquals(title, ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(page.contains("do=library-context-menu&sm=1"));
        assertTrue(new File(a.coversFolder, "cover-102.jpg").exists());
        // The missing cover is saved to the covers folder, and a script then swaps the image by
        // its dotless id rather than rebuilding the page.
        assertEquals("javascript:(function(){document.getElementById(\"cover-102jpg\").src=\"cover-102.jpg\";})()", lastUrl(a.libraryWebView));

        // covers now saved are shown from the covers folder;
        a.findViewById(R.id.btn_refresh_library).performClick();
        idle();
        // On the rebuilt page the saved cover is referenced by its file name alone, with no id,
        // resolved through the base url.
        assertTrue(lastData(a.libraryWebView).contains("<img src=\"cover-101.jpg\" />"));
    }

    @Test
    public void refusedStoragePermissionShowsErrorPageAndGrantReloadsLibrary() throws Exception {
        signIn("101");
        MainActivity a = launch();
        select(a, R.id.action_my_library);
        // Without storage, opening the library asks for it with request code 100, the code both
        // callbacks below use.
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        a.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the permission-error asset page.
        assertEquals("file:///android_asset/html/permission-error.html", lastUrl(a.libraryWebView));

        grantStorage();
        a.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // After a grant the library page is built; rbdb=0 in its data shows the book list was
        // rendered.
        assertTrue(lastData(a.libraryWebView).contains("rbdb=0"));

        a.libraryWebView.loadUrl("file:///android_asset/html/permission-error.html");
        shadowOf(a).callOnActivityResult(100, 0, null);
        // Returning from the settings screen with request code 100 rebuilds the library again,
        // even with result code 0.
        assertTrue(lastData(a.libraryWebView).contains("rbdb=0"));
    }

    @Test
    public void addToLibraryMergesTheBookOrSaysAlreadyAdded() throws Exception {
        MainActivity a = library("101");
        select(a, R.id.action_home);
        // addToLibrary acts on the book of the page loaded in home, here 103.
        a.homeWebView.loadUrl("http://app.example/?book=103");
        click(a.homeWebView, "http://app.example/addToLibrary");
        idle();
        assertEquals("به کتابخانه افزوده شد", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.wv_my_library));
        // A successful add switches to the library tab and rebuilds its page with the new book's
        // encoded title.
        assertTrue(lastData(a.libraryWebView).contains("title=" + Uri.encode("مجموعه شعر")));

        click(a.homeWebView, "http://app.example/addToLibrary");
        idle();
        // A second add of the same book gets the already-added toast instead.
        assertEquals("قبلا به کتابخانه افزوده شده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToLibrarySignedOutOpensSignIn() {
        MainActivity a = launch();
        click(a.homeWebView, "http://app.example/addToLibrary");
        assertEquals("ابتدا وارد حساب کاربری خود شوید", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/html/signin.html", nextStarted().getStringExtra("url"));
    }

    @Test
    public void addToLibraryWhenServerFailsShowsError() throws Exception {
        MainActivity a = library("101");
        String api = System.getProperty("jalbenex.api");
        // baseUrl reads the property on every call, so this takes effect at once; port 1 refuses
        // the connection, and finally restores the property so later tests reach the local server.
        System.setProperty("jalbenex.api", "http://localhost:1/api/");
        try {
            a.homeWebView.loadUrl("http://app.example/?book=103");
            click(a.homeWebView, "http://app.example/addToLibrary");
            idle();
        } finally {
            System.setProperty("jalbenex.api", api);
        }
        assertEquals("خطای غیر منتظره‌ای رخ داد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openBookDownloadsPdfThenOpensReader() throws Exception {
        MainActivity a = library("101");
        click(a.libraryWebView, "http://app.example?rbdb=0");
        // rbdb=0 opens the first listed book; the download dialog stays up until idle lets the
        // download finish.
        assertTrue(a.downloadDialog.isShowing());
        idle();
        assertTrue(new File(a.appDataFolder, "book-101.pdf").length() > 0);
        Intent reader = nextStarted();
        // The PDF goes to PdfViewerActivity with the folders, token, book id, file name, tp and
        // title; for book 101 these are book-101.pdf, 3 and its title.
        assertEquals(PdfViewerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(a.appDataFolder, reader.getStringExtra("appDataFolder"));
        assertEquals(a.tokenId, reader.getStringExtra("tokenId"));
        assertEquals("101", reader.getStringExtra("ei"));
        assertEquals("book-101.pdf", reader.getStringExtra("fn"));
        assertEquals("3", reader.getStringExtra("tp"));
        assertEquals("راهنمای باغبانی", reader.getStringExtra("bt"));
    }

    @Test
    public void openBookAudioOpensChooserCancelDeletesAndOfflineToasts() throws Exception {
        MainActivity a = library("102", "103");
        click(a.libraryWebView, "http://app.example?rbdb=0");
        idle();
        Intent audio = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", audio.getType());

        // The no-op executor never runs the download task, so the dialog is still open for cancel.
        ShadowPausedAsyncTask.overrideExecutor(download -> { });   // the download goes on...
        click(a.libraryWebView, "http://app.example?rbdb=1");
        File partial = new File(a.appDataFolder, "book-103.zip");
        // An empty file is made where the download writes, so the test can see that cancel deletes
        // it.
        new FileOutputStream(partial).close();
        a.downloadDialog.cancel();                                  // ...when the user cancels it
        idle();
        assertFalse(partial.exists());
        // A cancelled download starts nothing.
        assertNull(nextStarted());

        offline();
        click(a.libraryWebView, "http://app.example?rbdb=1");
        // Offline, opening a book only shows a toast with the connection-error text.
        assertEquals("خطا در اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryContextMenuOpensWithDeletesFileAndRemovesBook() throws Exception {
        MainActivity a = library("101", "103");
        // A one-byte zip makes book 103 count as downloaded, which the open-with and delete-file
        // items act on.
        FileOutputStream zip = new FileOutputStream(new File(a.appDataFolder, "book-103.zip"));
        zip.write(1);
        zip.close();
        click(a.libraryWebView, "http://app.example?do=library-context-menu&sm=1");
        // The context-menu link with sm=1 records index 1, the second book, for the menu items
        // that follow.
        assertEquals(1, a.contextMenuBookIndex);

        a.onContextItemSelected(new RoboMenuItem(4));
        // Item 4 opens the downloaded file through a chooser typed as a zip, item 2 deletes the
        // file, and item 3 asks before removing the book from the library.
        assertEquals("application/zip", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        a.onContextItemSelected(new RoboMenuItem(2));
        assertFalse(new File(a.appDataFolder, "book-103.zip").exists());
        assertEquals("فایل کتاب حذف شد", ShadowToast.getTextOfLatestToast());

        a.onContextItemSelected(new RoboMenuItem(3));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("از کتابخانه حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new org.json.JSONArray(prefs().getString("libraryBookList", "")).length());
        // Confirming removes the book from the saved list, leaving 1 entry, and hides li b1 by
        // script instead of reloading the page.
        assertEquals("javascript:(function(){document.getElementById('b1').style.display ='none';})()", lastUrl(a.libraryWebView));
    }

    @Test
    public void shareBookUsesInstalledMessengerOrChooser() {
        // With this messenger's package installed, its share link targets that package directly.
        install("org.telegram.messenger");
        MainActivity a = launch();
        click(a.homeWebView, "http://app.example/?book=101");
        ((MainActivity.JsBridge) shadowOf(a.homeWebView).getJavascriptInterface("Android")).SendBookTitle("راهنمای باغبانی");
        // The title handed to the page's Android script bridge just above is the one the share
        // text uses.
        click(a.homeWebView, "http://app.example/book-share-telegram");
        Intent telegram = nextStarted();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertTrue(telegram.getStringExtra(Intent.EXTRA_TEXT).contains("راهنمای باغبانی از \"کتاب سبز\""));
        assertTrue(telegram.getStringExtra(Intent.EXTRA_TEXT).contains("http://site.example/go/b101"));

        click(a.homeWebView, "http://app.example/book-share-whatsapp");
        Intent whatsapp = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(whatsapp.getPackage());
        // The second messenger's package is not installed, so its share falls back to a chooser
        // with no package set and the title as subject.
        assertEquals("راهنمای باغبانی", whatsapp.getStringExtra(Intent.EXTRA_SUBJECT));

        click(a.homeWebView, "http://app.example?do=library-share&book=102&title=قصه");
        Intent library = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Library share links build the book's link from the book parameter, b102 for book 102.
        assertTrue(library.getStringExtra(Intent.EXTRA_TEXT).contains("http://site.example/go/b102"));
    }
}
