/* Stand-in for Login with Amazon's ProfileScope (not served here): the profile scopes by name. */
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {
    private ProfileScope() {
    }

    public static Scope profile() {
        return new Scope("profile");
    }

    public static Scope userId() {
        return new Scope("profile:user_id");
    }

    public static Scope postalCode() {
        return new Scope("postal_code");
    }
}
