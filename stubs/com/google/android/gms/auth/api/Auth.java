/* Stand-in for Play services auth's Auth entry point (play-services-auth, not served here): a
   local GoogleSignInApi, which takes a GoogleSignInClient where the real one takes a
   GoogleApiClient (the served GoogleApiClient.Builder cannot load here without androidx.fragment).
   It signs the user into one local Google account whose profile (id, name, email, photo url) is
   made once per install and kept in SharedPreferences. The sign-in intent carries that profile and
   the requested options; the result is read from it, with a new id token (a JWT whose audience is
   the server client id the options name) and a new server auth code per sign-in. The user cancels
   (SIGN_IN_CANCELLED, 12501) when the result has no data, or always while tests set userCancels. */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public final class Auth {

    /** Test switch: while true, the user cancels every sign-in. */
    public static boolean userCancels;

    private static final int SIGN_IN_CANCELLED = 12501;

    public static final GoogleSignInApi GoogleSignInApi = new LocalSignInApi();

    private Auth() { }

    private static final class LocalSignInApi implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleSignInClient client) {
            GoogleSignInOptions options = client.getApiOptions();
            SharedPreferences prefs = client.getApplicationContext().getSharedPreferences("com.google.android.gms.auth.api.signin", Context.MODE_PRIVATE);
            if (!prefs.contains("id")) {
                SecureRandom random = new SecureRandom();
                StringBuilder digits = new StringBuilder("1");
                while (digits.length() < 21)
                    digits.append(random.nextInt(10));
                String id = digits.toString();
                String tail = id.substring(id.length() - 6);
                prefs.edit().putString("id", id).putString("name", "User " + tail).putString("email", "user" + tail + "@gmail.com")
                        .putString("photoUrl", "https://lh3.googleusercontent.com/a/" + id).commit();
            }
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                    .putExtra("id", prefs.getString("id", null))
                    .putExtra("name", prefs.getString("name", null))
                    .putExtra("email", prefs.getString("email", null))
                    .putExtra("photoUrl", prefs.getString("photoUrl", null))
                    .putExtra("serverClientId", options.getServerClientId())
                    .putExtra("idToken", options.isIdTokenRequested())
                    .putExtra("serverAuthCode", options.isServerAuthCodeRequested());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || userCancels || !data.hasExtra("id"))
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            try {
                long now = System.currentTimeMillis() / 1000;
                JSONObject account = new JSONObject()
                        .put("id", data.getStringExtra("id"))
                        .put("displayName", data.getStringExtra("name"))
                        .put("email", data.getStringExtra("email"))
                        .put("photoUrl", data.getStringExtra("photoUrl"))
                        .put("expirationTime", now + 3600)
                        .put("obfuscatedIdentifier", data.getStringExtra("id"))
                        .put("grantedScopes", new JSONArray());
                if (data.getBooleanExtra("idToken", false))
                    account.put("tokenId", idToken(data, now));
                if (data.getBooleanExtra("serverAuthCode", false))
                    account.put("serverAuthCode", "4/" + UUID.randomUUID().toString().replace("-", ""));
                // The served GoogleSignInAccount is made from its own JSON form (its fromJson reader).
                return new GoogleSignInResult(GoogleSignInAccount.zab(account.toString()), Status.RESULT_SUCCESS);
            } catch (JSONException e) {
                return new GoogleSignInResult(null, new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage()));
            }
        }

        private static String idToken(Intent data, long now) throws JSONException {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", data.getStringExtra("serverClientId"))
                    .put("sub", data.getStringExtra("id"))
                    .put("email", data.getStringExtra("email"))
                    .put("name", data.getStringExtra("name"))
                    .put("picture", data.getStringExtra("photoUrl"))
                    .put("iat", now)
                    .put("exp", now + 3600);
            byte[] signature = new byte[32];
            new SecureRandom().nextBytes(signature);
            return base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + base64(signature);
        }

        private static String base64(byte[] bytes) {
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
