/* Stand-in for Login with Amazon's Scope (not served here): a named piece of profile data. */
package com.amazon.identity.auth.device.api.authorization;

public final class Scope {
    final String name;

    Scope(String name) {
        this.name = name;
    }
}
