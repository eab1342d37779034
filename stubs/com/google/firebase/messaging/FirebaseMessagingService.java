/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its token and messages come from Firebase's servers, which this machine cannot reach): a Service
   that hands a new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token") to
   onNewToken and an incoming message (action com.google.android.c2dm.intent.RECEIVE, the message
   as extras) to onMessageReceived. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
        } else if (ACTION_RECEIVE.equals(action) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    public void onNewToken(String token) { }

    public void onSendError(String msgId, Exception exception) { }

    public void onDeletedMessages() { }
}
