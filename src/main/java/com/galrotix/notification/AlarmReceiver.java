/*
 * Shows and restores locally scheduled notifications when an alarm fires or the device finishes
 * booting. Each pending notification is stored in the LocalNotification preferences under the
 * decimal hash of its message text. On boot, every stored JSON entry becomes a Bundle and is
 * either rescheduled through LocalNotification.schedule or, if its time has passed, shown at once.
 * An alarm delivery shows the notification from the intent extras. showNotificationNow shows an
 * entry only while its key is still stored, then removes the key and reports to the response URI.
 */
package com.galrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "LOCAL PUSH";

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Log.d(TAG, "AlarmReceiver.onReceive() action=" + intent.getAction());
            SharedPreferences settings = context.getSharedPreferences(LocalNotification.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Log.d(TAG, "Boot completed");

                //BOOT
                Map<String, ?> mapPreferences = settings.getAll();
                // An exception on any entry leaves through the outer catch and skips the remaining
                // entries, for example a value that is not a JSON object.
                for (Map.Entry<String, ?> pref : mapPreferences.entrySet()) {
                    JSONObject json = new JSONObject(pref.getValue().toString());
                    Bundle bundle = new Bundle();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Only "when" is read as a long, because the time check below and
                        // LocalNotification.schedule need epoch milliseconds; every other value is
                        // copied as a string.
                        if ("when".equals(key)) bundle.putLong(key, json.getLong(key));
                        else bundle.putString(key, json.getString(key));
                    }
                    String title = bundle.getString("title", "");
                    String message = bundle.getString("message", "");
                    String icon = bundle.getString("icon", "");
                    long when = bundle.getLong("when", 0);
                    String payload = bundle.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, "");
                    String rt = bundle.getString(NotificationManager.EXTRA_NOTIF_RT, "");
                    String rturi = bundle.getString(NotificationManager.EXTRA_NOTIF_RTURI, "");
                    // Entries with no title are skipped, so they are neither rescheduled nor
                    // shown.
                    if (title.isEmpty()) continue;

                    // An entry due an hour from now goes back to the scheduler. One whose time
                    // passed while the device was off is shown now, stamped with the current time
                    // instead of its stored when.
                    if (when > System.currentTimeMillis()) {
                        //reschedule
                        LocalNotification.schedule(context, title, message, icon, when, payload, rturi, rt);
                    } else {
                        //expired
                        showNotificationNow(bundle, context, settings, editor);
                    }
                }
            } else {
                Bundle bundle = intent.getExtras();
                showNotificationNow(bundle, context, settings, editor);
            }
        } catch (Exception ex) {
            Log.e(TAG, "AlarmReceiver.onReceive() ERROR" + ex.toString());
        }

    }

    private void showNotificationNow(Bundle bundle, Context context, SharedPreferences settings, SharedPreferences.Editor editor) {
        String message = bundle.getString("message");
        // The key is String.hashCode in decimal: "Hi" gives 72*31+105 = 2337, so the key is
        // "2337". Messages with the same text share one key. A null message throws here, and
        // onReceive catches it.
        String hashMessage = "" + message.hashCode();
        // A missing key means the entry was already shown or removed, so this delivery only logs.
        if (settings.contains(hashMessage)) {
            String title = bundle.getString("title");
            String icon = bundle.getString("icon");
            String payload = bundle.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD);
            String rturi = bundle.getString(NotificationManager.EXTRA_NOTIF_RTURI);
            String rt = bundle.getString(NotificationManager.EXTRA_NOTIF_RT);
            Log.d(TAG, "AlarmReceiver.showNotificationNow hash=" + hashMessage + " title=" + title + " message=" + message + " icon=" + icon + " local_payload=" + payload + "rturi=" + rturi + "rt=" + rt);

            NotificationData notification = getLocalNotification(title, message, icon, System.currentTimeMillis(), payload, rt, rturi);
            NotificationManager.showNotification(context, notification);
            if (rturi != null && rturi.length() > 0) {
                // Shown local notifications report t=1 and a=1. Remote ones send t=2, and
                // IntentReceiver sends a=2 when a notification is opened.
                SendResponseTaskParams params = new SendResponseTaskParams(rturi, "rt=" + rt + "&t=1&a=1");
                new SendResponseTask.SendResponseTaskAsync(context).execute(params);
            }

            //remove if exists
            if (settings.contains(hashMessage)) {
                // Removing the key is what sends a repeated delivery of the same message to the
                // ignored branch. apply writes asynchronously.
                editor.remove(hashMessage);
                editor.apply();
            }
        } else {
            Log.d(TAG, "AlarmReceiver.showNotificationNow hash=" + hashMessage + " ignored.");
        }
    }

    /**
     * Local notifications carry no images, sound or actions, so those fields are set to empty
     * strings rather than left null. The ticker repeats the title.
     */
    private NotificationData getLocalNotification(String contentTitle, String contentText, String icon, long when, String payload, String rt, String rturi) {
        NotificationData notificationData = new NotificationData();
        notificationData.setContentTitle(contentTitle);
        notificationData.setContentText(contentText);
        notificationData.setIcon(icon);
        notificationData.setTicker(contentTitle);
        notificationData.setPayload(payload);

        notificationData.setLargeIconUri("");
        notificationData.setImageUri("");
        notificationData.setBackgroundUri("");
        notificationData.setSoundUri("");
        notificationData.setRturi(rturi);
        notificationData.setRt(rt);

        notificationData.setActionTitle("");
        notificationData.setActionIcon("");
        notificationData.setActionPayload("");
        notificationData.setActionUrl("");
        notificationData.setOpenUrl("");
        notificationData.setWhen(when);

        notificationData.setLocal(true);
        return notificationData;
    }
}
