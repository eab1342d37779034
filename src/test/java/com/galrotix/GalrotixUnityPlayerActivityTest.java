/*
 * Launches GalrotixUnityPlayerActivity under Robolectric with a view intent and checks what the
 * launch leaves behind: the tmp cache emptied, the link saved in the deep-link preferences, and a
 * NetworkStateReceiver registered for connectivity changes. Native lifecycle calls are read back
 * from the log, so the test can assert which ones ran and in what order. A second launch with the
 * same version code shows that the cache is then kept.
 */
package com.galrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.notification.NetworkStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalrotixUnityPlayerActivityTest {

    /**
     * Collects the messages logged under the native library tag, in log order; the assertion below
     * expects each one to be the name of a native method the activity called.
     */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[ native-lib ]")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * createNewFile returns false when the file already exists, so the assertion accepts a file
     * left from an earlier launch as well as a newly made one.
     */
    private static File tmpFile(Context context) throws Exception {
        File tmp = new File(context.getExternalFilesDir(null), "tmp");
        tmp.mkdirs();
        File file = new File(tmp, "old.bin");
        assertTrue(file.createNewFile() || file.exists());
        return file;
    }

    @Test
    public void launchRunsTheWholeLifecycleThroughNativeCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File stale = tmpFile(context);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.galrotix.smashingfour://open?c=g&id=7"));

        ActivityController<GalrotixUnityPlayerActivity> controller =
                Robolectric.buildActivity(GalrotixUnityPlayerActivity.class, link).setup();
        assertFalse("tmp cache cleared on a new version code", stale.exists());
        assertEquals("com.galrotix.smashingfour://open?c=g&id=7",
                context.getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE)
                        .getString(DeeplinkHelper.PREFS_ATTR_UNIVERSAL_LINK, null));
        // The receiver must be registered on the application for the connectivity-change action,
        // not merely exist.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkStateReceiver
                        && w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")));

        controller.pause().stop().destroy();
        // setup() runs create through resume, and this teardown runs pause, stop and destroy, yet
        // exactly three native calls are expected in this order; stop adds none.
        assertEquals(List.of("nativeGalrotixResume", "nativeGalrotixPause", "nativeGalrotixDestroy"), nativeCalls());
        assertTrue("the network receiver goes with the activity", Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof NetworkStateReceiver));

        // Same version code on the next launch: the tmp cache stays.
        File kept = tmpFile(context);
        // No intent this time, and the file made just before must survive because the version code
        // has not changed since the first launch.
        Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup();
        assertTrue(kept.exists());
    }
}
