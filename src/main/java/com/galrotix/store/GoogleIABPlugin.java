/*
 * Bridges Unity game code to the Google Play Billing client for one-time in-app products. Most
 * outcomes go back to Unity as messages sent through Util under the store section name rather than
 * as return values. A single shared instance holds the billing client, the SKU details cached by
 * queryInventory, the set of purchase tokens already sent for consumption, and the SKU currently
 * being bought. Each store request is wrapped in a Runnable and routed through
 * executeServiceRequest, which runs it at once when the client is connected, or reconnects first
 * and runs a paired failure Runnable if setup fails or the service drops. init must run first to
 * build the client and the SKU cache, and queryInventory must list a product before
 * purchaseProduct can buy it. Purchase results arrive asynchronously in onPurchasesUpdated, and
 * onResume is a delayed fallback that looks for a pending purchase of the SKU last bought.
 */
package com.galrotix.store;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galrotix.util.Util;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Registered by init as the PurchasesUpdatedListener of the billing client it builds, so the
 * results of launchBillingFlow come back to onPurchasesUpdated on the shared instance.
 */
public class GoogleIABPlugin implements PurchasesUpdatedListener {
    /**
     * Created on the first call to instance() and kept for the life of the process; init registers
     * this same object as the billing listener.
     */
    private static GoogleIABPlugin _instance = null;
    /**
     * Purchase tokens handed to consumeAsync by consumeProduct. The set is created on the first
     * consume call and is only ever added to in this class, so queryPurchases skips these tokens
     * for as long as the instance lives.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * SKU of the purchase flow in progress. purchaseProduct sets it on the UI thread, and
     * onPurchasesUpdated and the purchase failure paths clear it. onResume matches a pending
     * purchase against it.
     */
    private String latestPurchase = null;
    /**
     * Built asynchronously on the UI thread by init and set back to null by destroy. While it is
     * null, startServiceConnection and queryPurchases report a failure instead of issuing
     * requests.
     */
    private BillingClient mBillingClient = null;

    /**
     * Returns the shared instance and creates it on first use. init wires the billing listener to
     * the object returned here, so purchase results reach only this instance.
     */
    public static GoogleIABPlugin instance()
    {
        if (_instance == null) _instance = new GoogleIABPlugin();
        return _instance;
    }
    /**
     * Sets the static BillingConstants.DEBUG flag, which is shared by every instance and by any
     * other code that reads it.
     */
    public void enableLogging(boolean enable){
        BillingConstants.DEBUG = enable;
    }

    /**
     * Start timestamps in epoch milliseconds for the elapsed-time log lines. They are static and
     * each new call overwrites them, so overlapping calls of the same kind log times measured from
     * the latest start.
     */
    public static long TimeGetUserData;
    public static long TimeGetProductData;
    public static long TimeGetPurchaseUpdates;
    public static long TimePurchase;
    public static long TimeConsume;

    /**
     * Returned by init when there is no Unity activity or application context. init returns -2
     * when an exception escapes, and 0 once the client build has been scheduled.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Default state written into the purchase JSON when the purchase's original JSON cannot be
     * parsed.
     */
    public static final int PURCHASE_STATE_UNKNOWN = -1;

    private static String TAG = "GoogleIAP";
    /**
     * Maps each SKU id to its SkuDetails and is filled by queryInventory responses;
     * purchaseProduct can buy only SKUs found here. init creates the map, and calling init again
     * replaces it with an empty one.
     */
    private HashMap<String, SkuDetails> mSkuDetails;
    private boolean mIsServiceConnecting;
    private boolean mIsServiceConnected;
    /**
     * Last setup failure or disconnect result, quoted in the onServiceFailed messages. It starts
     * as SERVICE_DISCONNECTED from init and is replaced only on a failed setup or a disconnect, so
     * a message may show an older failure.
     */
    private BillingResult mBillingResult;
    /**
     * True from the moment purchaseProduct starts a flow until onPurchasesUpdated or the
     * service-failure path clears it. After its delay, onResume checks this flag to decide whether
     * to look for a pending purchase.
     */
    private boolean mIsPurchaseRunning;

