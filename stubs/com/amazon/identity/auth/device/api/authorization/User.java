/* Stand-in for Login with Amazon's User (not served here): the one local account. Its profile is
 * made once per install and kept in SharedPreferences "com.amazon.identity.auth.device" (keys
 * user_id, user_name, user_email, user_postal_code; tests may write their own values there).
 * fetch answers on the main looper, with an AuthError while nobody is signed in. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public final class User {
    private final String userId;
    private final String userName;
    private final String userEmail;
    private final String userPostalCode;

    private User(SharedPreferences prefs) {
        userId = prefs.getString("user_id", null);
        userName = prefs.getString("user_name", null);
        userEmail = prefs.getString("user_email", null);
        userPostalCode = prefs.getString("user_postal_code", null);
    }

    public static void fetch(Context context, final Listener<User, AuthError> listener) {
        final Context app = context.getApplicationContext();
        AuthorizationManager.post(() -> {
            if (AuthorizationManager.prefs(app).getString("access_token", null) == null) {
                listener.onError(new AuthError("No user is signed in"));
            } else {
                listener.onSuccess(load(app));
            }
        });
    }

    static User load(Context context) {
        SharedPreferences prefs = AuthorizationManager.prefs(context);
        if (!prefs.contains("user_id")) {
            UUID uuid = UUID.randomUUID();
            String tag = uuid.toString().substring(0, 8);
            prefs.edit()
                    .putString("user_id", "amzn1.account." + uuid.toString().replace("-", "").toUpperCase())
                    .putString("user_name", "Amazon User " + tag.toUpperCase())
                    .putString("user_email", "user." + tag + "@example.com")
                    .putString("user_postal_code", String.format("%05d", (uuid.getLeastSignificantBits() & 0x7fffffffL) % 100000))
                    .commit();
        }
        return new User(prefs);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
