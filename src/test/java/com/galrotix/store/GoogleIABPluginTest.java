/*
 * Robolectric tests for GoogleIABPlugin working against BillingClient: inventory queries,
 * purchases that are paid, unpaid or pending, consumption, the rotating purchase query, destroy,
 * and store info read off the main thread. Every answer to Unity is read back from log tag Unity,
 * where lines starting with UnityPluginBridge.Perform carry the JSON envelope; last() returns the
 * latest one and json() checks its method and returns its data. Static switches on BillingClient
 * choose the store outcome (paid, pending, unavailable) and are cleared in tearDown. setUp resets
 * the plugin singleton, its counter and the owned purchases through reflection before building the
 * activity and calling init, so tests do not see each other's purchases.
 */
package com.galrotix.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleIABPluginTest {
    /**
     * The two SKUs the test store knows by these ids; the large SKU is used inline and
     * no.such.product is one it does not know.
     */
    private static final String SMALL = "com.galrotix.gems.small", MEDIUM = "com.galrotix.gems.medium";
    /**
     * Prefix of the failures reported once the billing connection is gone or unavailable; the
     * response code and message are appended after it.
     */
    private static final String NOT_RUNNING = "Billing service is not running BILLING_ERROR_CODE: ";
    private ActivityController<GalrotixUnityPlayerActivity> game;
    private GoogleIABPlugin iab;

    /**
     * Opens a private or static field for reflection, so setUp can reset state that lives for the
     * whole JVM.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // The singleton, its rotation counter and the stand-in's purchases live for the JVM.
        field(GoogleIABPlugin.class, "_instance").set(null, null);
        field(GoogleIABPlugin.class, "nextCounter").set(null, 0);
        ((Map<?, ?>) field(BillingClient.class, "PURCHASES").get(null)).clear();
        // The activity controller is kept so tests can pause and resume it to trigger the plugin's
        // resume check.
        game = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup();
        UnityPlayer.currentActivity = game.get();
        iab = GoogleIABPlugin.instance();
        assertEquals(0, iab.init());
    }

    @After
    public void tearDown() {
        // All three store switches are static and must be cleared, or a paid or unavailable
        // outcome would leak into the next test.
        BillingClient.paidForTests = BillingClient.pendingForTests = BillingClient.unavailableForTests = false;
        // DEBUG is also static; enableLogging in one test would otherwise keep logging on for the
        // rest.
        BillingConstants.DEBUG = false;
        UnityPlayer.currentActivity = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // 26 is the length of "UnityPluginBridge.Perform " with its trailing space, so only
            // the JSON envelope is kept.
            if (item.msg.startsWith("UnityPluginBridge.Perform ")) out.add(item.msg.substring(26));
        }
        return out;
    }

    private static String last() {
        List<String> s = sent();
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    /**
     * Builds the exact envelope sent for a plain text result, where data wraps another object
     * whose data field is the text.
     */
    private static String data(String method, String text) {
        return "{\"section\":\"googleiap\",\"method\":\"" + method + "\",\"data\":{\"data\":\"" + text + "\"}}";
    }

    private static JSONObject json(String method) throws Exception {
        JSONObject msg = new JSONObject(last());
        // The full message is the assertion text, so a wrong method shows what actually arrived.
        assertEquals(last(), method, msg.getString("method"));
        return msg.getJSONObject("data");
    }

    /**
     * Querying is asynchronous, so the main looper is idled before reading the answer.
     */
    private void query(Object... skus) {
        iab.queryInventory(skus);
        idle();
    }

    /**
     * Turns on paid purchases, buys, and returns the purchase token from the OnPurchaseResponse
     * the purchase produced; the paid switch stays on until tearDown.
     */
    private String buyPaid(String sku, String account) throws Exception {
        BillingClient.paidForTests = true;
        iab.purchaseProduct(sku, account);
        idle();
        return json("OnPurchaseResponse").getString("token");
    }

    @Test
    public void initAndQueryInventory() {
        // Without an activity init returns BILLING_MANAGER_NOT_INITIALIZED; restoring the activity
        // makes it return 0 again.
        UnityPlayer.currentActivity = null;
        assertEquals(GoogleIABPlugin.BILLING_MANAGER_NOT_INITIALIZED, iab.init());
        UnityPlayer.currentActivity = game.get();
        assertEquals(0, iab.init());

        // The unknown SKU in the middle is left out of the answer while the two known ones are
        // listed with title, price, price in micros and currency.
        query(SMALL, "no.such.product", "com.galrotix.gems.large");
        String msg = last();
        assertTrue(msg, msg.startsWith("{\"section\":\"googleiap\",\"method\":\"OnProductDataResponse\",\"data\":{\"skus\":[{"));
        assertTrue(msg, msg.contains("{\"title\":\"Pouch of Gems\",\"price\":\"$0.99\",\"sku\":\"" + SMALL
                + "\",\"pricemicros\":990000,\"currency\":\"USD\"}"));
        assertTrue(msg, msg.contains("\"sku\":\"com.galrotix.gems.large\",\"pricemicros\":9990000"));
        assertFalse(msg, msg.contains("no.such.product"));

        // A query whose SKUs are all unknown fails with this message instead of returning an empty
        // list.
        query("no.such.product");
        assertEquals(data("OnProductDataResponseFailed", "ERROR NO_SKUS founded!"), last());
    }

    @Test
    public void noSkusFailAndLoggingCanBeTurnedOn() {
        String noSkus = data("OnProductDataResponseFailed", BillingConstants.BILLING_NO_SKUS_ERROR);
        // An empty query fails at once with BILLING_NO_SKUS_ERROR, and with logging off init
        // writes nothing to the GoogleIAP tag.
        query();
        assertEquals(noSkus, last());
        assertTrue(ShadowLog.getLogsForTag("GoogleIAP").stream().noneMatch(i -> i.msg.contains("GoogleIABPlugin.init()")));

        iab.enableLogging(true);
        // A null SKU array gets the same failure without needing the looper; after
        // enableLogging(true), init logs its own name.
        iab.queryInventory(null);
        assertEquals(List.of(noSkus, noSkus), sent());
        iab.init();
        assertTrue(ShadowLog.getLogsForTag("GoogleIAP").stream().anyMatch(i -> i.msg.equals("GoogleIABPlugin.init()")));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnqueriedSkuFails() {
        query(SMALL);
        // Without the paid switch the store reports the purchase as cancelled by the user.
        iab.purchaseProduct(SMALL, "acct-1");
        idle();
        assertEquals(data("OnPurchaseResponseCancel", "User canceled purchase"), last());

        // MEDIUM was never queried, so no SkuDetails exist for it and the failure comes back at
        // once, before any idle.
        iab.purchaseProduct(MEDIUM, "acct-1");
        assertEquals(data("OnPurchaseResponseFailed", "SkuDetails not found for " + MEDIUM), last());

        // The update arrived, so the resume fallback stays silent.
        int count = sent().size();
        game.pause().resume();
        // 11 seconds is past the 10-second check after resume, and the count is unchanged because
        // a purchase update already arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(count, sent().size());
    }

    @Test
    public void paidPurchaseIsReported() throws Exception {
        query(SMALL);
        String token = buyPaid(SMALL, "acct-7");
        JSONObject p = json("OnPurchaseResponse");
        assertTrue(p.getString("receiptid").startsWith("GPA."));
        assertEquals(SMALL, p.getString("sku"));
        assertTrue(p.getLong("purchasedate") > 0);
        assertFalse(token.isEmpty() || p.getString("signature").isEmpty());
        // A paid purchase reports state 0, an empty developer payload and hasmore false when it is
        // the only purchase.
        assertEquals(0, p.getInt("state"));
        assertEquals("", p.getString("developerpayload"));
        assertEquals(game.get().getPackageName(), p.getString("packagename"));
        assertFalse(p.getBoolean("hasmore"));
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(i -> i.msg.contains(token) && i.msg.contains("\"obfuscatedAccountId\":\"acct-7\"")));
    }

    @Test
    public void resumeFallbackReportsPendingPurchaseOrCancels() throws Exception {
        // Setup's own resume starts a 10-second check; letting it run out first keeps it from
        // answering this test's purchase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the launch's own check
        query(SMALL, "com.galrotix.gems.large");
        BillingClient.pendingForTests = true;
        iab.purchaseProduct(SMALL, "acct-2");
        idle();
        int count = sent().size();
        game.pause().resume();
        // Nothing is sent at 9999 ms after resume, and the pending purchase is reported after one
        // more millisecond, so the check fires at exactly 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(count, sent().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        JSONObject p = json("OnPurchaseResponse");
        assertEquals(SMALL, p.getString("sku"));
        // The pending switch makes the purchase come back with state 4.
        assertEquals(4, p.getInt("state"));

        iab.purchaseProduct("com.galrotix.gems.large", "acct-2");
        idle();
        // Destroying the plugin before resuming leaves no billing client, so the check after 10
        // seconds cancels with "Billing client is null".
        iab.destroy();
        game.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(data("OnPurchaseResponseCancel", "Billing client is null"), last());
    }

    @Test
    public void consumeProduct() throws Exception {
        query(SMALL);
        String token = buyPaid(SMALL, "acct-3");
        iab.consumeProduct(token);
        idle();
        // A successful consume echoes the token, and the consumed purchase no longer shows up in
        // queryPurchases.
        assertEquals(data("OnConsume", token), last());
        iab.queryPurchases();
        idle();
        assertEquals(data("OnPurchaseUpdatesResponseCancel", "No unfinished and finishing purchases."), last());

        iab.consumeProduct(token);
        // The plugin remembers tokens it has scheduled for consumption, so a second consume of the
        // same token fails at once without reaching the store.
        assertEquals(data("OnConsumeFailed", "Token was already scheduled to be consumed"), last());
        iab.consumeProduct("");
        assertEquals(data("OnConsumeFailed", "PurchaseToken is empty or null"), last());
        iab.consumeProduct("no-such-token");
        idle();
        // An unknown token reaches the store, which answers with response code 8, and the failure
        // names the token twice.
        assertEquals(data("OnConsumeFailed", "PurchasingService.consumeProduct failed with responseCode=8 for purchaseToken="
                + "no-such-token No purchase owned with token no-such-token"), last());
    }

    @Test
    public void queryPurchasesRotatesAndSkipsTokensBeingConsumed() throws Exception {
        // With no purchases owned the query is cancelled rather than answered with an empty list.
        iab.queryPurchases();
        idle();
        assertEquals(data("OnPurchaseUpdatesResponseCancel", "No unfinished and finishing purchases."), last());

        query(SMALL, MEDIUM);
        // Two owned purchases: each queryPurchases reports one of them, SMALL first with hasmore
        // true, then MEDIUM, because nextCounter advances between calls.
        String small = buyPaid(SMALL, "acct-4"), medium = buyPaid(MEDIUM, "acct-4");
        iab.queryPurchases();
        idle();
        assertEquals(small, json("OnPurchaseUpdatesResponse").getString("token"));
        assertTrue(json("OnPurchaseUpdatesResponse").getBoolean("hasmore"));
        iab.queryPurchases();
        idle();
        assertEquals(medium, json("OnPurchaseUpdatesResponse").getString("token"));

        // A consume that cannot reach the store leaves its token scheduled, and the purchase owned.
        iab.init();
        BillingClient.unavailableForTests = true;
        iab.consumeProduct(small);
        idle();
        // The store returned response code 3 while unavailable, so the consume failed after the
        // token was already scheduled.
        assertEquals(data("OnConsumeFailed", NOT_RUNNING + "3 - Billing service unavailable on device."), last());
        BillingClient.unavailableForTests = false;
        iab.queryPurchases();
        idle();
        // SMALL is skipped as still scheduled for consumption, so the query reports MEDIUM even
        // though SMALL is still owned.
        assertEquals(medium, json("OnPurchaseUpdatesResponse").getString("token"));
    }

    @Test
    public void destroyEndsTheConnection() {
        query(SMALL);
        iab.destroy();
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(i -> i.msg.equals("connection ended")));
        query(SMALL);
        // After destroy the query path and the purchase path each report -1 with NOT_RUNNING, and
        // the two differ in the separator after the code.
        assertEquals(data("OnProductDataResponseFailed", NOT_RUNNING + "-1 - Billing service is initialized!"), last());
        iab.purchaseProduct(SMALL, "acct-5");
        assertEquals(data("OnPurchaseResponseFailed", NOT_RUNNING + "-1 Billing service is initialized!"), last());
    }

    /**
     * Runs getStoreInfo on a new thread while this thread pumps the main looper every 5 ms for up
     * to 10 seconds, since the call waits on work run there; the final get allows one more second.
     */
    private static String offMain(String sku) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> GoogleIABPlugin.instance().getStoreInfo(sku));
        new Thread(task).start();
        for (long end = System.currentTimeMillis() + 10000; !task.isDone() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void getStoreInfoOffTheMainThread() throws Exception {
        // With the fr-rFR locale, country comes from the device locale as FR while currency comes
        // from the SKU's price, USD.
        assertEquals("{\"currency\":\"USD\",\"country\":\"FR\"}", offMain(SMALL));
        assertNull(offMain("no.such.product"));
        // A null SKU gives null even when called on the main thread.
        assertNull(iab.getStoreInfo(null));
        iab.init();
        BillingClient.unavailableForTests = true;
        // Once the store is unavailable, store info is null for a SKU that was answered before.
        assertNull(offMain(SMALL));
    }
}