    /**
     * Resets the timing, the SKU cache and the last billing result, then schedules the client
     * build on the UI thread and returns 0 before the client exists. Requests that arrive before
     * that Runnable runs find a null client and fail through startServiceConnection.
     */
    public int init(){
        try{
            TimeGetUserData = System.currentTimeMillis();
            mIsServiceConnecting = false;
            mSkuDetails = new HashMap<>();
            // Seeds mBillingResult so the failure messages have a code to show even before any
            // connection attempt has failed.
            mBillingResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("Billing service is initialized!")
                    .build();

            BillingConstants.log(this.getClass().getSimpleName(), "init");

            Activity activity = UnityPlayer.currentActivity;
            if (activity == null){
                Log.e(TAG, "Unity player activity is null ");
                return BILLING_MANAGER_NOT_INITIALIZED;
            }
            if (activity.getApplicationContext() == null){
                Log.e(TAG, "Unity player context is null ");
                return BILLING_MANAGER_NOT_INITIALIZED;
            }
            // The client is built on the UI thread. A failure there is only logged, so init has
            // already returned 0 and later calls see a null client.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        BillingConstants.log("(1) Init Creating Billing client TIME=" + System.currentTimeMillis() );
                        // enablePendingPurchases lets purchases arrive in the PENDING state that
                        // onResume looks for. The listener is the shared instance from instance(),
                        // not necessarily the object init was called on.
                        mBillingClient = BillingClient.newBuilder(activity)
                                .enablePendingPurchases()
                                .setListener(GoogleIABPlugin.instance())
                                .build();
                        long estimatedTime = System.currentTimeMillis() - TimeGetUserData;
                        BillingConstants.log("(2) Init done in " + estimatedTime + "ms.");
                    }catch (Exception e) {
                        Log.e(TAG, "Init FATAL error with exception " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return 0;
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "Init FATAL error with exception " + e.getMessage());
            return -2;
        }
    }

