/* Stand-in for Play services auth's GoogleSignInApi interface (play-services-auth, not served
   here); Auth.GoogleSignInApi is the local implementation. The sign-in intent is made from a
   GoogleSignInClient, as a GoogleApiClient cannot be built here. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleSignInClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
