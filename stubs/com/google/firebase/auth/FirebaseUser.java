/* Stand-in for Firebase Auth's FirebaseUser (not served here): the profile taken from the signed-in
   provider account and a Firebase id token made per sign-in (a new one when a refresh is forced). */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;
    private String idToken = newIdToken();

    FirebaseUser(String uid, String displayName, String email, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh)
            idToken = newIdToken();
        String token = idToken;
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new GetTokenResult(token)));
        return source.getTask();
    }

    private static String newIdToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }
}
