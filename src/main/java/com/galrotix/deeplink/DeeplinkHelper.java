/*
 * Saves links that open the app into private preferences. handleUniversalLink reads an intent's
 * data URI right away. handleDynamicLinks asks Firebase Dynamic Links to resolve the intent and
 * writes the link and its utm parameters later, in a success callback. An intent with the
 * test-loop action instead sets the static scenario and sends it as a lifecycle data message
 * through Util. Both handlers catch and log every exception and return nothing, so a caller gets
 * no sign of whether a link was saved.
 */
package com.galrotix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galrotix.util.Util;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Keeps incoming links in the GALROTIX_DEEPLINK shared preferences under the PREFS_ATTR_* keys for
 * later reading.
 */
public class DeeplinkHelper {

    private static String TAG = "DeeplinkHelper";

    public static String PREFS_NAME_DEEPLINK = "GALROTIX_DEEPLINK";
    public static String PREFS_ATTR_OPEN_URL = "openURLString";
    public static String PREFS_ATTR_UNIVERSAL_LINK = "universalLink";
    public static String PREFS_ATTR_DYNAMIC_LINK = "dynamicLink";
    public static String PREFS_ATTR_INVITATION_ID = "invitationId";

    /**
     * Created lazily by getInstance with no locking. The class has no instance fields, so any
     * instance behaves the same.
     */
    private static DeeplinkHelper _instance;

    private DeeplinkHelper() {
    }

    public static DeeplinkHelper getInstance() {
        if (_instance == null) {
            _instance = new DeeplinkHelper();

        }
        return _instance;
    }

    private static final String ON_SCENARIO = "OnScenario";
    /**
     * Stays -1 until a test-loop intent arrives. That intent sets it from its scenario extra, or
     * to 0 when the extra is missing.
     */
    public static int scenario = -1;

    /**
     * Both arguments must be non-null; otherwise the call only logs.
     */
    public void handleUniversalLink(Intent appLinkIntent, Context appContext) {
        try {
            if (appLinkIntent == null || appContext == null) {
                Log.e(TAG, "appLinkIntent or appContext is NULL");
            } else {
                String appLinkAction = appLinkIntent.getAction();
                if (appLinkAction == null) {
                    Log.e(TAG, "appLinkAction is NULL. Action is not specified in intent=" + appLinkIntent.toString());
                } else {
                    // An intent with this action is not read for a link. Only the scenario is
                    // stored and sent, and the preferences are left untouched.
                    if (appLinkAction.equals("com.google.intent.action.TEST_LOOP")) {

                        scenario = appLinkIntent.getIntExtra("scenario", 0);

                        Util.sendDataMessage("lifecycle", ON_SCENARIO, "" + scenario);
                    } else {

                        // Any other action is handled through its data URI; which action it is
                        // does not matter.
                        Uri appLinkData = appLinkIntent.getData();
                        if (appLinkData != null) {
                            String url = appLinkData.toString();
                            // A URL is kept only if its text contains c=g or t= anywhere. For
                            // example, ...?t=42 is saved, while ...?x=1 is logged as empty and
                            // left in the intent.
                            if (url.isEmpty() || (!url.contains("c=g") && !url.contains("t="))) {
                                Log.d(TAG, "handleUniversalLink: empty deeplink");
                            } else {
                                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // apply writes in the background. A later saved link overwrites
                                // this one under the same key.
                                editor.putString(PREFS_ATTR_UNIVERSAL_LINK, url);
                                editor.apply();
                                // Clearing extras, action, data and flags makes a second call with
                                // the same intent stop early. The empty action is neither null nor
                                // the test action, and getData now returns null, so only "no data"
                                // is logged.
                                appLinkIntent.replaceExtras(new Bundle());
                                appLinkIntent.setAction("");
                                appLinkIntent.setData(null);
                                appLinkIntent.setFlags(0);

                                Log.i(TAG, "handleUniversalLink url=" + url + " saved in preferences.");
                            }
                        } else {
                            Log.d(TAG, "handleUniversalLink: no data");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "handleUniversalLink: EXCEPTION catched: ", ex);
        }
    }

    /**
     * Returns before the link is resolved. The preferences change only when the success listener
     * runs later, and a failure is only logged.
     */
    public void handleDynamicLinks(Intent dynamicLinkIntent, Context appContext) {
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(dynamicLinkIntent)
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData data) {
                            try {
                                // data is null when Firebase finds no dynamic link in the intent.
                                if (data == null) {
                                    Log.d(TAG, "handleDynamicLinks: no data");
                                } else {

                                    Uri deepLinkData = data.getLink();
                                    if (deepLinkData != null) {
                                        String url = deepLinkData.toString();
                                        // An empty URL writes nothing, but it is still logged
                                        // below.
                                        if (!url.isEmpty()) {
                                            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString(PREFS_ATTR_DYNAMIC_LINK, url);
                                            // getQueryParameter returns null for a missing
                                            // parameter, and putString with null removes that key.
                                            // So utm values from an earlier link are cleared, not
                                            // kept, when the new link lacks them.
                                            editor.putString("utm_campaign", deepLinkData.getQueryParameter("utm_campaign"));
                                            editor.putString("utm_medium", deepLinkData.getQueryParameter("utm_medium"));
                                            editor.putString("utm_source", deepLinkData.getQueryParameter("utm_source"));
                                            editor.apply();
                                        }

                                        Log.i(TAG, "handleDynamicLinks:deepLink=" + url);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "handleDynamicLinks success callback:onError", ex);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "handleDynamicLinks:onFailure", e);
                        }
                    });
        } catch (Exception ex) {
            Log.e(TAG, "handleDynamicLinks:onError", ex);
        }
    }
}
