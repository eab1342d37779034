/* Stand-in for Play services auth's GoogleSignIn entry point (play-services-auth, not served
   here): makes the local sign-in client. It takes the place of a GoogleApiClient, whose served
   Builder cannot load here (it needs androidx.fragment, which is not served). */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }
}
