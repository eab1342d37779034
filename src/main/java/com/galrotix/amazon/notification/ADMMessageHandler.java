/*
 * Receives Amazon Device Messaging callbacks. Registration changes are saved through the
 * AmazonADMPlugin singleton and forwarded with Util.sendDataMessage on the "notification" channel.
 * Each incoming message intent is forwarded the same way, then read into string fields, and
 * missing fields become empty strings (the ticker falls back to the title). onMessage passes those
 * fields to showRemotePushNotification. That method builds a NotificationCompat notification whose
 * tap fires a broadcast carrying payload, rt and rturi, and it loads the large icon and big
 * picture through getBitmapFromURI. When rturi is set, onMessage also sends an "rt" response
 * request to that address.
 */
package com.galrotix.amazon.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.galrotix.amazon.AmazonADMPlugin;
import com.galrotix.amazon.R;
import com.galrotix.amazon.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ADMMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = "AmazonADMMessageHandler";

    /**
     * The channel is created on Android O and later each time a notification is shown; re-creating
     * a channel with an existing id is allowed by the platform.
     */
    private static final String ANDROID_CHANNEL_ID = "com.galrotix.amazon.notification.ADMMessageHandler.CHANNELID";
    private static final String ANDROID_CHANNEL_NAME = "Channel";

    /**
     * This action, together with the extras keys below, is what the tap intent carries to the
     * receiver class "com.galrotix.notification.IntentReceiver".
     */
    public static final String ACTION_NOTIFICATION_OPENED =
            "com.galrotix.notification.NotificationManager.ACTION_NOTIFICATION_OPENED";

    public static final String EXTRA_NOTIF_RT = "rt";
    public static final String EXTRA_NOTIF_RTURI = "rturi";
    public static final String EXTRA_NOTIF_PAYLOAD = "payload";
    public static final String PREFS_NOTIFICATIONS_NAME = "GALROTIX_NOTIFICATIONS";

    /**
     * The ADM library uses this receiver to route incoming intents to ADMMessageHandler, which is
     * the class it hands to the base constructor.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            super(ADMMessageHandler.class);
        }
    }

    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    public ADMMessageHandler(final String className) {
        super(className);
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        // The new id is kept both in the plugin's static field and in its persistent store before
        // listeners are told about it.
        AmazonADMPlugin.regid = newRegistrationId;
        AmazonADMPlugin.instance().storeRegistrationId(this, newRegistrationId);
        Util.sendDataMessage("notification", "DispatchOnRegistered", newRegistrationId);
    }

    @Override
    protected void onUnregistered(final String oldRegistrationId) {
        // An empty string is stored as the current id, but the old id is still passed on in the
        // dispatch.
        AmazonADMPlugin.instance().storeRegistrationId(this, "");
        Util.sendDataMessage("notification", "DispatchOnUnregistered", oldRegistrationId);
    }

    @Override
    protected void onRegistrationError(final String error) {
        Util.sendDataMessage("notification", "DispatchOnRegisteredFailed", error);
    }

    @Override
    protected void onMessage(final Intent intent) {

        // These early returns only log, so no dispatch happens for a null intent or for an intent
        // without an action.
        if (intent == null) {
            Log.w(TAG, "Received intent is null");
            return;
        }

        if (intent.getAction() == null) {
            Log.w(TAG, "Received intent is null");
            return;
        }

        Log.i(TAG, "Received intent: " + intent.toString());

        final Bundle extras = intent.getExtras();
        Log.v(TAG, "Received action: " + intent.getAction() + " context " + getPackageName());

        // The whole extras Bundle is dispatched as its toString text before any parsing, so
        // listeners receive every message, including those that show no notification.
        Util.sendDataMessage("notification", "DispatchOnMessage", extras.toString());
        String title = "";
        String message = "";
        String ticker = "";
        String icon = "";
        String payload = "";
        String largeIconUri = "";
        String imageUri = "";
        String soundUri = "";
        String rtUri = "";
        String rt = "";
        // Each key is read in its own try block, so a failure on one key leaves that field at its
        // initial "" and the others still parse. A null from getString is mapped to "" so that
        // later isEmpty calls work.
        try {
            title = extras.getString("title");
            if (title == null) title = "";
        } catch (Exception ex) {
        }
        // "content_title" is used only when "title" is absent or empty.
        try {
            if (title.isEmpty()) {
                title = extras.getString("content_title");
                if (title == null) title = "";
            }
        } catch (Exception ex) {
        }

        try {
            message = extras.getString("text");
            if (message == null) message = "";
        } catch (Exception ex) {
        }
        // The ticker falls back to the title both when the key is missing and when reading it
        // throws.
        try {
            ticker = extras.getString("ticker");
            if (ticker == null) ticker = title;
        } catch (Exception ex) {
            ticker = title;
        }
        try {
            icon = extras.getString("icon");
            if (icon == null) icon = "";
        } catch (Exception ex) {
        }
        try {
            payload = extras.getString("payload");
            if (payload == null) payload = "";
        } catch (Exception ex) {
        }
        try {
            largeIconUri = extras.getString("largeiconuri");
            if (largeIconUri == null) largeIconUri = "";
        } catch (Exception ex) {
        }
        try {
            imageUri = extras.getString("imageuri");
            if (imageUri == null) imageUri = "";
        } catch (Exception ex) {
        }
        try {
            soundUri = extras.getString("sounduri");
            if (soundUri == null) soundUri = "";
        } catch (Exception ex) {
        }
        try {
            rtUri = extras.getString("rturi");
            if (rtUri == null) rtUri = "";
        } catch (Exception ex) {
        }
        try {
            rt = extras.getString("rt");
            if (rt == null) rt = "";
        } catch (Exception ex) {
        }

        // For origin "helpshift", the title becomes "app_name" (or "") and the message becomes a
        // localized resource text. The incoming "text" is replaced, so such a message can show
        // even when it has no text.
        try {
            String origin = extras.getString("origin");
            if (origin != null && origin.equals("helpshift")) {
                title = extras.getString("app_name", "");
                message = getString(R.string.amazon_helpshift_alert);
            }

            // A notification appears only when both title and message are non-empty; other
            // messages are only dispatched.
            if (!title.isEmpty() && !message.isEmpty()) {
                showRemotePushNotification(this, title, message, icon, ticker, payload, largeIconUri, imageUri,
                        soundUri, rtUri, rt);
            }

            Log.i(TAG, "Received: " + extras.toString());

            // The response is sent whether or not a notification was shown. For example, rt "42"
            // gives the query "rt=42&t=2&a=1"; with an empty rt it becomes "rt=&t=2&a=1".
            if (rtUri != null && rt != null && rtUri.length() > 0)
                com.galrotix.notification.SendResponseTask.execute(rtUri, EXTRA_NOTIF_RT + "=" + rt + "&t=2&a=1",
                        getApplicationContext(), false);
        } catch (Exception e) {
            // Failures in the helpshift lookup or the response call are only logged, at verbose
            // level.
            Log.v(TAG, "not showing anything in Android status bar" + e.getMessage());
        }
    }

    /**
     * uid carries the message payload and is stored as EXTRA_NOTIF_PAYLOAD on the tap intent.
     */
    private void showRemotePushNotification(Context context, String title, String message, String icon,
            String ticker, String uid, String largeIconUri, String imageUri, String soundUri, String rtUri, String rt) {
        try {
            long when = System.currentTimeMillis();
            Log.i(TAG, "showNotification contentText:" + message + " uid: payload:" + uid + " rturi: " + rtUri
                    + " rt: " + rt);
            if (message.isEmpty()) {
                Log.w(TAG, "showNotification message is empty");
            }
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder;

            try {
                // If anything thrown while creating the channel is caught, the builder falls back
                // to the form without a channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel;
                    channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), ANDROID_CHANNEL_ID);
                } else {
                    mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
                }
            } catch (Throwable t) {
                mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
            }

            mBuilder.setTicker(ticker);
            // The collapsed text is rendered as HTML, while BigTextStyle and the picture summary
            // below use the raw string.
            mBuilder.setContentText(Html.fromHtml(message));
            mBuilder.setContentTitle(title);
            mBuilder.setWhen(when);
            // With auto-cancel off, tapping the notification leaves it in the status bar.
            mBuilder.setAutoCancel(false);
            mBuilder.setNumber(1);

            Intent intent = new Intent();
            intent.setClassName(context, "com.galrotix.notification.IntentReceiver");
            intent.setAction(ACTION_NOTIFICATION_OPENED);
            intent.putExtra(EXTRA_NOTIF_PAYLOAD, uid);
            intent.putExtra(EXTRA_NOTIF_RT, rt);
            intent.putExtra(EXTRA_NOTIF_RTURI, rtUri);

            // One request code per message, as the notification id below, so each shown
            // notification keeps its own payload.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, message.hashCode(), intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            if (icon.isEmpty()) {
                icon = "icon";
            }
            Log.i(TAG, "showNotification icon= " + icon + "  context.getPackageName() " + context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name in the app package; an empty
            // icon field looks up the drawable "icon".
            int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            Log.d(TAG, "showNotification iconId=" + iconId);
            mBuilder.setSmallIcon(iconId);

            // Before Lollipop, neither a large icon nor an expanded style is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "showNotification setLargeIcon");
                if (!largeIconUri.isEmpty()) {
                    Bitmap bitmap = getBitmapFromURI(largeIconUri);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + largeIconUri);
                    } else {
                        mBuilder.setLargeIcon(bitmap);
                    }
                }

                // Without imageUri, BigTextStyle expands the full message. If the image fails to
                // load, no style is set at all.
                if (imageUri.isEmpty()) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                } else {
                    Bitmap bitmap = getBitmapFromURI(imageUri);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + imageUri);
                    } else {
                        NotificationCompat.BigPictureStyle big = new NotificationCompat.BigPictureStyle();
                        big.bigPicture(bitmap);
                        // The picture also serves as the expanded large icon, but only when no
                        // separate large icon was given.
                        if (largeIconUri.isEmpty()) {
                            big.bigLargeIcon(bitmap);
                        }
                        big.setBigContentTitle(title);
                        big.setSummaryText(message);
                        mBuilder.setStyle(big);
                    }
                }
            }

            // When a custom sound is set, DEFAULT_SOUND is left out of the defaults so the default
            // sound does not override it.
            if (!soundUri.isEmpty()) {
                Log.d(TAG, "showNotification sound uri " + Uri.parse(soundUri));
                mBuilder.setSound(Uri.parse(soundUri));
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
            }

            // The id is message.hashCode(), so a message with the same text, or a colliding hash,
            // replaces the shown notification instead of adding a new one.
            notificationManager.notify(message.hashCode(), mBuilder.build());
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Strings starting with "http" (which includes "https") are fetched over the network on the
     * calling thread. Other strings are parsed as URIs and loaded through MediaStore. Returns null
     * on any exception or when the stream cannot be decoded.
     */
    private Bitmap getBitmapFromURI(String uriString) {
        Bitmap bitmap = null;
        try {
            if (uriString.startsWith("http")) {
                URL url = new URL(uriString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
            } else {
                Uri uri = Uri.parse(uriString);
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
