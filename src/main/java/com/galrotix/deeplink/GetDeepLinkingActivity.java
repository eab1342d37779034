package com.galrotix.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.galrotix.GalrotixUnityPlayerActivity;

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
        Log.v(TAG, "Saving deep link...");
        // This activity supplies the Context for the preferences, so the link is kept whether or
        // not the game is running.
        DeeplinkHelper.getInstance().handleUniversalLink(getIntent(), this);
        Log.v(TAG, "Returning to main activity");
        startActivity(new Intent(this, GalrotixUnityPlayerActivity.class));
        finish();
    }
}
