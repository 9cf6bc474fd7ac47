// Stand-in for Google Sign-In's GoogleSignInClient (the sign-in service can't be had here): its
// sign-in intent names the service's action; no app on this host answers it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        // The held options stay out of the intent, unlike in the real client.
        return new Intent(ACTION_SIGN_IN);
    }
}
