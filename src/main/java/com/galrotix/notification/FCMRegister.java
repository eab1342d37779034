/*
 * Manages the device's Firebase Cloud Messaging registration for Unity through a lazily created
 * singleton. register asks Firebase for a token, stores it with the app version in preferences
 * named after the package, and reports success or failure to Unity as data messages. unregister
 * deletes the token on a background thread, clears the stored id and reports completion.
 * isRegistered and getRegistrationId read the stored id. All methods take their context from
 * UnityPlayer.currentActivity, and the query methods return false or an empty string when there is
 * no activity.
 */
package com.galrotix.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galrotix.util.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

public class FCMRegister {

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String SECTION_NAME = "notification";

    private static final String TAG = "FCMRegister";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    String regid;

    private static FCMRegister _instance = null;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String ON_REGISTERED = "DispatchOnRegistered";
    private static final String ON_UNREGISTERED = "DispatchOnUnregistered";
    private static final String ON_REGISTERED_FAILED = "DispatchOnRegisteredFailed";

    private FCMRegister() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static FCMRegister instance() {
        if (_instance == null) _instance = new FCMRegister();
        return _instance;
    }

    /**
     Performs the FCM registration.
     Retrieves the token from FCM and dispatches an event.
     * @param senderId Not used.
     * @param projectId Not used.
     * @param gameObject Not used.
     */
    public void register(final String senderId, final String projectId, final String gameObject) {
        // registration will be done in background and message sent when done
        try {
            // Captured so the completion callback can log how long the token request took.
            final long startTime = System.currentTimeMillis();
            Log.i(TAG, "registering starting...");
            // The availability status is only logged here, and registration continues whatever it
            // is.
            checkPlayServices();

            final FirebaseMessaging fcm = FirebaseMessaging.getInstance();
            // getToken completes asynchronously, so register returns before the token arrives. The
            // result reaches Unity only through the events sent from the callback.
            fcm.getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            try {
                                // On failure nothing is stored, so any previously stored id stays
                                // and isRegistered keeps its earlier answer.
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "getInstanceId failed", task.getException());
                                    Util.sendDataMessage(SECTION_NAME, ON_REGISTERED_FAILED, "FCMregister getInstanceId failed: " + task.getException());
                                    return;
                                }
                                String token = task.getResult();
                                // The token is stored before ON_REGISTERED is sent, so Unity code
                                // that calls getRegistrationId when it gets the event already sees
                                // the new id.
                                storeRegistrationId(UnityPlayer.currentActivity, token);
                                Util.sendDataMessage(SECTION_NAME, ON_REGISTERED, token);
                                Log.i(TAG, "registering done in " + (System.currentTimeMillis() - startTime) + "ms.");

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e(TAG, "register.onCompleted ERROR", ex);
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "register ERROR", ex);
        }

    }

    /**
     * Remove the FCM registration.
     * Dispatches the success.
     */
    public void unregister() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        // Without an activity, no token is deleted and no ON_UNREGISTERED event is sent.
        if (currentActivity == null) {
            Log.e(TAG, "unregister Unity player activity is null");
            return;
        }
        final Context context = currentActivity.getApplicationContext();
        if (context == null) {
            Log.e(TAG, "unregister Unity player context is null");
            return;
        }
        unregisterInBackground(context);
    }

    /**
     * Check if registered on FCM
     * @return boolean
     */
    public boolean isRegistered() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) return false;

        final Context context = currentActivity.getApplicationContext();
        String regId = getRegistrationId(context);
        // An empty stored id, which is what unregister writes, counts as not registered.
        return !regId.isEmpty();
    }

    public String getRegistrationId() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) return "";

        final Context context = currentActivity.getApplicationContext();
        return getRegistrationId(context);
    }

    /**
     * Check if Google Play Service is installed.
     * @return boolean
     */
    public boolean checkForNotifications() {
        // Without a current activity, checkPlayServices reports INTERNAL_ERROR, so this returns
        // false.
        return checkPlayServices() == ConnectionResult.SUCCESS;
    }

    private int checkPlayServices() {
        Log.i(TAG, "checkPlayServices started");
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return ConnectionResult.INTERNAL_ERROR;
        }
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentActivity.getApplicationContext());
        Log.i(TAG, "checkPlayServices done with status  " + resultCode);
        return resultCode;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getFcmPreferences(context);
        int appVersion = Util.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so the id is saved before register's callback sends the
        // token to Unity.
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        if (context == null) {
            Log.e(TAG, "Context for getRegistrationId is null!");
            return "";
        }
        final SharedPreferences prefs = getFcmPreferences(context);
        // A missing id and an empty id both come back as "".
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration Id not found.");
            return "";
        }
        return registrationId;
    }

    private void unregisterInBackground(final Context context) {
        // Tasks.await blocks, and it must not run on the main thread, so the deletion runs in
        // doInBackground. onPostExecute then runs back on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Waits for the deletion, so a failed one keeps the stored id.
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                    // After this write, getRegistrationId returns "" and isRegistered returns
                    // false.
                    storeRegistrationId(context, "");
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, "Unregistration: " + msg);
                // ON_UNREGISTERED is sent with an empty value whether or not the deletion worked;
                // the outcome appears only in the log.
                Util.sendDataMessage(FCMRegister.SECTION_NAME, ON_UNREGISTERED, "");
            }

        }.execute(null, null, null);
    }

    private SharedPreferences getFcmPreferences(Context context) {
        if (context == null) {
            Log.e(TAG, "context for getFcmPreferences is null");
        }
        Log.i(TAG, "getFcmPreferences context.getPackageName()" + context.getPackageName());
        // The registration id and the app version share one private preferences file named after
        // the package.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
