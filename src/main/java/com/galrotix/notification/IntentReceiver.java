/*
 * Handles taps on notifications and install-referrer broadcasts. For an opened notification, it
 * decides whether the tap came from a remote or a local notification and saves the payload. It
 * forwards the payload to Unity and reports the open to the response URI. It then either opens the
 * notification's URL or brings the game activity to the front. For an install-referrer broadcast,
 * it saves the referrer as a small JSON string in the deeplink preferences.
 */
package com.galrotix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

public class IntentReceiver extends BroadcastReceiver {

    private static final String TAG = "IntentReceiver";
    private static final String ON_NOTIFICATION_OPENED = "DispatchOnNotificationOpened";

    public IntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are logged and ignored.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, "Received intent: " + intent.toString());
        } else {
            Log.w(TAG, "Received intent is null");
            return;
        }

        final String action = intent.getAction();
        Log.v(TAG, "Received action: " + action + " context " + context.getPackageName());
        // The c2dm RECEIVE action shares this path but skips the payload save and Unity dispatch,
        // which run only for the opened action.
        if (action.equals(NotificationManager.ACTION_NOTIFICATION_OPENED) ||
                "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            try {
                String payload = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_PAYLOAD);
                String rt = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RT);
                String rturi = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RTURI);
                String openUrl = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_OPENURL);
                boolean remotePush = false;
                // A non-empty EXTRA_NOTIF_PAYLOAD marks a remote push. Otherwise payload, rt and
                // rturi come from the local-notification keys that AlarmReceiver uses, while
                // openUrl keeps the value read above.
                if (payload == null || payload.length() == 0) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        payload = bundle.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD);
                        rt = bundle.getString(NotificationManager.EXTRA_NOTIF_RT);
                        rturi = bundle.getString(NotificationManager.EXTRA_NOTIF_RTURI);
                    }
                } else {
                    remotePush = true;
                }
                Log.i(TAG, "REMOTE_PUSH User opened with payload=" + payload + " rturi=" + (rturi != null ? rturi : "null"));
                if (action.equals(NotificationManager.ACTION_NOTIFICATION_OPENED)) {
                    final SharedPreferences pref = context.getSharedPreferences(NotificationManager.PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    // Remote and local payloads are saved under different keys, so neither
                    // overwrites the other. commit writes synchronously, before Unity is told.
                    editor.putString(remotePush ? NotificationManager.EXTRA_NOTIF_PAYLOAD : NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, payload);
                    editor.commit();
                    if (UnityPlayer.currentActivity != null) {
                        Util.sendDataMessage(FCMRegister.SECTION_NAME, ON_NOTIFICATION_OPENED, payload);
                    }
                }

                //RESPONSE
                if (rturi != null && rturi.length() > 0) {
                    // Opens report a=2, with t=2 for remote and t=1 for local notifications. rt is
                    // concatenated as text, so a missing rt is sent as "null".
                    SendResponseTaskParams params = new SendResponseTaskParams(rturi, "rt=" + rt + "&t=" + (remotePush ? "2" : "1") + "&a=2");
                    new SendResponseTask.SendResponseTaskAsync(context).execute(params);
                }

                //OPEN URL
                if (openUrl != null && openUrl.length() > 0) {
                    // A URL opens in whatever activity handles VIEW, and the method then returns
                    // without bringing the app forward.
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    viewIntent.setData(Uri.parse(openUrl));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    Log.i(TAG, "REMOTE_PUSH openurl=" + openUrl);
                    context.startActivity(viewIntent);
                    return;
                }

                //ELSE --> Open APP
                Intent app = new Intent("android.intent.action.MAIN").setPackage(context.getPackageName());
                app.setClass(context, GalrotixUnityPlayerActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context.
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one.
                app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(app);

            } catch (Exception ex) {
                Log.e(TAG, "REMOTE_PUSH onReceive ERROR " + ex.toString());
            }
        } else if (action.equals("com.android.vending.INSTALL_REFERRER"))
        {
            try {
                // Missing extras throw here and are caught, so nothing is saved.
                final Bundle extras = intent.getExtras();
                String referrer = extras.getString("referrer");

                Log.d(TAG, "Referrer is: " + referrer);

                // escape the referrer so it cannot break out of the JSON string value
                String escapedReferrer = referrer == null ? null
                        : referrer.replace("\\", "\\\\").replace("\"", "\\\"");
                final SharedPreferences pref = context.getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, 0);
                SharedPreferences.Editor editor = pref.edit();
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again. For example, a"b is stored as {"referrer":"a\"b"},
                // and a null referrer is stored as {"referrer":"null"}.
                editor.putString(DeeplinkHelper.PREFS_ATTR_OPEN_URL, String.format("{\"referrer\":\"%s\"}", escapedReferrer));
                editor.apply();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "INSTALL_REFERRER not saved " + ex.toString());
            }
        }
    }
}
