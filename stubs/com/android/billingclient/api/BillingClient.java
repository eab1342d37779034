/* Stand-in for Google Play Billing's BillingClient (the Play Store is not served here): a local
 * store. Products come from store-catalogue.json on the class path; purchases are kept in memory for
 * the process. The buyer never pays: a launched flow ends USER_CANCELED, unless test code sets
 * paidForTests (a PURCHASED purchase) or pendingForTests (a PENDING purchase, no update sent).
 * unavailableForTests makes setup answer BILLING_UNAVAILABLE. Every answer is posted on the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike Google's client, this one has no acknowledgePurchase, so each purchase it makes keeps
 * acknowledged false and is never refunded for that.
 */
public class BillingClient {
    public static boolean paidForTests = false;
    public static boolean pendingForTests = false;
    public static boolean unavailableForTests = false;

    /**
     * The real set has further codes that this stub leaves out, such as FEATURE_NOT_SUPPORTED
     * (-2), ITEM_UNAVAILABLE (4) and DEVELOPER_ERROR (5).
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * SUBS is missing here; for any type but INAPP the SKU query answers OK with an empty list and
     * the purchase query answers with no purchases.
     */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final String TAG = "BillingClient";
    /**
     * Purchases live in this static map, shared by every client in the process and gone when it
     * ends, unlike Play, which keeps them with the account.
     */
    private static final Map<String, Purchase> PURCHASES = new LinkedHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(context, listener);
        }
    }

    /**
     * The stub never calls onBillingServiceDisconnected; the connection drops only through
     * endConnection, while Google's client reports a lost service there.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            if (unavailableForTests) {
                Log.w(TAG, "setup: billing unavailable");
                stateListener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                return;
            }
            connected = true;
            Log.i(TAG, "connected for " + context.getPackageName());
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
        Log.i(TAG, "connection ended");
    }

    public boolean isReady() {
        return connected;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = catalogue();
            for (String sku : new LinkedHashSet<>(params.getSkusList())) {
                for (int i = 0; i < catalogue.length() && SkuType.INAPP.equals(params.getSkuType()); i++) {
                    JSONObject p = catalogue.getJSONObject(i);
                    if (p.getString("sku").equals(sku)) found.add(new SkuDetails(new JSONObject()
                            .put("productId", sku)
                            .put("type", SkuType.INAPP)
                            .put("title", p.getString("title"))
                            .put("description", p.getString("description"))
                            .put("price", p.getString("price"))
                            .put("price_amount_micros", p.getLong("priceMicros"))
                            .put("price_currency_code", p.getString("currency"))
                            .toString()));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "catalogue unreadable", e);
            post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.ERROR, e.getMessage()), null));
            return;
        }
        Log.i(TAG, "sku details: asked " + params.getSkusList() + ", found " + found.size());
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return disconnected();
        String sku = params.skuDetails.getSku();
        for (Purchase owned : PURCHASES.values()) {
            if (owned.getProducts().get(0).equals(sku)) {
                BillingResult r = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + sku);
                post(() -> listener.onPurchasesUpdated(r, null));
                return r;
            }
        }
        if (paidForTests || pendingForTests) {
            Purchase purchase = newPurchase(sku, params.obfuscatedAccountId, !paidForTests);
            PURCHASES.put(purchase.getPurchaseToken(), purchase);
            Log.i(TAG, "purchase kept: " + purchase.getOriginalJson());
            if (paidForTests) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
            }
        } else {
            Log.i(TAG, "buyer left the flow for " + sku + " without paying");
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase of " + sku), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        BillingResult r;
        if (!connected) r = disconnected();
        else if (PURCHASES.remove(token) != null) r = result(BillingResponseCode.OK, "");
        else r = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase owned with token " + token);
        Log.i(TAG, "consume " + token + ": " + r.getResponseCode());
        post(() -> responseListener.onConsumeResponse(r, token));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        if (connected && SkuType.INAPP.equals(params.productType)) purchases.addAll(PURCHASES.values());
        BillingResult r = connected ? result(BillingResponseCode.OK, "") : disconnected();
        post(() -> responseListener.onQueryPurchasesResponse(r, purchases));
    }

    private Purchase newPurchase(String sku, String accountId, boolean pending) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", pending ? Purchase.STATE_PENDING : Purchase.STATE_PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            // The signature is an unkeyed SHA-256 digest of the JSON in Base64, not one made with
            // the app's license key, so Play signature verification would reject it.
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray catalogue() throws JSONException {
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("store-catalogue.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new JSONException("store-catalogue.json: " + e.getMessage());
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