    /**
     * Purchase-flow callback from the billing client. Only the first purchase in the list is
     * reported, with hasmore true when the list holds more than one. Every other response code
     * maps to a cancelled or failed message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared on every outcome, so when this callback fires within onResume's 10-second delay,
        // the delayed check there does nothing.
        mIsPurchaseRunning = false;

        int resultCode = result.getResponseCode();
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            if(purchases == null || purchases.size() == 0){
                BillingConstants.log("onPurchasesUpdated() purchases are null or empty");
                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "purchases are null or empty");
            } else {
                Purchase purchase = purchases.get(0);
                BillingConstants.log("Got a verified purchase: " + purchase.toString());
                String json = getJsonFromPurchase(purchase, purchases.size() > 1);
                Util.sendJsonMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE, json);
            }
        } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_CANCELLED, "User canceled purchase");
        } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Item already owned");
        } else if (resultCode == BillingClient.BillingResponseCode.ERROR) {
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Fatal error during the API action");
        } else if (resultCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Billing API version is not supported");
        } else if (resultCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Network connection is down");
        } else {
            Log.e(TAG, "onPurchasesUpdated() got ERROR resultCode: " + resultCode);
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Unknown error: " + resultCode);
        }
        // Cleared whatever the result, which ends any later match onResume would make against it.
        latestPurchase = null;
    }

    /**
     * Waits 10 seconds and then, if a purchase flow is still marked running, queries owned in-app
     * purchases. It reports the first purchase whose first product is latestPurchase and whose
     * state is PENDING. Every other early exit sends a cancelled message; when the list has
     * purchases but none match, nothing is sent.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        try{
            // new Handler() binds to the calling thread's looper, so the delayed Runnable runs on
            // that thread. If the thread has no looper, the exception is caught and only logged
            // below.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Checked only after the delay, so a flow that finished or failed in the
                    // meantime skips the query.
                    if (mIsPurchaseRunning) {
                        if(mBillingClient == null){
                            BillingConstants.log("GoogleIAB.onResume() billing client is null");
                            Util.sendDataMessage( BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_CANCELLED, "Billing client is null");
                            return;
                        }
                        mBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                                .setProductType(BillingClient.SkuType.INAPP)
                                                .build(),
                                                new PurchasesResponseListener() {
                                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                                                        // A non-OK query code ends the fallback with a
                                                        // cancelled message rather than a failure.
                                                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_CANCELLED, "GoogleIAB.onResume() Billing client response " +  billingResult.getResponseCode());
                                                            return;
                                                        }
                                                        if(purchases.size() == 0)
                                                        {
                                                            BillingConstants.log("GoogleIAB.onResume() purchases are null or empty");
                                                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_CANCELLED, "GoogleIAB.onResume() List is Empty");
                                                            return;
                                                        }
                                                        // latestPurchase can be null here when
                                                        // onPurchasesUpdated or a failure path cleared it
                                                        // while the query was in flight.
                                                        if(latestPurchase == null){
                                                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_CANCELLED, "GoogleIAB.onResume() latestPurchase is null");
                                                            return;
                                                        }


                                                        for (Purchase purchase : purchases){
                                                            // Matches on the first product id only. The JSON's
                                                            // hasmore is true whenever the owned list has more
                                                            // than one entry, not only when more pending ones
                                                            // exist.
                                                            if(purchase.getProducts().get(0).equals(latestPurchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                                                                String json = getJsonFromPurchase(purchase, purchases.size() > 1);
                                                                Util.sendJsonMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE, json);
                                                                break;
                                                            }

                                                        }
                                                    }
                                                });
                    }
                }
            }, 10000);
        }
        catch (Exception e){
            Log.e(TAG, "onResume() mIsPurchaseRunning check got  " + e.getMessage());
        }

    }

    public void purchaseProduct(final String sku, final String accountId) {
        BillingConstants.log( "purchaseProduct sku=" + sku + " accountId=" + accountId);

        if(UnityPlayer.currentActivity == null){
            Log.e(TAG, "purchaseProduct Unity Activity is null");
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Unity Activity is NULL");
            return;
        }
        // mSkuDetails is filled only by queryInventory, so a product must have been queried before
        // it can be bought.
        final SkuDetails skuDetails = mSkuDetails.get(sku);
        if (skuDetails == null){
            Log.e(TAG, "purchaseProduct SkuDetails not found for" + sku);
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "SkuDetails not found for " + sku);
            return;
        }
        // Flow state is set up on the UI thread. launchBillingFlow then runs inside this Runnable
        // or later from the connection callback.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    TimePurchase = System.currentTimeMillis();
                    // Recorded before connecting so that onResume can match the pending purchase;
                    // the failure paths below clear it again.
                    latestPurchase = sku;
                    BillingConstants.log( "purchaseProduct TIME=" + TimePurchase);

                    final Runnable purchaseFlow = new Runnable() {
                        public void run() {
                            BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                                                .setSkuDetails(skuDetails)
                                                                .setObfuscatedAccountId(accountId)
                                                                .build();
                            // Uses UnityPlayer.currentActivity as read at launch time, which may
                            // differ from the value seen at the earlier null check.
                            BillingResult billingResult = mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, billingParams);
                            int responseCode = billingResult.getResponseCode();
                            long estimatedTime = System.currentTimeMillis() - TimePurchase;
                            BillingConstants.log( "purchaseProduct done responsecode: " + responseCode + " in " + estimatedTime + "ms." );
                        }
                    };

                    // Runs if the connection cannot be made, and resets both flow fields so
                    // onResume skips its fallback query.
                    final Runnable onServiceFailed = new Runnable() {
                        public void run() {
                            mIsPurchaseRunning = false;
                            latestPurchase = null;
                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, "Billing service is not running BILLING_ERROR_CODE: " + mBillingResult.getResponseCode() + " " +  mBillingResult.getDebugMessage());
                        }
                    };
                    // Set before the request is issued. When the client is null,
                    // startServiceConnection runs onServiceFailed synchronously, and that reset to
                    // false has to come after this assignment.
                    mIsPurchaseRunning = true;
                    executeServiceRequest( purchaseFlow,  onServiceFailed);

                } catch (Exception e) {
                    latestPurchase = null;
                    Log.e(TAG, "purchaseProduct failed");
                    e.printStackTrace();
                    Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASE_RESPONSE_FAILED, e.getMessage());
                }
            }
        });
    }

    /**
     * Loads SkuDetails for the given in-app SKUs, caches each returned entry in mSkuDetails for
     * purchaseProduct, and sends Unity a JSON object whose skus array is built from getJsonFromSKU
     * fragments. SKUs that Play does not return are simply absent. An empty result, a bad response
     * code or an exception is sent as a product-data failure.
     */
    public void queryInventory(final Object[] skus) {

        if(skus == null || skus.length == 0){
            Log.e(TAG, BillingConstants.BILLING_NO_SKUS_ERROR);
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, BillingConstants.BILLING_NO_SKUS_ERROR);
            return;
        }
        BillingConstants.log(this.getClass().getSimpleName(), "queryInventory", skus);
        if(UnityPlayer.currentActivity == null){
            Log.e(TAG, "Unity Activity is null");
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, "Unity Activity is NULL");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    TimeGetProductData = System.currentTimeMillis();

