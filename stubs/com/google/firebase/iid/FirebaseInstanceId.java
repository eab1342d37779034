/* Stand-in for Firebase's old FirebaseInstanceId (not served here): getToken answers the
   registration token the FirebaseMessaging stand-in keeps for this install, or null before one
   was made. */
package com.google.firebase.iid;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getToken() {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("token", null);
    }
}
