// Stand-in for Google Sign-In's GoogleSignIn (the sign-in service can't be had here): the result
// intent of a sign-in carries the account's e-mail under "email"; without one the sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String EXTRA_EMAIL = "email";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            // The real call fails with an ApiException; this stub uses IllegalStateException.
            return new Task<>(null, new IllegalStateException("not signed in"));
        }
        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
