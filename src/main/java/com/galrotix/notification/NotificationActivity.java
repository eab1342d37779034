/*
 * Handles a tap on a remote or local notification without showing any UI. onCreate reads the
 * payload and response fields from the intent, falling back to the local-notification extras when
 * no remote payload is present. For the opened action, it records the payload in preferences and
 * forwards it to Unity. It then reports the open to the response URL, launches either the
 * notification's URL or the main game activity, and finishes.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

public class NotificationActivity extends Activity
{
	private static final String TAG = "NotificationActivity";
	 private static final String ON_NOTIFICATION_OPENED = "DispatchOnNotificationOpened";

	    @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);

	        Intent intent = getIntent();
	        Context context = getApplicationContext();

	        // Intents without an action are ignored, and nothing is recorded or started. This
	        // screen shows nothing, so it finishes on every path.
	        if (intent == null || intent.getAction() == null)
	        {
	            Log.w(TAG, "Received intent is null");
	            finish();
	            return;
	        }

	        Log.i(TAG, "Received intent: " + intent.toString());


	        String action = intent.getAction();
	        boolean isRemote = true;
	        Log.v(TAG, "Received action: " + action + " context " + context.getPackageName());

	        try {

	            String payload = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_PAYLOAD);
                String rt = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RT);
                String rturi = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_RTURI);
	            String openURL = intent.getStringExtra(NotificationManager.EXTRA_NOTIF_OPENURL);

	            // A missing or empty remote payload is what marks the notification as local; rt
	            // and rturi are then reread from the bundle, replacing the values read above.
	            if (payload == null || payload.length() == 0)
	            {
	            	// It's a local notification
	                isRemote = false;
	                Bundle bundle = intent.getExtras();
	                if (bundle != null) 
	                {
	                    payload = bundle.getString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD);
	                    rt = bundle.getString(NotificationManager.EXTRA_NOTIF_RT);
	                    rturi = bundle.getString(NotificationManager.EXTRA_NOTIF_RTURI);
	                }
	            }

	            Log.i(TAG, "REMOTE_PUSH User opened with payload=" + payload + " rturi=" + (rturi != null ? rturi : "null"));

	            // write opened payload to preferences
	            if (action.equals(NotificationManager.ACTION_NOTIFICATION_OPENED))
	            {
	                
	                SharedPreferences.Editor editor = context.getSharedPreferences(NotificationManager.PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE).edit();
	                // Remote and local payloads go under different keys, so one never overwrites
	                // the other; commit writes synchronously, before the launch below.
	                editor.putString(isRemote ? NotificationManager.EXTRA_NOTIF_PAYLOAD : NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, payload);
	                editor.commit();


	                
	                
	                // Forwarded only while a Unity activity exists; otherwise the stored
	                // preference is the only record of the open.
	                if(UnityPlayer.currentActivity != null)
	                {
	                	Util.sendDataMessage("notification", ON_NOTIFICATION_OPENED,payload);
	                }
	            }

	            if (rturi != null && rturi.length() > 0)
	            {
	                // t tells remote (2) from local (1), and a is always 2. Example: a local
	                // notification with rt "7" sends "rt=7&t=1&a=2".
	                String dataUrlParameters = "rt=" + rt + "&t=" + (isRemote ? "2" : "1") + "&a=2";
	                SendResponseTaskParams params = new SendResponseTaskParams(rturi, dataUrlParameters);
	                // Runs asynchronously; this activity finishes without waiting for the result.
	                new SendResponseTask.SendResponseTaskAsync(context).execute(params);
	            }

	            if (openURL != null && openURL.length() > 0) {

	                // A non-empty open URL is shown instead of launching the app.
	                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
	                openUrlIntent.setData(Uri.parse(openURL));
	                openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	                Log.i(TAG, "REMOTE_PUSH openurl=" + openURL);
	                context.startActivity(openUrlIntent);
	            }
	            else {
	                // start Application Activity
	                Intent appIntent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
	                appIntent.setClass(context, GalrotixUnityPlayerActivity.class);
	                // NEW_TASK is needed because the start comes from the application context;
	                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
	                // new one.
	                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                context.startActivity(appIntent);
	            }
	        } catch (Exception e) {
	            Log.e(TAG, "REMOTE_PUSH onReceive ERROR " + e.toString());
	        }
	        // Reached both after success and after a caught exception.
	        finish();

	    }
}
