/* Stand-in for Firebase's old FirebaseInstanceIdService (not served here): a Service that calls
   onTokenRefresh when it is started with com.google.firebase.INSTANCE_ID_EVENT, which the
   FirebaseMessaging stand-in sends when it makes a new token. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction()))
            onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() { }
}
