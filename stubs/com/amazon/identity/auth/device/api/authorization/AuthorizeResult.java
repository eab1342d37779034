/* Stand-in for Login with Amazon's AuthorizeResult (not served here): the access token and
 * authorization code of a sign-in, and the app's client id. */
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {
    private final String accessToken;
    private final String authorizationCode;
    private final String clientId;

    AuthorizeResult(String accessToken, String authorizationCode, String clientId) {
        this.accessToken = accessToken;
        this.authorizationCode = authorizationCode;
        this.clientId = clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getClientId() {
        return clientId;
    }
}