                    // Copies the Object array into a String array. A non-String element throws
                    // ArrayStoreException here, and the catch below reports it.
                    final List<String> skuList = Arrays.asList(Arrays.asList(skus).toArray(new String[skus.length]));

                    Runnable querySkus = new Runnable() {
                        @Override
                        public void run() {
                            try{
                                SkuDetailsParams.Builder pBuilder = SkuDetailsParams.newBuilder();
                                pBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                // The response arrives later on the listener; this try only
                                // catches failures in issuing the request.
                                mBillingClient.querySkuDetailsAsync(pBuilder.build(),
                                        new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                    int responseCode = billingResult.getResponseCode();
                                                    BillingConstants.log( "onSkuDetailsResponse finished with responseCode:" + responseCode );
                                                    if(responseCode == BillingClient.BillingResponseCode.OK){
                                                        BillingConstants.log( "onSkuDetailsResponse: successful.  The item data map in this response includes the valid SKUs" );

                                                        if(skuDetailsList == null || skuDetailsList.size() == 0){
                                                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, "ERROR NO_SKUS founded!");
                                                        }
                                                        else {
                                                            BillingConstants.log("Query products required " + skus.length + " get " + skuDetailsList.size() + " SKUs.");
                                                            // Each getJsonFromSKU fragment ends with its own
                                                            // comma, so the loop appends fragments with no
                                                            // separator handling of its own.
                                                            StringBuffer jsonSkus = new StringBuffer("{\"skus\":[");
                                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                                // Entries are added or overwritten by SKU id and are
                                                                // not removed here, so the cache keeps SKUs from
                                                                // earlier queries.
                                                                mSkuDetails.put(skuDetails.getSku(), skuDetails);
                                                                BillingConstants.log( String.format("Product: %s\n", skuDetails.toString()) );
                                                                jsonSkus.append(getJsonFromSKU(skuDetails));
                                                            }
                                                            jsonSkus.append("]}");
                                                            Util.sendJsonMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE, jsonSkus.toString());
                                                        }
                                                    }
                                                    else{
                                                        Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, "querySkuDetailsAsync FAILED. response code:" + responseCode + " - " + billingResult.getDebugMessage());
                                                    }
                                                    long estimatedTime = System.currentTimeMillis() - TimeGetProductData;
                                                    BillingConstants.log( "PurchasingService.getProductData DONE in " + estimatedTime + "ms." );
                                                }
                                        });
                            }
                            catch (Exception e) {
                                Log.e(TAG, "queryInventoryAsync failed");
                                e.printStackTrace();
                                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, e.getMessage());
                            }
                        }
                    };
                    // Quotes mBillingResult, which startServiceConnection has just set on a failed
                    // setup or a disconnect.
                    final Runnable onServiceFailed = new Runnable() {
                        public void run() {
                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, "Billing service is not running BILLING_ERROR_CODE: " + mBillingResult.getResponseCode() + " - " +  mBillingResult.getDebugMessage());
                        }
                    };
                    executeServiceRequest( querySkus,  onServiceFailed);

                } catch (Exception e) {
                    Log.e(TAG, "queryInventoryAsync failed");
                    e.printStackTrace();
                    Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PRODUCTDATA_RESPONSE_FAILED, e.getMessage());
                }
            }
        });
    }

    /**
     * Ends the connection only when the client reports ready; otherwise the client and flags are
     * left as they are. After a teardown, requests fail through the null-client path until init
     * builds a new client.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mIsServiceConnected = false;
        }
    }

    /**
     * Consumes a purchase by its token and reports success with the token or sends a failure
     * message. A token already in mTokensToBeConsumed gets a failure message and is then consumed
     * again, with that result ignored. A new token is recorded and consumed through
     * executeServiceRequest on the UI thread.
     */
    public void consumeProduct(final String purchaseToken) {
        try{
            TimeConsume = System.currentTimeMillis();
            BillingConstants.log(this.getClass().getSimpleName(), "consumeProduct", purchaseToken);
            if(purchaseToken == null || purchaseToken.length() == 0)
            {
                Log.e(TAG, "PurchaseToken is empty or null!");
                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, "PurchaseToken is empty or null");
                return;
            }
            if(UnityPlayer.currentActivity == null){
                Log.e(TAG, "Unity Activity is null");
                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, "Unity Activity is NULL");
                return;
            }

            // The set is created lazily here. On this first call the token cannot be a duplicate,
            // so the contains check is skipped.
            if (this.mTokensToBeConsumed == null) {
                this.mTokensToBeConsumed = new HashSet<>();
            } else if (this.mTokensToBeConsumed.contains(purchaseToken)) {
                Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, "Token was already scheduled to be consumed");
                // The repeat consume uses a listener that ignores its result and calls the client
                // directly, without executeServiceRequest. An exception here is only printed.
                final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {

                    }
                };
                try {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        BillingConstants.log("PurchasingService.consumeProduct TIME=" + TimeConsume);
                        // Recorded before the consume is issued, so queryPurchases stops offering
                        // this purchase while the consume is in flight and also if it fails.
                        mTokensToBeConsumed.add(purchaseToken);

                        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                // The listener's purchaseToken parameter shadows the outer one, so
                                // both messages carry the token the library reports back.
                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    long estimatedTime = System.currentTimeMillis() - TimeConsume;
                                    BillingConstants.log("PurchasingService.notifyFulfillment DONE in " + estimatedTime + "ms.");
                                    Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE, purchaseToken);
                                } else {
                                    Log.e(TAG, "PurchasingService.consumeProduct failed with responseCode=" + responseCode + " for purchaseToken=" + purchaseToken);
                                    Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, "PurchasingService.consumeProduct failed with responseCode=" + responseCode + " for purchaseToken=" + purchaseToken + " " +  billingResult.getDebugMessage());
                                }
                            }
                        };

                        // Wrapped in a Runnable so executeServiceRequest can defer it until the
                        // connection callback. Exceptions from consumeAsync become failure
                        // messages.
                        final Runnable consumeRequest = new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "consumeAsync failed " + e.getMessage());
                                    e.printStackTrace();
                                    Util.sendDataMessage( BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, e.getMessage());
                                }
                            }
                        };

                        Runnable onServiceFailed = new Runnable() {
                            public void run() {
                                Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, "Billing service is not running BILLING_ERROR_CODE: " + mBillingResult.getResponseCode() + " - " +  mBillingResult.getDebugMessage());
                            }
                        };

                        executeServiceRequest( consumeRequest,  onServiceFailed);

                    } catch (Exception e) {
                        Log.e(TAG, "PurchasingService.consumeProduct failed");
                        e.printStackTrace();
                        Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, e.getMessage());
                    }
                }
            });
        }
        catch (Exception e){
            Log.e(TAG, "PurchasingService.consumeProduct failed");
            e.printStackTrace();
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_CONSUME_RESPONSE_FAILED, e.getMessage());
        }
    }

    /**
     * Static rotation index into the owned-purchase list. Each skipped or sent purchase advances
     * it, so successive queryPurchases calls start at different positions.
     */
    private static int nextCounter = 0;
    /**
     * Queries owned in-app purchases and sends Unity at most one of them, skipping tokens already
     * given to consumeProduct. With nothing to send, a cancelled message says there are no
     * unfinished purchases. More than one unfinished purchase takes more than one call.
     */
    public void queryPurchases() {
        try{
            Runnable queryRequest = new Runnable() {
                public void run() {
                    try{
                        if (mBillingClient == null) {
                            Log.w(TAG, "Billing client is null");
                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_FAILED, "Billing client is null");
                            return;
                        }
                        Activity activity = UnityPlayer.currentActivity;
                        if (activity == null){
                            Log.e(TAG, "Unity player activity is null ");
                            return;
                        }
                        // Captured here so the response listener can log how long the query took.
                        long time = System.currentTimeMillis();

                        mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.SkuType.INAPP)
                                            .build(),
                                            new PurchasesResponseListener() {
                                                @Override
                                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                                                    BillingConstants.log("Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                                                    // check result processing
                                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        Log.w(TAG, "onQueryPurchasesFinished result code (" + billingResult.getResponseCode() + ") was bad - quitting");
                                                        Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_FAILED,"Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
                                                        return;
                                                    }
                                                    if(purchases != null && purchases.size() != 0) {
                                                        // Sends at most one purchase per call, skipping tokens already being consumed
                                                        boolean purchaseSended = false;

                                                        // The scan starts at nextCounter modulo the list
                                                        // size and does not wrap. With 3 purchases and
                                                        // nextCounter 4 it starts at index 1. If index 1 is
                                                        // being consumed, nextCounter becomes 5 and index 2
                                                        // is sent, leaving nextCounter at 6, so the next
                                                        // call starts at index 0.
                                                        for (int i = nextCounter % purchases.size(); i < purchases.size(); ++i) {
                                                            Purchase purchase = purchases.get(i);
                                                            // The set is null until the first consumeProduct
                                                            // call, and then nothing is skipped.
                                                            if (mTokensToBeConsumed != null && mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
                                                                nextCounter++;
                                                                continue;
                                                            }
                                                            BillingConstants.log("onQueryPurchasesFinished got a verified purchase: " + purchase.toString());
                                                            String json = getJsonFromPurchase(purchase, purchases.size() > 1);
                                                            Util.sendJsonMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE, json);
                                                            purchaseSended = true;
                                                            nextCounter++;
                                                            break;
                                                        }
                                                        // Reached when every purchase from the start index
                                                        // to the end of the list is already being consumed.
                                                        if(!purchaseSended){
                                                            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_CANCELLED,"No unfinished purchases." );
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Log.d(TAG, "onQueryPurchasesFinished() purchases are null or empty");
                                                        Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_CANCELLED,"No unfinished and finishing purchases." );
                                                    }
                                                }
                                            });
                    }
                    catch (Exception e) {
                        Log.e(TAG, "onQueryPurchasesFinished failed");
                        e.printStackTrace();
                        Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_FAILED,e.getMessage());
                    }
                }
            };
            Runnable onServiceFailed = new Runnable() {
                public void run() {
                    Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_FAILED, "Billing service is not running BILLING_ERROR_CODE: " + mBillingResult.getResponseCode() + " - " +  mBillingResult.getDebugMessage());
                }
            };

            executeServiceRequest( queryRequest,  onServiceFailed);

        }
        catch (Exception e) {
            Log.e(TAG, "onQueryPurchasesFinished failed");
            e.printStackTrace();
            Util.sendDataMessage(BillingConstants.STORE_SECTION_NAME, BillingConstants.ON_PURCHASEUPDATES_RESPONSE_FAILED, e.getMessage());
        }
    }

    /**
     * Fetches details for one SKU and returns a small JSON string with its currency code and
     * Util.getCountry(). It returns null for a null SKU, a failed or empty response, a connection
     * failure or an exception. The calling thread blocks, with no timeout, until a callback
     * releases the semaphore.
     */
    public String getStoreInfo(final String sku) {
        TimeGetProductData = System.currentTimeMillis();
        BillingConstants.log(this.getClass().getSimpleName(), "getStoreInfo", sku);
        if(sku == null){
            Log.e(TAG, BillingConstants.BILLING_NO_SKUS_ERROR);
            return null;
        }
        try{
            final List<String> ret = new ArrayList<>();
            // Starts with no permits, so the acquire below waits for one release from the response
            // listener, the request's catch, or onServiceFailed.
            final Semaphore mutex = new Semaphore(0);
            final SkuDetailsResponseListener finishedListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    BillingConstants.log( "getStoreInfo finished with responseCode:" + responseCode );
                    if(responseCode == BillingClient.BillingResponseCode.OK){
                        if(skuDetailsList != null && skuDetailsList.size() != 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                BillingConstants.log( String.format("Product: %s\n", skuDetails.toString()) );
                                // Only the first entry is returned, so with the single SKU
                                // requested here at most one string is used.
                                String skuInfo = "{\"currency\":\"" + skuDetails.getPriceCurrencyCode() + "\",\"country\":\"" + Util.getCountry() + "\"}";
                                ret.add(skuInfo);
                            }
                        }
                    }
                    // Released on every response, OK or not, so a failed query still unblocks the
                    // caller, whose list is then empty.
                    mutex.release();
                }
            };

            Runnable queryRequest = new Runnable() {
                @Override
                public void run() {
                    try{
                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder pBuilder = SkuDetailsParams.newBuilder();
                        pBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        mBillingClient.querySkuDetailsAsync(pBuilder.build(), finishedListener);
                    }
                    catch (Exception e) {
                        // Releasing here covers an exception thrown before the asynchronous
                        // request is issued, when no listener would ever fire.
                        mutex.release();
                        Log.e(TAG, "getStoreInfo failed");
                        e.printStackTrace();
                    }
                }
            };
            Runnable onServiceFailed = new Runnable() {
                public void run() {
                    mutex.release();
                }
            };

            executeServiceRequest( queryRequest,  onServiceFailed);

            // An interrupt is only printed, and the method then reads ret as it stands, which may
            // still be empty.
            try { mutex.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }

            long estimatedTime = System.currentTimeMillis() - TimeGetProductData;
            BillingConstants.log( "PurchasingService.getStoreInfo done in " + estimatedTime + "ms. ret=" + (ret.size() > 0 ? ret.get(0) : "null"));

            return ret.size() > 0 ? ret.get(0) : null;
        } catch (Exception e) {
            Log.e(TAG, "getStoreInfo failed");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Connects the billing client and then runs executeOnSuccess. It runs executeOnFailed instead
     * when the client is null, when setup returns a non-OK code, or when the service later
     * disconnects. Either Runnable may be null.
     */
    private void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFailed){
        mIsServiceConnecting = true;
        // With no client, the failure Runnable runs synchronously on the caller's thread.
        if(mBillingClient == null){
            Log.e(TAG,"Billing service client is null!!!");
            if(executeOnFailed != null) executeOnFailed.run();
            mIsServiceConnecting = false;
            return;
        }
        // An already ready client skips startConnection; this happens when executeServiceRequest
        // found mIsServiceConnected false but the client had connected.
        if(mBillingClient.isReady()){
            BillingConstants.log("Billing service is ready");
            mIsServiceConnected = true;
            if(executeOnSuccess != null) executeOnSuccess.run();
            return;
        }
        BillingConstants.log("Billing service starting...");
        // onBillingServiceDisconnected runs executeOnFailed whenever it fires for this listener,
        // including after a setup that succeeded.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG,"Billing service setup finished with response code: " + responseCode);
                if (responseCode ==  BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if( executeOnSuccess != null){
                        executeOnSuccess.run();
                    }
                } else {
                    // Only failures overwrite mBillingResult, so onServiceFailed messages quote
                    // this code and its debug message.
                    mBillingResult = billingResult;
                    Log.e(TAG,"Billing service is not running error code="  + responseCode);
                    if(executeOnFailed != null)
                        executeOnFailed.run();
                }
                mIsServiceConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect, and the stored
                // SERVICE_DISCONNECTED result is what the failure message quotes.
                mIsServiceConnected = false;
                mIsServiceConnecting = false;
                mBillingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("Billing service is disconnected!")
                        .build();
                Log.w(TAG,"Billing service is disconnected !!!");
                if(executeOnFailed != null)
                    executeOnFailed.run();
            }
        });
    }

    // Runs the request directly when connected, otherwise reconnects first
    private void executeServiceRequest(Runnable runnable, Runnable onServiceFailed) {
        // Reconnects when the flag is false or the client reports not ready. The flag is checked
        // first, so while it is false a null client goes to startServiceConnection, which reports
        // it, instead of reaching the isReady call.
        if ( !mIsServiceConnected || !mBillingClient.isReady()) {
            BillingConstants.log("Billing service was disconnected, trying to reconnect");
            startServiceConnection( runnable,  onServiceFailed);
        } else {
            runnable.run();
        }
    }

    /**
     * Builds the purchase message JSON from the Purchase getters plus three fields parsed from its
     * original JSON. hasmore is the caller's flag for a list with more than one purchase, and only
     * the first product id is included.
     */
    private String getJsonFromPurchase(Purchase purchase, boolean hasMore){
        int purchaseState = PURCHASE_STATE_UNKNOWN;
        String developerPayload = "";
        String packageName = "";
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            // optInt yields 0 when purchaseState is absent and optString yields an empty string,
            // so the -1 default survives only when parsing throws.
            purchaseState = json.optInt("purchaseState");
            developerPayload = json.optString("developerPayload");
            packageName = json.optString("packageName");
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // purchasedate, state and hasmore go in unquoted as JSON numbers and booleans; every other
        // value is wrapped in quotes as it stands.
        return "{\"receiptid\":\"" + purchase.getOrderId() + "\",\"sku\":\"" + purchase.getProducts().get(0) + "\",\"purchasedate\":" + purchase.getPurchaseTime() + ",\"token\":\"" + purchase.getPurchaseToken() + "\",\"signature\":\"" + purchase.getSignature() + "\",\"state\":" + purchaseState + ",\"developerpayload\":\"" + developerPayload + "\",\"packagename\":\"" + packageName + "\",\"hasmore\":" + hasMore + "}";
    }

    /**
     * Builds one product entry for queryInventory's skus array, with pricemicros unquoted as a
     * number and a comma after the closing brace.
     */
    private String getJsonFromSKU(SkuDetails skuDetails){
        return "{\"title\":\"" + skuDetails.getTitle() + "\",\"price\":\"" + skuDetails.getPrice() + "\",\"sku\":\"" +  skuDetails.getSku() + "\",\"pricemicros\":" + skuDetails.getPriceAmountMicros() + ",\"currency\":\"" + skuDetails.getPriceCurrencyCode() + "\"},";
    }

}
