package com.jalbenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import bookserver.BookServer;
import unnamed.ApiClient;
import unnamed.AppUtils;

// What the tests share: the local book server, accounts made on it, and the steps that a device
// would take (network, installed apps, permissions, WebView page events, the main looper).
final class TestSupport {
    static BookServer server;
    static int accounts;

    // Before each test: the server runs, background work runs at once and its result comes on idle();
    static void setUp() throws Exception {
        if (server == null) server = BookServer.start(new File("stubs/bookserver"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppUtils.libraryReloadPending = true;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String enc(String value, String key) {
        return AppUtils.encryptData(value, key);
    }

    // A new account on the server, signed in as the sign-in page leaves it; returns its token;
    static String signIn(String... bookIds) throws Exception {
        String email = "reader" + (++accounts) + "@example.com", key = AppUtils.getEncryptionKey();
        String token = new ApiClient().signUp(enc("مریم", key), enc("احمدی", key), enc(email, key), enc("secret", key),
                enc("1.0", key), enc("device", key), enc("35", key), enc("id", key)).getString("Result");
        for (String id : bookIds) {
            new ApiClient().addToLibrary(enc("1.0", AppUtils.getAppKey()), enc(token, AppUtils.getAppKey()), enc(id, AppUtils.getAppKey()));
        }
        prefs().edit().putString("token_id", token).putString("full_name", "مریم احمدی").commit();
        return token;
    }

    // The WebView follows a link in the page;
    static boolean click(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    // The WebView finishes loading its current page;
    static void pageFinished(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static String lastData(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
