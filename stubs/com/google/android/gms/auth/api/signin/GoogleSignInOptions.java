// Stand-in for Google sign-in's options (a sign-in service, not rebuilt here; see unnamed.GoogleAuth).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This default requests neither email nor profile, unlike Google's DEFAULT_SIGN_IN, which
     * requests the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    public final boolean requestEmail;
    public final boolean requestProfile;

    GoogleSignInOptions(boolean requestEmail, boolean requestProfile) {
        this.requestEmail = requestEmail;
        this.requestProfile = requestProfile;
    }

    public static class Builder {
        private boolean requestEmail;
        private boolean requestProfile;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            requestProfile = options.requestProfile;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestProfile() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestProfile);
        }
    }
}
