/*
 * Hosts one web page in a WebView, loading the URL from the launching intent with a version
 * parameter and, for two known hosts, the saved token. Link taps are routed in
 * shouldOverrideUrlLoading: query flags open the system browser or a new instance of this
 * activity, and URL endings lead to sign-in, sign-up, account pages, sign-out or Google sign-in.
 * Page JavaScript starts sign-in and sign-up through the "Android" bridge. Each request runs in an
 * AsyncTask that encrypts every argument, calls ApiClient, and on the UI thread stores token_id
 * and full_name in default SharedPreferences and finishes. showProgress must run before any
 * hideProgress.
 */
package com.jalbenex.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppUtils;
import unnamed.GoogleAuth;
import unnamed.NetworkChecker;
import unnamed.SignInResult;

public class ShowPageActivity extends AppCompatActivity {

    Context context;
    TextView titleView;
    WebView webView;
    /**
     * One Intent aimed at this same activity, built in onCreate and reused for every in-app
     * navigation; each routing branch overwrites both the "url" and "title" extras before starting
     * it.
     */
    Intent pageIntent;
    String pageUrl, pageTitle;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    /**
     * tokenId starts empty and is replaced by loadSavedToken when a token is stored; appVersion
     * and androidId are filled in onCreate before any URL is built or request sent.
     */
    String appVersion, androidId, fullName, tokenId = "";
    /**
     * JSON field that all three response handlers read for the server's result or token.
     */
    private static String resultKey = "Result";
    private GoogleApiClient googleApiClient;



    /**
     * Sends version, token and device ID; the handler clears preferences and finishes whatever
     * Boolean the server returns, so local sign-out always happens once the task completes.
     */
    void signOut() {
        showProgress("لطفا منتظر بمانید...");
       new SignOutTask().execute(new String[]{appVersion, tokenId, androidId});
    }

    /**
     * Raw AsyncTask, so doInBackground and onPostExecute take Object and cast; the request runs on
     * a background thread and the result handler on the UI thread.
     */
    class SignOutTask extends AsyncTask {
        protected Boolean signOutRequest(String... params) {
            ApiClient client = new ApiClient();
            return client.logout(AppUtils.encryptData(params[0], AppUtils.getEncryptionKey()), AppUtils.encryptData(params[1], AppUtils.getEncryptionKey()),AppUtils.encryptData(params[2], AppUtils.getEncryptionKey()));
        }
        protected void handleSignOutResult(Boolean result) {
            super.onPostExecute(result);
            hideProgress();
            // clear() removes every stored preference, not only the token and name.
            prefs.edit().clear().apply();
            finish();
            Toast.makeText(context, "خروج از حساب کاربری با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
        }

        protected Object doInBackground(Object[] params) {
        return signOutRequest((String[])params);
    }
        protected void onPostExecute(Object result){
            handleSignOutResult((Boolean)result);
        }
    }

    /**
     * The WebView starts hidden (onCreate sets GONE); it becomes visible either once loading
     * passes 10 percent or when a load error replaces the content.
     */
    void configureWebView(WebView page) {
        page.getSettings().setAllowFileAccess(true);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setBuiltInZoomControls(false);
        page.getSettings().setSupportZoom(true);
        page.setBackgroundColor(Color.parseColor("#FFFFFF"));
        page.setBackgroundResource(R.color.backgroundActivity);
        page.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        page.getSettings().setFixedFontFamily("file:///android_asset/vazir.ttf");
        // Page scripts reach JsBridge's @JavascriptInterface methods as Android.DoSignIn and
        // Android.DoSignUp.
        page.addJavascriptInterface(new JsBridge(ShowPageActivity.this), "Android");

        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Called repeatedly while loading: progress 5 keeps the spinner, 11 hides it and
                // shows the page; later calls repeat the same idempotent visibility changes.
                if (progress > 10) {
                    findViewById(R.id.rlProgressBarSpenner).setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        // prevent long click of webView. (like image long click)
        page.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the WebView shows no context menu or text
            // selection.
            public boolean onLongClick(View v) { return true; }
        });

