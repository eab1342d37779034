/*
 * Schedules and cancels app-local notifications as alarm broadcasts to AlarmReceiver. schedule
 * puts the title, message, icon, payload and response fields into intent extras. It registers a
 * PendingIntent with AlarmManager, using the message's hashCode as the request code, and saves the
 * same fields as JSON in a private preferences file keyed by that hash. cancelAll clears shown
 * notifications, cancels the PendingIntents kept in memory, then rebuilds an intent from each
 * stored JSON entry to cancel alarms this process did not create, and empties the file. Every
 * public entry point sets the shared static context before createRegisterRequestIntent reads it.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class LocalNotification
{
    private static final String TAG = "LOCAL PUSH";

    /**
     * PendingIntents scheduled since this process started; the list starts empty after a restart,
     * which is why cancelAll also walks the stored preferences.
     */
    public static ArrayList <PendingIntent> pendingIntentArray = new ArrayList <PendingIntent> ();
    /**
     * Preferences file holding one JSON string per scheduled notification, keyed by the decimal
     * text of the message hash, for example "12345".
     */
    public static String PREFS_NAME = "GALROTIX_LOCAL_NOTIFICATION";
    public static String ALARM_ACTION = "GALROTIX_ALARM_ACTION";
    /**
     * Last context passed to a public method; createRegisterRequestIntent builds its intent with
     * it, so it must be set first.
     */
    private static Context context;

    public static void cancelAll(Context _context)
    {
        context = _context;
        try
        {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes notifications already on screen; the alarm cancels below cover ones not yet
            // shown.
            notificationManager.cancelAll();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for(int i = 0; i < pendingIntentArray.size(); i++)
            {
                Log.i(TAG, "LocalNotification.cancelAll pendingIntent " + pendingIntentArray.get(i).toString());
                alarmManager.cancel(pendingIntentArray.get(i));
            }
            Log.i(TAG, "LocalNotification.cancelAll() remove pending intents");
            pendingIntentArray.clear();

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            // Removals through the editor only take effect at apply, after this loop, so iterating
            // this map is not disturbed by them.
            Map<String,?> keys = settings.getAll();

            for(Map.Entry<String,?> entry : keys.entrySet())
            {
                String key = entry.getKey();
                try
                {
                    Log.i(TAG, "LocalNotification.remove hash=" + key);
                    // A value scheduled as null is not stored, so it is read back as "". Intent
                    // matching ignores extras, so the alarm is still found and cancelled. Only an
                    // unparseable entry skips the cancel, and the finally block still removes it.
                    JSONObject jsonObject = new JSONObject(entry.getValue().toString());
                    Bundle notificationBundle = new Bundle();

                    notificationBundle.putString("title", jsonObject.optString("title"));
                    // message, when and hash use get rather than opt, so an entry missing any of
                    // them throws here and is only removed, not cancelled.
                    notificationBundle.putString("message", jsonObject.getString("message"));
                    notificationBundle.putString("icon", jsonObject.optString("icon"));
                    notificationBundle.putString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, jsonObject.optString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD));
                    notificationBundle.putString(NotificationManager.EXTRA_NOTIF_RT, jsonObject.optString(NotificationManager.EXTRA_NOTIF_RT));
                    notificationBundle.putString(NotificationManager.EXTRA_NOTIF_RTURI, jsonObject.optString(NotificationManager.EXTRA_NOTIF_RTURI));
                    notificationBundle.putLong("when", jsonObject.getLong("when"));
                    notificationBundle.putInt("hash", jsonObject.getInt("hash"));

                    int _notificationHash = notificationBundle.getInt("hash", 0);
                    // A stored hash of 0 is treated as absent, and no alarm lookup is attempted.
                    if (_notificationHash != 0)
                    {
                        try
                        {
                            Intent intentFromAlarm = createRegisterRequestIntent(notificationBundle);
                            // Same request code, component and action as in schedule, so the
                            // PendingIntent already registered for that alarm is returned.
                            PendingIntent sender = PendingIntent.getBroadcast(context, _notificationHash, intentFromAlarm, PendingIntent.FLAG_IMMUTABLE);
                            if (sender != null)
                            {
                                alarmManager.cancel(sender);
                                // Also cancels the PendingIntent itself, so it can no longer be
                                // sent by anything holding it.
                                sender.cancel();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "LocalNotification.cancelAll() ERROR" + e.toString());
                        }
                        // Rebuilt from the stored hash, which gives the same key that schedule
                        // wrote for that message.
                        key = "" + _notificationHash;
                    }
                }
                catch (Exception e)
                {
                    // entries that cannot be parsed are still removed below
                }
                finally
                {
                    editor.remove(key);
                }
            }
            // All removals are written together in one asynchronous batch.
            editor.apply();
        }
        catch (Exception e)
        {
            Log.e(TAG, "LocalNotification.cancelAll() GLOBAL ERROR" + e.toString());
        }
    }

    public static void cancelAll(Activity activity)
    {
        // Passes the application context, so the static context field never holds the Activity.
        cancelAll(activity.getApplicationContext());
    }

    public static void schedule(Activity activity, String _title, String _message, String _icon, long time, String _payload, String _rturi, String _rt)
    {
        schedule(activity.getApplicationContext(), _title, _message, _icon, time, _payload, _rturi, _rt);
    }

    public static void schedule(Context _context, String _title, String _message, String _icon, long time, String _payload, String _rturi, String _rt)
    {
        Log.d(TAG, "LocalNotification.schedule() " + _message + " time " + time+ " _payload " + _payload + " rturi " + _rturi + " rt " + _rt);
        context = _context;
        try
        {

            // Returns before anything is scheduled or saved, because the message's hashCode is the
            // alarm's identity.
            if(_message == null || _message.isEmpty())
            {
                Log.e(TAG, "LocalNotification.schedule() ERROR Message is empty or null");
                return;
            }

            Bundle notificationBundle = new Bundle();

            notificationBundle.putString("title", _title);
            notificationBundle.putString("message", _message);
            notificationBundle.putString("icon", _icon);
            notificationBundle.putString(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, _payload);
            notificationBundle.putString(NotificationManager.EXTRA_NOTIF_RT, _rt);
            notificationBundle.putString(NotificationManager.EXTRA_NOTIF_RTURI, _rturi);
            notificationBundle.putLong("when", time);
            // The hash identifies the notification everywhere: request code, preferences key and
            // stored field. Two calls with the same message text get the same hash, so the later
            // call replaces the earlier alarm and the stored entry.
            notificationBundle.putInt("hash", _message.hashCode());

            Intent intentFromAlarm = createRegisterRequestIntent(notificationBundle);
            PendingIntent sender = PendingIntent.getBroadcast(context, _message.hashCode(), intentFromAlarm, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // RTC_WAKEUP takes wall-clock milliseconds since the epoch; for example,
                // currentTimeMillis() + 60000 fires about a minute later. On API 23 and above,
                // setAndAllowWhileIdle lets the alarm fire during Doze, with inexact timing.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
                Log.d(TAG, "LocalNotification.schedule() setExactAndAllowWhileIdle");
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
            }

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", _title);
            jsonObject.put("message", _message);
            jsonObject.put("icon", _icon);
            jsonObject.put(NotificationManager.EXTRA_LOCAL_NOTIF_PAYLOAD, _payload);
            jsonObject.put(NotificationManager.EXTRA_NOTIF_RT, _rt);
            jsonObject.put(NotificationManager.EXTRA_NOTIF_RTURI, _rturi);
            jsonObject.put("when", time);
            jsonObject.put("hash", _message.hashCode());

            // Saved only after the alarm is set, so an exception while scheduling leaves no stored
            // entry.
            settings.edit().putString("" + _message.hashCode(), jsonObject.toString()).apply();

            Log.d(TAG, "LocalNotification hash=" + _message.hashCode() + " saved.");

            // Kept so that cancelAll in this same process can cancel it directly.
            pendingIntentArray.add(sender);

        }
        catch (Exception e)
        {
            Log.e(TAG, "LocalNotification.schedule() ERROR" + e.toString());
        }
        Log.d(TAG, "LocalNotification.schedule() done");
    }

    private static Intent createRegisterRequestIntent(Bundle notificationBundle)
    {
        // Explicit intent to AlarmReceiver; the component and ALARM_ACTION are what the rebuilt
        // intent in cancelAll must match.
        Intent realIntent = new Intent(context, AlarmReceiver.class);
        realIntent.putExtras(notificationBundle);
        realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        realIntent.setAction(ALARM_ACTION);
        return realIntent;
    }
}
