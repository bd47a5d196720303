/*
 * Robolectric tests of app-wide behavior beyond the main screen's tabs: the fonts and push
 * handling the application sets up, a notification leading through the splash into the main
 * screen, the file content provider, library covers read through the covers folder, and the
 * saved-list helpers of AppUtils. Each test starts from TestSupport.setUp; steps such as
 * nextStarted, pageFinished and lastUrl come from TestSupport and MainActivityTest. read pulls a
 * fixed number of bytes through a content resolver and fails the test on a short read.
 */
package com.jalbenex.app;

import static com.jalbenex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import unnamed.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void applicationReplacesDefaultFontsAndRegistersPushHandlers() throws Exception {
        for (Typeface font : new Typeface[]{Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SERIF, Typeface.SANS_SERIF}) {
            // Each of the four Typeface defaults is checked, so replacing only some of them fails
            // the test.
            assertEquals("webYekan.ttf", shadowOf(font).getFontDescription().getFamilyName());
        }
        // The received notification must leave a log entry under Log:notifReceived whose message
        // holds its url.
        OneSignal.deliver(new JSONObject().put("url", "http://app.example/?book=101"), false);
        assertTrue(ShadowLog.getLogsForTag("Log:notifReceived").get(0).msg.contains("?book=101"));
    }

    @Test
    public void openedNotificationOpensItsUrlInHomeWithItsTitle() throws Exception {
        OneSignal.deliver(new JSONObject().put("url", "http://app.example/?book=102").put("activity_title", "پیشنهاد"), true);
        // An opened notification starts SplashActivity first, which copies its extras onto the
        // intent for MainActivity.
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        MainActivity a = MainActivityTest.launch(nextStarted());
        assertEquals("پیشنهاد", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        // The notification's page opens with the back button shown, as for any page deeper than
        // home.
        assertTrue(MainActivityTest.shown(a, R.id.btn_back));
        pageFinished(a.homeWebView);
        assertEquals("http://app.example/?book=102", lastUrl(a.homeWebView));

        // Back from the notification's page returns home to its start url and leaves the activity
        // running.
        a.onBackPressed();
        assertEquals("http://app.example/?home=1", lastUrl(a.homeWebView));
        assertFalse(a.isFinishing());
    }

    @Test
    public void fileProviderSavesQueriesTypesAndOpensFiles() throws Exception {
        ContentResolver resolver = app().getContentResolver();
        // The uri's last segment names the file; insert writes the bytes under book to a file
        // named by filename in the app's files folder.
        Uri uri = Uri.parse("content://com.ketabrah.provider.files/book-5.pdf");
        ContentValues values = new ContentValues();
        values.put("filename", "book-5.pdf");
        values.put("book", new byte[]{37, 80, 68, 70});
        resolver.insert(uri, values);
        // Four bytes were inserted, so the saved length and the read-back below are both checked
        // at 4.
        assertEquals(4, new File(app().getFilesDir(), "book-5.pdf").length());
        Cursor row = resolver.query(uri, null, null, null, null);
        assertEquals(1, row.getCount());
        row.close();
        assertEquals("application/pdf", resolver.getType(uri));
        assertArrayEquals(new byte[]{37, 80, 68, 70}, read(resolver, uri, 4));

        // A file name with a parent step must not produce a file outside the files folder.
        values.put("filename", "../outside.pdf");
        resolver.insert(uri, values);
        assertFalse(new File(app().getFilesDir().getParentFile(), "outside.pdf").exists());
    }

    @Test
    public void libraryPageCoversAreServedFromTheCoversFolder() throws Exception {
        MainActivity a = MainActivityTest.library("101");
        // The library page is loaded with a content uri as its base, so the base plus a cover file
        // name reads that cover through the provider.
        String base = shadowOf(a.libraryWebView).getLastLoadDataWithBaseURL().baseUrl;
        byte[] cover = read(app().getContentResolver(), Uri.parse(base + "cover-101.jpg"), 4);
        // Compares the first four bytes of the local server's cover with the bytes the provider
        // serves.
        byte[] served = Arrays.copyOf(java.nio.file.Files.readAllBytes(new File("stubs/bookserver/files/cover-101.jpg").toPath()), 4);
        assertArrayEquals(served, cover);
    }

    @Test
    public void savedListRulesMergeAndRemoveByDecryptedId() throws Exception {
        String key = AppUtils.getAppKey();
        String list = "[{\"ei\":\"" + enc("101", key) + "\"},{\"ei\":\"" + enc("102", key) + "\"}]";
        // An unreadable list gives an empty string, not the input back.
        assertEquals("", AppUtils.mergeJson("not a list", "{}"));
        // Merging checks no ids, so an entry whose ei is no real encryption is still appended,
        // giving 3.
        assertEquals(3, new JSONArray(AppUtils.mergeJson(list, "{\"ei\":\"x\"}")).length());
        JSONArray kept = new JSONArray(AppUtils.removeEntriesById(list, "101"));
        assertEquals(1, kept.length());
        // The kept entry is identified by decrypting its ei, since the list stores ids only in
        // encrypted form.
        assertEquals("102", AppUtils.decryptData(kept.getJSONObject(0).getString("ei"), key));
    }

    static byte[] read(ContentResolver resolver, Uri uri, int length) throws Exception {
        byte[] data = new byte[length];
        InputStream input = resolver.openInputStream(uri);
        // A single read must return all length bytes, so a short read fails here instead of
        // returning partial data.
        assertEquals(length, input.read(data));
        input.close();
        return data;
    }
}
