/*
 * Exercises ShowPageActivity, a WebView screen, against the BookServer that TestSupport.setUp
 * starts. Each test opens the activity with url and title extras, then plays the page's part. It
 * does so either by calling the JsBridge registered as Android or by following links through the
 * WebView client. Background tasks run inline, so idle() is what delivers their results. Outcomes
 * are read from the toolbar title, the last URL or HTML loaded, dialogs, toasts, started intents,
 * the default preferences and isFinishing.
 */
package com.jalbenex.app;

import static com.jalbenex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.GoogleAuth;

@RunWith(RobolectricTestRunner.class)
public class ShowPageActivityTest {
    static final String SIGN_IN = "file:///android_asset/html/signin.html";

    @Before
    public void setUp() throws Exception {
        // Starts the shared server on first use, which also points ApiClient at it, makes
        // background tasks run inline and sets the library-reload flag to true.
        TestSupport.setUp();
    }

    static ShowPageActivity open(String url, String title) {
        Intent intent = new Intent(app(), ShowPageActivity.class).putExtra("url", url).putExtra("title", title);
        ShowPageActivity activity = Robolectric.buildActivity(ShowPageActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The object the activity registered with the WebView under the name Android; calling its
     * methods stands in for the page's script.
     */
    static ShowPageActivity.JsBridge page(ShowPageActivity a) {
        return (ShowPageActivity.JsBridge) shadowOf(a.webView).getJavascriptInterface("Android");
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // An account on the server that is not signed in here; returns its e-mail;
    static String account() throws Exception {
        // signIn makes the account with password secret and stores its token. Clearing the
        // preferences signs the app out while the account stays on the server. The e-mail is
        // rebuilt from the counter signIn just raised.
        signIn();
        prefs().edit().clear().commit();
        return "reader" + accounts + "@example.com";
    }

    @Test
    public void pageShowsTitleAndLoadsUrlWithVersionAndToken() throws Exception {
        String token = signIn();
        ShowPageActivity a = open("http://app.example/page/account", "حساب کاربری");
        assertEquals("حساب کاربری", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        // A page on app.example gets the version and the token as v and t, while the page on
        // another host below gets only v.
        assertEquals("http://app.example/page/account?v=1.0&t=" + token, lastUrl(a.webView));
        a = open("http://other.example/news", "خبر");
        assertEquals("http://other.example/news?v=1.0", lastUrl(a.webView));

        // Offline, a web page is not loaded by URL; an HTML error page is loaded in its place,
        // holding the wanted URL with & escaped as &amp;. The local sign-in asset is still loaded
        // by URL.
        offline();
        a = open("http://app.example/page/account", "حساب کاربری");
        assertTrue(lastData(a.webView).contains("<title>internet_connection_error_message</title>"));
        assertTrue(lastData(a.webView).contains("http://app.example/page/account?v=1.0&amp;t=" + token));
        a = open(SIGN_IN, "ورود");
        assertEquals(SIGN_IN + "?v=1.0", lastUrl(a.webView));
    }

    @Test
    public void signInSavesTokenOrReportsWrongPassword() throws Exception {
        String email = account();
        ShowPageActivity a = open(SIGN_IN, "ورود");
        page(a).DoSignIn(email, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        page(a).DoSignIn(email, "wrong");
        idle();
        assertEquals("ایمیل یا رمز عبور اشتباه است", dialogMessage());
        assertFalse(a.isFinishing());

        // setUp leaves this flag true, so it is cleared here for the check below to prove that a
        // successful sign-in sets it.
        AppUtils.libraryReloadPending = false;
        // secret is the password signIn gave this account; the stored name must come from the
        // server's answer, since the preferences were cleared.
        page(a).DoSignIn(email, "secret");
        idle();
        assertTrue(prefs().getString("token_id", "").startsWith("tk"));
        assertEquals("مریم احمدی", prefs().getString("full_name", ""));
        assertEquals("با موفقیت وارد شدید", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing() && AppUtils.libraryReloadPending);
    }

    @Test
    public void signInOfflineToasts() throws Exception {
        ShowPageActivity a = open(SIGN_IN, "ورود");
        // The network goes away after the page has opened. The toast is checked without idle(),
        // and no token is kept.
        offline();
        page(a).DoSignIn("a@example.com", "secret");
        assertEquals("خطا در اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("token_id"));
    }

    @Test
    public void signUpSavesAccountOrReportsTakenEmail() {
        ShowPageActivity a = open("file:///android_asset/html/signup.html", "ثبت نام");
        page(a).DoSignUp("علی", "رضایی", "ali@example.com", "secret");
        idle();
        assertTrue(prefs().getString("token_id", "").startsWith("tk"));
        assertEquals("علی رضایی", prefs().getString("full_name", ""));
        assertEquals("ثبت نام با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        a = open("file:///android_asset/html/signup.html", "ثبت نام");
        page(a).DoSignUp("علی", "رضایی", "ali@example.com", "other");
        idle();
        assertEquals("حساب کاربری دیگری با این ایمیل وجود دارد", dialogMessage());
    }

    @Test
    public void googleSignInRegistersTheAccountThatTheSignInScreenReturns() {
        ShowPageActivity a = open(SIGN_IN, "ورود");
        // The Google link starts the sign-in screen for a result. The test returns an account as
        // id, email and name extras, and the activity signs it in, keeping the server's token and
        // the name given here.
        click(a.webView, "file:///android_asset/html/sign-in-with-google");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GoogleAuth.SIGN_IN_ACTION, request.intent.getAction());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-7").putExtra("email", "g7@example.com").putExtra("name", "سارا"));
        idle();
        assertTrue(prefs().getString("token_id", "").startsWith("tk"));
        assertEquals("سارا", prefs().getString("full_name", ""));
        assertTrue(a.isFinishing());
    }

    @Test
    public void signOutEndsTheTokenAndClearsPreferences() throws Exception {
        String token = signIn();
        ShowPageActivity a = open("http://app.example/page/account", "حساب کاربری");
        assertTrue(click(a.webView, "http://app.example/page/signout"));
        idle();
        assertFalse(prefs().contains("token_id"));
        assertTrue(a.isFinishing());
        assertEquals("خروج از حساب کاربری با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        String key = AppUtils.getAppKey();
        // The old token no longer opens a library on the server, which shows sign-out ended it
        // there too; library calls are encrypted with the app key.
        assertEquals("[{\"result\":\"notfound\"}]", new ApiClient().getBooks(enc(token, key), enc("1.0", key)).toString());
    }

    @Test
    public void pageLinksAreRoutedToTheirPages() {
        ShowPageActivity a = open("http://app.example/page/account", "حساب کاربری");
        assertTrue(click(a.webView, "http://app.example/help?openbrowser=1"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        // openactivity=1 opens a new page activity. Its url keeps the title parameter but drops
        // openactivity, and its title extra comes from that parameter.
        click(a.webView, "http://app.example/page/rules?title=قوانین&openactivity=1");
        Intent page = nextStarted();
        assertEquals("http://app.example/page/rules?title=قوانین", page.getStringExtra("url"));
        assertEquals("قوانین", page.getStringExtra("title"));
        // Each route holds the link's last path part, the url the new page receives, and whether
        // the current page finishes.
        String[][] routes = {
                {"edit-account", "http://books.example/page/edit-account", "false"},
                {"change-password", "http://books.example/page/change-password", "false"},
                {"forget-password", "http://books.example/page/forget-password", "true"},
                {"account-signin", SIGN_IN, "true"},
                {"account-signup", "file:///android_asset/html/signup.html", "true"}};
        for (String[] route : routes) {
            // Cleared before every link so each route's finish is judged on its own.
            shadowOf(a).resetIsFinishing();
            click(a.webView, "http://app.example/page/" + route[0]);
            assertEquals(route[1], nextStarted().getStringExtra("url"));
            assertEquals(Boolean.parseBoolean(route[2]), a.isFinishing());
        }
        shadowOf(a).resetIsFinishing();
        click(a.webView, "http://app.example/my-library");
        assertTrue(a.isFinishing());
        shadowOf(a).resetIsFinishing();
        a.BackButtonOnToolbar(null);
        assertTrue(a.isFinishing());
    }
}
