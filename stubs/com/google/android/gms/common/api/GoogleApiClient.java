// Stand-in for Google's API client (a sign-in service, not rebuilt here; see unnamed.GoogleAuth):
// it holds the sign-in options it was built with.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class GoogleApiClient {
    public GoogleSignInOptions signInOptions;
    boolean connected = true;

    public void disconnect() {
        connected = false;
    }

    public static class Builder {
        private GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(String api, GoogleSignInOptions options) {
            client.signInOptions = options;
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
