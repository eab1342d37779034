/*
 * Robolectric tests for the two Util classes, com.galrotix.util and com.galrotix.amazon.util, that
 * the game calls through Unity: message envelopes, native dialogs and toasts, device and store
 * queries, storage sizes, sharing and email intents, stored preferences, quitting, forced crashes,
 * simulated input, and the fallbacks when no activity is set. Each test installs a fresh game
 * activity as UnityPlayer.currentActivity and clears the log. reset clears the activity and the
 * static DeeplinkHelper.scenario, which changes how getAndroidId and quit behave. Messages sent to
 * Unity are read back from log tag Unity after idling the main looper, and started intents from
 * the activity's shadow.
 */
package com.galrotix.util;

import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.runtime.DataResult;
import com.google.gson.*;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Both strings mix quotes, a backslash, braces, non-ASCII letters, a euro sign and control
     * characters; TRICKY also has HTML, and DATA ends in a tab and ok.
     */
    static final String TRICKY = "say \"hi\" \\ {x} ünï €\n<b>&", DATA = "say \"hi\" \\ {x} ünï €\n\tok";
    /**
     * Taken as the test object is built, before the activity exists, so it bounds getOnCreateTime
     * from below.
     */
    long beforeCreate = System.currentTimeMillis();
    Activity activity;
    Application app = RuntimeEnvironment.getApplication();
    String pkg = app.getPackageName();
    PackageManager pm = app.getPackageManager();

    @Before
    public void start() {
        activity = UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        // Clearing after setup drops the log lines that building the activity wrote, so received()
        // sees only what the test sends.
        ShadowLog.clear();
    }

    @After
    public void reset() {
        UnityPlayer.currentActivity = null;
        DeeplinkHelper.scenario = -1;
    }

    static List<String> logged(String tag, String prefix) {
        // Messages may be posted to the main looper, so it is idled before the log is read.
        ShadowLooper.idleMainLooper();
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).filter(m -> m.startsWith(prefix)).toList();
    }

    static List<String> received() {
        // 26 is the length of "UnityPluginBridge.Perform " with its trailing space, so only the
        // JSON envelope remains.
        return logged("Unity", "UnityPluginBridge.Perform ").stream().map(m -> m.substring(26)).toList();
    }

    static JsonObject parse(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    /**
     * Checks the five envelopes from one Util class in send order, then clears the log so the
     * second class is checked from a clean start.
     */
    static void checkEnvelopes() {
        List<String> got = received();
        assertEquals(5, got.size());
        assertEquals("{\"section\":\"util\",\"method\":\"M\",\"data\":{\"status\":3,\"message\":\"ok\"}}", got.get(0));
        assertEquals("{\"section\":\"util\",\"method\":\"J\",\"data\":{\"a\":[1]}}", got.get(1));
        JsonObject d = parse(got.get(2)).getAsJsonObject("data");
        // Parsing back the data from DataResult must return TRICKY unchanged and 7 as an int;
        // joining the two checks both in one assertion.
        assertEquals(TRICKY + 7, d.get("s").getAsString() + d.get("n").getAsInt());
        // sendDataMessage turns double quotes into single quotes and drops the braces, while the
        // backslash, newline and tab survive.
        assertEquals("say 'hi' \\ x ünï €\n\tok", parse(got.get(3)).getAsJsonObject("data").get("data").getAsString());
        // The newline and tab must be escaped in the JSON text, so no character below a space
        // appears in the raw message.
        assertTrue("JSON strings hold no raw control characters", got.get(3).chars().noneMatch(c -> c < ' '));
        JsonObject e = parse(got.get(4)).getAsJsonObject("error");
        // An error envelope carries the text as its message and type 4.
        assertEquals(TRICKY + 4, e.get("message").getAsString() + e.get("type").getAsInt());
        ShadowLog.clear();
    }

    @Test
    public void messagesReachUnityAndParseBackInBothCopies() {
        // The sorted map of a string and a number feeds DataResult in both classes, so both are
        // checked on the same input.
        SortedMap<String, Object> map = new TreeMap<>(Map.of("s", TRICKY, "n", 7));
        Util.sendMessage("util", "M", 3, "ok");
        Util.sendJsonMessage("util", "J", "{\"a\":[1]}");
        Util.sendJsonMessage("util", "D", new DataResult(map));
        Util.sendDataMessage("util", "S", DATA);
        Util.sendJsonErrorMessage("util", "E", TRICKY);
        checkEnvelopes();
        com.galrotix.amazon.util.Util.sendMessage("util", "M", 3, "ok");
        com.galrotix.amazon.util.Util.sendJsonMessage("util", "J", "{\"a\":[1]}");
        com.galrotix.amazon.util.Util.sendJsonMessage("util", "D", new com.galrotix.amazon.runtime.DataResult(map));
        com.galrotix.amazon.util.Util.sendDataMessage("util", "S", DATA);
        com.galrotix.amazon.util.Util.sendJsonErrorMessage("util", "E", TRICKY);
        checkEnvelopes();
    }

    @Test
    public void nativeDialogReportsEachButtonAndToastShows() {
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
        // Two passes, one per Util class, each clicking positive, neutral and negative in turn;
        // the reported buttonId is 0, 1 and 2 in that order.
        for (int copy = 0; copy < 2; copy++) for (int id = 0; id < 3; id++) {
            if (copy == 0) Util.showNativeDialog("Title", "Text", 1, "Yes", "Later", "No");
            else com.galrotix.amazon.util.Util.showNativeDialog("Title", "Text", 1, "Yes", "Later", "No");
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Title Text", shadowOf(d).getTitle() + " " + shadowOf(d).getMessage());
            d.getButton(buttons[id]).performClick();
            List<String> got = received();
            assertEquals("{\"section\":\"util\",\"method\":\"OnDialogClick\",\"data\":{\"buttonId\":" + id + "},\"error\":null}", got.get(got.size() - 1));
        }
        // An empty neutral label and a null negative label hide those buttons, leaving only the
        // positive one visible.
        Util.showNativeDialog("Only", "", -1, "OK", "", null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        for (int b : buttons) assertEquals(b == BUTTON_POSITIVE ? View.VISIBLE : View.GONE, d.getButton(b).getVisibility());
        Util.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        com.galrotix.amazon.util.Util.showToast("Saved too");
        assertEquals("Saved too", ShadowToast.getTextOfLatestToast());

        ShadowLog.clear();
        UnityPlayer.currentActivity = null;
        // With no activity, each class reports OnDialogError naming the null activity instead of
        // showing a dialog, so exactly two such messages arrive.
        Util.showNativeDialog("T", "M", 0, "OK", null, null);
        com.galrotix.amazon.util.Util.showNativeDialog("T", "M", 0, "OK", null, null);
        assertEquals(Collections.nCopies(2, "{\"section\":\"util\",\"method\":\"OnDialogError\",\"data\":null,\"error\":"
                + "{\"type\":4,\"message\":\"UnityPlayer.currentActivity is null\",\"statusCode\":0}}"), received());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceQueriesReadTheDeviceState() throws Exception {
        // The fr-rCA qualifier gives country CA, language fr and its three-letter code fra.
        assertEquals("CA fr fra", String.join(" ", Util.getCountry(), Util.getLanguage(), Util.getISO3Language()));
        app.sendStickyBroadcast(new Intent(ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        // The battery level is level over scale: 45 / 50 = 0.9.
        assertEquals(0.9f, Util.getBatteryLevel(), 1e-6f);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ni, "mTypeName", "MOBILE");
        ni.setSubtype(13, "LTE");
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(ni);
        // The connection type is the network's type name and the carrier data network its subtype
        // name; with no active network both are empty.
        assertEquals("MOBILE LTE", Util.getConnectionType() + " " + Util.getCarrierDataNetwork());
        cm.setActiveNetworkInfo(null);
        assertEquals("", Util.getConnectionType() + Util.getCarrierDataNetwork());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange F");
        assertEquals("Orange F", Util.getCarrierName());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Util.getAndroidId());
        DeeplinkHelper.scenario = 2;
        // With scenario 2 the id gets thirteen digits appended after the stored ANDROID_ID.
        assertTrue(Util.getAndroidId().matches("a1b2c3\\d{13}"));
        // The advertising id is read off the main thread; it must look like a UUID and stay the
        // same on a second call.
        String adId = CompletableFuture.supplyAsync(Util::getAdvertisingId).get();
        assertTrue(adId.matches("[0-9a-f-]{36}"));
        assertEquals(adId, CompletableFuture.supplyAsync(Util::getAdvertisingId).get());
        ShadowBuild.setBrand("b"); ShadowBuild.setFingerprint("f"); ShadowBuild.setModel("m");
        ShadowBuild.setManufacturer("mf"); ShadowBuild.setDevice("d"); ShadowBuild.setProduct("p");
        // Each Build value comes back as set, while the serial, never set, reads unknown.
        assertEquals("b f m mf d p unknown", String.join(" ", Util.getBuildBrand(), Util.getBuildFingerprint(),
                Util.getBuildModel(), Util.getBuildManufacturer(), Util.getBuildDevice(), Util.getBuildProduct(), Util.getBuildSerial()));
        assertFalse(Util.isDeviceRooted());
        shadowOf(pm).getInternalMutablePackageInfo(pkg).versionCode = 42;
        assertEquals(42, Util.getAppVersion(app));
        // 365 × 1.5 = 547.5 days after the epoch is about noon on 2 July 1971 in UTC, far enough
        // from a month edge that every time zone still gives 1971-07.
        assertEquals("1971-07", Util.getDate(365L * 86400000 * 3 / 2, "yyyy-MM")); // in any time zone
        assertTrue(Util.getOnCreateTime() >= beforeCreate && Util.getOnCreateTime() <= System.currentTimeMillis());
        assertFalse(Util.checkPlayServices()); // no Play services package on this device
        assertTrue(Util.isRemoteNotificationsEnabled());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(Util.isRemoteNotificationsEnabled());
    }

    @Test
    public void storeAndInstallerFollowTheInstaller() throws Exception {
        // With no installer, one class returns an empty string, the other null, and the store enum
        // is 0.
        assertEquals("|null|0", Util.getInstallerPackageName() + "|" + com.galrotix.amazon.util.Util.getInstallerPackageName() + "|" + Util.getStoreEnum());
        shadowOf(pm).addPackage("com.amazon.venezia");
        // The com.amazon.venezia package being installed is enough for store 2 while no installer
        // is set.
        assertEquals(2, Util.getStoreEnum());
        pm.setInstallerPackageName(pkg, "com.android.vending");
        // An installer of com.android.vending wins over the installed com.amazon.venezia package
        // and gives store 0.
        assertEquals("com.android.vending com.android.vending 0",
                Util.getInstallerPackageName() + " " + com.galrotix.amazon.util.Util.getInstallerPackageName() + " " + Util.getStoreEnum());
        pm.setInstallerPackageName(pkg, "com.amazon.venezia");
        assertEquals(2, Util.getStoreEnum());
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-ad-9");
        assertEquals("amzn-ad-9", CompletableFuture.supplyAsync(Util::getAdvertisingId).get());
        assertEquals(0, Util.openAppStore("com.other.game"));
        assertEquals("amzn://apps/android?p=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storageSizesComeFromStatFsAndThePackageStats() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 30, 20);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 60, 50);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block size is 4096 and registerStats takes total, free and available blocks; with
        // external storage mounted the sizes come from it, 4096 × (50 available + 200 total).
        assertEquals(4096L * (50 + 200), Util.getFreeDiskspace() + Util.getTotalDiskspace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed the data directory is used instead: 4096 × (20 + 100).
        assertEquals(4096L * (20 + 100), Util.getFreeDiskspace() + Util.getTotalDiskspace());

        PackageStats stats = new PackageStats(pkg);
        // The documents size is the data, cache, external data and external cache sizes without
        // the code size: 1 + 20 + 300 + 4000 = 4321.
        stats.codeSize = 50000; stats.dataSize = 1; stats.cacheSize = 20; stats.externalDataSize = 300; stats.externalCacheSize = 4000;
        shadowOf(pm).addPackage(pm.getPackageInfo(pkg, 0), stats);
        FutureTask<Long> size = new FutureTask<>(Util::getDocumentsFolderSize);
        Thread caller = new Thread(size);
        caller.start();
        while (caller.isAlive() && !caller.getState().toString().endsWith("WAITING")) Thread.sleep(1);
        ShadowLooper.idleMainLooper(); // the stats callback comes on the main looper
        assertEquals(4321L, (long) size.get(10, TimeUnit.SECONDS));
        // A callback that comes before the caller waits is not missed: the answer needs no timeout.
        size = new FutureTask<>(Util::getDocumentsFolderSize);
        // Holding the lock the caller waits on keeps it from reaching its wait; once the main
        // looper has work queued, the callback runs first.
        synchronized (Util.waitOnMe) {
            new Thread(size).start();
            while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4321L, (long) size.get(2, TimeUnit.SECONDS));
        // A callback that never comes (main looper not run) must not hang the caller.
        size = new FutureTask<>(Util::getDocumentsFolderSize);
        new Thread(size).start();
        // Without idling the main looper the stats never arrive, and the call gives up with -1
        // within 10 seconds.
        assertEquals(-1L, (long) size.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void openAppStoreStartsTheStorePage() {
        ShadowActivity sa = shadowOf(activity);
        assertEquals(0, Util.openAppStore("com.other.game"));
        // Without the com.android.vending package, the store page opens as a web URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", sa.getNextStartedActivity().getDataString());
        shadowOf(pm).addPackage("com.android.vending");
        // With that package installed a market link is used, and an empty package name means the
        // app's own package.
        assertEquals(0, Util.openAppStore(""));
        Intent view = sa.getNextStartedActivity();
        assertEquals(ACTION_VIEW + " market://details?id=" + pkg, view.getAction() + " " + view.getDataString());
    }

    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        // Share and email go through a chooser; the intent that carries the extras is the
        // chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(EXTRA_INTENT);
    }

    static String extras(Intent i, String... keys) {
        StringBuilder b = new StringBuilder(i.getAction() + " " + i.getType());
        // Array extras such as address lists are printed with Arrays.toString so they compare as
        // text; a missing key prints null.
        for (String k : keys) b.append(" ").append(i.getExtras().get(k) instanceof String[] a ? Arrays.toString(a) : i.getExtras().get(k));
        return b.toString();
    }

    @Test
    public void shareAndEmailCarryTheirExtrasAndTheFoundAttachments() throws Exception {
        assertEquals(0, Util.share("Hi", "/sdcard/shot.png", "https://g.co", "Invite"));
        // The path becomes a file URI in EXTRA_STREAM, the third argument goes to EXTRA_TEXT and
        // the fourth to EXTRA_SUBJECT, and the type is text/plain.
        assertEquals(ACTION_SEND + " text/plain https://g.co Invite file:///sdcard/shot.png",
                extras(chosen(), EXTRA_TEXT, EXTRA_SUBJECT, EXTRA_STREAM));
        assertEquals(0, Util.share(null, "/p.png", null, null));
        // With only an image path the type is image/png and EXTRA_TEXT is absent.
        assertEquals(ACTION_SEND + " image/png null", extras(chosen(), EXTRA_TEXT));

        File ext = new File(app.getExternalFilesDir(null), "log.txt");
        File internal = new File(app.getApplicationInfo().dataDir + "/files/save.dat");
        internal.getParentFile().mkdirs();
        assertTrue(ext.createNewFile() && internal.createNewFile());
        // Attachment names are looked up in the external files folder and in the internal files
        // folder; gone.txt exists in neither and is left out.
        assertTrue(Util.sendEmail("Bug", "a@g.com,b@g.com", "It broke", "log.txt,save.dat,gone.txt", "c@g.com", "", "text/csv,image/png"));
        // The first type in the list sets the intent type, the fifth argument goes to BCC, and the
        // empty sixth leaves CC unset.
        assertEquals(ACTION_SEND_MULTIPLE + " text/csv Bug It broke [a@g.com, b@g.com] [c@g.com] null "
                        + List.of(Uri.fromFile(ext), Uri.fromFile(internal)),
                extras(chosen(), EXTRA_SUBJECT, EXTRA_TEXT, EXTRA_EMAIL, EXTRA_BCC, EXTRA_CC, EXTRA_STREAM));
        assertTrue(Util.sendEmail("Hi", "a@g.com", "x", "", "", "", ""));
        // With no types the intent falls back to message/rfc822, and with no attachments there is
        // no EXTRA_STREAM.
        assertEquals(ACTION_SEND_MULTIPLE + " message/rfc822 null", extras(chosen(), EXTRA_STREAM));
    }

    @Test
    public void nativePlayerPrefsAreReadAndRemoved() {
        SharedPreferences prefs = app.getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
        prefs.edit().putString("link", "v1").putString("other", "1").commit();
        assertEquals("v1", Util.getNativePlayerPrefs("link", false));
        assertTrue(prefs.contains("link"));
        // The second argument decides whether the key is removed after it is read.
        assertEquals("v1", Util.getNativePlayerPrefs("link", true));
        assertFalse(prefs.contains("link"));
        assertEquals(0, Util.removeNativePlayerPrefs("other"));
        assertFalse(prefs.contains("other"));
    }

    @Test
    public void quitMovesTheTaskBackOrFinishesInATestLoop() {
        Util.quit();
        // By default quit moves the task back and leaves the activity running; with scenario 0 it
        // finishes the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        DeeplinkHelper.scenario = 0;
        Util.quit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forceAppCrashShowsTheDialogOrThrows() {
        Util.forceAppCrash(4);
        ShadowAlertDialog d = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Mode 4 shows a dialog instead of crashing; modes 0, 2 and 6 throw ArithmeticException,
        // IndexOutOfBoundsException and RuntimeException.
        assertEquals("Call Blocked / Call Blocked, reroute call?", d.getTitle() + " / " + d.getMessage());
        assertThrows(ArithmeticException.class, () -> Util.forceAppCrash(0));
        assertThrows(IndexOutOfBoundsException.class, () -> Util.forceAppCrash(2)); // on the UI thread
        assertThrows(RuntimeException.class, () -> Util.forceAppCrash(6));
    }

    @Test
    public void simulatedInputRunsTheInputOrMonkeyCommand() {
        // No input or monkey program here: each attempt fails naming the program.
        Util.simulateKeyEvent(4);
        Util.simulateTouchEvent(10, 20, 30, 40, 200, 1);
        Util.simulateTouchEvent(0, 0, 0, 0, 50, 7);
        List<String> e = logged("Util", "Error : ");
        // The first quoted part of each error line names the program tried: input for the key
        // event and the touch with last argument 1, monkey for the touch with 7.
        assertEquals("[input, input, monkey]", e.stream().map(m -> m.split("\"")[1]).toList().toString());
    }

    @Test
    public void withoutAnActivityEntryPointsFallBack() {
        // With an activity both update calls return 0; without one each returns 1, giving "11".
        assertEquals(0, Util.checkForUpdateAvailability(0) + Util.startUpdate(0));
        UnityPlayer.currentActivity = null;
        assertEquals("11", "" + Util.checkForUpdateAvailability(0) + Util.startUpdate(0));
        assertEquals("n/a", com.galrotix.amazon.util.Util.getInstallerPackageName());
        assertEquals(-1L, Util.getDocumentsFolderSize());
        // Without an activity openAppStore and removeNativePlayerPrefs return -1, share returns 1,
        // and sendEmail returns false.
        assertEquals("-1 1 -1", Util.openAppStore("x") + " " + Util.share("t", null, null, null) + " " + Util.removeNativePlayerPrefs("k"));
        assertFalse(Util.sendEmail("s", "a@g.com", "t", "", "", "", ""));
        Util.simulateKeyEvent(4);
        Util.sendMessage("util", "M", 0, "lost");
        // With no activity the key event logs no error and the message reaches Unity not at all.
        assertEquals(List.of(), logged("Util", "Error : "));
        assertEquals(List.of(), received());
    }
}
