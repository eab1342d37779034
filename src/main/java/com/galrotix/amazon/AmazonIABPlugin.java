/*
 * Wraps the Amazon PurchasingService for Unity calls. init registers an AmazonPurchasingListener
 * and requests user data, and the other methods each post one store request to the UI thread. The
 * library delivers replies to that registered listener, so init is expected to run first. Failures
 * caught here, and the consume result, are sent through Util.sendDataMessage under
 * Amazon.STORE_SECTION_NAME with the matching event name. The static Time fields record when each
 * request was issued.
 */
package com.galrotix.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.galrotix.amazon.store.AmazonPurchasingListener;
import com.galrotix.amazon.util.Util;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;

public class AmazonIABPlugin
{
    private static String TAG = "amazoniap";

    private static AmazonIABPlugin _instance;

	/**
	 * Each field holds System.currentTimeMillis() from the moment its request was made, and stays
	 * 0 until then. Here they are only used in log lines.
	 */
	public static long TimeGetUserData = 0;
	public static long TimeGetPurchaseUpdates = 0;
	public static long TimePurchase = 0;
	public static long TimeConsume = 0;
	public static long TimeGetProductData = 0;
	
	
    public static AmazonIABPlugin instance()
    {
        if (_instance == null)
        {
            _instance = new AmazonIABPlugin();
        }
        return _instance;
    }

    /**
     * Sets the flag that gates every Amazon.log call.
     */
    public void enableLogging(boolean enable)
    {
        Amazon.DEBUG=enable;
    }

