/* Stand-in for Firebase Auth's FirebaseAuth (not served here): signs in with a Google credential
   by reading its id token (a JWT) without a network. The user's uid is derived from the Google
   account id ("sub"), so it stays the same for that account; name, email and photo come from the
   token. A missing or malformed id token fails the task. Answers on the main looper. */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() { }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                String[] parts = credential.getIdToken().split("\\.");
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                String sub = claims.getString("sub");
                String uid = UUID.nameUUIDFromBytes((credential.getProvider() + ":" + sub).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                String picture = claims.optString("picture", "");
                source.setResult(new AuthResult(new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null),
                        picture.isEmpty() ? null : Uri.parse(picture))));
            } catch (Exception e) {
                source.setException(new IllegalArgumentException("The supplied auth credential is malformed: " + e.getMessage(), e));
            }
        });
        return source.getTask();
    }
}
