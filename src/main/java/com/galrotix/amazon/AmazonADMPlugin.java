/*
 * Registers the app with Amazon Device Messaging on behalf of Unity and reports the outcome as
 * notification-section messages. register checks the sender id, the current Unity activity, its
 * context and whether the ADM class can be loaded. It then asks ADM for an existing id: a known id
 * is saved to SharedPreferences and sent at once, and otherwise registration is started.
 * unregister runs ADM unregistration on an AsyncTask and clears the saved id. isRegistered and
 * getRegistrationId read only the saved preference, not ADM itself.
 */
package com.galrotix.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.galrotix.amazon.util.Util;
import com.unity3d.player.UnityPlayer;

public class AmazonADMPlugin
{
    /**
     * Created on the first instance() call and kept for the life of the process.
     */
    private static AmazonADMPlugin _instance;
    
    private static final String TAG = "AmazonADMRegister";

     /**
      * Static and shared: register fills it from ADM, and the unregister task sets it to "" only
      * when startUnregister does not throw.
      */
     public static String regid;

    // Set your push notification sender Id
    String SENDER_IDS = "Your-Sender-ID";
    // Set your Application Id
    String APP_ID = "Your-App-ID";
    // Set your Application name
    String APP_NAME = "Your-App-Name";
    // Set your App Key
    String APP_KEY = "Your-App-Key";

    private AmazonADMPlugin() {}

    public static AmazonADMPlugin instance()
    {
        if (_instance == null)
        {
            _instance = new AmazonADMPlugin();
        }
        return _instance;
    }

