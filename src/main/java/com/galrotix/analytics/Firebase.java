package com.galrotix.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galrotix.util.Util;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

/**
 * Singleton bridge called from Unity. Methods that return int give 0 on success and a negative
 * code that identifies the step that failed.
 */
final public class Firebase {

    private static final String TAG = "FA";
    private static Firebase _instance = null;

    public FirebaseAnalytics mFirebaseAnalytics;
    public boolean mTraceIsRunning;

    private Firebase() { }

    /**
     * The instance is created on the first call.
     */
    public static Firebase instance() {
        if (_instance == null)
            _instance = new Firebase();
        return _instance;
    }

    /**
     * Initialize the Firebase analytics logger.
     *
     * @return 0 on success, a negative error code otherwise
     */
    public int initialize(boolean isDebugBuild) {
        // Return codes: -1 no activity, -2 no context, -3 or -4 no default FirebaseApp, -5 no
        // analytics instance, -99 any other exception.
        try {
            Activity unityActivity = UnityPlayer.currentActivity;

            if (unityActivity == null) {
                Log.e(TAG, "Unity player activity is null ");
                return -1;
            }

            Context context = unityActivity.getApplicationContext();

            if (context == null) {
                Log.e(TAG, "Unity player context is null ");
                return -2;
            }

            try {
                // getInstance throws IllegalStateException when the default app was never
                // initialized, which leads to -4.
                FirebaseApp app = FirebaseApp.getInstance();

                if (app == null) {
                    Log.e(TAG, "FirebaseApp is not initialized");
                    return -3;
                }

            } catch(Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "FirebaseApp is not initialized exception throws");
                return -4;
            }

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (mFirebaseAnalytics == null) {
                Log.d(TAG,"FirebaseAnalytics.initialize done. FirebaseAnalytics instance not found.");
                return -5;
            }

            mFirebaseAnalytics.setUserProperty("vendorID", Util.instance().getAndroidId());

            Log.d(TAG,"FirebaseAnalytics.initialize done.");

            try {
                // Reads a user id cached in the shared preferences file
                // "<package>.v2.playerprefs". It is applied to both Crashlytics and Analytics from
                // launch. An empty value means nothing is cached.
                String cachedUserID = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", 0).getString("user_id", "");

                if (!cachedUserID.isEmpty()) {
                    Log.d(TAG,"FirebaseCrashlytics set cachedUserID=" + cachedUserID);

                    FirebaseCrashlytics.getInstance().setUserId(cachedUserID);
                    FirebaseCrashlytics.getInstance().setCustomKey("vendorID", Util.instance().getAndroidId());

                    mFirebaseAnalytics.setUserId(cachedUserID);
                }
            } catch (Exception e) {}

            // The ids arrive later through DispatchOnGetInstanceID, not through this return value.
            getFirebaseAppInstanceIDAsync();

            return 0;

        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.initialize error " + ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            return -99;
        }
    }

    /**
     * Sets a user property to a given value.
     *
     * @param prop  Keys must be 40 characters or less, contain only
     *              alphanumeric characters and starts with letter unless _ (underscore) is used
     *              prefix.
     * @param value Value must be 100 characters or less.
     */
    public int setUserProperty(String prop, String value) {
        try {
            // Returns -1 until initialize has succeeded.
            if(mFirebaseAnalytics == null)
                return -1;

            mFirebaseAnalytics.setUserProperty(prop, value);
        } catch(Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.setUserProperties:" + ex.getMessage());
            return -2;
        }

        return 0;
    }

    /**
     * Creates or updates an Activity's stack with a new element representing the screen name and screen class.
     * @param screenName The name of the screen with a max length of 100 characters.
     * @param screenClass The classname of an activity that's part of the app, with a maximum length of 100 characters.
     */
    public int setCurrentScreen(String screenName, String screenClass) {
        try {
            Activity unityActivity = UnityPlayer.currentActivity;
            if(unityActivity == null){
                Log.e(TAG, "Unity player activity is null ");
                return -1;
            }
            if(mFirebaseAnalytics == null){
                Log.e(TAG,"mFirebaseAnalytics is null ");
                return -2;
            }
            mFirebaseAnalytics.setCurrentScreen(unityActivity, screenName, screenClass);
        } catch(Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.setCurrentScreen:" + ex.getMessage());
            return -3;
        }

        return 0;
    }

    /**
     * Sets the user ID property. This feature must be used in accordance with Google's Privacy Policy.
     * @param userId	The user ID associated with the user of this app on this device.
     */
    public void setUserId(String userId) {
        try {
            // Analytics is updated only after initialize, but Crashlytics always gets the id.
            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.setUserId(userId);
            }

            // firebase crashlytics userId
            FirebaseCrashlytics.getInstance().setUserId(userId);

            Log.d(TAG,"setUserId done.");
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.initialize error " + ex);
        }
    }

    public int setCustomCrashLogs(String pMessage, int pLogSeverity, String pTag) {
        try {
            // A severity of -1 logs the raw message. Otherwise the form is "severity:tag:message",
            // for example 3, "Net", "timeout" gives "3:Net:timeout".
            if(pLogSeverity != -1) {
                FirebaseCrashlytics.getInstance().log(pLogSeverity + ":" + pTag + ":" + pMessage);
            }
            else {
                FirebaseCrashlytics.getInstance().log(pMessage);
            }
        } catch(Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.setCustomCrashLogs:" + ex.getMessage());
            return -2;
        }

        return 0;
    }

    public int setCustomCrashKeys(String pKey, String pValue) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(pKey, pValue);
        } catch(Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.setCustomCrashKeys:" + ex.getMessage());
            return -1;
        }

        return 0;
    }

    /**
     * Records a level-up event.
     * @param level The level of the character after the level-up.
     * @param character The name or ID of the character that leveled up.
     * @return 0 on success, a negative error code otherwise
     */
    public int logEventLevelUp(long level, String character) {
        try {
            Bundle bundle = new Bundle();
            bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
            // An empty character is left out of the event. A null character throws, and the catch
            // below returns -1.
            if(!character.isEmpty()) {
                bundle.putString(FirebaseAnalytics.Param.CHARACTER, character);
            }
            return logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
        } catch (Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.logEventLevelUp: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Reports to the system that the app is fully drawn, ending the app launch trace.
     * Call this method when your game is really full loaded or after your loading screen.
     */
    public int stopAppLaunchTrace() {
        try {
            // A null currentActivity throws here, which gives -1.
            UnityPlayer.currentActivity.reportFullyDrawn();
        } catch (Exception ex) {
            Log.e(TAG, "Firebase.stopAppLaunchTrace: " + ex.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Returns "" before initialize or on failure.
     */
    public String getFirebaseInstanceID() {
        try {
            if(mFirebaseAnalytics != null) {
                return mFirebaseAnalytics.getFirebaseInstanceId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.getFirebaseAppInstanceID error " + ex);
        }

        return "";
    }

    /**
     * Sends {"appInstanceId":"…","instanceId":"…"} to Unity. Nothing is sent before initialize or
     * when the task fails, because only a success listener is attached.
     */
    public void getFirebaseAppInstanceIDAsync() {
        try {
            long startTime = System.currentTimeMillis();

            if(mFirebaseAnalytics != null) {
                mFirebaseAnalytics.getAppInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(final String appInstanceId) {

                                // The success listener runs on the main thread. Building and
                                // sending the message happens on a new thread instead.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run(){
                                        try {

                                            // The ids are inserted without JSON escaping.
                                            String message = "{\"appInstanceId\":\"" + appInstanceId + "\",\"instanceId\":\"" + mFirebaseAnalytics.getFirebaseInstanceId() + "\"}";
                                            Util.sendJsonMessage("firebase", "DispatchOnGetInstanceID", message);

                                            // startTime is taken before the request, so the logged
                                            // time includes the asynchronous wait.
                                            Log.i(TAG, "getAppInstanceId done in " + (System.currentTimeMillis() - startTime) + "ms.");

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                                thread.start();
                            }
                        });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "FirebaseAnalytics.getFirebaseAppInstanceIDAsync error " + ex);
        }
    }

    /**
     * Record a custom event
     */
    private int logEvent(String event, Bundle bundle) {
        // Returns -1 before initialize and -2 on exception.
        try {
            if(mFirebaseAnalytics == null)
                return -1;

            mFirebaseAnalytics.logEvent(event, bundle);
        } catch(Exception ex) {
            Log.e(TAG, "FirebaseAnalytics.logEvent:" + ex.getMessage());
            return -2;
        }

        return 0;
    }
}
