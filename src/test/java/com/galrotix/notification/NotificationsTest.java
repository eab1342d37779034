/*
 * Tests notifications end to end: posting them, scheduling local ones by alarm, opening them, and
 * sending report requests, including caching the ones that fail. setUp starts a local HTTP server
 * that records every request in hits, answers /img with a small PNG, and fails /never and, until
 * up is set, /later. AsyncTask work is set to run on the calling thread, so a request started by a
 * call has finished when the call returns. Opening a notification is expected to pass its payload
 * to Unity, keep it for getOpenedNotification, and report to rturi with rt, t and a parameters.
 * tearDown undoes the static state the tests change.
 */
package com.galrotix.notification;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.util.Util;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's thread, hence synchronized. Each entry is the path, a space, then
     * the request body, so a request with no body shows as "/img ".
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read on the server's thread, hence volatile. While it is false, /later answers 500.
     */
    private volatile boolean up;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.add(path + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = path.equals("/img") ? png() : "ok".getBytes(UTF_8);
            // && binds tighter than ||, so /never gets 500 on every request and /later gets 500
            // only while up is false.
            ex.sendResponseHeaders(path.equals("/never") || path.equals("/later") && !up ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Starts a game activity for each test so Unity's current activity is set; tearDown clears
        // it.
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop(0);
        UnityPlayer.currentActivity = null;
        NotificationManager.setNotificationsEnabled(true);
        LocalNotification.pendingIntentArray.clear();
    }

    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An 8 by 8 RGB image, enough to decode as a picture.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills every field so a test changes only what it needs. The optional URIs and action fields
     * start empty, and rturi points at /r on the local server, so each report shows up in hits.
     */
    private NotificationData data(String title, String text) {
        NotificationData d = new NotificationData();
        d.setContentTitle(title); d.setContentText(text); d.setTicker("tick"); d.setIcon("");
        d.setPayload("p"); d.setRt("r"); d.setRturi(base + "/r"); d.setOpenUrl("");
        d.setLargeIconUri(""); d.setImageUri(""); d.setBackgroundUri(""); d.setSoundUri("");
        d.setActionTitle(""); d.setActionIcon(""); d.setActionPayload(""); d.setActionUrl("");
        return d;
    }

    private ShadowNotificationManager shown() {
        return shadowOf((android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    private SharedPreferences prefs(String name) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Pops the next started activity. Each call consumes one, so the order of calls matters.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the notification: Android starts what its content intent names. */
    private void open(Notification n) throws Exception {
        // Sending the intent records the start instead of running it. The recorded intent is then
        // built into a NotificationActivity, which must finish at once.
        n.contentIntent.send();
        Intent intent = started();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue("the blank screen goes away", Robolectric.buildActivity(NotificationActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Builds the exact bridge message Unity gets for an opened payload.
     */
    private static String opened(String payload) {
        return "UnityPluginBridge.Perform {\"section\":\"notification\",\"method\":\"DispatchOnNotificationOpened\",\"data\":{\"data\":\"" + payload + "\"}}";
    }

    /**
     * The most recent Unity line. It is the last bridge message only if nothing else was logged
     * under that tag afterwards.
     */
    private static String lastUnity() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void showNotificationPostsPictureAndActionAndOpensTheGame() throws Exception {
        // An earlier notification with an action of its own: each keeps its own extras.
        NotificationData first = data("First", "First text");
        first.setPayload("p0"); first.setActionTitle("Go"); first.setActionPayload("ap0");
        // Opened last in this test, where its payload must still read p0.
        NotificationManager.showNotification(ctx, first);
        NotificationData d = data("Title", "Text");
        d.setImageUri(base + "/img");
        d.setActionTitle("Go"); d.setActionPayload("ap"); d.setActionUrl("https://example.com/x");
        NotificationManager.showNotification(ctx, d);

        // Each notification is posted under its text's hashCode, which is how the test finds it
        // again.
        Notification n = shown().getNotification("Text".hashCode());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals(NotificationManager.ANDROID_CHANNEL_ID, n.getChannelId());
        // The picture download has already finished because AsyncTask runs inline, so the big
        // picture is attached at posting.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Go", n.actions[0].title.toString());

        open(n);
        // true reads the slot for non-local payloads and false the local one, as the other tests
        // show. Opening sends p to Unity.
        assertEquals("p", NotificationManager.getOpenedNotification(true));
        assertEquals(opened("p"), lastUnity());
        // The requests so far are the picture download with an empty body, then the open report
        // with t=2 and a=2.
        assertEquals(List.of("/img ", "/r rt=r&t=2&a=2"), hits);
        // Opening starts the game activity after the blank screen.
        assertEquals(GalrotixUnityPlayerActivity.class.getName(), started().getComponent().getClassName());

        // The action button goes to IntentReceiver, which opens its URL.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // The action reports its own payload, ap, and sends the same t=2 and a=2 report as a tap
        // on the notification.
        assertEquals("ap", NotificationManager.getOpenedNotification(true));
        assertEquals(opened("ap"), lastUnity());
        assertEquals("/r rt=r&t=2&a=2", hits.get(2));
        // The action's URL is then opened as a view intent.
        assertEquals(Uri.parse("https://example.com/x"), started().getData());

        // The earlier notification still opens with p0, so the second notification did not
        // overwrite its extras.
        open(shown().getNotification("First text".hashCode()));
        assertEquals("p0", NotificationManager.getOpenedNotification(true));
    }

    @Test
    public void showNotificationBranches() throws Exception {
        // A notification is not posted when it lacks a title or lacks text.
        NotificationManager.showNotification(ctx, data("", "No title"));
        NotificationManager.showNotification(ctx, data("No text", ""));
        assertEquals(0, shown().size());

        // A background read from a local file switches the content view to the notification_image
        // layout.
        File bg = new File(ctx.getFilesDir(), "bg.png");
        Files.write(bg.toPath(), png());
        NotificationData d = data("Bg", "Background");
        d.setBackgroundUri(Uri.fromFile(bg).toString());
        NotificationManager.showNotification(ctx, d);
        Notification n = shown().getNotification("Background".hashCode());
        assertEquals(R.layout.notification_image, n.contentView.getLayoutId());

        // Before Android 12 a tap is a broadcast to IntentReceiver; a local payload keeps its key.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            NotificationData old = data("Old", "Older");
            // Both notifications are posted while SDK_INT reports Android 11, so their taps are
            // built that way.
            old.setLocal(true);
            NotificationManager.showNotification(ctx, old);
            old = data("New", "Newer");
            old.setLocal(true); old.setPayload("q");
            NotificationManager.showNotification(ctx, old);
        } finally {
            // Restored in finally because SDK_INT is static and would otherwise carry into later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The looper must run to deliver the tap before the slots are read.
        shown().getNotification("Older".hashCode()).contentIntent.send();
        ShadowLooper.idleMainLooper();
        // The local slot holds p, the other slot stays empty, and the report has t=1 and a=2.
        assertEquals("p", NotificationManager.getOpenedNotification(false));
        assertEquals("", NotificationManager.getOpenedNotification(true));
        assertEquals(List.of("/r rt=r&t=1&a=2"), hits);
        assertEquals(GalrotixUnityPlayerActivity.class.getName(), started().getComponent().getClassName());
        // The second local notification carries payload q, and its tap must report q, not the
        // first one's p.
        shown().getNotification("Newer".hashCode()).contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("q", NotificationManager.getOpenedNotification(false));
    }

    @Test
    public void scheduledAlarmShowsLocalNotificationOnceAndOpensIt() throws Exception {
        // The alarm is one minute ahead, and its trigger time must match exactly.
        long at = System.currentTimeMillis() + 60_000;
        NotificationManager.scheduleLocalNotification("Local", "Later", "", at, "lp", "rt1", base + "/r");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        SharedPreferences saved = prefs(LocalNotification.PREFS_NAME);
        // The pending notification is saved in the local-notification preferences under its text's
        // hash.
        assertTrue(saved.contains("" + "Later".hashCode()));

        // Firing the alarm shows the notification, removes the saved entry, and reports t=1 and
        // a=1 to the given rturi with rt1.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification n = shown().getNotification("Later".hashCode());
        assertEquals("Local", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(saved.contains("" + "Later".hashCode()));
        assertEquals(List.of("/r rt=rt1&t=1&a=1"), hits);
        alarm.operation.send(); // delivered again: already shown
        ShadowLooper.idleMainLooper();
        // Still only one request, so the repeated delivery reported nothing.
        assertEquals(1, hits.size());

        // A non-local payload is stored as well, to show that opening a local notification leaves
        // it alone.
        prefs(NotificationManager.PREFS_NOTIFICATIONS_NAME).edit().putString("payload", "rp").commit();
        open(n);
        // Opening fills only the local slot and reports t=1 and a=2.
        assertEquals("lp", NotificationManager.getOpenedNotification(false));
        assertEquals(opened("lp"), lastUnity());
        assertEquals("/r rt=rt1&t=1&a=2", hits.get(1));
        // Removing with false clears the local slot and leaves rp in the other one.
        NotificationManager.removeOpenedNotification(false);
        assertEquals("", NotificationManager.getOpenedNotification(false));
        assertEquals("rp", NotificationManager.getOpenedNotification(true));

        // With notifications disabled, scheduling saves no entry. tearDown enables them again.
        NotificationManager.setNotificationsEnabled(false);
        NotificationManager.scheduleLocalNotification("Off", "Disabled", "", at, "", "", "");
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void bootReschedulesFutureAndShowsExpired() {
        // One notification is due in an hour. The other is due 1000 ms after the epoch, long past.
        long future = System.currentTimeMillis() + 3_600_000;
        NotificationManager.scheduleLocalNotification("F", "Future", "", future, "f", "rf", base + "/r");
        NotificationManager.scheduleLocalNotification("E", "Expired", "", 1000, "e", "re", base + "/r");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling every alarm leaves only the saved entries.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) am.cancel(a.operation);

        // On boot, the future entry must get an alarm at its original time. The expired entry is
        // shown at once, reported with t=1 and a=1, and dropped from the preferences.
        new AlarmReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextScheduledAlarm removes the alarm it returns, so an empty peek afterwards means
        // exactly one alarm was set.
        assertEquals(future, alarms().getNextScheduledAlarm().triggerAtTime);
        assertNull(alarms().peekNextScheduledAlarm());
        assertNotNull(shown().getNotification("Expired".hashCode()));
        assertEquals(1, shown().size());
        assertEquals(Set.of("" + "Future".hashCode()), prefs(LocalNotification.PREFS_NAME).getAll().keySet());
        assertEquals(List.of("/r rt=re&t=1&a=1"), hits);
    }

    @Test
    public void clearAllCancelsShownScheduledAndRebuiltAlarms() {
        NotificationManager.scheduleLocalNotification("A", "Alpha", "", 5_000_000_000_000L, "", "", "");
        LocalNotification.pendingIntentArray.clear(); // as in a new process: only the preferences know it
        // Null text, payload, rt and rturi must still be saved and cleared like the others.
        NotificationManager.scheduleLocalNotification("C", "Gamma", null, 5_000_000_000_000L, null, null, null);
        LocalNotification.pendingIntentArray.clear(); // null values: its entry lacks those fields
        NotificationManager.scheduleLocalNotification("B", "Beta", "", 5_000_000_000_000L, "", "", "");
        NotificationManager.showNotification(ctx, data("S", "Shown"));

        // Clearing must remove shown notifications, cancel every alarm including ones known only
        // from the preferences, and empty the saved entries.
        NotificationManager.clearAllNotifications();
        assertEquals(0, shown().size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(prefs(LocalNotification.PREFS_NAME).getAll().isEmpty());

        // "f5a5a608" hashes to 0: its entry is still dropped, so its alarm shows nothing.
        NotificationManager.scheduleLocalNotification("Z", "f5a5a608", "", 5_000_000_000_000L, "", "", base + "/r");
        LocalNotification.pendingIntentArray.clear();
        // The alarm's broadcast intent is kept before clearing so it can be delivered by hand
        // afterwards.
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager.clearAllNotifications();
        assertTrue(prefs(LocalNotification.PREFS_NAME).getAll().isEmpty());
        // When delivered after clearing, the alarm finds no saved entry: nothing is shown and no
        // report is sent.
        ctx.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shown().size());
        assertTrue(hits.isEmpty());
    }

    @Test
    public void installReferrerIsSavedAsDeepLink() {
        // A referrer with a quote and a backslash must be stored JSON-escaped under the open-URL
        // key.
        ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm=a\"b\\c"));
        ShadowLooper.idleMainLooper();
        assertEquals("{\"referrer\":\"utm=a\\\"b\\\\c\"}", Util.getNativePlayerPrefs(DeeplinkHelper.PREFS_ATTR_OPEN_URL, false));
    }

    @Test
    public void failedResponsesAreCachedAndResentWhenNetworkReturns() throws Exception {
        // A successful send returns the response body followed by a carriage return.
        assertEquals("ok\r", SendResponseTask.execute(base + "/r", "rt=0", ctx, false));
        File dir = new File(ctx.getFilesDir(), "requests");
        // With the last argument true, a failed send returns an empty string and is not cached.
        assertEquals("", SendResponseTask.execute(base + "/later", "rt=1", ctx, true));
        assertFalse(dir.exists() && dir.list().length > 0);
        // With false, each failed request is written as a file under the requests directory.
        SendResponseTask.execute(base + "/later", "rt=2", ctx, false);
        Thread.sleep(5); // the cache names its files by the millisecond
        SendResponseTask.execute(base + "/never", "rt=3", ctx, false);
        assertEquals(2, dir.list().length);

        // From here the server accepts /later, and the connectivity broadcast starts resending the
        // cached requests.
        up = true;
        ctx.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Resends finish asynchronously, so the test polls every 50 ms, up to 600 times or 30 s,
        // until six requests have arrived and one file remains.
        for (int i = 0; i < 600 && !(dir.list().length == 1 && hits.size() == 6); i++) Thread.sleep(50);
        assertEquals(List.of("/r rt=0", "/later rt=1", "/later rt=2", "/never rt=3"), hits.subList(0, 4));
        // The two resends may arrive in either order. /never fails again, so its file stays while
        // the /later file is removed.
        assertEquals(Set.of("/later rt=2", "/never rt=3"), new HashSet<>(hits.subList(4, 6)));
        assertEquals(1, dir.list().length);
    }
}
