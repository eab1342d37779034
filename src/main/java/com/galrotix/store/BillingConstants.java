/*
 * Collects the names used to address messages by section and callback, user-facing error texts,
 * intent and preference keys, a request code, and logging helpers. Each log overload writes to the
 * info log under TAG only while DEBUG is true, and formats the caller and method name into a
 * call-like line. Several fields are public static but not final, so any code can reassign them at
 * runtime.
 */
package com.galrotix.store;

import android.util.Log;

public class BillingConstants {

    /**
     * This field is not final, so the store section name can be replaced at runtime, unlike the
     * notification section name.
     */
    public static String STORE_SECTION_NAME = "googleiap";
	public static final String NOTIF_SECTION_NAME = "notification";

	public static final String TAG = "GoogleIAP";
	
	public static final String ON_MESSAGE = "DispatchOnMessage";			
	public static final String ON_REGISTERED = "DispatchOnRegistered";			
	public static final String ON_REGISTERED_FAILED = "DispatchOnRegisteredFailed";			
	public static final String ON_UNREGISTERED = "DispatchOnUnregistered";			
	public static final String ON_DELETE_MESSAGES = "DispatchOnDeleteMessages";			
	public static final String ON_ERROR = "DispatchOnError";			
	public static final String ON_NOTIFICATION_OPENED = "DispatchOnNotificationOpened";			
	
	public static final int RC_REQUEST = 10001; // request code
	
	// Item Fulfillment
	public static String ON_CONSUME_RESPONSE = "OnConsume";
	public static String ON_CONSUME_RESPONSE_FAILED = "OnConsumeFailed";
	
	// Billing 
	public static String ON_PRODUCTDATA_RESPONSE = "OnProductDataResponse";
	public static String ON_PURCHASE_RESPONSE = "OnPurchaseResponse";
	public static String ON_PURCHASEUPDATES_RESPONSE = "OnPurchaseUpdatesResponse";
	public static String ON_USERDATA_RESPONSE = "OnUserDataResponse";
	public static String ON_PRODUCTDATA_RESPONSE_FAILED = "OnProductDataResponseFailed";
	public static String ON_PURCHASE_RESPONSE_FAILED = "OnPurchaseResponseFailed";
	public static String ON_PURCHASE_RESPONSE_CANCELLED = "OnPurchaseResponseCancel";
	public static String ON_PURCHASEUPDATES_RESPONSE_FAILED = "OnPurchaseUpdatesResponseFailed";  
	public static String ON_PURCHASEUPDATES_RESPONSE_CANCELLED = "OnPurchaseUpdatesResponseCancel"; 
	public static String ON_USERDATA_RESPONSE_FAILED = "OnUserDataResponseFailed"; 

	public static String BILLING_NOT_RUNNING_ERROR = "The billing service is not running or billing is not supported. Aborting.";
	public static String BILLING_NO_SKUS_ERROR = "No SKUs to verify!!!. GetProducts Aborting.";

	/* App info */
	public static final String EXTRA_MESSAGE = "message";			// Message Key in Intent
	public static final String PROPERTY_APP_VERSION = "appVersion";	// Version Key

	/* Preference Key */
	public static final String PREFS_ATTR_OPEN_URL = "openURLString";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Every log overload checks this flag; while it is false, nothing is formatted or written.
	 */
	public static boolean DEBUG = false; // Enables the log output below.

	public static void log(String msg)
	{
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	/**
	 * Example: log("Store", "init") writes "Store.init()".
	 */
	public static void log(String from,String msg)
	{
		if (DEBUG) {
			Log.i(TAG, from + "." + msg + "()");
		}
	}

	/**
	 * Example: log("Store", "buy", "sku1") writes "Store.buy( sku1 )". The argument is converted
	 * by string concatenation, so a null argument prints as null.
	 */
	public static void log(String from,String msg, Object args)
	{
		if (DEBUG) {
			Log.i(TAG, from + "." + msg + "( " + args + " )");
		}
	}

	/**
	 * Arguments are joined with ", ": {"a", 2} gives "Store.buy( a, 2 )", and an empty array gives
	 * "Store.buy(  )". A null array throws only when DEBUG is true.
	 */
	public static void log(String from,String msg, Object[] args)
	{
		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			String separator = "";
			for(Object arg : args) {
				sb.append(separator).append(arg);
				separator = ", ";
			}
			Log.i(TAG, from + "." + msg + "( " + sb.toString() + " )");
		}
	}

}
