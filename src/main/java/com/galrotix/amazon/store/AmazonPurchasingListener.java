/*
 * Receives the four purchasing callbacks this class overrides and reports each outcome under
 * Amazon.STORE_SECTION_NAME, with a method constant chosen per outcome. Successes build JSON text
 * by string concatenation and pass it to Util.sendJsonMessage; failures and cancellations pass
 * plain text to Util.sendDataMessage. Each handler logs the time elapsed since a matching start
 * timestamp read from a static field of AmazonIABPlugin. Every handler wraps its work in one try
 * block, so any exception, such as one from a null field in the response, is logged and reported
 * as the matching failure message instead of escaping the callback.
 */
package com.galrotix.amazon.store;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.galrotix.amazon.Amazon;
import com.galrotix.amazon.AmazonIABPlugin;
import com.galrotix.amazon.util.Util;

import java.util.Map;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {
    /**
     * Tag used only by the Log.e calls in the catch blocks; all other logging goes through
     * Amazon.log.
     */
    private static final String TAG = "amazoniap";

    /**
     * Handles the reply to a user data request; statuses other than the three listed fall through
     * the switch and send nothing.
     */
    @Override
    public void onUserDataResponse( final UserDataResponse response )
    {
        try
        {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            String requestId =  response.getRequestId();
            Amazon.log("onGetUserDataResponse: requestId (" + requestId + ") userIdRequestStatus: " + status
                    + ") TIME=" + System.currentTimeMillis() );

            switch ( status )
            {
                case SUCCESSFUL:
                    Amazon.log("onUserDataResponse SUCCESS: userId (" + response.getUserData().getUserId() + ", marketplace ("
                            + response.getUserData().getMarketplace() + ") " );

                    // For user id u1 and marketplace US this yields {"uid":"u1","country":"US"};
                    // the values are inserted as they are.
                    final String jsonString = "{\"uid\":\"" + response.getUserData().getUserId() + "\",\"country\":\""+response.getUserData().getMarketplace()+"\"}";
                    Util.sendJsonMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_USERDATA_RESPONSE, jsonString );
                    break;

                case FAILED:
                    Amazon.log("onUserDataResponse INIT FAILED");
                    // FAILED and NOT_SUPPORTED use the same method constant and differ only in
                    // text: a fixed string here, Amazon.BILLING_NOT_RUNNING_ERROR below.
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_USERDATA_RESPONSE_FAILED, "ERROR INIT_FAILED" );
                    break;

                case NOT_SUPPORTED:
                    Amazon.log("onUserDataResponse INIT NOT_SUPPORTED");
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_USERDATA_RESPONSE_FAILED, Amazon.BILLING_NOT_RUNNING_ERROR );
                    break;
            }

            // Measured after the message is sent, so the interval includes that send; the catch
            // path skips this step.
            long timeInterval = System.currentTimeMillis() - AmazonIABPlugin.TimeGetUserData;
            Amazon.log("PurchasingService.getUserData DONE in TIME=" + timeInterval + "ms.");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e( TAG, "onGetUserDataResponse FATAL error with exception " + ex.getMessage() );

            // getMessage may return null, in which case the text reads "Error: null".
            Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_USERDATA_RESPONSE_FAILED, "Error: " + ex.getMessage() );
        }

    }

    /**
     * Handles the reply to a product data request; only SUCCESSFUL with at least one product
     * yields a JSON message.
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        try
        {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Amazon.log( "onProductDataResponse: RequestStatus (" + status + ")" );

            switch ( status )
            {
                case SUCCESSFUL:
                    Amazon.log("onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                    // Unavailable SKUs are only counted in the log; they are not passed on.
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    Amazon.log("onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
                    final Map<String, Product> productData = response.getProductData();

                    // A successful reply with a null or empty map is reported under the same
                    // failure method as FAILED.
                    if ( productData == null || productData.size() == 0 )
                    {
                        //no SKUs returned, report a failure
                        Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED,  "ERROR NO_SKUS founded!"  );
                    }else
                    {
                        StringBuffer jsonBuff = new StringBuffer();
                        jsonBuff.append("{\"skus\":[");
                        // Products are written in the map's key set iteration order; for title
                        // Gem, price $0.99 and sku gem1, an entry reads
                        // {"title":"Gem","price":"$0.99","sku":"gem1"}.
                        for ( final String key : productData.keySet() )
                        {
                            final Product product = productData.get( key );
                            Amazon.log( String.format( "Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                    product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(),
                                    product.getDescription() ) );

                            jsonBuff.append( "{\"title\":\"" + product.getTitle() +
                                    "\",\"price\":\""+product.getPrice()+"\",\"sku\":\""+product.getSku()+"\"}," );
                        }
                        jsonBuff.append("]}");

                        Util.sendJsonMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE, jsonBuff.toString() );
                    }
                    break;

                case FAILED:
                    Amazon.log("onProductDataResponse: failed, should retry request");
                    // FAILED and NOT_SUPPORTED send the same method with the status name, for
                    // example "ERROR FAILED".
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, "ERROR " +  status );
                    break;
                case NOT_SUPPORTED:
                    Amazon.log("onProductDataResponse: failed, should retry request");
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, "ERROR " +  status );
                    break;
            }

            // The start time comes from a static field in AmazonIABPlugin, and the interval is
            // only logged.
            long timeInterval = System.currentTimeMillis() - AmazonIABPlugin.TimeGetProductData;
            Amazon.log("PurchasingService.getProductData DONE in TIME=" + timeInterval + "ms.");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e( TAG, "onProductDataResponse FATAL error with exception " + ex.getMessage() );

            Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PRODUCTDATA_RESPONSE_FAILED, "Error: " + ex.getMessage() );
        }

    }


    /**
     * Handles the reply to a purchase updates request; an empty receipt list is sent under the
     * cancelled method rather than the failure one.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {
        try
        {
            // This log line reads the user id without a null check, so a null user data object
            // throws here and reaches the catch block.
            Amazon.log("onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                    + ") userId (" + response.getUserData().getUserId() + ")");
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            String jsonString = "";
            switch ( status )
            {
                case SUCCESSFUL:
                    if ( response.getReceipts().size() == 0 )
                    {
                        Amazon.log( "No unfinished purchases" );
                        Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_CANCELLED,
                                "No unfinished purchases" );
                    } else {
                        // only the first receipt is reported; hasmore tells whether others remain
                        final Receipt r = response.getReceipts().get( 0 );

                        Amazon.log( r.toString() );
                        // hasmore is true when this response holds more than one receipt or
                        // response.hasMore() is true; for example, two receipts with hasMore()
                        // false still give true.
                        jsonString = getJsonFromReceipt(
                                r,
                                (response.getUserData() != null ? response.getUserData().getUserId() : ""),
                                (response.getUserData() != null ? response.getUserData().getMarketplace() : ""),
                                response.getReceipts().size() > 1 || response.hasMore() );
                        Util.sendJsonMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE, jsonString );
                    }
                    break;

                case FAILED:
                    Amazon.log( "onPurchaseUpdatesResponse: failed, should retry request" );
                    // Both failure statuses send the same method with text such as "ERROR
                    // NOT_SUPPORTED".
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, "ERROR " +  status );
                    break;
                case NOT_SUPPORTED:
                    Amazon.log( "onPurchaseUpdatesResponse: failed, should retry request" );
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, "ERROR " +  status );
                    break;
            }

            long timeInterval = System.currentTimeMillis() - AmazonIABPlugin.TimeGetPurchaseUpdates;
            Amazon.log("onPurchaseUpdatesResponse DONE in TIME=" + timeInterval + "ms.");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e( TAG, "onPurchaseUpdatesResponse FATAL error with exception " + ex.getMessage() );

            Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASEUPDATES_RESPONSE_FAILED, "Error: " + ex.getMessage() );
        }

    }


    /**
     * Handles the reply to a single purchase; on success the receipt JSON is built with hasmore
     * false.
     */
    @Override
    public void onPurchaseResponse( final PurchaseResponse response )
    {
        try {
            // The request id, user data and status are read before the switch, so a null request
            // id or user data throws here and is reported as a purchase failure.
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            Amazon.log( "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status
                    + ")" );

            String jsonString = "";

            // One receipt variable serves both the success branch and the shared failure branch
            // below.
            Receipt r;
            switch (status) {
                case SUCCESSFUL:
                    r = response.getReceipt();
                    Amazon.log( "onPurchaseResponse: receipt json:" + r.toJSON() );
                    jsonString = getJsonFromReceipt( r,
                            (response.getUserData() != null ? response.getUserData().getUserId() : ""),
                            (response.getUserData() != null ? response.getUserData().getMarketplace() : ""),
                            false );

                    Util.sendJsonMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE, jsonString );
                    break;

                // ALREADY_PURCHASED and INVALID_SKU each send a fixed text under the failure
                // method.
                case ALREADY_PURCHASED:
                    Amazon.log( "onPurchaseResponse: already purchased, should never get here for a consumable." );
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, "Error:  ALREADY_PURCHASED" );
                    break;

                case INVALID_SKU:
                    Amazon.log( "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already." );
                    Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, "Error:  INVALID_SKU" );
                    break;

                // For FAILED or NOT_SUPPORTED, a missing receipt is reported as a cancellation:
                // FAILED with no receipt sends "User canceled purchase" under the cancelled
                // method, and with a receipt it sends "Error: FAILED" under the failure method.
                case FAILED:
                case NOT_SUPPORTED:
                    Amazon.log( "onPurchaseResponse: purchase FAILED: " + response.toString() );
                    r = response.getReceipt();
                    if ( r == null ) {
                        Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_CANCELLED, "User canceled purchase" );
                    } else {
                        Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, "Error: " + status );
                    }
                    break;
            }


            // As in the other handlers, the elapsed time is logged only when no exception was
            // thrown.
            long timeInterval = System.currentTimeMillis() - AmazonIABPlugin.TimePurchase;
            Amazon.log("onPurchaseResponse DONE in TIME=" + timeInterval + "ms.");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e( TAG, "onPurchaseResponse FATAL error with exception " + ex.getMessage() );

            Util.sendDataMessage( Amazon.STORE_SECTION_NAME, Amazon.ON_PURCHASE_RESPONSE_FAILED, "Error: " + ex.getMessage() );
        }

    }


    /**
     * Builds the receipt JSON by concatenation, and every value is quoted except hasmore, which is
     * a bare true or false. For receipt r1, sku gem1, user u1, market US and hasMore false, it
     * gives
     * {"receiptid":"r1","sku":"gem1","purchasedate":"D","userid":"u1","market":"US","hasmore":false},
     * where D is the purchase date's toString text. A null purchase date throws, and the calling
     * handler's catch turns that into a failure message.
     */
    private String getJsonFromReceipt(final Receipt r, final String userId, String market, final boolean hasMore)
    {
        return "{\"receiptid\":\"" + r.getReceiptId() +
                "\",\"sku\":\""+r.getSku()+
                "\",\"purchasedate\":\""+r.getPurchaseDate().toString()+
                "\",\"userid\":\""+userId+"\",\"market\":\""+market+
                "\",\"hasmore\":"+hasMore+"}";
    }
}
