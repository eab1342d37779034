/*
 * Robolectric tests for the FCM push path: registering and unregistering a token, a failed token
 * request, and incoming messages that become Unity dispatches, notifications and an HTTP report.
 * Each test gets a fresh game activity as UnityPlayer.currentActivity and a local HTTP server
 * whose /rt handler records every request body. tearDown stops the server and clears the static
 * token failure and the activity, because both outlive a single test. Unity dispatches are read
 * back from the log tag Unity by matching the JSON method name. FCMMessagingService is driven by
 * building a RECEIVE intent and starting the service directly.
 */
package com.galrotix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushFcmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread appends here while the test thread reads, so a copy-on-write
     * list lets both run without locking.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        // Port 0 lets the system pick a free port, so the /rt URL passed to messages must be built
        // from server.getAddress() at run time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rt", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            // The declared length of 2 matches the two bytes of "ok" written next, so the exchange
            // ends without chunked encoding.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // tokenFailure is static, so a failure set by one test would otherwise make every later
        // register fail.
        FirebaseMessaging.tokenFailure = null;
        UnityPlayer.currentActivity = null;
    }

    /**
     * Returns the first Unity log line whose JSON names the method, or null; a second dispatch of
     * the same method is not seen.
     */
    static String unity(String method) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.contains("\"method\":\"" + method + "\"")) return item.msg;
        return null;
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, running the main looper
     * each time so that work posted from another thread reaches Unity; returns null if it never
     * does.
     */
    static String awaitUnity(String method) throws InterruptedException {
        for (int i = 0; i < 100 && unity(method) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return unity(method);
    }

    /**
     * startCommand(0, 1) passes no flags and start id 1; idling the main looper afterwards
     * delivers anything the service posted.
     */
    private void runService(Class<? extends android.app.Service> cls, Intent intent) {
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> receive(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key, value pairs; an odd count would index past the array end.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        runService(FCMMessagingService.class, intent);
        // Returns every notification posted so far in the test, not only those from this message.
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registerStoresTheTokenAndUnregisterDeletesIt() throws Exception {
        FCMRegister fcm = FCMRegister.instance();
        assertFalse(fcm.isRegistered());
        fcm.register("sender", "project", "go");
        ShadowLooper.idleMainLooper();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The dispatched data must be exactly the token Firebase now holds.
        assertTrue(unity("DispatchOnRegistered").contains("{\"data\":\"" + token + "\"}"));
        assertTrue(fcm.isRegistered());
        assertEquals(token, fcm.getRegistrationId());
        // checkForNotifications answers false here because the test device has no Play services.
        assertFalse("no Play services on this device", fcm.checkForNotifications());

        // The new token reaches both declared services, which log it.
        Intent next;
        // Registering starts both declared services; each started intent is run against the
        // matching class, InstanceIDService when the component name ends that way, otherwise
        // FCMMessagingService, until none are left.
        while ((next = shadowOf(app).getNextStartedService()) != null)
            runService(next.getComponent().getClassName().endsWith("InstanceIDService")
                    ? InstanceIDService.class : FCMMessagingService.class, next);
        assertEquals("onNewToken refreshed token=" + token, ShadowLog.getLogsForTag("FCM").get(0).msg);
        assertEquals("Refreshed token: " + token, ShadowLog.getLogsForTag("GalrotixFirebaseIIDService").get(0).msg);

        fcm.unregister();
        // Unregistering reports with an empty data string and is awaited rather than read at once,
        // because the dispatch may arrive later.
        assertTrue(awaitUnity("DispatchOnUnregistered").contains("{\"data\":\"\"}"));
        assertNull(FirebaseInstanceId.getInstance().getToken());
        assertFalse(fcm.isRegistered());
        assertEquals("", fcm.getRegistrationId());
    }

    @Test
    public void failedTokenTaskSendsTheReason() {
        // The exception's toString, class name and message, is what the failure dispatch must
        // carry.
        FirebaseMessaging.tokenFailure = new IllegalStateException("SERVICE_NOT_AVAILABLE");
        FCMRegister.instance().register("sender", "project", "go");
        ShadowLooper.idleMainLooper();
        assertTrue(unity("DispatchOnRegisteredFailed").contains("java.lang.IllegalStateException: SERVICE_NOT_AVAILABLE"));
        assertNull(unity("DispatchOnRegistered"));
        assertFalse(FCMRegister.instance().isRegistered());
    }

    @Test
    public void messageIsDispatchedShownAndAnswered() {
        String rturi = "http://127.0.0.1:" + server.getAddress().getPort() + "/rt";
        // The text contains HTML markup and openurl is set, so the message checks markup stripping
        // as well as dispatch and reporting.
        List<Notification> shown = receive("from", "sender", "title", "Hello", "text", "New <b>level</b>",
                "payload", "p1", "rt", "R1", "rturi", rturi, "openurl", "https://example.com");
        assertTrue(unity("DispatchOnMessage"), unity("DispatchOnMessage").contains("payload=p1"));
        assertEquals(1, shown.size());
        assertEquals("Hello", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The bold tags are stripped, leaving "New level" as plain text.
        assertEquals("New level", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The report to rturi is a form body holding the message's rt value R1 followed by
        // t=2&a=1; exactly one request arrives.
        assertEquals(List.of("rt=R1&t=2&a=1"), bodies);
    }

    @Test
    public void helpshiftAndUntitledMessages() {
        // Without title or text nothing is shown, but Unity and rturi still hear of it.
        String rturi = "http://127.0.0.1:" + server.getAddress().getPort() + "/rt";
        // No notification yet in this test, so the list stays empty, yet the dispatch and the
        // rt=R2 report still happen.
        assertTrue(receive("payload", "p2", "rt", "R2", "rturi", rturi).isEmpty());
        assertNotNull(unity("DispatchOnMessage"));
        assertEquals(List.of("rt=R2&t=2&a=1"), bodies);

        // An origin of helpshift with app_name and no title or text still posts a notification,
        // titled with app_name and showing the app's helpshift_alert string.
        List<Notification> shown = receive("origin", "helpshift", "app_name", "Galrotix");
        assertEquals(1, shown.size());
        assertEquals("Galrotix", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.helpshift_alert), shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
