/*
 * Static helpers shared across the app: device and package facts for the account calls, the
 * offline error page, stream and asset reading, AES encryption of request values and saved data,
 * and edits to the saved library list kept as a JSON array string. The list helpers depend on the
 * cipher helpers: each saved book holds its id encrypted with the library key under ei, and
 * removeEntriesById decrypts it to match. libraryReloadPending is public static state that any
 * class can read or write.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {
    // Set when the library tab must be (re)loaded;
    public static boolean libraryReloadPending = true;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string rather than null when the package cannot be found.
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The page shown instead of url when there is no connection; its title marks it in the back history;
    public static String getErrorPage(String url) {
        return "<html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>internet_connection_error_message</title></head>"
                + "<body style=\"text-align:center;padding:24px\"><p>خطا در اتصال به اینترنت</p>"
                + "<a href=\"" + TextUtils.htmlEncode(url) + "\">تلاش دوباره</a></body></html>";
    }

    public static String ellipsize(String text, int max) {
        // max counts UTF-16 chars; with max 40, a 50-char title keeps its first 40 and gains the
        // ellipsis, 41 chars in all, while a title of 40 or fewer comes back as it is.
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }

    public static String readAssetText(Context context, String name) throws IOException {
        return readText(context.getAssets().open(name));
    }

    static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count;
        while ((count = input.read(data)) != -1) {
            text.write(data, 0, count);
        }
        input.close();
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // two 4096-byte reads still comes out whole; the caller's stream is closed above once the
        // end is reached.
        return text.toString("UTF-8");
    }

    // Key of the library calls and of the saved book list;
    public static String getAppKey() {
        return "jalbenex-library";
    }

    // Key of the account calls;
    public static String getEncryptionKey() {
        return "jalbenex-account";
    }

    public static String encryptData(String data, String key) {
        try {
            // The result is Base64 without line breaks, so it fits in one form field or JSON
            // string; any failure, a key of the wrong length included, gives an empty string
            // instead of an exception.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decryptData(String data, String key) {
        try {
            // Expects the NO_WRAP Base64 that encryptData made with the same key; bad Base64,
            // another key or broken padding all give an empty string.
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string's UTF-8 bytes are used as the AES key as they are, so they must be 16, 24
        // or 32 bytes long; both keys above are 16 characters.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher;
    }

    // Adds the book that the server returned to the saved list; "" when either can't be read;
    public static String mergeJson(String list, String addedBook) {
        try {
            JSONArray books = new JSONArray(list);
            books.put(new JSONObject(addedBook));
            return books.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public static String removeEntriesById(String list, String id) {
        JSONArray kept = new JSONArray();
        try {
            JSONArray books = new JSONArray(list);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                // Every entry whose decrypted ei equals id is dropped, so duplicates of a book go
                // together; an entry that fails to decrypt yields an empty string and stays.
                if (!id.equals(decryptData(book.getString("ei"), getAppKey()))) {
                    kept.put(book);
                }
            }
        } catch (JSONException e) {
            // A list that cannot be read, or any entry that is not an object or lacks ei, returns
            // the input as it was instead of a half-filtered list.
            return list;
        }
        return kept.toString();
    }
}
