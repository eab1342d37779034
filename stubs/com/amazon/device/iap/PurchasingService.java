/* Stand-in for Amazon Appstore IAP's PurchasingService (the Appstore is not served here): a local
 * store. Products come from store-catalogue.json on the class path; the user id is a UUID made once
 * per install and kept in SharedPreferences, the marketplace is the device locale's country; receipts
 * are kept in memory for the process until fulfilled. The buyer never pays: a purchase of a known sku
 * answers FAILED with no receipt, unless test code sets paidForTests. Every answer reaches the
 * registered listener on the main looper. */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /**
     * Fixed at true in this stub, whereas Amazon's service sets it at runtime from the mode the
     * app is running in.
     */
    public static final boolean IS_SANDBOX_MODE = true;
    public static boolean paidForTests = false;

    private static final String TAG = "PurchasingService";
    private static final String PREFS = "com.amazon.device.iap";
    private static final String USER_ID = "user_id";
    private static final Map<String, Receipt> RECEIPTS = new LinkedHashMap<>();
    private static final Set<String> FULFILLED = new HashSet<>();

    private static Context context;
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context appContext, PurchasingListener purchasingListener) {
        context = appContext.getApplicationContext();
        listener = purchasingListener;
        Log.i(TAG, "listener registered for " + context.getPackageName());
    }

    public static RequestId getUserData() {
        PurchasingListener l = listener();
        RequestId id = new RequestId();
        UserDataResponse response = new UserDataResponse(id.toString(), UserDataResponse.RequestStatus.SUCCESSFUL, userData());
        post(() -> l.onUserDataResponse(response));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        PurchasingListener l = listener();
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            Product product = product(sku);
            if (product != null) found.put(sku, product);
            else unavailable.add(sku);
        }
        Log.i(TAG, "product data: " + found.keySet() + ", unavailable " + unavailable);
        ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
        post(() -> l.onProductDataResponse(response));
        // This id is fresh and does not appear in the response, unlike Amazon's service, whose
        // response carries the id of its request.
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        PurchasingListener l = listener();
        RequestId id = new RequestId();
        Product product = product(sku);
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() == ProductType.ENTITLED && owned(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!paidForTests) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date());
            RECEIPTS.put(receipt.getReceiptId(), receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        Log.i(TAG, "purchase " + sku + ": " + status);
        PurchaseResponse response = new PurchaseResponse(id, userData(), receipt, status);
        post(() -> l.onPurchaseResponse(response));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        PurchasingListener l = listener();
        RequestId id = new RequestId();
        List<Receipt> owed = new ArrayList<>();
        for (Receipt r : RECEIPTS.values()) {
            if (!FULFILLED.contains(r.getReceiptId())) owed.add(r);
        }
        Log.i(TAG, "purchase updates (reset " + reset + "): " + owed.size() + " unfulfilled");
        // reset is only logged here; every call returns all unfulfilled receipts with hasMore
        // false, whereas Amazon's service returns only changes since the last call when reset is
        // false.
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData(), owed, false);
        post(() -> l.onPurchaseUpdatesResponse(response));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (!RECEIPTS.containsKey(receiptId)) {
            Log.w(TAG, "notifyFulfillment: no receipt " + receiptId);
            return;
        }
        if (fulfillmentResult == FulfillmentResult.FULFILLED) FULFILLED.add(receiptId);
        Log.i(TAG, "receipt " + receiptId + " " + fulfillmentResult);
    }

    private static boolean owned(String sku) {
        for (Receipt r : RECEIPTS.values()) {
            if (r.getSku().equals(sku)) return true;
        }
        return false;
    }

    private static Product product(String sku) {
        try (InputStream in = PurchasingService.class.getClassLoader().getResourceAsStream("store-catalogue.json")) {
            JSONArray catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject p = catalogue.getJSONObject(i);
                if (p.getString("sku").equals(sku)) {
                    return new Product(sku, ProductType.valueOf(p.getString("type")), p.getString("description"), p.getString("price"), p.getString("title"));
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store-catalogue.json unreadable", e);
        }
    }

    private static UserData userData() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID, userId).commit();
        }
        return new UserData(userId, context.getResources().getConfiguration().getLocales().get(0).getCountry());
    }

    private static PurchasingListener listener() {
        if (listener == null) throw new IllegalStateException("You must register a PurchasingListener before invoking this operation");
        return listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
