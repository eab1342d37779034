/*
 * Extends the Unity player activity so that its lifecycle callbacks are logged and passed to
 * native hooks, and so that it handles deep links and billing. onCreate loads native-lib and
 * installs a GalrotixUnityPlayer as the content view. It also registers a connectivity and boot
 * receiver, kept in a field until onDestroy unregisters it, and clears the external tmp folder
 * when the installed version code changes. Deep links are read from the current intent at create,
 * start and resume, and onNewIntent replaces that intent so later checks see the newest link.
 */
package com.galrotix;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.notification.NetworkStateReceiver;
import com.galrotix.store.GoogleIABPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class GalrotixUnityPlayerActivity extends UnityPlayerActivity {

    private static final String ON_CREATE = "OnCreate";
    private static final String ON_DESTROY = "OnDestroy";
    private static final String ON_PAUSE = "OnPause";
    private static final String ON_RESUME = "OnResume";
    private static final String ON_START = "OnStart";
    private static final String ON_STOP = "OnStop";
    private static final String ON_RESTART = "OnRestart";
    private static final String ON_TRIM_MEMORY = "OnTrimMemory";

    public static final String SECTION_NAME = "lifecycle";
    private static String TAG = "GalrotixUnityActivity";
    /**
     * Static, so it is shared by all instances and overwritten each time an activity is created;
     * onCreate measures its own duration from it.
     */
    public static long onCreateTime;
    private NetworkStateReceiver mNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreateTime = System.currentTimeMillis();

        try {
            // A load failure is only logged, and the native hooks called in onPause, onResume and
            // onDestroy then depend on the library being present.
            System.loadLibrary("native-lib");
        } catch (UnsatisfiedLinkError e) {
            Log.e("[ native-lib ]", "native-lib.so not loaded.");
        }

        // Must run before any content view is set, so it comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any player left in the field is quit before super.onCreate, so the one built below is
        // the only live player.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // nastavi SurfaceView Unity playera pres custom tridy GalrotixUnityPlayer
        mUnityPlayer = new GalrotixUnityPlayer(this);
        // This view replaces whatever super.onCreate set, and it takes focus so that it gets key
        // input.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // pripoji a registruje network braodcast receiver
        mNetworkReceiver = new NetworkStateReceiver();
        // The receiver is kept in mNetworkReceiver so that onDestroy unregisters the same
        // instance.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(mNetworkReceiver, intentFilter);

        clearCacheTemp();

        DeeplinkHelper.getInstance().handleUniversalLink(getIntent(), this);

        Log.i(TAG, "onCreated done in " + (System.currentTimeMillis() - onCreateTime) + "ms.");

        Log.i(TAG, "onCreated hardwareAccelerated=" + mUnityPlayer.getView().isHardwareAccelerated());
    }

    @Override
    protected void onDestroy() {
        try {
            Log.i(TAG, "onDestroy");
            // All three steps share one try block, so if the native call or super.onDestroy
            // throws, the receiver stays registered.
            nativeGalrotixDestroy();
            super.onDestroy();
            unregisterReceiver(mNetworkReceiver);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        nativeGalrotixPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // The native resume runs before super.onResume. Any exception from this block,
            // including one from billing or link handling, is logged and recorded to Crashlytics
            // instead of ending the activity.
            nativeGalrotixResume();
            Log.i(TAG, "onResume");
            super.onResume();

            GoogleIABPlugin.instance().onResume();
            DeeplinkHelper.getInstance().handleUniversalLink(getIntent(), this);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            Log.i(TAG, "onStop");
            super.onStop();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            super.onStop();
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        // Dynamic links are handled only here, while universal links are handled in onCreate,
        // onResume and onNewIntent.
        DeeplinkHelper.getInstance().handleDynamicLinks(getIntent(), this);
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent.toString());
        // Storing the new intent lets the getIntent calls in onStart and onResume see this link
        // rather than the launch intent.
        setIntent(intent);
        DeeplinkHelper.getInstance().handleUniversalLink(intent, this);
        super.onNewIntent(intent);
    }

    @Override
    public void onLowMemory() {
        try {
            Log.i(TAG, "onLowMemory");
            super.onLowMemory();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            Log.i(TAG, "onTrimMemory level=" + level);
            super.onTrimMemory(level);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reads "last_version" from the package-named preferences, defaulting to -1, so a first run
     * always counts as a change. For example, with 41 stored and 42 installed, it deletes the
     * direct children of externalFilesDir/tmp/ and then stores 42, and the next launch skips the
     * deletion. The new code is saved even when the external directory is missing. Delete results
     * are ignored, and a non-empty subfolder fails to delete.
     */
    private void clearCacheTemp() {
        try {
            long startTime = System.currentTimeMillis();

            PackageManager manager = getPackageManager();
            int versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
            int lastVersionCode = prefs.getInt("last_version", -1);

            if (lastVersionCode != versionCode) {
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null && externalFilesDir.exists()) {
                    String tempDirectoryPath = externalFilesDir.getAbsolutePath() + "/tmp/";
                    File directory = new File(tempDirectoryPath);

                    if (directory.exists()) {
                        String[] children = directory.list();
                        if (children != null && children.length > 0) {
                            for (int i = 0; i < children.length; i++) {
                                new File(directory, children[i]).delete();
                            }
                        }
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("last_version", versionCode);
                editor.apply();
            }

            Log.i(TAG, "clearCacheTemp done in "  + (System.currentTimeMillis() - startTime) + "ms.");
        } catch (Exception ex) {
            // If the exception comes before apply, last_version is left unchanged and the check
            // runs again on the next creation.
            Log.e(TAG,"handlePersistedCache:onError", ex);
        }
    }

    // NDK
    private final native void nativeGalrotixDestroy();

    /**
     * The pause and resume hooks are called before the matching super calls.
     */
    private final native void nativeGalrotixPause();

    private final native void nativeGalrotixResume();
}
