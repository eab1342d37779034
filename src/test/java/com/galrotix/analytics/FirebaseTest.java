/*
 * Tests the analytics singleton under Robolectric. Each analytics and crash-reporting call is
 * expected to appear as an exact log line under its own tag, and the tests check for those lines.
 * Both tests share one object, so a handle left set by an earlier test could make the early calls
 * succeed. The first test covers a successful initialize: the vendor ID from the device's secure
 * settings, a user ID cached in the player preferences, and an asynchronous message to Unity
 * carrying the instance IDs. The second test walks the return codes of each entry point in three
 * states: with no activity, with an activity but before initialize, and after initialize.
 */
package com.galrotix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    /**
     * Any state set on this object by one test is still there in the next unless reset clears it.
     */
    private final Firebase fb = Firebase.instance();

    /**
     * The whole message must match exactly, so a changed argument or format in a logged call fails
     * the check. A matching line logged earlier in the same test also counts.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(i -> i.msg.equals(msg));
    }

    /**
     * Runs the game activity through create, start and resume, then writes the ANDROID_ID that
     * initialize is expected to report as vendorID. The ID is written after setup, so only code
     * that reads it later, such as initialize, sees a1b2.
     */
    private static Activity game() {
        Activity a = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        return a;
    }

    /**
     * Runs both before and after each test, so neither a leftover analytics handle nor a leftover
     * activity makes a call succeed before the test sets one up.
     */
    @Before @After
    public void reset() {
        fb.mFirebaseAnalytics = null;
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void initializeSetsVendorAndCachedUserAndSendsInstanceIds() throws Exception {
        Activity a = game();
        // The preferences file is named from the package plus .v2.playerprefs. initialize is
        // expected to read u42 from it and pass it to both analytics and crash reporting.
        a.getSharedPreferences(a.getPackageName() + ".v2.playerprefs", 0).edit().putString("user_id", "u42").commit();

        // 0 means success. The same call returns -1 in the other test, where no activity exists.
        assertEquals(0, fb.initialize(false));
        assertTrue(logged("FirebaseAnalytics", "setUserProperty vendorID=a1b2"));
        assertTrue(logged("FirebaseAnalytics", "setUserId u42"));
        assertTrue(logged("FirebaseCrashlytics", "setUserId u42"));
        assertTrue(logged("FirebaseCrashlytics", "setCustomKey vendorID=a1b2"));

        String prefix = "UnityPluginBridge.Perform {\"section\":\"firebase\",\"method\":\"DispatchOnGetInstanceID\",\"data\":{\"appInstanceId\":\"";
        String sent = null;
        // The instance IDs reach Unity asynchronously. Each pass drains the main looper and then
        // sleeps 10 ms, for up to 500 passes, and the loop stops at the first Unity message that
        // starts with the prefix.
        for (int i = 0; i < 500 && sent == null; i++) {
            ShadowLooper.idleMainLooper();
            sent = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
                    .filter(m -> m.startsWith(prefix)).findFirst().orElse(null);
            if (sent == null) Thread.sleep(10);
        }
        String iid = fb.getFirebaseInstanceID();
        // \Q and \E quote the prefix, so its braces and quotes match literally. appInstanceId must
        // be 32 lowercase hex characters, and instanceId must equal getFirebaseInstanceID. The
        // sent text is the failure message, so a mismatch shows what arrived.
        assertTrue(sent, sent.matches("\\Q" + prefix + "\\E[0-9a-f]{32}\",\"instanceId\":\"" + iid + "\"}}"));
    }

    @Test
    public void codesBeforeAndAfterInitialize() {
        // With no current activity, initialize and the analytics calls return -1 and the instance
        // ID is an empty string.
        assertEquals(-1, fb.initialize(false));
        assertEquals(-1, fb.setUserProperty("tier", "gold"));
        assertEquals(-1, fb.setCurrentScreen("Shop", "ShopView"));
        assertEquals(-1, fb.logEventLevelUp(5, "knight"));
        assertEquals(-1, fb.stopAppLaunchTrace());
        assertEquals("", fb.getFirebaseInstanceID());
        // Before initialize, a user ID is expected to reach crash reporting only, and analytics
        // logs nothing for it.
        fb.setUserId("early");
        assertTrue(logged("FirebaseCrashlytics", "setUserId early"));
        assertFalse(logged("FirebaseAnalytics", "setUserId early"));
        // Crash logs and keys work without an activity and return 0. A level of -1 logs the text
        // unchanged, while level 3 with tag Net logs 3:Net:timeout.
        assertEquals(0, fb.setCustomCrashLogs("raw text", -1, "Net"));
        assertEquals(0, fb.setCustomCrashLogs("timeout", 3, "Net"));
        assertEquals(0, fb.setCustomCrashKeys("build", "77"));
        assertTrue(logged("FirebaseCrashlytics", "log raw text"));
        assertTrue(logged("FirebaseCrashlytics", "log 3:Net:timeout"));
        assertTrue(logged("FirebaseCrashlytics", "setCustomKey build=77"));

        // With an activity but no initialize, setCurrentScreen returns -2 rather than -1, which
        // tells the two states apart.
        game();
        assertEquals(-2, fb.setCurrentScreen("Shop", "ShopView"));
        assertEquals(0, fb.initialize(true));
        assertEquals(0, fb.setUserProperty("tier", "gold"));
        assertEquals(0, fb.setCurrentScreen("Shop", "ShopView"));
        fb.setUserId("late");
        assertEquals(0, fb.logEventLevelUp(5, "knight"));
        // An empty character leaves that key out of the level_up bundle, so only level=6 is
        // logged. A null character makes the call return -1.
        assertEquals(0, fb.logEventLevelUp(6, ""));
        assertEquals(-1, fb.logEventLevelUp(7, null));
        assertEquals(0, fb.stopAppLaunchTrace());
        assertTrue(logged("FirebaseAnalytics", "setUserProperty tier=gold"));
        assertTrue(logged("FirebaseAnalytics", "setCurrentScreen Shop class=ShopView"));
        assertTrue(logged("FirebaseAnalytics", "setUserId late"));
        // A Bundle's printed key order is not fixed, so either order is accepted.
        assertTrue(logged("FirebaseAnalytics", "logEvent level_up Bundle[{level=5, character=knight}]")
                || logged("FirebaseAnalytics", "logEvent level_up Bundle[{character=knight, level=5}]"));
        assertTrue(logged("FirebaseAnalytics", "logEvent level_up Bundle[{level=6}]"));
        // After initialize, the instance ID is 32 characters long and stays the same across calls.
        assertEquals(32, fb.getFirebaseInstanceID().length());
        assertEquals(fb.getFirebaseInstanceID(), fb.getFirebaseInstanceID());
    }
}
