/* Stand-in for Login with Amazon's AuthError (not served here): the failure of an authorization,
 * token or profile call, carrying its reason as the message. */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
