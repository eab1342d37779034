/* Stand-in for Login with Amazon's AuthCancellation (not served here): the user closed the sign-in. */
package com.amazon.identity.auth.device.api.authorization;

public final class AuthCancellation {
    AuthCancellation() {
    }
}
