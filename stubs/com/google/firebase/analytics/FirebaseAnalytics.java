/* Stand-in for Firebase Analytics (not served here): writes each event, user property, screen and
   user id to Log, and keeps an app instance id and a Firebase instance id made once per install. */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final String PREFS = "com.google.firebase.analytics";

    public static final class Event {
        public static final String LEVEL_UP = "level_up";
    }

    public static final class Param {
        public static final String CHARACTER = "character";
        public static final String LEVEL = "level";
    }

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // Makes a new object on each call, where the real SDK hands back one shared instance; ids
        // still agree across objects because they live in SharedPreferences.
        return new FirebaseAnalytics(context);
    }

    /**
     * Only writes to Log: nothing is sent, and the real SDK's checks on event and parameter names
     * are not made.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen " + screenName + " class=" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()));
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public Task<String> getAppInstanceId() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(idFor("app_instance_id")));
        return source.getTask();
    }

    public String getFirebaseInstanceId() {
        return idFor("firebase_instance_id");
    }

    private synchronized String idFor(String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
