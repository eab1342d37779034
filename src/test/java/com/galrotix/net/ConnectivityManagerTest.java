/*
 * Tests the game's connectivity wrapper against Robolectric's fake network service. The wrapper
 * keeps a static connectivityManager field, which reset clears by reflection before and after each
 * test along with Unity's current activity. game starts the activity and empties the fake service,
 * leaving a known state with no network. The first test steps the reported state through five
 * cases: no service, no network, internet but not validated, validated, and airplane mode. The
 * second test drives the network callbacks and checks the messages Unity receives.
 */
package com.galrotix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityManagerTest {
    @Before @After
    public void reset() throws Exception {
        // The field is private, so it is reached by reflection. Clearing it lets each test start
        // from the state where init returns -1.
        Field f = ConnectivityManager.class.getDeclaredField("connectivityManager");
        f.setAccessible(true);
        f.set(null, null);
        UnityPlayer.currentActivity = null;
    }

    /**
     * Handle on the fake system service, set by game and used by both tests to add networks and
     * change what is active.
     */
    private static ShadowConnectivityManager cm;
    /**
     * Network handle 42. The lost callback is expected to report only this number.
     */
    private static final Network WIFI = ShadowNetwork.newInstance(42);

    private static NetworkInfo info(int type, String name) {
        NetworkInfo i = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(i, "mTypeName", name); // a real NetworkInfo always has one
        return i;
    }

    /**
     * The game's own class is also called ConnectivityManager, so Android's service type is
     * written fully qualified throughout this file.
     */
    private static Context game() {
        Context c = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get().getApplicationContext();
        cm = shadowOf((android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removes any network the fake service starts with, so the first state read reports no
        // network.
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(null);
        return c;
    }

    @Test
    public void connectedStateFollowsTheNetworks() {
        // Before game sets up a service, init returns -1 and the state is status 3, type 5, with
        // the init error as the message.
        assertEquals(-1, ConnectivityManager.init());
        assertEquals("{\"status\":3,\"type\":5,\"data\":{\"message\":\"ERROR_INIT ConnectivityManager init error\"}}",
                ConnectivityManager.getConnectedState(false));

        Context c = game();
        assertEquals(0, ConnectivityManager.init());
        // With the service set but no active network, the state is status 2, type 5.
        assertTrue(ConnectivityManager.getConnectedState(false).startsWith("{\"status\":2,\"type\":5,"));

        NetworkInfo wifi = info(android.net.ConnectivityManager.TYPE_WIFI, "WIFI");
        cm.setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(20480);
        shadowOf(caps).setLinkUpstreamBandwidthKbps(10240);
        // Capabilities are attached to the active network that the service reports for the wifi
        // info just set. Internet without validation gives status 1, type 4.
        cm.setNetworkCapabilities(((android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork(), caps);
        assertTrue(ConnectivityManager.getConnectedState(false).startsWith("{\"status\":1,\"type\":4,"));

        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Adding VALIDATED makes the short report status 0, type 0, with empty data.
        assertEquals("{\"status\":0,\"type\":0,\"data\":{}}", ConnectivityManager.getConnectedState(false));
        String detailed = ConnectivityManager.getConnectedState(true);
        // The detailed report adds info and capability fields. 20480 and 10240 kbps appear as
        // 20Mbps (2MBps) and 10Mbps (1MBps), so the byte rate drops any fraction. For rssi, only
        // the key is checked.
        for (String part : new String[] {"{\"status\":0,\"type\":0,", "\"detailedState\":\"CONNECTED\"", "\"extraInfo\":null",
                "\"networkInfoCount\":\"1\"", "\"WIFI\":\"", "\"download\":\"20Mbps (2MBps)\"", "\"upload\":\"10Mbps (1MBps)\"", "\"rssi\":"})
            assertTrue(part, detailed.contains(part));

        // Airplane mode overrides the validated wifi. Even the detailed report becomes status 2,
        // type 5, with only the message.
        Settings.Global.putInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("{\"status\":2,\"type\":5,\"data\":{\"message\":\"Airplane mode\"}}", ConnectivityManager.getConnectedState(true));
    }

    @Test
    public void networkChangesReachUnity() {
        // Registering also needs the service: it returns -1 before game and 0 after.
        assertEquals(-1, ConnectivityManager.registerNetworkCallback());
        game();
        assertEquals(0, ConnectivityManager.registerNetworkCallback());
        NetworkInfo wifi = info(android.net.ConnectivityManager.TYPE_WIFI, "WIFI");
        cm.addNetwork(WIFI, wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Each registered callback is driven by hand in the order a network appears, changes and
        // starts to go away. The network is removed from the service before onLost.
        for (android.net.ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks()) {
            cb.onAvailable(WIFI);
            cb.onCapabilitiesChanged(WIFI, caps);
            cb.onLosing(WIFI, 3000);
        }
        cm.removeNetwork(WIFI);
        for (android.net.ConnectivityManager.NetworkCallback cb : cm.getNetworkCallbacks())
            cb.onLost(WIFI);
        // Idling the looper runs any posted dispatch before the log is read.
        ShadowLooper.idleMainLooper();
        String w = wifi.toString();
        // The expected payloads are the info's text for the first three calls, with the
        // capabilities or the 3000 ms lifetime appended, and only the handle 42 for onLost.
        String[][] sent = {{"DispatchOnAvailable", w}, {"DispatchOnCapabilitiesChanged", w + "networkCapabilities:" + caps},
                {"DispatchOnLosing", w + " maxMsToLive 3000"}, {"DispatchOnLost", "42"}};
        for (String[] m : sent) {
            // Double quotes are expected as single quotes and braces are removed. Each message
            // must appear exactly once, so a duplicate dispatch fails.
            String msg = "UnityPluginBridge.Perform {\"section\":\"comm\",\"method\":\"" + m[0] + "\",\"data\":{\"data\":\""
                    + m[1].replace("\"", "'").replace("{", "").replace("}", "") + "\"}}";
            assertEquals(msg, 1, ShadowLog.getLogsForTag("Unity").stream().filter(i -> i.msg.equals(msg)).count());
        }
    }
}