        page.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.setVisibility(View.VISIBLE);
                findViewById(R.id.rlProgressBarSpenner).setVisibility(View.GONE);
                // Replaces the failed page with a generated HTML error page; with a null base URL
                // the content has no origin of its own.
                String errorPage = AppUtils.getErrorPage(failingUrl);
                view.loadDataWithBaseURL(null, errorPage, "text/html; charset=utf-8", "UTF-8", null);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Order matters: connectivity is checked first so no branch navigates offline, and
                // the query flags are checked before the URL endings, so a link ending
                // "signout?openbrowser=1" opens the browser. Endings are matched on the whole URL
                // including any query, so "…/account-signin?x=1" falls through to a normal load.
                // Any exception consumes the click.
                try {
                    Uri uri = Uri.parse(url);
                    if(!isInternetConnected()){
                        Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    else if (uri.getQueryParameter("openbrowser") != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        return true;
                    } else if (uri.getQueryParameter("openactivity") != null) {
                        pageIntent.putExtra("title", uri.getQueryParameter("title"));
                        // Strips the flag so the new instance does not reopen itself again;
                        // "…/p?a=1&openactivity=1" becomes "…/p?a=1", and the new instance then
                        // adds v and t again through buildPageUrl.
                        pageIntent.putExtra("url", url.replace("&openactivity=1", "").replace("?openactivity=1", ""));
                        startActivity(pageIntent);
                        return true;
                    } else if (url.endsWith("account-signin")) {
                        // Sign-in and sign-up load bundled asset pages and finish this instance,
                        // so Back does not return here; edit-account and change-password leave it
                        // on the stack.
                        pageIntent.putExtra("url", "file:///android_asset/html/signin.html");
                        pageIntent.putExtra("title", "ورود به اپ نمونه");
                        startActivity(pageIntent);
                        finish();
                        return true;
                    } else if (url.endsWith("account-signup")) {
                        pageIntent.putExtra("url", "file:///android_asset/html/signup.html");
                        pageIntent.putExtra("title", "ثبت نام در اپ نمونه");
                        startActivity(pageIntent);
                        finish();
                        return true;
                    } else if (url.endsWith("edit-account")) {
                        pageIntent.putExtra("url", "http://books.example/page/edit-account");
                        pageIntent.putExtra("title", "ویرایش حساب کاربری");
                        startActivity(pageIntent);
                        return true;
                    } else if (url.endsWith("forget-password")) {
                        pageIntent.putExtra("url", "http://books.example/page/forget-password");
                        pageIntent.putExtra("title", "بازیابی رمز عبور");
                        startActivity(pageIntent);
                        finish();
                        return true;
                    } else if (url.endsWith("change-password")) {
                        pageIntent.putExtra("url", "http://books.example/page/change-password");
                        pageIntent.putExtra("title", "تغییر رمز عبور");
                        startActivity(pageIntent);
                        return true;
                    } else if (url.endsWith("signout")) {
                        signOut();
                        return true;
                    } else if (url.endsWith("sign-in-with-google")) {
                        startGoogleSignIn();
                        return true;
                    } else if (url.endsWith("my-library")) {
                        // Finishes without returning true, so control reaches return false and the
                        // WebView still loads the URL in the finishing activity.
                        finish();
                    }
                }catch (Exception ex){ return true; }
                // false lets the WebView load the URL itself.
                return false;
            }
        });
    }
    /**
     * Indeterminate dialog with an empty title; the field always points at the most recently shown
     * dialog, which is the one hideProgress dismisses.
     */
    void showProgress(String message) {
        progressDialog = ProgressDialog.show(ShowPageActivity.this, "", message, true);
    }
    /**
     * Precondition: showProgress has run at least once, since progressDialog starts null.
     */
    void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Dialog with one button that only closes it; the font is set after show() because the message
     * TextView is found only once the dialog's view exists.
     */
    void showMessageDialog(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ShowPageActivity.this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().getAttributes();
        TextView messageView = alert.findViewById(android.R.id.message);
        Typeface font = Typeface.createFromAsset(getAssets(), "html/vazir.ttf");
        messageView.setTypeface(font);
    }

    /**
     * Dismisses the progress dialog first. Null data gives a server-error toast, a result of
     * exactly "10" an error dialog, and any other value such as "abc123" is saved as the token
     * with the "Name" field. commit() writes synchronously before finish. org.json's getString
     * throws for a missing key, which lands in the catch and shows the unexpected-error toast.
     */
    void handleSignInResponse(JSONObject data) {
        try {
            hideProgress();
            if (data == null || data.getString(resultKey) == null) {
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                String result = data.getString(resultKey);
                if (result.equals("10")) {
                    showMessageDialog("ایمیل یا رمز عبور اشتباه است");
                }
                else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token_id", result);
                    editor.putString("full_name", data.getString("Name"));
                    editor.commit();

                    // Static flag set on successful sign-in, read elsewhere in the app.
                    AppUtils.libraryReloadPending = true;
                    Toast.makeText(context, R.string.sign_in_success_message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same decoding as handleSignInResponse, but every failure shows the same dialog, apply()
     * writes asynchronously, and only JSONException is caught.
     */
    void handleGoogleSignInResponse(JSONObject data) {
        try {
            hideProgress();
            if (data == null || data.getString(resultKey) == null) {
                showMessageDialog("خطای سرویس دهنده، دوباره تلاش کنید");
            } else {
                String result = data.getString(resultKey);
                if (result.equals("10")) {
                    showMessageDialog("خطای سرویس دهنده، دوباره تلاش کنید");
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token_id", result);
                    editor.putString("full_name", data.getString("Name"));
                    editor.apply();

                    AppUtils.libraryReloadPending = true;
                    Toast.makeText(context, R.string.sign_in_success_message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (JSONException e) {
            showMessageDialog("خطای سرویس دهنده، دوباره تلاش کنید");
        }
    }
    /**
     * Six arguments in the order DoSignIn passes them: username, password, version, device name,
     * SDK level, Android ID. Each is encrypted separately with the same key before
     * ApiClient.signIn.
     */
    class SignInTask extends AsyncTask {
        protected JSONObject signInRequest(String... params) {
            ApiClient client = new ApiClient();
            return client.signIn(AppUtils.encryptData(params[0],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[1],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[2],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[3],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[4],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[5],AppUtils.getEncryptionKey()));
        }
        protected void handleSignInResult(JSONObject result) {
            super.onPostExecute(result);
            handleSignInResponse(result);
        }
        protected Object doInBackground(Object[] params){
            return signInRequest((String[])params);
        }
        protected void onPostExecute(Object result){
            handleSignInResult((JSONObject)result);
        }
    }

    /**
     * Eight arguments in DoSignUp order: first name, last name, email, password, version, device
     * name, SDK level, Android ID, each encrypted separately.
     */
    class SignUpTask extends AsyncTask {
        protected JSONObject signUpRequest(String... params) {
            ApiClient client = new ApiClient();
            return client.signUp(AppUtils.encryptData(params[0],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[1],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[2],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[3],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[4],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[5],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[6],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[7],AppUtils.getEncryptionKey()));
        }
        protected void handleSignUpResult(JSONObject result) {
            super.onPostExecute(result);
            handleSignUpResponse(result);
        }
        protected Object doInBackground(Object[] params){
            return signUpRequest((String[])params);
        }
        protected void onPostExecute(Object result){
            handleSignUpResult((JSONObject)result);
        }
    }

    /**
     * Seven arguments in onActivityResult order: account ID, display name, email, version, device
     * name, SDK level, Android ID, sent through registerSimple.
     */
    class GoogleSignInTask extends AsyncTask {
        protected JSONObject googleSignInRequest(String... params) {
            ApiClient client = new ApiClient();
            return client.registerSimple(AppUtils.encryptData(params[0],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[1],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[2],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[3],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[4],AppUtils.getEncryptionKey()), AppUtils.encryptData(params[5],AppUtils.getEncryptionKey()),
                    AppUtils.encryptData(params[6],AppUtils.getEncryptionKey()));
        }
        protected void handleGoogleSignInResult(JSONObject result) {
            super.onPostExecute(result);
            handleGoogleSignInResponse(result);
        }
        protected Object doInBackground(Object[] params){
            return googleSignInRequest((String[])params);
        }
        protected void onPostExecute(Object result){
            handleGoogleSignInResult((JSONObject)result);
        }
    }
    /**
     * Result "0" shows one dialog, any result starting with "10" (for example "10" or "105")
     * another, and anything else, such as "7f3a", is saved as the token. Unlike the sign-in
     * handlers it does not set libraryReloadPending.
     */
    void handleSignUpResponse(JSONObject data) {
        try {
            hideProgress();
            if (data == null || data.getString(resultKey) == null) {
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            } else {
                String result = data.getString(resultKey);
                if (result.equals("0")) {
                    showMessageDialog("حساب کاربری دیگری با این ایمیل وجود دارد");
                }else if (result.startsWith("10")) {
                    showMessageDialog("خطای سرویس دهنده، دوباره تلاش کنید");
                }
                else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token_id", result);
                    editor.putString("full_name", data.getString("Name"));
                    editor.apply();

                    Toast.makeText(context, R.string.sign_up_success_message, Toast.LENGTH_LONG).show();
                        finish();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when no token is stored; otherwise copies the stored name and token into the
     * fields. If reading fails, for example a value stored under another type, all preferences are
     * cleared.
     */
    private Boolean loadSavedToken() {
        String token = prefs.getString("token_id", "");
        if(token.equals("")){ return  false; }
        try {
            fullName = prefs.getString("full_name", "");
            tokenId = prefs.getString("token_id", "");
        } catch (Exception e) {
            prefs.edit().clear().apply();
            return false;
        }
        return true;
    }

    /**
     * Builds a new NetworkChecker on every call, so each check reflects the current network state.
     */
    private boolean isInternetConnected() {
        NetworkChecker checker = new NetworkChecker(context);
        return checker.isConnected();
    }

    /**
     * Public method taking a View, the shape android:onClick in a layout needs; it closes the
     * page.
     */
    public void BackButtonOnToolbar(View view) { finish(); }

    /**
     * Bridge object whose public methods the page's JavaScript calls by name.
     */
    public class JsBridge {
        Context mContext;
        JsBridge(Context c) { mContext = c; }

        @JavascriptInterface
        public void DoSignIn(String username, String password) {
            // Empty fields are ignored with no message; only the empty string is tested, not null.
            if ("".equals(username) || "".equals(password)) return;
            if(isInternetConnected()){
                showProgress("لطفا منتظر بمانید...");
                new SignInTask().execute(new String[]{username, password, appVersion, AppUtils.getDeviceName(), String.valueOf(AppUtils.getSdkVersion()), androidId});
            }else{
                Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show();

            }
        }

        @JavascriptInterface
        public void DoSignUp(String firstName, String lastName, String email, String password) {
            try {
                // Same checks as DoSignIn over four fields; any exception here is discarded with
                // no message.
                if ("".equals(firstName) || "".equals(lastName) || "".equals(email) || "".equals(password)) return;
                if (isInternetConnected()) {
                    showProgress("لطفا منتظر بمانید...");
                    new SignUpTask().execute(new String[]{firstName, lastName, email, password, appVersion,AppUtils.getDeviceName(), String.valueOf(AppUtils.getSdkVersion()), androidId});
                } else {
                    Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show();
                }
            }catch (Exception ex){}
        }

    }


    /**
     * Disconnects any previous client so each attempt builds a fresh one requesting email and
     * profile. The progress dialog stays up until onActivityResult dismisses it on failure or the
     * GoogleSignInTask handler does on completion.
     */
    void startGoogleSignIn() {
        try {
            if (isInternetConnected()) {
                showProgress("لطفا منتظر بمانید...");
                if (googleApiClient != null) {
                    googleApiClient.disconnect();
                }

                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .build();

                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(GoogleAuth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                Intent signInIntent = GoogleAuth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, 9001); // Google sign-in request code

            } else {
                Toast.makeText(context, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Connectivity is checked before the request code, so an offline return dismisses the progress
     * dialog and shows a dialog even for other request codes. On a successful sign-in the progress
     * dialog is left showing for GoogleSignInTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if(isInternetConnected()){
                if (requestCode == 9001) { // Google sign-in request code
                    SignInResult result = GoogleAuth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if(result.isSuccess())
                    {
                        String email = result.getSignInAccount().getEmail();
                        String id = result.getSignInAccount().getId();
                        String name = result.getSignInAccount().getDisplayName();
                        new GoogleSignInTask().execute(new String[]{id, name, email, appVersion, AppUtils.getDeviceName(), String.valueOf(AppUtils.getSdkVersion()), androidId});
                    }else{
                        hideProgress();
                    }
                } else {
                    // Any request code other than the Google sign-in one shows the
                    // unexpected-error toast.
                    Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
                }

            }else{
                hideProgress();
                showMessageDialog("خطا در اتصال به اینترنت");
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.unexpected_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both checks read the original URL, so existing v or key parameters are never overwritten.
     * With appVersion "2.1" and value "abc", "…/page/x" on either listed host becomes
     * "…/page/x?v=2.1&t=abc", while "…/page/x?v=9" only gains "&t=abc". Host matching ignores
     * case; any other host or a file: URL gets only v.
     */
    String buildPageUrl(String source, String key, String value ) {
        Uri.Builder uriBuilder = Uri.parse(source).buildUpon();
        final Uri uri = Uri.parse(source);
        if (uri.getQueryParameter("v") == null) {
            uriBuilder.appendQueryParameter("v", appVersion);
        }

        // The token goes only to the app's own sites;
        if (uri.getQueryParameter(key) ==  null && ("app.example".equalsIgnoreCase(uri.getHost()) || "books.example".equalsIgnoreCase(uri.getHost()))) {
            uriBuilder.appendQueryParameter(key, value);
        }

        return uriBuilder.toString();
    }

    @Override
    public void onBackPressed() {
        // Only defers to the default behaviour, which finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_page);
        context = this;

        pageIntent = new Intent(this, ShowPageActivity.class);
        Toolbar toolbar = findViewById(R.id.page_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because titleView in the toolbar shows the title with its
        // own font.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appVersion = AppUtils.getVersionName(context);
        androidId = AppUtils.getAndroidId(ShowPageActivity.this);
        loadSavedToken();

        try {
            titleView = findViewById(R.id.toolbar_title);
            Typeface font = Typeface.createFromAsset(getAssets(),"webYekan.ttf");
            titleView.setTypeface(font);
            webView =  findViewById(R.id.wv_page);
            webView.setVisibility(View.GONE);
            configureWebView(webView);

            Intent i = getIntent();
            pageUrl = i.getStringExtra("url");
            pageTitle = i.getStringExtra("title");


            // The sign-in page is a local asset, so it is allowed to load without a connection.
            if(!isInternetConnected() && !pageUrl.endsWith("signin.html")){
                 String errorInfo = AppUtils.getErrorPage(buildPageUrl(pageUrl, "t", tokenId));
                webView.loadDataWithBaseURL(null, errorInfo, "text/html; charset=utf-8", "UTF-8", null);
                 if (pageTitle != null && !pageTitle.isEmpty()) {
                     titleView.setText(pageTitle);
                 }
            }
            else {
                if (pageTitle != null && !pageTitle.isEmpty()) {
                    titleView.setText(pageTitle);
                }

                if (pageUrl != null && !pageUrl.isEmpty()) {
                    webView.loadUrl(buildPageUrl(pageUrl, "t", tokenId));

                } else {
                    finish();
                }
            }
        } catch (Exception ex) {  }

    }






}
