/*
 * Exercises AmazonIABPlugin against PurchasingService and reads every answer the plugin sends to
 * Unity from the log. Each test first builds the game activity so the plugin finds
 * UnityPlayer.currentActivity, then calls init, after which the plugin's listener is registered;
 * buys, inventory queries and consumes follow. PurchasingService.paidForTests decides whether a
 * purchase is paid or cancelled, and the After method resets it along with the logging flag and
 * the activity. Each bought receipt is consumed so the owed-purchase list is what the next step
 * expects.
 */
package com.galrotix.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.amazon.store.AmazonPurchasingListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonIABPluginTest {
    private static final String SMALL = "com.galrotix.gems.small", MEDIUM = "com.galrotix.gems.medium";
    /**
     * instance() returns one shared plugin, so whatever it keeps carries across every call within
     * a test.
     */
    private final AmazonIABPlugin plugin = AmazonIABPlugin.instance();

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
    }

    @After
    public void reset() {
        PurchasingService.paidForTests = false;
        Amazon.DEBUG = false;
        UnityPlayer.currentActivity = null;
    }

    /** Runs call, lets the main looper answer, and returns the one message Unity received. */
    private static String sent(Runnable call) {
        // Clearing first keeps messages from earlier calls out of the count.
        ShadowLog.clear();
        call.run();
        ShadowLooper.idleMainLooper();
        List<String> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The prefix "UnityPluginBridge.Perform " is 26 characters long, so substring(26)
            // leaves just the JSON message.
            if (item.msg.startsWith("UnityPluginBridge.Perform ")) got.add(item.msg.substring(26));
        }
        // The list itself is the failure message, so a stray or missing answer shows what did
        // arrive.
        assertEquals(got.toString(), 1, got.size());
        return got.get(0);
    }

    /**
     * Builds the shape of a plain-text answer; for example data("OnConsume", "r1") gives
     * {"section":"amazoniap","method":"OnConsume","data":{"data":"r1"}}.
     */
    private static String data(String method, String text) {
        return "{\"section\":\"amazoniap\",\"method\":\"" + method + "\",\"data\":{\"data\":\"" + text + "\"}}";
    }

    private static JSONObject json(String msg, String method) throws Exception {
        JSONObject o = new JSONObject(msg);
        assertEquals(method, o.getString("method"));
        return o.getJSONObject("data");
    }

    private String init() throws Exception {
        // A one-element array lets the lambda hand init's return code out, since a lambda cannot
        // assign a local variable.
        int[] rc = new int[1];
        String uid = json(sent(() -> rc[0] = plugin.init()), "OnUserDataResponse").getString("uid");
        assertEquals(0, rc[0]);
        return uid;
    }

    private String buy(String sku) throws Exception {
        // Needs paidForTests set; the response carries the bought sku and the receipt id that
        // consume later takes.
        JSONObject r = json(sent(() -> plugin.purchaseProduct(sku, "payload")), "OnPurchaseResponse");
        assertEquals(sku, r.getString("sku"));
        return r.getString("receiptid");
    }

    private void consume(String receiptId) {
        assertEquals(data("OnConsume", receiptId), sent(() -> plugin.consumeProduct(receiptId)));
    }

    @Test
    public void initAsksForTheKeptUserAndMarketplace() throws Exception {
        plugin.enableLogging(true);
        String msg = sent(() -> assertEquals(0, plugin.init()));
        // The uid is 36 hex digits and hyphens, the shape of a UUID string, and the marketplace is
        // US.
        assertTrue(msg, msg.matches("\\{\"section\":\"amazoniap\",\"method\":\"OnUserDataResponse\","
                + "\"data\":\\{\"uid\":\"[-0-9a-f]{36}\",\"country\":\"US\"}}"));
        assertTrue(ShadowLog.getLogsForTag("amazoniap").stream().anyMatch(i -> i.msg.equals("AmazonIABPlugin.init()")));
        // A second init sends the very same message, so the user id is kept rather than made anew.
        assertEquals(msg, sent(() -> plugin.init()));

        UnityPlayer.currentActivity = null;
        // With no Unity activity init gives up with -1.
        assertEquals(-1, plugin.init());
    }

    @Test
    public void queryInventoryListsTheKnownProducts() throws Exception {
        init();
        // Four entries go in, one unknown and one repeated; the answer lists two products, so the
        // unknown SKU is dropped and the repeat appears once.
        String msg = sent(() -> plugin.queryInventory(new Object[] {SMALL, "no.such.product", SMALL, "com.galrotix.no_ads"}));
        assertTrue(msg, msg.startsWith("{\"section\":\"amazoniap\",\"method\":\"OnProductDataResponse\",\"data\":{\"skus\":["));
        assertTrue(msg, msg.contains("{\"title\":\"Pouch of Gems\",\"price\":\"$0.99\",\"sku\":\"com.galrotix.gems.small\"}"));
        assertTrue(msg, msg.contains("{\"title\":\"Remove Ads\",\"price\":\"$2.99\",\"sku\":\"com.galrotix.no_ads\"}"));
        // Splitting on "sku" yields one piece more than there are matches, so two products give 3
        // - 1 = 2; the key "skus" does not match because its closing quote follows the s.
        assertEquals(msg, 2, msg.split("\"sku\"").length - 1);

        assertEquals(data("OnProductDataResponseFailed", "ERROR NO_SKUS founded!"),
                sent(() -> plugin.queryInventory(new Object[] {"no.such.product"})));
        plugin.enableLogging(true); // the list is checked before it is logged
        // A null list is answered with BILLING_NO_SKUS_ERROR rather than throwing.
        assertEquals(data("OnProductDataResponseFailed", Amazon.BILLING_NO_SKUS_ERROR), sent(() -> plugin.queryInventory(null)));

        UnityPlayer.currentActivity = null;
        ShadowLog.clear();
        // With no activity the plugin logs under the amazoniap tag that the Unity activity is
        // null.
        plugin.queryInventory(new Object[] {SMALL});
        assertTrue(ShadowLog.getLogsForTag("amazoniap").stream().anyMatch(i -> i.msg.equals("Unity Activity is null")));
    }

    @Test
    public void purchaseIsCancelledUnpaidAndReceiptedWhenPaid() throws Exception {
        String uid = init();
        // paidForTests is still false here, so a known SKU comes back as a cancel and an unknown
        // one as a failed purchase.
        assertEquals(data("OnPurchaseResponseCancel", "User canceled purchase"), sent(() -> plugin.purchaseProduct(SMALL, "p")));
        assertEquals(data("OnPurchaseResponseFailed", "Error:  INVALID_SKU"), sent(() -> plugin.purchaseProduct("no.such.product", "p")));

        PurchasingService.paidForTests = true;
        JSONObject r = json(sent(() -> plugin.purchaseProduct(MEDIUM, "p")), "OnPurchaseResponse");
        assertEquals(MEDIUM, r.getString("sku"));
        assertTrue(r.getString("receiptid").matches("[-0-9a-f]{36}"));
        // The date has the form of java.util.Date.toString: weekday, month, two-digit day, time,
        // zone and year.
        assertTrue(r.getString("purchasedate").matches("\\w{3} \\w{3} \\d{2} [\\d:]{8} .+ \\d{4}"));
        assertEquals(uid, r.getString("userid"));
        assertEquals("US", r.getString("market"));
        // Only one receipt is owed, so hasmore is false.
        assertEquals(false, r.getBoolean("hasmore"));
        consume(r.getString("receiptid"));
    }

    @Test
    public void consumedReceiptNoLongerComesBack() throws Exception {
        init();
        PurchasingService.paidForTests = true;
        String receipt = buy(SMALL);
        consume(receipt);
        // Once consumed, the receipt is gone and queryPurchases answers with the cancel message.
        assertEquals(data("OnPurchaseUpdatesResponseCancel", "No unfinished purchases"), sent(plugin::queryPurchases));
    }

    @Test
    public void queryPurchasesReportsTheFirstOwedReceipt() throws Exception {
        String uid = init();
        assertEquals(data("OnPurchaseUpdatesResponseCancel", "No unfinished purchases"), sent(plugin::queryPurchases));

        PurchasingService.paidForTests = true;
        String first = buy(SMALL), second = buy(MEDIUM);
        // With two unconsumed receipts the first one bought is reported, and hasmore says another
        // is waiting; only after it is consumed does the second come up.
        JSONObject r = json(sent(plugin::queryPurchases), "OnPurchaseUpdatesResponse");
        assertEquals(first, r.getString("receiptid"));
        assertEquals(SMALL, r.getString("sku"));
        assertEquals(uid, r.getString("userid"));
        assertEquals(true, r.getBoolean("hasmore"));
        consume(first);
        r = json(sent(plugin::queryPurchases), "OnPurchaseUpdatesResponse");
        assertEquals(second, r.getString("receiptid"));
        assertEquals(false, r.getBoolean("hasmore"));
        consume(second);
    }

    @Test
    public void failedAndNotSupportedAnswersReachUnityAsFailures() throws Exception {
        init();
        // Reads the listener held in PurchasingService's private static field, so responses with
        // any status can be fed to it directly; the assertion checks that init registered the
        // plugin's AmazonPurchasingListener.
        Field registered = PurchasingService.class.getDeclaredField("listener");
        registered.setAccessible(true);
        PurchasingListener l = (PurchasingListener) registered.get(null);
        assertTrue(l instanceof AmazonPurchasingListener);
        UserData user = new UserData("user", "US");
        Receipt receipt = new Receipt("receipt", SMALL, ProductType.CONSUMABLE, new Date());

        // A FAILED user-data answer becomes ERROR INIT_FAILED, while NOT_SUPPORTED maps to
        // BILLING_NOT_RUNNING_ERROR.
        assertEquals(data("OnUserDataResponseFailed", "ERROR INIT_FAILED"),
                sent(() -> l.onUserDataResponse(new UserDataResponse("1", UserDataResponse.RequestStatus.FAILED, null))));
        assertEquals(data("OnUserDataResponseFailed", Amazon.BILLING_NOT_RUNNING_ERROR),
                sent(() -> l.onUserDataResponse(new UserDataResponse("2", UserDataResponse.RequestStatus.NOT_SUPPORTED, null))));
        for (ProductDataResponse.RequestStatus s : new ProductDataResponse.RequestStatus[] {
                ProductDataResponse.RequestStatus.FAILED, ProductDataResponse.RequestStatus.NOT_SUPPORTED}) {
            // Each failing status is reported as ERROR followed by the status name, for example
            // ERROR FAILED.
            assertEquals(data("OnProductDataResponseFailed", "ERROR " + s),
                    sent(() -> l.onProductDataResponse(new ProductDataResponse(s, null, null))));
        }
        for (PurchaseUpdatesResponse.RequestStatus s : new PurchaseUpdatesResponse.RequestStatus[] {
                PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED}) {
            assertEquals(data("OnPurchaseUpdatesResponseFailed", "ERROR " + s),
                    sent(() -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(new RequestId(), s, user, null, false))));
        }
        // With no receipt a NOT_SUPPORTED purchase is reported as a user cancel; the loop below
        // shows that with a receipt the same status is a failure.
        assertEquals(data("OnPurchaseResponseCancel", "User canceled purchase"), sent(() -> l.onPurchaseResponse(
                new PurchaseResponse(new RequestId(), user, null, PurchaseResponse.RequestStatus.NOT_SUPPORTED))));
        for (PurchaseResponse.RequestStatus s : new PurchaseResponse.RequestStatus[] {
                PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.NOT_SUPPORTED}) {
            assertEquals(data("OnPurchaseResponseFailed", "Error: " + s),
                    sent(() -> l.onPurchaseResponse(new PurchaseResponse(new RequestId(), user, receipt, s))));
        }
    }
}
