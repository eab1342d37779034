/*
 * Prints, rather than asserts, a short session with the game activity. The session runs through
 * start, a native dialog confirmed with its positive button, store setup, an inventory query, and
 * shutdown. Afterwards it prints only the activity's lifecycle lines, the native-lib lines and the
 * bridge messages to Unity, in the order they were logged.
 */
package com.galrotix.example;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.store.GoogleIABPlugin;
import com.galrotix.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Unity's part. It runs the game's activity through its lifecycle under
 * Robolectric, calls a few entry points as Unity's C# would and prints what Unity receives.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void playUnity() {
        ActivityController<GalrotixUnityPlayerActivity> game =
                Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).create().start().resume();

        System.out.println("Util.getCountry() = \"" + Util.getCountry() + "\"");
        // The looper has to run so the dialog is showing before its positive button can be
        // clicked.
        Util.showNativeDialog("Welcome", "Ready to play?", 0, "Play", "", "Later");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        System.out.println("GoogleIABPlugin.init() = " + GoogleIABPlugin.instance().init());
        ShadowLooper.idleMainLooper();
        // One product ID looks real and one is made up, so the printed reply shows how each kind
        // is reported.
        GoogleIABPlugin.instance().queryInventory(new Object[] {"com.galrotix.gems.small", "no.such.product"});
        ShadowLooper.idleMainLooper();

        // The lifecycle ends before printing, so the pause, stop and destroy lines are included.
        game.pause().stop().destroy();

        // Reads every log line once. Lines whose tags match neither filter are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("GalrotixUnityActivity") || item.tag.equals("[ native-lib ]")) {
                System.out.println("lifecycle: " + item.msg);
            } else if (item.tag.equals("Unity") && item.msg.startsWith("UnityPluginBridge")) {
                System.out.println("Unity received: " + item.msg);
            }
        }
    }
}
