package com.galrotix.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Trampoline activity: saves the link from its intent, starts GalrotixUnityPlayerActivity, and closes
 * itself.
 */
public class GetDeepLinkingActivity extends Activity
// Custom activity just for deep linking handle
{
    private static String TAG = "GetDeepLinkingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Create as usual
        requestWindowFeature (Window.FEATURE_NO_TITLE);

        // the data you want is in the 'getIntent'
        if (UnityPlayer.currentActivity == null) {
            Log.e(TAG, "UnityPlayer.currentActivity is NULL");
            // The game is not running: this activity supplies the Context for the same preferences.
            DeeplinkHelper.getInstance().handleUniversalLink(getIntent(), this);
        } else {
            Log.v(TAG, "Saving deep link...");
            // The Unity activity supplies the Context for preferences.
            DeeplinkHelper.getInstance().handleUniversalLink(getIntent(), UnityPlayer.currentActivity);
        }
        Log.v(TAG, "Returning to main activity");
        startActivity(new Intent(this, GalrotixUnityPlayerActivity.class));
        finish();
    }
}
