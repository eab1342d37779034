/* Stand-in for Login with Amazon's AuthorizationManager (not served here): signs the one local
 * account (see User) in without a network. A sign-in makes a new access token and authorization
 * code and keeps them, with the granted scopes, in SharedPreferences until signOut. Outcomes are
 * delivered on the main looper. Tests may set userCancels or authorizationFails (read when authorize
 * is called); nothing else sets them. */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationManager {
    public static boolean userCancels;
    public static boolean authorizationFails;

    private static final String TAG = "AuthorizationManager";

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        final AuthorizeListener listener = request.requestContext.getAuthorizeListener();
        if (listener == null) {
            throw new IllegalStateException("No AuthorizeListener registered on the RequestContext");
        }
        final Context context = request.requestContext.getContext().getApplicationContext();
        final Set<String> scopes = scopeNames(request.scopes);
        final boolean cancels = userCancels;
        final boolean fails = authorizationFails;
        post(() -> {
            if (cancels) {
                Log.i(TAG, "authorize: cancelled by the user");
                listener.onCancel(new AuthCancellation());
            } else if (fails) {
                Log.i(TAG, "authorize: failed");
                listener.onError(new AuthError("Authorization failed for " + scopes));
            } else {
                String token = "Atza|" + UUID.randomUUID();
                String code = UUID.randomUUID().toString();
                prefs(context).edit()
                        .putString("access_token", token)
                        .putString("authorization_code", code)
                        .putStringSet("scopes", scopes)
                        .commit();
                Log.i(TAG, "authorize: signed in " + User.load(context).getUserId());
                listener.onSuccess(new AuthorizeResult(token, code, clientId(context)));
            }
        });
    }

    public static void getToken(Context context, Scope[] scopes, final Listener<AuthorizeResult, AuthError> listener) {
        SharedPreferences prefs = prefs(context);
        boolean covered = prefs.getStringSet("scopes", new HashSet<>()).containsAll(scopeNames(Arrays.asList(scopes)));
        String token = covered ? prefs.getString("access_token", null) : null;
        String code = token == null ? null : prefs.getString("authorization_code", null);
        AuthorizeResult result = new AuthorizeResult(token, code, clientId(context));
        // getToken never calls onError here; a grant that is missing or lacks any asked scope
        // gives onSuccess with a null token and code.
        post(() -> listener.onSuccess(result));
    }

    public static void signOut(Context context, final Listener<Void, AuthError> listener) {
        prefs(context).edit().remove("access_token").remove("authorization_code").remove("scopes").commit();
        Log.i(TAG, "signed out");
        post(() -> listener.onSuccess(null));
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.amazon.identity.auth.device", Context.MODE_PRIVATE);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Set<String> scopeNames(List<Scope> scopes) {
        Set<String> names = new HashSet<>();
        for (Scope scope : scopes) {
            names.add(scope.name);
        }
        return names;
    }

    private static String clientId(Context context) {
        // The client id is derived from the package name alone, as a name-based UUID of its bytes
        // with dashes dropped, not from a registered app key.
        return "amzn1.application-oa2-client." + UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString().replace("-", "");
    }
}
