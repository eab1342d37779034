/* Stand-in for Firebase Auth's AuthCredential (not served here): a provider's sign-in proof. */
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() { }

    public abstract String getProvider();

    abstract String getIdToken();
}
