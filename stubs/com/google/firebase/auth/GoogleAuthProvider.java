/* Stand-in for Firebase Auth's GoogleAuthProvider (not served here): makes the credential that
   carries a Google account's id token. */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() { }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            public String getProvider() {
                return "google.com";
            }

            @Override
            String getIdToken() {
                return idToken;
            }
        };
    }
}