    /**
     * Returns 0 once the runnable is posted, not after it has run. It returns -1 for a missing
     * activity and -2 for a missing context or a caught exception. The try covers only the code up
     * to posting.
     */
    public int init()
    {
        try
        {
        	Amazon.log(getClass().getSimpleName(), "init");
	        
            Activity appActivity = UnityPlayer.currentActivity;
			if (appActivity == null) 
			{
				Log.e(TAG, "Unity player activity is null ");
				return -1;
			}
            Context appContext = appActivity.getApplicationContext();
			if (appContext == null)
			{
				Log.e(TAG,"Unity player context is null ");
                return -2;
			}

        	// runOnUiThread runs the code immediately when already on the UI thread and otherwise
        	// queues it.
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        	{			
				@Override
				public void run() 
				{
			        Amazon.log("(1) Init PurchasingService.registerListener TIME="+System.currentTimeMillis());
			        // Each init call registers a new listener instance.
			        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
			        PurchasingService.registerListener(UnityPlayer.currentActivity, purchasingListener);

			        Amazon.log("Init SDK_VERSION:2.0.76.4");
			        Amazon.log("Init IS_SANDBOX_MODE:"+PurchasingService.IS_SANDBOX_MODE);

			        TimeGetUserData = System.currentTimeMillis();
			        Amazon.log("(2) Init PurchasingService.getUserData Request TIME="+TimeGetUserData);
			        PurchasingService.getUserData();
			    
					Amazon.log("(4) Init done in TIME="+System.currentTimeMillis());
				}
			}); 
	        return 0;
        } 
        catch (final Exception e) 
        {
            e.printStackTrace();
			Log.e(TAG,"Init FATAL error with exception " + e.getMessage());     	
			// Reported as a user-data failure because requesting user data is the first request
			// init makes.
			Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_USERDATA_RESPONSE_FAILED , "Error: "+e.getMessage()); 
            return -2;
        }
    }   

    public void queryInventory(final Object[] skus)
    {
        // A null or empty array is rejected before any logging or posting.
        if (skus == null || skus.length == 0)        
        {
			Log.e(TAG, Amazon.BILLING_NO_SKUS_ERROR);
			Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, Amazon.BILLING_NO_SKUS_ERROR); 
			return;
        }   
		Amazon.log(getClass().getSimpleName(), "queryInventory", skus);
        
        if (UnityPlayer.currentActivity == null)
        {
        	Log.e(TAG, "Unity Activity is null");
			Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, "Unity Activity is NULL"); 
        	return;
        }
    
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {			
			@Override
			public void run() 
			{
				try
				{			
			        TimeGetProductData = System.currentTimeMillis();
			        Amazon.log("PurchasingService.getProductData TIME="+TimeGetProductData);
			        // Copying into a String array throws ArrayStoreException if an element is not
			        // a String; the catch below reports that as ON_PRODUCTDATA_RESPONSE_FAILED.
			        // The HashSet drops duplicates, so {"a", "a"} becomes a request for one SKU.
			        String[] args = Arrays.asList(skus).toArray(new String[skus.length]);
                    PurchasingService.getProductData(new HashSet<String>(Arrays.asList(args)));     
				}
				catch (Exception e) 
				{
					Log.e(TAG, "queryInventoryAsync failed");
					e.printStackTrace();
					Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, e.getMessage());  
				}
			}
		});
    }
    
    /**
     * The outer try covers the activity check and posting, and the inner try covers the request
     * itself. Both report failures as ON_PURCHASEUPDATES_RESPONSE_FAILED.
     */
    public void queryPurchases()
    {
        try
        {
        	Amazon.log(getClass().getSimpleName(), "queryPurchases");
        	
        	if (UnityPlayer.currentActivity == null)
            {
            	Log.e(TAG, "Unity Activity is null");
    			Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, "Unity Activity is NULL"); 
            	return;
            }
        
        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        	{			
				@Override
				public void run() 
				{
					try
					{
						TimeGetPurchaseUpdates = System.currentTimeMillis();
					    Amazon.log("PurchasingService.queryPurchases TIME="+TimeGetPurchaseUpdates);
				        // With reset set to false, the library returns only purchase updates since
				        // the last call, not the full history.
				        PurchasingService.getPurchaseUpdates(false);
					}
					catch (Exception e) 
					{
						Log.e(TAG, "queryPurchases failed");
						e.printStackTrace();
						Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, e.getMessage());   
					}
				}
			});
        } 
        catch (final Exception e) 
        {
           e.printStackTrace();           
           Log.e(TAG, "Init FATAL error with exception " + e.getMessage());     	
           Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, "Error: "+e.getMessage());  
        }
    }

    /**
     * developerPayload is logged but never passed to the store.
     */
    public void purchaseProduct(final String sku, final String developerPayload)
    {
    	Amazon.log(getClass().getSimpleName(), "purchaseProduct",new Object[]{sku,developerPayload});
    	// The developer payload is not used for Amazon purchases
        if (UnityPlayer.currentActivity == null)
        {
            Log.i(TAG, "Unity Activity is null");
            Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, "Unity Activity is NULL"); 
            return;
        }
    
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {			
			@Override
			public void run() 
			{
				try
				{
					TimePurchase = System.currentTimeMillis();
					Amazon.log("PurchasingService.purchase TIME="+TimePurchase);
					// Only the SKU is sent, and the outcome arrives at the listener.
					PurchasingService.purchase(sku);    	    
				}
				catch (Exception e) 
				{
					Log.e(TAG, "queryInventoryAsync failed");
					e.printStackTrace();
					Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, e.getMessage());  
				}
			}
		});   
    }
    
    /**
     * receiptId is echoed back as the payload of both the log line and the success message.
     */
    public void consumeProduct(final String receiptId)
    {
    	Amazon.log(getClass().getSimpleName(), "consumeProduct", receiptId);

        if (UnityPlayer.currentActivity == null)
        {
            Log.i(TAG, "Unity Activity is null");
            Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_CONSUME_RESPONSE_FAILED, "Unity Activity is NULL"); 
            return;
        }
    
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {			
    		@Override
    		public void run() 
    		{
				try
				{
					TimeConsume = System.currentTimeMillis();
					Amazon.log("PurchasingService.notifyFulfillment TIME="+TimeConsume);
	    	    	// ON_CONSUME_RESPONSE is sent as soon as notifyFulfillment returns, without
	    	    	// waiting for any store reply.
	    	    	PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);    	    
	    	    	Amazon.log("PurchasingService.notifyFulfillment DONE in TIME="+(System.currentTimeMillis()-TimeConsume)+"ms.");
	    	    	
	    	    	Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_CONSUME_RESPONSE, receiptId);
				}
				catch (Exception e) 
				{
					Log.e(TAG, "consumeProduct failed");
					e.printStackTrace();
					Util.sendDataMessage(Amazon.STORE_SECTION_NAME, Amazon.ON_CONSUME_RESPONSE_FAILED, e.getMessage());  
				}
            }
		});
    }
    
    public String getPurchasesInfo()
    {
        // Always returns this fixed text.
        return "Not implemented yet";
    }

    /**
     * Accepts the flag and does nothing with it.
     */
    public void setAutoVerifySignatures(boolean auto)
    {

    }

}
