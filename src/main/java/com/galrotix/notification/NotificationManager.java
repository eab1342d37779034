package com.galrotix.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class NotificationManager {

    // instance stuff
    private static NotificationManager _instance;

    private NotificationManager() {}

    public static NotificationManager instance() {
        if (_instance == null) {
            _instance = new NotificationManager();
        }
        return _instance;
    }

    private static final String TAG = "NOTIFICATION MANAGER";

    // note: As of Android 8 notification channels must be explicitly created,
    // so the channel is created dynamically before the notification is shown.
    // The channel ID can be changed to override the defaults, otherwise it's initialised here.
    public static String ANDROID_CHANNEL_ID = "com.galrotix.notification.NotificationManager.CHANNELID";
    public static String ANDROID_CHANNEL_NAME = "Channel";
    // Constants used to store notification opened in Shared Preferences
    public static String PREFS_NOTIFICATIONS_NAME = "GALROTIX_NOTIFICATIONS";
    public static String EXTRA_NOTIF_PAYLOAD = "payload";
    public static String EXTRA_NOTIF_OPENURL = "openurl";
    public static String EXTRA_NOTIF_RTURI = "rturi";
    public static String EXTRA_NOTIF_RT = "rt";
    public static String EXTRA_LOCAL_NOTIF_PAYLOAD = "local_payload";
    // Action when the notification is opened in android device.
    public static String ACTION_NOTIFICATION_OPENED = "com.galrotix.notification.NotificationManager.ACTION_NOTIFICATION_OPENED";


    public static boolean notificationsEnabled = true;
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    /** Call to show a notification. Optional values also allow showing an image.
     * Empty optional values leave the corresponding notification property unset.
     * @param context The context of the apps resource bundle.
     */
    public static void showNotification(Context context, NotificationData notificationData) {
        try {
            String contentText = notificationData.getContentText();
            // Text and title are required. Missing either one drops the notification with only a
            // log entry.
            if (contentText == null || contentText.isEmpty()) {
                Log.e(TAG, "showNotification message is empty");
                return;
            }

            String contentTitle = notificationData.getContentTitle();
            if (contentTitle == null || contentTitle.isEmpty()) {
                Log.e(TAG, "showNotification title is empty");
                return;
            }

            long when = notificationData.getWhen();
            String payload = notificationData.getPayload();
            String ticker = notificationData.getTicker();
            String icon = notificationData.getIcon();
            String largeIcon = notificationData.getLargeIconUri();
            String imageUri = notificationData.getImageUri();
            String soundUri = notificationData.getSoundUri();
            String rturi = notificationData.getRturi();
            String rt = notificationData.getRt();
            boolean isLocalNotification = notificationData.isLocal();
            String actionTitle = notificationData.getActionTitle();
            String actionIcon = notificationData.getActionIcon();
            String actionPayload = notificationData.getActionPayload();
            String actionUrl = notificationData.getActionUrl();
            String openurl = notificationData.getOpenUrl();
            String backgroundUri = notificationData.getBackgroundUri();

            Log.i(TAG, "showNotification when: "+  Util.getDate(when, "dd.MM.yyyy HH:mm:ss") + " contentText:"+ contentText  + " payload:" + payload + " rturi: " + rturi + " rt: " + rt + " openurl: " + openurl);

            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an id that already exists does nothing to its
                    // importance or sound. Changes to ANDROID_CHANNEL_ID only take effect for a
                    // new id.
                    notificationManager.createNotificationChannel(new NotificationChannel(ANDROID_CHANNEL_ID,
                            ANDROID_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT));
                    builder = new NotificationCompat.Builder(context.getApplicationContext(), ANDROID_CHANNEL_ID);
                } else {
                    builder = new NotificationCompat.Builder(context.getApplicationContext());
                }
            } catch (Throwable e) {
                // fall back to a builder without a channel
                builder = new NotificationCompat.Builder(context.getApplicationContext());
            }

            builder.setTicker(ticker);
            builder.setContentText(Html.fromHtml(contentText));
            builder.setContentTitle(contentTitle);
            builder.setWhen(when);
            // Make this notification automatically dismissed when the user touches it
            builder.setAutoCancel(true);
            // Set the number in the notification
            builder.setNumber(1);

            // From Android 12 the notification opens NotificationActivity directly, because
            // activities can no longer be started from a broadcast receiver triggered by a
            // notification tap. Older versions send a broadcast to IntentReceiver instead.
            PendingIntent contentIntent;
            // pass the notification data as extras to the component handling the opened notification
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(context, NotificationActivity.class);
                intent.setAction(ACTION_NOTIFICATION_OPENED);
                // The payload key depends on the source, so getOpenedNotification(remote) can read
                // local and remote payloads separately.
                intent.putExtra(isLocalNotification ? EXTRA_LOCAL_NOTIF_PAYLOAD : EXTRA_NOTIF_PAYLOAD, payload);
                intent.putExtra(EXTRA_NOTIF_RT, rt);
                intent.putExtra(EXTRA_NOTIF_RTURI, rturi);
                intent.putExtra(EXTRA_NOTIF_OPENURL, openurl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(intent);
                // The request code is the notification id below, so each shown notification keeps
                // its own PendingIntent and extras; one that replaces it updates them.
                contentIntent = stackBuilder.getPendingIntent(contentText.hashCode(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            } else {
                Intent intent = new Intent(context, IntentReceiver.class);
                intent.setAction(ACTION_NOTIFICATION_OPENED);
                // local and remote notifications use different payload extra keys
                intent.putExtra(isLocalNotification ? EXTRA_LOCAL_NOTIF_PAYLOAD : EXTRA_NOTIF_PAYLOAD, payload);
                intent.putExtra(EXTRA_NOTIF_RT, rt);
                intent.putExtra(EXTRA_NOTIF_RTURI, rturi);
                intent.putExtra(EXTRA_NOTIF_OPENURL, openurl);
                contentIntent = PendingIntent.getBroadcast(context, contentText.hashCode(), intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            builder.setContentIntent(contentIntent);

            // An empty icon name falls back to the resource named "icon". It is looked up in
            // mipmap first, then drawable. getIdentifier returns 0 when neither exists.
            icon = icon.isEmpty() ? "icon" : icon;
            Log.i(TAG, "showNotification icon= " + icon + "  context.getPackageName() " + context.getPackageName());
            int iconId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            if (iconId == 0)
                iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            Log.d(TAG, "showNotification iconId=" + iconId);
            builder.setSmallIcon(iconId);

            // Large icon, picture and background are only applied on Lollipop and later. Older
            // devices get just the plain text layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!largeIcon.isEmpty()) {
                    Bitmap bitmap = getBitmapFromURI(largeIcon);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + largeIcon);
                    } else {
                        Log.i(TAG, "showNotification setLargeIcon " + largeIcon);
                        builder.setLargeIcon(bitmap);
                    }
                }

                if (!imageUri.isEmpty()) {
                    Bitmap bitmap = getBitmapFromURI(imageUri);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + imageUri);
                    } else {
                        Log.i(TAG, "showNotification with image");
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(bitmap);
                        // When the expanded picture has no separate large icon, the picture itself
                        // stands in as the large icon.
                        if (largeIcon.isEmpty())
                            style.bigLargeIcon(bitmap);
                        style.setBigContentTitle(contentTitle);
                        style.setSummaryText(contentText);
                        builder.setStyle(style);
                    }
                } else if (backgroundUri.isEmpty()) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
                } else {
                    Bitmap bitmap = getBitmapFromURI(backgroundUri);
                    if (bitmap == null) {
                        Log.w(TAG, "showNotification bitmap is null for " + backgroundUri);
                    } else {
                        try {
                            Log.i(TAG, "showNotification with background image");
                            // A failure here only loses the background. The notification is still
                            // posted with the settings made so far.
                            addBackgroundImage(builder, bitmap, context, contentTitle, contentText);
                        } catch (Throwable e) {
                            Log.e(TAG, "Could not set background notification image!", e);
                        }
                    }
                }
            }

            // DEFAULT_SOUND must stay out of the defaults when a custom sound is set, otherwise
            // the default sound replaces it. From Android 8 the channel's own sound applies
            // instead of either.
            if (!soundUri.isEmpty()) {
                Log.d(TAG, "showNotification sound uri " + Uri.parse(soundUri));
                builder.setSound(Uri.parse(soundUri));
                builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }

            // The action button uses the remote payload key even for local notifications. An icon
            // that cannot be resolved leaves it at 0.
            if (!actionTitle.isEmpty()) {
                int actionIconId = 0;
                if (actionIcon != null && actionIcon.length() > 0) {
                    actionIconId = context.getResources().getIdentifier(actionIcon, "mipmap", context.getPackageName());
                    if (actionIconId == 0)
                        actionIconId = context.getResources().getIdentifier(actionIcon, "drawable", context.getPackageName());
                }

                builder.addAction(actionIconId, actionTitle, buildActionIntent(context, actionPayload, rt, rturi, actionUrl));
            }

            // The id is the hash of the content text. Showing the same text again replaces the
            // earlier notification instead of adding a second one. Two different texts with equal
            // hashes also replace each other.
            notificationManager.notify(contentText.hashCode(), builder.build());

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // Cancels all pending notifications
    public static void clearAllNotifications() {
        Log.v(TAG, "clearAllNotifications");

        // Needs a current Unity activity. Removes notifications already shown and also cancels
        // scheduled local ones.
        android.app.NotificationManager n = (android.app.NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        n.cancelAll();
        LocalNotification.cancelAll(UnityPlayer.currentActivity);
    }

    /**
     * Enables or disables scheduling of local notifications.
     * */
    public static void setNotificationsEnabled(boolean enabled) {
        Log.v(TAG, "setNotificationsEnabled: " + enabled);

        // Only checked when scheduling, so local notifications already scheduled still fire after
        // disabling.
        notificationsEnabled = enabled;
    }

    /** Call to schedule a local notification to be shown at the given time,
     * using the current Unity3D activity.
     */
    public static void scheduleLocalNotification(String title, String text, String ticker, long time, String payload, String rt, String rturi) {
        try {
            // check if notifications enabled or not
            if (!notificationsEnabled) {
                return;
            }

            LocalNotification.schedule(UnityPlayer.currentActivity, title, text, ticker, time, payload, rturi, rt);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Grabs a Bitmap from a local or a network URI.
     * @param uri The local or network URI of the image.
     * @return The image, or null if it could not be loaded.
     */
    public static Bitmap getBitmapFromURI (String uri) {
        try {
            // Covers both http and https. Anything else is resolved as a content URI through the
            // current Unity activity.
            if (uri.startsWith("http")) {
                URL url = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // The download runs on the calling thread. On the main thread Android throws here,
                // which ends in the catch below and returns null.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return bitmap;
            } else {
                Uri imageUri = Uri.parse(uri);
                return MediaStore.Images.Media.getBitmap(UnityPlayer.currentActivity.getContentResolver(), imageUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns the stored payload of an opened notification,
     * or an empty string if none found.
     * @param remote Tells whether the requested notification payload
     * is a remote one or a local one.
     * @return The stored notification payload, or an empty string if none found.
     */
    public static String getOpenedNotification(boolean remote) {
        Log.i(TAG, "getOpenNotification");
        try {
            SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences(PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE);
            // Keys match the intent extra names, so a payload stored under the extra key of an
            // opened notification is found here. Returns "" if nothing is stored.
            String payload = settings.getString(remote ? EXTRA_NOTIF_PAYLOAD : EXTRA_LOCAL_NOTIF_PAYLOAD, "");
            Log.i(TAG, "getOpenNotification  payload " + payload);
            return payload;
        } catch (Exception e) {
            Log.e(TAG, "getOpenNotification" + e.toString());
            return "";
        }
    }

    /**
     * Deletes only the stored payload of the requested kind; the other kind is kept.
     */
    public static void removeOpenedNotification(boolean remote) {
        Log.i(TAG, "removeOpenedNotification");
        try {
            SharedPreferences.Editor editor = UnityPlayer.currentActivity.getSharedPreferences(PREFS_NOTIFICATIONS_NAME, Context.MODE_PRIVATE).edit();
            editor.remove(remote ? EXTRA_NOTIF_PAYLOAD : EXTRA_LOCAL_NOTIF_PAYLOAD);
            // commit writes synchronously, so a following getOpenedNotification already sees the
            // removal.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "removeOpenedNotification" + e.toString());
        }
    }

    /**
     * Add background image to notification.
     * @param builder The builder that is creating the notification
     * @param bitmap The bitmap that is set as notification background
     * @param c The current context
     * @param title The notification title
     * @param content The notification content
     */
    private static void addBackgroundImage(NotificationCompat.Builder builder, Bitmap bitmap, Context c, String title, String content) {

        if (bitmap != null) {

            RemoteViews notificationLayout = new RemoteViews(c.getPackageName(), R.layout.notification_image);

            notificationLayout.setTextViewText(R.id.title, title);
            notificationLayout.setTextViewText(R.id.message, content);
            // Opaque white text, chosen to stand out against the background image.
            notificationLayout.setTextColor(R.id.title, 0xFFFFFFFF);
            notificationLayout.setTextColor(R.id.message, 0xFFFFFFFF);
            notificationLayout.setImageViewBitmap(R.id.bgimage, bitmap);

            builder.setContent(notificationLayout);
            // The style is cleared so it doesn't replace the custom layout set just above.
            builder.setStyle(null);
        }
    }

    /**
     * Always stores the payload under the remote key and always targets IntentReceiver, on every
     * Android version.
     */
    private static PendingIntent buildActionIntent(Context context, String payload, String rt, String rturi, String openurl) {
        Intent intent = new Intent(context, IntentReceiver.class);

        intent.setAction(ACTION_NOTIFICATION_OPENED);
        intent.putExtra(EXTRA_NOTIF_PAYLOAD, payload);
        intent.putExtra(EXTRA_NOTIF_RT, rt);
        intent.putExtra(EXTRA_NOTIF_RTURI, rturi);
        intent.putExtra(EXTRA_NOTIF_OPENURL, openurl);

        // The request code comes from the action's own extras, so it gets its own PendingIntent and
        // not the one of the notification or of another action.
        return PendingIntent.getBroadcast(context, Objects.hash(payload, rt, rturi, openurl), intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE);
    }
}
