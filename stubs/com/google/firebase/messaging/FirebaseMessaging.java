/* Stand-in for Firebase Cloud Messaging's FirebaseMessaging (its token and messages come from Firebase's servers, which this machine cannot reach): a registration
   token made once per install and kept until deleteToken. A new token is handed, as the real SDK
   does, to the app's services declared for com.google.firebase.MESSAGING_EVENT (onNewToken) and
   com.google.firebase.INSTANCE_ID_EVENT (onTokenRefresh). Tests can set tokenFailure to make
   getToken's task fail with it. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    /** Test switch: when set, getToken's task fails with this exception. */
    public static Exception tokenFailure;

    static final String PREFS = "com.google.firebase.messaging";
    static final String KEY_TOKEN = "token";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tokenFailure != null) {
                source.setException(tokenFailure);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
                deliver("com.google.firebase.MESSAGING_EVENT", ACTION_NEW_TOKEN, token);
                deliver("com.google.firebase.INSTANCE_ID_EVENT", "com.google.firebase.INSTANCE_ID_EVENT", token);
            }
            source.setResult(token);
        });
        return source.getTask();
    }

    public Task<Void> deleteToken() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
            source.setResult(null);
        });
        return source.getTask();
    }

    private void deliver(String filterAction, String action, String token) {
        Intent query = new Intent(filterAction).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
            context.startService(new Intent(action).setClassName(context, info.serviceInfo.name).putExtra(EXTRA_TOKEN, token));
        }
    }
}
