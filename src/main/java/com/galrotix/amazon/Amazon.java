/*
 * Holds the constants shared by the store and push plugins: the log tag, preference keys, the
 * section names and event names passed to Util.sendDataMessage, and the error texts. It also
 * provides logging helpers that write to the Android log only while DEBUG is true.
 * AmazonIABPlugin.enableLogging is the shown way to set that flag, so nothing is logged through
 * these helpers until it is called with true.
 */
package com.galrotix.amazon;

import android.util.Log;

public class Amazon
{
    static public final String TAG = "amazoniap";

    static public final String PROPERTY_REG_ID = "registration_id";
    static public final String PROPERTY_APP_VERSION = "appVersion";
    static public final String PREFS_ATTR_OPEN_URL = "openURLString";
    static public final String EXTRA_MESSAGE   = "message";
    static public final String NOTIF_SECTION_NAME = "notification";

    /**
     * Used as the section argument for every store event that AmazonIABPlugin sends.
     */
    static public String STORE_SECTION_NAME = "amazoniap";

    public static final int RC_REQUEST = 10001;

    /**
     * Off by default, which turns every log overload below into a no-op.
     */
    static public boolean DEBUG = false;

    // Store responses
    static public String ON_USERDATA_RESPONSE        = "OnUserDataResponse";
    static public String ON_USERDATA_RESPONSE_FAILED = "OnUserDataResponseFailed";

    static public String ON_PURCHASEUPDATES_RESPONSE        = "OnPurchaseUpdatesResponse";
    static public String ON_PURCHASEUPDATES_RESPONSE_FAILED = "OnPurchaseUpdatesResponseFailed";
    static public String ON_PURCHASEUPDATES_CANCELLED       = "OnPurchaseUpdatesResponseCancel";

    static public String ON_PURCHASE_RESPONSE           = "OnPurchaseResponse";
    static public String ON_PURCHASE_RESPONSE_CANCELLED = "OnPurchaseResponseCancel";
    static public String ON_PURCHASE_RESPONSE_FAILED    = "OnPurchaseResponseFailed";

    static public String ON_CONSUME_RESPONSE        = "OnConsume";
    static public String ON_CONSUME_RESPONSE_FAILED = "OnConsumeFailed";

    static public String ON_PRODUCTDATA_RESPONSE = "OnProductDataResponse";
    static public String ON_PRODUCTDATA_RESPONSE_FAILED = "OnProductDataResponseFailed";

    /**
     * queryInventory writes this text to the log and also sends it as the failure payload.
     */
    static public String BILLING_NO_SKUS_ERROR        = "No SKUs to verify!!!. GetProducts Aborting.";
    static public String BILLING_NOT_RUNNING_ERROR    = "The billing service is not running or billing is not supported. Aborting.";


    // Push notifications

    public static final String ON_REGISTERED         = "DispatchOnRegistered";
    /**
     * AmazonADMPlugin sends these events under NOTIF_SECTION_NAME; in the shown code only
     * ON_REGISTERED, ON_REGISTERED_FAILED and ON_UNREGISTERED are sent.
     */
    public static final String ON_REGISTERED_FAILED  = "DispatchOnRegisteredFailed";
    public static final String ON_UNREGISTERED       = "DispatchOnUnregistered";
    public static final String ON_MESSAGE            = "DispatchOnMessage";
    public static final String ON_ERROR              = "DispatchOnError";
    public static final String ON_NOTIFICATION_OPENED= "DispatchOnNotificationOpened";
    public static final String ON_DELETE_MESSAGES    = "DispatchOnDeleteMessages";


    /**
     * Each overload checks DEBUG before building its message, so no strings are built while
     * logging is off.
     */
    public static void log(String txt)
    {
        if (DEBUG)
            Log.i(TAG, txt);
    }

    public static void log(String className, String method)
    {
        if (DEBUG)
            Log.i(TAG, className + "." + method + "()");
    }

    public static void log(String className, String method, Object param)
    {
        // The parameter is joined through string concatenation, so a null param prints as "null".
        if (DEBUG)
            Log.i(TAG, className + "." + method + "( " + param + " )");
    }
    
    /**
     * Joins the elements with ", ", so {"a", "b"} logs as "Cls.m( a, b )". queryInventory checks
     * its list for null before logging it.
     */
    public static void log(String className, String method, Object[] arr)
    {
        if (DEBUG)
        {
            // sep starts empty so the first element gets no leading comma, and it becomes ", "
            // after the first pass.
            String sep = "";
            StringBuilder sb = new StringBuilder();
            for (Object param : arr)
            {
                // A null element is appended as the text "null".
                sb.append(sep).append(param);

                sep = ", ";
            }
            Log.i(TAG, className + "." + method + "( " + sb.toString() + " )");
        }
    }
}
