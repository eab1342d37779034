/*
 * Receives Firebase Cloud Messaging data messages, forwards their raw data to Unity and shows them
 * as system notifications. onMessageReceived handles only messages with a non-empty data map. It
 * passes the map's string form to Unity when a Unity activity exists, builds a NotificationData
 * through getRemoteNotification and hands it to NotificationManager. When the message carries both
 * a response URI and an rt value, it reports delivery through SendResponseTask. Token refreshes,
 * send errors and deleted messages are only logged.
 */
package com.galrotix.notification;

import android.util.Log;

import com.galrotix.util.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM";

    private static final String ON_MESSAGE = "DispatchOnMessage";
    private static final String ON_DELETE_MESSAGES = "DispatchOnDeleteMessages";
    private static final String ON_ERROR = "DispatchOnError";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is only logged; nothing in this method stores it.
        Log.d(TAG, "onNewToken refreshed token=" + token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage, Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            // Any failure while building, showing or reporting is logged and dropped, so a bad
            // message does not escape the service.
            try {
                Log.i(TAG, "onMessageReceived Message data payload: " + remoteMessage.getData().toString());

                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "onMessageReceived Message Notification Body: " + remoteMessage.getNotification().getBody());
                }

                // The raw data reaches Unity only while its activity exists, but the system
                // notification below is shown either way.
                if (UnityPlayer.currentActivity != null) {
                    Util.sendDataMessage(FCMRegister.SECTION_NAME, ON_MESSAGE, remoteMessage.getData().toString());
                }

                NotificationData notification = getRemoteNotification(remoteMessage);
                NotificationManager.showNotification(this, notification);
                // Both rturi and rt must be non-empty. The report sends t=2 and a=1, while locally
                // shown notifications send t=1.
                if (!notification.getRturi().isEmpty() && !notification.getRt().isEmpty() && notification.getRturi().length() > 0) {
                    SendResponseTask.execute(
                            notification.getRturi(),
                            "rt=" + notification.getRt() + "&t=2&a=1",
                            getApplicationContext(), false);
                }
            } catch (Exception ex) {
                Log.e(TAG, "onMessageReceived ERROR=" + ex.getMessage());
            }
        }
    }

    @Override
    public void onSendError(String s, Exception e) {
        Log.d(TAG, "onSendError: " + s + " " + e.getMessage());
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages: ");
    }


    /**
     * Each field is read by a lowercase key with an empty-string default, so absent keys never
     * leave a field null. The ticker falls back to the title set just before it. An exception
     * stops the filling and returns the partly filled object.
     */
    private NotificationData getRemoteNotification(RemoteMessage remoteMessage) {
        NotificationData notificationData = new NotificationData();
        try {
            Map<String, String> data = remoteMessage.getData();
            notificationData.setContentTitle(getOrDefault(data, "title", ""));
            notificationData.setContentText(getOrDefault(data, "text", ""));
            notificationData.setIcon(getOrDefault(data, "icon", ""));
            notificationData.setTicker(getOrDefault(data, "ticker", notificationData.getContentTitle()));
            notificationData.setPayload(getOrDefault(data, "payload", ""));

            notificationData.setLargeIconUri(getOrDefault(data, "largeiconuri", ""));
            notificationData.setImageUri(getOrDefault(data, "imageuri", ""));
            notificationData.setBackgroundUri(getOrDefault(data, "backgrounduri", ""));
            notificationData.setSoundUri(getOrDefault(data, "sounduri", ""));
            notificationData.setRturi(getOrDefault(data, "rturi", ""));
            notificationData.setRt(getOrDefault(data, "rt", ""));

            notificationData.setActionTitle(getOrDefault(data, "actiontitle", ""));
            notificationData.setActionIcon(getOrDefault(data, "actionicon", ""));
            notificationData.setActionPayload(getOrDefault(data, "actionpayload", ""));
            notificationData.setActionUrl(getOrDefault(data, "actionurl", ""));
            notificationData.setOpenUrl(getOrDefault(data, "openurl", ""));
            notificationData.setWhen(System.currentTimeMillis());
            notificationData.setLocal(false);
            // helpshift notifications
            String origin = data.get("origin");
            // For this origin, the title and text read above are replaced by app_name and a string
            // resource. If the map has no app_name, the title becomes null.
            if (origin != null && origin.equals("helpshift")) {
                notificationData.setContentTitle(data.get("app_name"));
                notificationData.setContentText(getString(R.string.helpshift_alert));
            }
        } catch (Exception ex) {
            Log.e(TAG, "getRemoteNotification ERROR=" + ex.getMessage());
        }
        return notificationData;
    }

    /**
     * The default is returned only when the key is absent or mapped to null. A present empty
     * string comes back as is, so a "ticker" of "" gives an empty ticker rather than the title.
     */
    private String getOrDefault(Map<String, String> data, String key, String defaultValue) {
        try {
            String value = data.get(key);
            if (value == null) {
                return defaultValue;
            }
            return value;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return defaultValue;
        }
    }
}
