/*
 * Sends the app's account and library requests to the book server as URL-encoded form posts and
 * turns the replies into org.json values. Each public method names an endpoint path and its field
 * pairs and hands them to post, which appends the path to baseUrl, writes the form and returns the
 * body text only for HTTP 200. toObject, or the JSONArray constructor in getBooks, then parses
 * that text. An I/O error, a status other than 200 or unparsable JSON all reach the caller as
 * null, so callers must check for null rather than catch exceptions.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// The book server's account and library calls; every value is sent as the caller encrypted it;
public class ApiClient {
    // The server's address; the "jalbenex.api" system property points it elsewhere;
    static String baseUrl() {
        // The default ends in a slash and paths such as signin are appended with none of their
        // own, so a value set through the property must end in a slash too.
        return System.getProperty("jalbenex.api", "http://app.example/api/");
    }

    public JSONObject signIn(String email, String password, String version, String device, String sdk, String androidId) {
        return toObject(post("signin", "email", email, "password", password, "version", version, "device", device, "sdk", sdk, "android_id", androidId));
    }

    public JSONObject signUp(String firstName, String lastName, String email, String password, String version, String device, String sdk, String androidId) {
        return toObject(post("signup", "first_name", firstName, "last_name", lastName, "email", email, "password", password, "version", version, "device", device, "sdk", sdk, "android_id", androidId));
    }

    public JSONObject registerSimple(String id, String name, String email, String version, String device, String sdk, String androidId) {
        return toObject(post("register", "id", id, "name", name, "email", email, "version", version, "device", device, "sdk", sdk, "android_id", androidId));
    }

    public Boolean logout(String version, String token, String androidId) {
        JSONObject answer = toObject(post("logout", "version", version, "token", token, "android_id", androidId));
        // Three outcomes: null when the call or parsing failed, true only when result is exactly
        // done, and false for any other result or a missing one, since optString gives an empty
        // string then.
        return answer == null ? null : "done".equals(answer.optString("result"));
    }

    public JSONArray getBooks(String token, String version) {
        try {
            String answer = post("books", "token", token, "version", version);
            // The books endpoint answers with a JSON array rather than an object, so it is parsed
            // here instead of through toObject.
            return answer == null ? null : new JSONArray(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject addToLibrary(String version, String token, String book) {
        return toObject(post("add", "version", version, "token", token, "book", book));
    }

    public JSONObject removeFromLibrary(String book, String token, String version) {
        return toObject(post("remove", "book", book, "token", token, "version", version));
    }

    private JSONObject toObject(String answer) {
        try {
            return answer == null ? null : new JSONObject(answer);
        } catch (JSONException e) {
            return null;
        }
    }

    // Posts the name/value pairs as a form; the answer's text, or null when the call fails;
    private String post(String path, String... pairs) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // pairs must alternate name, value, name, value; with an odd count the last name has
            // no partner and pairs[i + 1] throws.
            for (int i = 0; i < pairs.length; i += 2) {
                if (i > 0) form.append('&');
                // Only values are URL-encoded, so a plus sign in a value goes out as %2B and a
                // space as +; names are written as they stand and must already be form-safe.
                form.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(form.toString().getBytes("UTF-8"));
            output.close();
            // Any status other than 200, other 2xx codes included, is handled like a failure and
            // gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return AppUtils.readText(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path once a connection was opened, including the early null return for
            // a bad status.
            if (connection != null) connection.disconnect();
        }
    }
}