    /**
     * Each early exit sends ON_REGISTERED_FAILED with a text reason. The checks run in this order:
     * sender id, activity, context, ADM availability.
     */
    public void register(String senderId, String appName, String appKey)
    {
        Log.i(TAG, "register with sender id " + senderId + " appName " + appName);
        // TextUtils.isEmpty is true for both null and "".
        if(TextUtils.isEmpty(senderId))
        {
            Log.i(TAG, "senderIds is empty ");
            Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED_FAILED, "senderIds is empty");
            return;
        }
        SENDER_IDS = senderId;
        APP_NAME = appName;
        APP_KEY = appKey;
        Activity appActivity = UnityPlayer.currentActivity;
        if (appActivity == null)
        {
            Log.i(TAG, "ADMregister Unity player activity is null ");
            Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED_FAILED, "ADMregister Unity player activity is null");
            return;
        }
        // APP_ID is replaced by the package name on every call that gets this far.
        APP_ID = appActivity.getPackageName(); 
        Log.i(TAG,"ADMregister APP_ID "+APP_ID); 
        
        Context appContext = appActivity.getApplicationContext();
        if (appContext == null)
        {
            Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED_FAILED, "ADMregister Unity player context is null");
            return;
        }
        if (!checkForNotifications())
        {
            Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED_FAILED, "Amazon ADM is not supported");
            return;
        }
        ADM adm = new ADM(appContext);
        regid = adm.getRegistrationId();
        // An id ADM already holds is reported at once as ON_REGISTERED. Without one, only
        // startRegister is called, and this method sends a message only if that throws.
        if (regid == null || regid.length() == 0)
        {
            registerInBackground(appContext);
            return;
        }

        Log.i(TAG, "saved regid=" + regid);
        storeRegistrationId(appContext, regid);
        Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED, regid);
    }

    /**
     * Unlike register, a missing activity or context is only logged here, and no message is sent.
     */
    public void unregister()
    {
        Activity appActivity = UnityPlayer.currentActivity;
        if (appActivity == null)
        {
            Log.e(TAG, "unregister Unity player activity is null");
            return;
        }
        Context appContext = appActivity.getApplicationContext();
        if (appContext == null)
        {
            Log.e(TAG, "unregister Unity player context is null");
            return;
        }
        unregisterInBackground(appContext);
    }

    /**
     * Returns false when there is no activity or the saved id is empty, for example after
     * unregister has stored "".
     */
    public boolean isRegistered()
    {
        Activity appActivity = UnityPlayer.currentActivity;
        if (appActivity == null)
            return false;

        // getRegistrationId(Context) never returns null, so isEmpty can be called directly.
        String regID = getRegistrationId(appActivity.getApplicationContext());
        return !regID.isEmpty();
    }

    public String getRegistrationId()
    {
        Activity appActivity = UnityPlayer.currentActivity;
        if (appActivity == null)
            return "";
        return getRegistrationId(appActivity.getApplicationContext());
    }

    /**
     * Class.forName tries to load the ADM class by name. Any Exception, such as
     * ClassNotFoundException, is logged and makes the result false.
     */
    public boolean checkForNotifications()
    {
        boolean isAmazonADMSupported = true;
        try
        {
            Class.forName("com.amazon.device.messaging.ADM");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isAmazonADMSupported = false;
            Log.d(TAG, "ADM not available");
        }
        return isAmazonADMSupported;
    }

    /**
     * Stores the registration id and app version in the
     * application's {@code SharedPreferences}.
     * 
     * @param context
     *            application's context.
     * @param regId
     *            registration id
     */
    public void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getADMPreferences(context);
        // The version saved with the id is always this fixed value, not the app's real version.
        int appVersion = 1000;
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Amazon.PROPERTY_REG_ID, regId);
        editor.putInt(Amazon.PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously and returns a success flag, which is not checked here.
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on ADM service, if there
     * is one.
     * <p>
     * If there is no existing registration ID, the empty string is returned.
     * 
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context)
    {
        // A null context gives "", the same as an id that was never stored.
        if (context == null)
        {
            Log.e(TAG, "Context for getRegistrationId is null!");
            return "";
        }
        final SharedPreferences prefs = getADMPreferences(context);
        String registrationId = prefs.getString(Amazon.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            Log.i(TAG, "Registration Id not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with ADM servers asynchronously.
     */
    private void registerInBackground(final Context context)
    {
        // A failure to start is reported as ON_REGISTERED_FAILED with its reason.
        try
        {
            // Runs on the calling thread. startRegister only begins registration, and no success
            // message is sent from this class on that path.
            ADM adm = new ADM(context);
            adm.startRegister();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_REGISTERED_FAILED, ex.toString());
        }
    }

    private void unregisterInBackground(final Context context)
    {
        // doInBackground runs on a worker thread, and onPostExecute runs afterwards on the main
        // thread with its result.
        class UnregisterAsyncTask extends AsyncTask<Void,Void,String>
        {
            @Override
            protected String doInBackground(
                    @SuppressWarnings("unused") Void... params)
            {
                String msg = "";
                try
                {
                    ADM adm = new ADM(context);
                    adm.startUnregister();
                    // These steps are skipped if startUnregister throws, so regid keeps the old
                    // id.
                    regid = "";
                    storeRegistrationId(context, "");
                }
                catch (Exception ex)
                {
                    // msg stays "" on success and is only logged in onPostExecute.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
                Log.i(TAG, "Unregistration: " + msg);
                // ON_UNREGISTERED is sent whether or not unregistration threw. Its payload is ""
                // after success, or the previous id after a failure.
                Util.sendDataMessage(Amazon.NOTIF_SECTION_NAME, Amazon.ON_UNREGISTERED, regid);
            }
        }

        // The three null arguments are ignored by doInBackground.
        new UnregisterAsyncTask().execute(new Void[]{null, null, null});
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getADMPreferences(Context context)
    {
        if (context == null)
        {
            Log.e(TAG, "context for getADMPreferences is null");
        }
        Log.i(TAG, "getADMPreferences context.getPackageName()" + context.getPackageName());
        // The preferences file is named after the package and opened privately, so the same file
        // is both written and read for the id.
        return context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
    }
}
