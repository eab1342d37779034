/*
 * Tests the device-messaging side of the game: registering and unregistering through
 * AmazonADMPlugin, and ADMMessageHandler turning received messages into Unity messages and
 * notifications. Broadcasts sent to the app start the handler as a service, which deliver runs by
 * hand, and Unity messages are read back from the log. A local HTTP server records each response
 * the handler posts, and its status field decides whether a post is accepted, which is how the
 * resend of cached requests is checked.
 */
package com.galrotix.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.amazon.notification.ADMMessageHandler;
import com.galrotix.notification.NetworkStateReceiver;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushAdmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server answers on its own thread, so bodies is a thread-safe list and status is
     * volatile.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        // Port 0 lets the system choose a free port; the test reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rt", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes()));
            // The length 2 matches the two bytes of "ok" written next.
            ex.sendResponseHeaders(status, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        UnityPlayer.currentActivity = null;
        // regid is static, so clearing it keeps one test's id out of the next.
        AmazonADMPlugin.regid = null;
    }

    private static List<String> unity(String method) {
        List<String> data = new ArrayList<>();
        // The closing quote in the match keeps DispatchOnRegistered from also matching
        // DispatchOnRegisteredFailed; the regex then keeps only the text under data.data.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.contains("\"method\":\"" + method + "\""))
                data.add(item.msg.replaceAll(".*\\{\"data\":\"(.*)\"\\}\\}$", "$1"));
        return data;
    }

    /** Delivers the app's pending broadcasts; each starts ADMMessageHandler, which is run to its end. */
    private void deliver() {
        ShadowLooper.idleMainLooper();
        Intent started;
        // Each pass starts the next queued service intent as an ADMMessageHandler and runs it; the
        // loop repeats while started services remain.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(ADMMessageHandler.class, started).create().startCommand(0, 1);
            // Work queued on loopers other than the main one is run too, and then the main looper
            // again.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void emptySenderIdFails() {
        // An empty sender id is refused: only the failure message with that text reaches Unity,
        // and no registration is reported.
        AmazonADMPlugin.instance().register("", "Game", "key");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("senderIds is empty"), unity("DispatchOnRegisteredFailed"));
        assertTrue(unity("DispatchOnRegistered").isEmpty());
    }

    @Test
    public void registerStoresTheIdAndUnregisterSendsItsMessages() throws Exception {
        // ADM already holds an id from an earlier run that this app never stored.
        String held = startRegister();
        AmazonADMPlugin adm = AmazonADMPlugin.instance();
        // Notifications are available, yet the plugin counts as unregistered because it holds no
        // id.
        assertTrue(adm.checkForNotifications());
        assertFalse(adm.isRegistered());
        adm.register("sender", "Game", "key");
        // ADM already has an id, so register reports it at once and no handler service is started.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(held), unity("DispatchOnRegistered"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(adm.isRegistered());
        assertEquals(held, adm.getRegistrationId());

        adm.unregister();
        // Waits up to 100 rounds of 50 ms, about five seconds, for the first
        // DispatchOnUnregistered to arrive.
        for (int i = 0; i < 100 && unity("DispatchOnUnregistered").isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(adm.isRegistered()); // cleared by the plugin, before the handler hears of it
        // Two messages are expected, an empty one and one with the old id; containsAll checks both
        // without fixing their order.
        for (int i = 0; i < 100 && unity("DispatchOnUnregistered").size() < 2; i++) {
            Thread.sleep(50);
            deliver();
        }
        assertTrue(unity("DispatchOnUnregistered").containsAll(List.of("", held)));

        // Without an id ADM registers anew and the handler hands the new id on.
        adm.register("sender", "Game", "key");
        deliver();
        String id = new ADM(app).getRegistrationId();
        assertFalse(id.equals(held));
        assertEquals(List.of(held, id), unity("DispatchOnRegistered"));
        assertEquals(id, adm.getRegistrationId());

        // Unregistered by ADM itself: the handler clears the stored id.
        new ADM(app).startUnregister();
        deliver();
        assertEquals("", adm.getRegistrationId());

        // A registration broadcast with an error extra reaches Unity as DispatchOnRegisteredFailed
        // carrying that error.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("error", "SERVICE_NOT_AVAILABLE").setPackage(app.getPackageName()));
        deliver();
        assertEquals(List.of("SERVICE_NOT_AVAILABLE"), unity("DispatchOnRegisteredFailed"));
    }

    /**
     * Registers straight through ADM and drops the service start this caused, so the plugin never
     * hears of the id.
     */
    private String startRegister() {
        new ADM(app).startRegister();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
        return new ADM(app).getRegistrationId();
    }

    @Test
    public void messageIsShownOpenableAndItsResponseResentAfterAFailure() throws Exception {
        String rturi = "http://127.0.0.1:" + server.getAddress().getPort() + "/rt";
        // The first post is answered with 500, so the handler's response has to be kept for a
        // later resend.
        status = 500;
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Hello").putExtra("text", "Your chest is ready").putExtra("payload", "p1")
                .putExtra("rt", "R1").putExtra("rturi", rturi));
        deliver();
        assertTrue(unity("DispatchOnMessage").get(0).contains("payload=p1"));
        List<Notification> shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Hello", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        PendingIntent open = shown.get(0).contentIntent;
        // The intent that opens the notification must be immutable.
        assertTrue((shadowOf(open).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent opened = shadowOf(open).getSavedIntent();
        assertEquals("p1", opened.getStringExtra("payload"));
        // The saved intent must resolve to exactly one receiver, the IntentReceiver.
        assertEquals(List.of("com.galrotix.notification.IntentReceiver"),
                app.getPackageManager().queryBroadcastReceivers(opened, 0).stream().map(r -> r.activityInfo.name).toList());

        // The refused response is cached and resent once the server answers again.
        assertEquals(List.of("rt=R1&t=2&a=1"), bodies);
        status = 200;
        // With the server answering 200 again, TryToSendCachedRequests posts the same body a
        // second time.
        new NetworkStateReceiver().TryToSendCachedRequests(app);
        assertEquals(List.of("rt=R1&t=2&a=1", "rt=R1&t=2&a=1"), bodies);

        // Without a title nothing more is shown.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("text", "No title"));
        deliver();
        // The message without a title still reaches Unity, making two, but no second notification
        // appears.
        assertEquals(2, unity("DispatchOnMessage").size());
        assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // A second message leaves the first notification its own payload.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Again").putExtra("text", "Second chest").putExtra("payload", "p2"));
        deliver();
        // The first PendingIntent still holds p1 after a second notification is posted.
        assertEquals("p1", shadowOf(open).getSavedIntent().getStringExtra("payload"));
    }
}
