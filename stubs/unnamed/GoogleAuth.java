// Stand-in for Google sign-in (a sign-in service, not rebuilt here). getSignInIntent() asks for the
// sign-in screen; that screen returns an Intent with the account's "id", "email" and "name" extras,
// which getSignInResultFromIntent() reads; no extras (cancelled) is a failed sign-in.
package unnamed;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleAuth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final GoogleAuth GoogleSignInApi = new GoogleAuth();

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION)
                .putExtra("requestEmail", client.signInOptions.requestEmail)
                .putExtra("requestProfile", client.signInOptions.requestProfile);
    }

    public SignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) return new SignInResult(null);
        return new SignInResult(new SignInResult.Account(data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("name")));
    }
}
