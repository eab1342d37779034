/* Stand-in for Play services auth's GoogleSignInClient (play-services-auth, not served here): the
   application context and the sign-in options the app asked for. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Context getApplicationContext() {
        return context;
    }

    public GoogleSignInOptions getApiOptions() {
        return options;
    }
}
