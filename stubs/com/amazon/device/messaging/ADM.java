/* Stand-in for Amazon Device Messaging's ADM client (not served here): the registration id is a
 * UUID made on the first startRegister and kept in SharedPreferences until startUnregister. Each
 * outcome reaches the app as the ADM service sends it: a REGISTRATION broadcast (delivered on the
 * main looper) to the app's ADMMessageReceiver, which hands it to the app's ADMMessageHandlerBase. */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "ADM";
    private static final String PREFS = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = getRegistrationId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        }
        Log.i(TAG, "registered " + id);
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public void startUnregister() {
        String id = getRegistrationId();
        if (id == null) {
            Log.i(TAG, "unregister: not registered");
            return;
        }
        prefs().edit().remove(EXTRA_REGISTRATION_ID).commit();
        Log.i(TAG, "unregistered " + id);
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
