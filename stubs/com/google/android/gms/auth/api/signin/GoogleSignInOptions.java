// Stand-in for Google sign-in's options (a sign-in service, not rebuilt here; see unnamed.GoogleAuth).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    // The default sign-in options;
    public static final GoogleSignInOptions e = new GoogleSignInOptions(false, false);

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

        public Builder b() {
            requestEmail = true;
            return this;
        }

        public Builder c() {
            requestProfile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, requestProfile);
        }
    }
}
