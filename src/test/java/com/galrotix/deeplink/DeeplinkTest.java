/*
 * Checks how links reach the game: a VIEW link through the deep-link activity, and a test-loop
 * intent and a dynamic link on the launcher activity. Links are expected to land in the deep-link
 * preferences for the game to read. The tests inspect those stored values and the intent data left
 * on each activity. resolve first confirms that the manifest routes an intent to the launcher, so
 * the intent filters are tested as well as the handling. reset sets the scenario back to -1 and
 * clears Unity's current activity before and after each test.
 */
package com.galrotix.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
    }

    /**
     * Only creates the activity. It must finish at once and start the game activity, whose class
     * the started intent has to name.
     */
    private static GetDeepLinkingActivity open(String url) {
        GetDeepLinkingActivity a = Robolectric.buildActivity(GetDeepLinkingActivity.class, view(url)).create().get();
        assertTrue(a.isFinishing());
        assertEquals(GalrotixUnityPlayerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        return a;
    }

    /** Resolves the intent through the manifest, as Android does, and gives the activity's class name. */
    private static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    @Before @After
    public void reset() {
        DeeplinkHelper.scenario = -1;
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void deepLinkActivitySavesLinkAndStartsGame() {
        open("com.galrotix.smashingfour://open?c=g&id=1"); // the game is not running: kept for it
        ActivityController<GalrotixUnityPlayerActivity> game =
                Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup();
        // Once the game is running, the link kept from before is readable under universalLink
        // through the player-preferences helper.
        assertEquals("com.galrotix.smashingfour://open?c=g&id=1", Util.getNativePlayerPrefs("universalLink", true));

        // While the game is running, a second link is stored and the deep-link activity's intent
        // data is then cleared.
        GetDeepLinkingActivity a = open("com.galrotix.smashingfour://open?c=g&id=7");
        assertEquals("com.galrotix.smashingfour://open?c=g&id=7", Util.getNativePlayerPrefs("universalLink", false));
        assertNull(a.getIntent().getData());

        // A link without c=g keeps its data on the intent and leaves the stored id=7 link in
        // place.
        assertEquals("com.galrotix.smashingfour://open?id=8", open("com.galrotix.smashingfour://open?id=8").getIntent().getDataString());
        assertEquals("com.galrotix.smashingfour://open?c=g&id=7", prefs().getString("universalLink", null));

        // the launcher itself gets a "t=" link through onNewIntent
        game.newIntent(view("com.galrotix.smashingfour://open?st=9"));
        // The st=9 link replaces the stored one, and the game's own intent data is cleared
        // afterwards.
        assertEquals("com.galrotix.smashingfour://open?st=9", prefs().getString("universalLink", null));
        assertNull(game.get().getIntent().getData());
    }

    @Test
    public void testLoopIntentSendsScenario() {
        // The TEST_LOOP action with the default category and the application/javascript type must
        // resolve to the game activity, which reads the scenario extra.
        Intent loop = new Intent("com.google.intent.action.TEST_LOOP").addCategory(Intent.CATEGORY_DEFAULT)
                .setType("application/javascript").putExtra("scenario", 3);
        assertEquals(GalrotixUnityPlayerActivity.class.getName(), resolve(loop));
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, loop).setup();
        // After the looper runs, scenario 3 is stored on DeeplinkHelper and sent to Unity as the
        // string "3" through the lifecycle section's OnScenario.
        ShadowLooper.idleMainLooper();
        assertEquals(3, DeeplinkHelper.scenario);
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(i -> i.msg.equals(
                "UnityPluginBridge.Perform {\"section\":\"lifecycle\",\"method\":\"OnScenario\",\"data\":{\"data\":\"3\"}}")));
    }

    @Test
    public void dynamicLinkOnStartSavesLinkAndUtm() {
        String deep = "https://galrotix.com/promo?utm_campaign=spring&utm_medium=mail&utm_source=news";
        // The target link is URL-encoded in the link parameter, and apn carries the package name.
        // Adding BROWSABLE, as a browser does, checks that the launcher's filter accepts such
        // links.
        Intent link = view("https://galrotix.page.link/?link=" + Uri.encode(deep) + "&apn=com.galrotix.smashingfour")
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(GalrotixUnityPlayerActivity.class.getName(), resolve(link));
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, link).setup();
        ShadowLooper.idleMainLooper();
        SharedPreferences p = prefs();
        // The decoded inner link is stored as dynamicLink, and each utm parameter is split out
        // under its own key. universalLink stays unset, so dynamic links and plain deep links are
        // kept apart.
        assertEquals(deep, p.getString("dynamicLink", null));
        assertEquals("spring", p.getString("utm_campaign", null));
        assertEquals("mail", p.getString("utm_medium", null));
        assertEquals("news", p.getString("utm_source", null));
        assertNull(p.getString("universalLink", null));
    }
}
