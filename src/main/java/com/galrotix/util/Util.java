/*
 * Static helpers that a Unity game calls to read device, store, network and storage facts, and to
 * open store pages, dialogs, share sheets and mail choosers. They can also inject input through
 * shell commands. Results that arrive later go back to Unity as JSON strings through
 * UnityPlayer.UnitySendMessage, addressed to the UnityPluginBridge object's Perform method. The
 * send helpers post that work to the UI thread of UnityPlayer.currentActivity. Nearly every method
 * first needs that activity and its application context, and returns a fallback (empty string, -1,
 * false or a small code) when either is missing. getStoreEnum decides between the Amazon and
 * Google paths in openAppStore and getAdvertisingId, and getDocumentsFolderSize shares the static
 * size field and the waitOnMe monitor with its package-stats callback.
 */
package com.galrotix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.deeplink.DeeplinkHelper;
import com.galrotix.runtime.DataResult;
import com.galrotix.runtime.RuntimeCompletionError;
import com.galrotix.runtime.UnityResultMessage;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class Util {

	/**
	 * Monitor that getDocumentsFolderSize waits on and that its package-stats callback notifies
	 * once the size is known.
	 */
	static final Object waitOnMe = new Object();

	private static final String SECTION_NAME = "util";
	/**
	 * Every JSON message built here goes to this Unity object and its Perform method, so the Unity
	 * side must have a receiver under exactly these names.
	 */
	private static final String RECEIVER_NAME = "UnityPluginBridge";
	private static final String RECEIVER_METHOD = "Perform";
	private static final String ON_APP_INSTALLS = "OnApps";
	/**
	 * Sent with a buttonId of 0 for positive, 1 for neutral or 2 for negative when a
	 * showNativeDialog button is pressed.
	 */
	private static final String ON_DIALOG_RESULT_CLICK = "OnDialogClick";
	private static final String ON_DIALOG_RESULT_ERROR = "OnDialogError";
	private static final String ON_UPDATE_AVAILABLE = "OnUpdateAvailable";

	private static final int STORE_NO = -1;
	/**
	 * getStoreEnum only ever returns STORE_GOOGLE or STORE_AMAZON. It starts from STORE_GOOGLE and
	 * switches only when an Amazon installer or package is seen.
	 */
	private static final int STORE_GOOGLE = 0;
	private static final int STORE_APPLE = 1;
	private static final int STORE_AMAZON = 2;

	/**
	 * Shared result slot for getDocumentsFolderSize, where -1 means no stats callback has reported
	 * yet. Each call resets it, so concurrent calls overwrite each other's value.
	 */
	private static long size = -1;

	private static Util _instance;

	private Util()
	{
	}

	/**
	 * Created on the first call and reused after that. Every member of the class is static, so the
	 * instance carries no state of its own.
	 */
	public static Util instance()
	{
		if (_instance == null)
			_instance = new Util();
		return _instance;
	}

	/**
	 * Wraps event_code and message as {"status":code,"message":"..."}. message is placed between
	 * quotes as is, so a quote or backslash inside it ends up raw in the JSON. For example, code 1
	 * with message ok gives {"status":1,"message":"ok"}.
	 */
	public static void sendMessage(final String section, final String method, final int event_code, final String message) {

		String data = "{\"status\":" + event_code + ",\"message\":\"" + message + "\"}";

		sendJsonMessage(section, method, data);
	}

	/**
	 * data is spliced in without quoting, so it must already be JSON text (object, array or
	 * literal). Nothing is sent if there is no current Unity activity, and any failure on the UI
	 * thread is only printed.
	 */
	public static void sendJsonMessage(final String section, final String method, final String data) {
		if (UnityPlayer.currentActivity == null) {
			Log.e("Util", "There is not Unity player activity");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// For section util, method OnApps and data {"a":1}, this builds
					// {"section":"util","method":"OnApps","data":{"a":1}}.
					final String json = "{\"section\":\"" + section + "\",\"method\":\"" + method + "\",\"data\":" + (data == null ? "" : data) + "}";
					Log.i("Util", "UnitySendMessage" + json);
					UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, json);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same envelope and delivery as the String overload, but UnityResultMessage serialises the
	 * section, method and DataResult payload itself, so no escaping is done here.
	 */
	public static void sendJsonMessage(final String section, final String method, final DataResult data) {
		if (UnityPlayer.currentActivity == null) {
			Log.e("Util", "There is not Unity player activity");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final String json = (new UnityResultMessage<DataResult>(section, method, data)).toJson();
					Log.i("Util", "UnitySendMessage" + json);
					UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, json);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Reports a failure to Unity as a UnityResultMessage with an empty DataResult and a
	 * RuntimeCompletionError carrying errorStr. It is dropped silently, apart from a log line,
	 * when no activity exists.
	 */
	public static void sendJsonErrorMessage(final String section, final String method, final String errorStr) {
		if (UnityPlayer.currentActivity == null) {
			Log.e("Util", "There is not Unity player activity");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final String json = (new UnityResultMessage<DataResult>(section, method, new DataResult(null), new RuntimeCompletionError(4, errorStr, 0))).toJson();
					Log.i("Util", "UnitySendMessage" + json);
					UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, json);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends free text to Unity nested as {"data":"..."} inside the envelope's data field. Unlike
	 * sendJsonMessage, the text is rewritten below so it cannot break the surrounding JSON.
	 */
	public static void sendDataMessage(final String section, final String method, final String data)
	{
		if (UnityPlayer.currentActivity == null)
		{
			Log.e("Util", "There is not Unity player activity");
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Backslashes are doubled first, double quotes become single quotes, braces
					// are dropped and control characters such as line breaks become JSON unicode
					// escapes, so the text fits inside the quoted "data" value. a"b\c{} becomes a'b\\c.
					// If data is null, replace throws, the catch below takes it and nothing is sent.
					final StringBuilder dataStr = new StringBuilder();
					for (char c : data.replace("\\", "\\\\").replace("\"", "\'").replace("{", "").replace("}", "").toCharArray())
						dataStr.append(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
					// With section util, method X and data a"b, the message is
					// {"section":"util","method":"X","data":{"data":"a'b"}}.
					final String json = "{\"section\":\"" + section + "\",\"method\":\"" + method + "\",\"data\":{\"data\":\"" + (dataStr != null ? dataStr : "") + "\"}}";
					Log.i("Util", "UnitySendMessage" + json);
					UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, json);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows a short toast on the UI thread, and does nothing when no Unity activity exists. The
	 * message is not reported back to Unity.
	 */
	public static void showToast(final String message) {
		if (UnityPlayer.currentActivity == null) {
			return;
		}
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds and shows an AlertDialog on the UI thread, then reports the outcome to Unity
	 * asynchronously. A button press sends OnDialogClick with its buttonId. Any failure, including
	 * a missing activity, sends OnDialogError. A null or empty title, message or button text
	 * leaves that part out.
	 */
	public static void showNativeDialog(final String title, final String message, final int iconStatus, final String buttonPositiveText, final String buttonNeutralText, final String buttonNegativeText) {
		try {
			if (UnityPlayer.currentActivity == null) {
				// sendJsonErrorMessage drops messages without an activity, so this one goes straight to Unity.
				UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, new UnityResultMessage<DataResult>(SECTION_NAME, ON_DIALOG_RESULT_ERROR, new DataResult(null), new RuntimeCompletionError(4, "UnityPlayer.currentActivity is null", 0)).toJson());
				return;
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						AlertDialog alertDialog = new AlertDialog.Builder(
								UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
						// With cancelable false the back key does not dismiss the dialog, so a
						// button press is the way to close it. If all three button texts are null
						// or empty, the dialog has no buttons.
						alertDialog.setCancelable(false);
						if (title != null && !title.isEmpty()) {
							alertDialog.setTitle(title);
						}
						if (message != null && !message.isEmpty()) {
							alertDialog.setMessage(message);
						}
						// An iconStatus of -1 means no icon and 1 means the alert icon. Any other
						// value, for example 0 or 2, shows the info icon.
						if (iconStatus != -1) {
							alertDialog.setIcon(iconStatus == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
						}
						// Each listener reports only its button's id; the dialog closes itself
						// after the click. The buttons are added neutral, negative, positive, but
						// each id stays fixed to its own button kind.
						if (buttonNeutralText != null && !buttonNeutralText.isEmpty()) {
							alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonNeutralText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SortedMap<String, Integer> data = new TreeMap<String, Integer>();
										data.put("buttonId", 1);
										sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(data));
									}
								});
						}
						if (buttonNegativeText != null && !buttonNegativeText.isEmpty()) {
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SortedMap<String, Integer> data = new TreeMap<String, Integer>();
										data.put("buttonId", 2);
										sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(data));
									}
								});
						}
						if (buttonPositiveText != null && !buttonPositiveText.isEmpty()) {
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveText,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SortedMap<String, Integer> data = new TreeMap<String, Integer>();
										data.put("buttonId", 0);
										sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(data));
									}
								});
						}
						alertDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failure while building or showing the dialog on the UI thread is
						// reported as OnDialogError with the exception's message.
						Util.sendJsonErrorMessage(SECTION_NAME, ON_DIALOG_RESULT_ERROR, ex.getLocalizedMessage());
					}
				}
			});
		} catch (Exception ex) {
			// Reached if posting the runnable itself throws, and reported the same way as failures
			// inside the runnable.
			ex.printStackTrace();
			Util.sendJsonErrorMessage(SECTION_NAME, ON_DIALOG_RESULT_ERROR, ex.getLocalizedMessage());
		}
	}

	/**
	 * Runs a shell input command synchronously, so the calling thread blocks until it finishes.
	 * method 0 taps at (x, y) and method 1 swipes from (x, y) to (x2, y2) over time milliseconds.
	 * Any other method runs monkey with time as its event count. Errors are logged and never reach
	 * the caller.
	 */
	public static void simulateTouchEvent(final float x, final float y, final float x2, final float y2, long time, int method) {
		try {
			if (UnityPlayer.currentActivity == null)
				return;
			Log.i("Util", "simulate touchevent " + x + " " + y + " " + x2 + " " + y2 + " time=" + time +" action "+method);
			try
			{
				// For example, method 0 with x 100.0 and y 200.0 runs "input tap 100.0 200.0".
				// Method 1 with x2 300.0, y2 200.0 and time 500 runs "input swipe 100.0 200.0
				// 300.0 200.0 500".
				String command = "monkey -v "+time;
				if (method == 0)
					command = "input tap " + x + " " + y;
				else if (method == 1)
					command = "input swipe "+ x +" " + y + " " + x2 + " " + y2 + " " + time;
				// The output, which monkey -v makes long, is read to its end so a full pipe cannot
				// stall the command. waitFor blocks the calling thread until the shell command exits.
				Process process = Runtime.getRuntime().exec(command);
				InputStream output = process.getInputStream();
				while (output.read() != -1) {}
				output.close();
				process.waitFor();
			}catch (Exception e)
			{
				e.printStackTrace();
				Log.e("Util", "Error : "+e.toString());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Sends one key code through "input keyevent N", for example key 4 gives "input keyevent 4".
	 * It blocks until the command exits and returns silently when no activity exists.
	 */
	public static void simulateKeyEvent(final int key) {
		try {
			if (UnityPlayer.currentActivity == null)
				return;
			try
			{
				String command = "input keyevent " + key;
				Runtime.getRuntime().exec(command).waitFor();
			}catch (Exception e)
			{
				e.printStackTrace();
				Log.e("Util", "Error : "+e.toString());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Only a SUCCESS status counts as available. Every other status, and any exception from the
	 * check, returns false.
	 */
	public static boolean checkPlayServices() {
		try {
			Activity activity = UnityPlayer.currentActivity;
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
			return (result == ConnectionResult.SUCCESS);

		} catch (Exception e) {
			Log.e("Util", "checkPlayServices ERROR:" + e.toString());
			return false;
		}
	}

	/**
	 * dateFormat is a SimpleDateFormat pattern, applied in the default time zone and locale. An
	 * invalid pattern throws IllegalArgumentException to the caller, since nothing here catches
	 * it.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);

		return formatter.format(calendar.getTime());
	}

	/**
	 * Returns the installed versionCode of the calling package, or 0 when the package manager
	 * cannot find it.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getAppVersion", e.toString());
			return 0;
		}
	}

	/**
	 * Opens the app's store page and returns before the page opens. 0 means the launch was posted
	 * to the UI thread, -1 means no activity, -2 means no context, and -3 means an exception
	 * occurred while posting. Failures inside the runnable do not change the returned code.
	 */
	public static int openAppStore(String packageName) {
		try {
			Log.i("Util", "openAppShop started");

			final Activity appAcivity = UnityPlayer.currentActivity;
			if (appAcivity == null) {
				Log.e("Util", "openAppShop Unity player activity is null");
				return -1;
			}
			Context context = appAcivity.getApplicationContext();
			if (context == null) {
				Log.e("Util", "openAppShop Unity player context is null");
				return -2;
			}

			// A null or empty packageName falls back to this app's own package, so the store shows
			// this app's page.
			if (packageName == null || packageName.length() == 0)
				packageName = UnityPlayer.currentActivity.getPackageName();

			Log.i("Util", "openAppShop started with packageName="+packageName);
			final String targetPackage = packageName;

			appAcivity.runOnUiThread(new Runnable() {
				public void run() {
					String url = null;
					// getStoreEnum runs on the UI thread here. When it finds no installer it scans
					// all installed packages, which can take a noticeable moment.
					if (getStoreEnum() == STORE_AMAZON) {
						try {
							url = "amzn://apps/android?p=" + targetPackage;
						} catch (Exception e) {
							url = "https://www.amazon.com/gp/mas/dl/android?p=" + targetPackage;
						}
					} else {
						try {
							appAcivity.getPackageManager().getPackageInfo("com.android.vending", 0);
							url = "market://details?id=" + targetPackage;
						} catch (Exception e) {
							url = "https://play.google.com/store/apps/details?id=" + targetPackage;
						}
					}
					Log.i("Util", "openAppShop url=" + url);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// NEW_TASK lets the store open in its own task rather than on top of the
					// game's task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appAcivity.startActivity(intent);
				}
			});

			return 0;
		} catch (Exception exc) {
			exc.printStackTrace();
			return -3;
		}
	}

	/**
	 * Reads the region of the configuration locale, for example "US" for en_US. It is empty when
	 * the locale has no region or no activity exists.
	 */
	public static String getCountry() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getCountry Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getCountry Unity player context is null");
			return "";
		}
		String country = context.getResources().getConfiguration().locale.getCountry();
		return country;
	}

	/**
	 * Returns the charge as a fraction between 0 and 1, or -1 when no activity exists or reading
	 * fails.
	 */
	public static float getBatteryLevel() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getBatteryLevel Unity player activity is null");
			return -1;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getBatteryLevel Unity player context is null");
			return -1;
		}
		try {
			// Registering a null receiver does not subscribe to anything. It only returns the last
			// sticky battery broadcast, so no unregister is needed.
			Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// For example, level 45 with scale 100 gives 0.45.
			return ((float) level / (float) scale);
		}
		catch (Exception e) {
			Log.e("Util", "getBatteryLevel error:" + e.getMessage());
		}
		return -1;
	}

	/**
	 * The activity and context checks only gate the call; the language itself comes from the JVM
	 * default locale, such as "en" or "de". "en" is also the fallback for every failure.
	 */
	public static String getLanguage() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getLanguage Unity player activity is null");
			return "en";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getLanguage Unity player context is null");
			return "en";
		}
		try {
			String language = Locale.getDefault().getLanguage();
			return language;
		}
		catch (Exception e) {
			Log.e("Util", "getLanguage error:" + e.getMessage());
		}

		return "en";
	}

	/**
	 * Returns the three-letter code, for example "eng" or "deu". Locale throws
	 * MissingResourceException when no such code exists, and that is caught. The fallback is the
	 * two-letter "en", the same as getLanguage.
	 */
	public static String getISO3Language() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getISO3Language Unity player activity is null");
			return "en";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getISO3Language Unity player context is null");
			return "en";
		}
		try {
			String language = Locale.getDefault().getISO3Language();
			return language;
		}
		catch (Exception e) {
			Log.e("Util", "getISO3Language error:" + e.getMessage());
		}

		return "en";
	}

	/**
	 * Returns the active network's type name such as "WIFI" or "MOBILE", or "" on failure.
	 */
	public static String getConnectionType() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getConnectionType Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getConnectionType Unity player context is null");
			return "";
		}
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active. The resulting
			// NullPointerException is caught below, so offline devices get "".
			String network_type =  connMgr.getActiveNetworkInfo().getTypeName();
			return network_type;
		}
		catch (Exception e) {
			Log.e("Util", "getConnectionType error:" + e.getMessage());
		}
		return "";
	}


	/**
	 * Returns the subtype name of the active network, for example "LTE" on mobile data. Wi-Fi
	 * usually reports an empty subtype. With no active network the null is caught and "" is
	 * returned.
	 */
	public static String getCarrierDataNetwork() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getCarrierDataNetwork Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getCarrierDataNetwork Unity player context is null");
			return "";
		}
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			String network_type =  connMgr.getActiveNetworkInfo().getSubtypeName();
			return network_type;
		}
		catch (Exception e) {
			Log.e("Util", "getCarrierDataNetwork error:" + e.getMessage());
		}
		return "";
	}

	/**
	 * Returns the registered network operator's name, which can be empty on devices without
	 * telephony or service, or "" on failure.
	 */
	public static String getCarrierName() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getCarrierName Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getCarrierName Unity player context is null");
			return "";
		}
		try {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			final String carrierName = tm.getNetworkOperatorName();
			return carrierName;
		}
		catch (Exception e) {
			Log.e("Util", "getCarrierName error:" + e.getMessage());
		}
		return "";
	}

	/**
	 * Returns the Settings.Secure ANDROID_ID, or "" when no activity or context exists or reading
	 * throws.
	 */
	public static String getAndroidId() {
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getAndroidId Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getAndroidId Unity player context is null");
			return "";
		}
		try {
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// When a DeeplinkHelper scenario is active (scenario 0 or higher), the current time in
			// milliseconds is appended, so each call returns a different id.
			if (DeeplinkHelper.getInstance().scenario >= 0) {
				android_id += System.currentTimeMillis();
			}
			return android_id;
		}
		catch (Exception e) {
			Log.e("Util", "getAndroidId error:" + e.getMessage());
		}
		return "";
	}

	/**
	 * Returns the Google advertising id on non-Amazon installs and the advertising_id secure
	 * setting on Amazon installs, or "" on any failure.
	 */
	public static String getAdvertisingId() {
		String advertisingId = "";
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getAdvertisingId Unity player activity is null");
			return "";
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getAdvertisingId Unity player context is null");
			return "";
		}
		try {
			try {
				if (getStoreEnum() != STORE_AMAZON) {
					// getAdvertisingIdInfo blocks on a service call and throws when called on the
					// main thread. In that case the catch below returns "", so this should be
					// called from a worker thread.
					return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				}
			}
			catch (Exception e) {
				Log.e("Util", "getAdvertisingId error:" + e.getMessage());
				return "";
			}
			// Amazon builds read the id from the secure settings
			try {
				advertisingId = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
			}
			catch (Exception e) {
			}
			return advertisingId;
		}
		catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Reports whether the user allows notifications for this app at all. Channel-level settings
	 * are not inspected.
	 */
	public static boolean isRemoteNotificationsEnabled() {
		try {
			Activity appAcivity = UnityPlayer.currentActivity;
			if (appAcivity == null) {
				Log.e("Util", "isRemoteNotificationsEnabled Unity player activity is null");
				return false;
			}
			Context context = appAcivity.getApplicationContext();
			if (context == null) {
				Log.e("Util", "isRemoteNotificationsEnabled Unity player context is null");
				return false;
			}
			boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
			return notificationsEnabled;
		}
		catch (Exception e) {
			Log.e("Util", "isRemoteNotificationsEnabled Exception " + e.getMessage());
			return false;
		}
	}

	/**
	 * Uses the installer package name when there is one. Without it, for example for an app
	 * installed from a file, the method falls back to scanning all installed packages.
	 */
	public static int getStoreEnum() {
		// 0 - Google Play, 2 - Amazon
		int store = STORE_GOOGLE;
		Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getStore Unity player activity is null");
			return store;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getStore Unity player context is null");
			return store;
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			String installerName = packageManager.getInstallerPackageName(context.getPackageName());
			// An installer such as com.amazon.venezia selects Amazon. Any other non-empty
			// installer, including unknown ones, selects Google.
			if (installerName != null && !installerName.isEmpty()) {
				if (installerName.startsWith("com.amazon")) {
					store = STORE_AMAZON;
				} else {
					store = STORE_GOOGLE;
				}
			} else {
				// The mere presence of any installed package whose name contains "amazon" marks
				// the store as Amazon. A failing scan leaves the Google default.
				try {
					List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
					for (PackageInfo info : packages) {
						if (info.packageName.contains("amazon")) {
							store = STORE_AMAZON;
							break;
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		catch (Exception e) {
			Log.e("Util", "getStore Exception " + e.getMessage());
		}
		return store;
	}

	/**
	 * With a DeeplinkHelper scenario active the activity is finished; otherwise the task only
	 * moves to the background and the process keeps running. With no activity the
	 * NullPointerException is caught and logged.
	 */
	public static void quit()
	{
		try
		{
			if (DeeplinkHelper.getInstance().scenario >= 0)
			{
				UnityPlayer.currentActivity.finish();
				return;
			}
			UnityPlayer.currentActivity.moveTaskToBack(true);

		}
		catch (Exception e) {
			Log.e("Util", "quit " + e.getMessage());
		}
	}

	/**
	 * Triggers a chosen failure so crash reporting can be exercised, after logging the number to
	 * Crashlytics. Cases 0 and 1 and the default throw on the calling thread. Case 2 throws on the
	 * UI thread, cases 3 and 5 exit the process with status 10, and case 4 only shows a dialog.
	 */
	public static void forceAppCrash(int errorNumber) {
		FirebaseCrashlytics.getInstance().log("Util.forceAppCrash " + errorNumber);
		switch (errorNumber) {
			case 0: {
				// Records a non-fatal exception first, then the integer division by zero throws
				// ArithmeticException.
				FirebaseCrashlytics.getInstance().recordException(new Exception("My first Android non-fatal error"));

				int i = 1 / 0;
			}
			break;
			case 1: {
				String[] testNull = new String[2];
				// Index 3 in an array of length 2 throws ArrayIndexOutOfBoundsException.
				testNull[3] = "array index out of bounds";
			}
			break;
			case 2: {
				// The IndexOutOfBoundsException from get(0) on an empty list is thrown later on
				// the UI thread, not here, so this call itself returns normally.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						List<String> myNullObject = new ArrayList<>();
						myNullObject.get(0);
					}
				});
			}
			break;
			case 3:
				// System.exit does not return, so execution never falls through into case 4.
				System.exit(10);
			case 4:
				// Shows a plain dialog on the UI thread and throws nothing.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog myAlertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
								.setTitle("Call Blocked")
								.setMessage("Call Blocked, reroute call?")
								.setPositiveButton("ok", null).create();
						myAlertDialog.show();
					}
				});
				break;
			case 5:
				System.exit(10);
			default:
				// Any number other than 0 to 5 ends up here.
				throw new RuntimeException("Runtime exception");
		}
	}

	/**
	 * Opens a mail chooser and returns true once it starts, or when no mail app exists and a toast
	 * is shown instead. It returns false when there is no activity or context, or on any other
	 * exception.
	 */
	public static boolean sendEmail(String subject, String emailto, final String text,
									String attachmentPaths, String emailbcc,
									String emailcc, String mimeTypes) {
		boolean result = false;

		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "sendEmail Unity player activity is null");
			return false;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "sendEmail Unity player context is null");
			return false;
		}

		Intent email = null;
		try {
			email = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, emailto.split(","));
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, text);

			// emailbcc, emailcc, attachmentPaths and mimeTypes must be non-null. A null throws
			// NullPointerException, which the generic catch turns into false.
			if (!emailbcc.isEmpty()) {
				email.putExtra(Intent.EXTRA_BCC, emailbcc.split(","));
			}
			if (!emailcc.isEmpty()) {
				email.putExtra(Intent.EXTRA_CC, emailcc.split(","));
			}

			// Each comma-separated attachment name is resolved relative to app storage rather than
			// as an absolute path.
			if (!attachmentPaths.isEmpty()) {
				ContextWrapper cw = new ContextWrapper(appAcivity);

				String[] fileAttachments = attachmentPaths.split(",");
				String[] mimeTypesArr = new String[]{"text/plain"};
				if (!mimeTypes.isEmpty()) {
					// Without any mime types the list defaults to text/plain.
					mimeTypesArr = mimeTypes.split(",");
				}

				ArrayList<Uri> uris = new ArrayList<>();

				// Permits passing file:// URIs to the mail client
				android.os.StrictMode.VmPolicy.Builder builder = new android.os.StrictMode.VmPolicy.Builder();
				android.os.StrictMode.setVmPolicy(builder.build());

				for (int i = 0; i < fileAttachments.length; i++) {

					String fileName = fileAttachments[i];

					File internalFileDir = null;
					File externalFileDir = null;

					// The external files directory takes priority. The same name under
					// dataDir/files is used only when the external copy is absent.
					File externalFile = context.getExternalFilesDir(null);
					if (externalFile != null) {
						externalFileDir = new File((externalFile.getAbsolutePath() + "/" + fileName));
					}
					if (context.getApplicationInfo() != null) {
						internalFileDir = new File(context.getApplicationInfo().dataDir + "/files/" + fileName);
					}

					File temp;
					if (externalFileDir != null && externalFileDir.exists()) {
						temp = externalFileDir;
					} else if (internalFileDir != null && internalFileDir.exists()) {
						temp = internalFileDir;
					} else {
						temp = null;
					}

					// Names found in neither place are logged and skipped, and the mail is still
					// offered with the remaining attachments.
					if (temp != null && temp.exists()) {
						Uri attachment = Uri.fromFile(temp);
						uris.add(attachment);
						Log.d("Util", "sendEmail attachment file " + attachment.getPath());
					} else {
						if (externalFileDir != null) {
							Log.e("Util", "external file doesn't exist fileName:" + externalFileDir.getAbsolutePath());
						}
						if (internalFileDir != null) {
							Log.e("Util", "internal file doesn't exist fileName:" + internalFileDir.getAbsolutePath());
						}
					}
				}
				email.putExtra(Intent.EXTRA_STREAM, uris);
				// Only the first mime type applies to the whole intent. For example,
				// "text/plain,image/png" gives text/plain even for a PNG attachment.
				email.setType(mimeTypesArr[0]);
			}
			// startActivity is called from this thread, so callers are expected to be on a thread
			// that may start activities.
			appAcivity.startActivity(Intent.createChooser(email, "Send mail..."));
			result = true;
		} catch (android.content.ActivityNotFoundException ex) {
			// The missing mail app is reported to the user by a toast, and the method still
			// returns true.
			Toast.makeText(context, "There are no email clients!", Toast.LENGTH_SHORT).show();
			result = true;
		} catch (Exception e) {
			Log.e("Util", "sendEmail error:" + e.getMessage());
			result = false;
		}
		return result;
	}

	public static long getOnCreateTime() {
		return GalrotixUnityPlayerActivity.onCreateTime;
	}

	public static long getSystemCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Hashes a string to an int, returning 0 for null or empty input. Characters are consumed in
	 * groups of four: the first pair is mixed into num1 and the second into num2. Only the low 8
	 * bits of each char are used, so chars that differ only above 0xFF hash alike.
	 */
	private static int ToHashCode(final String s) {
		try
		{
			if (s == null || s.isEmpty()) {
				return 0;
			}

			// Two interleaved hashes over pairs of chars, combined at the end
			char[] array = s.toCharArray();
			int num1 = 352654597;
			int num2 = num1;
			int index = 0;
			for (int length = array.length; length > 0; length -= 4) {
				int next1 = index + 1;
				// Each step shifts and adds the running value, then XORs in the pair, with the
				// second char's low byte at bit 16 and the first's at bit 0. + binds tighter than
				// ^, so the whole sum is XORed. A lone last char, for example "a" of length 1,
				// contributes only its own byte.
				num1 = (num1 << 5) + num1 + (num1 >> 27) ^ (next1 >= array.length ? array[index] & 0xff : (array[next1] & 0xff) << 16 | array[index] & 0xff);
				// With two or fewer chars left there is no second pair. For "ab", num1 takes one
				// step and num2 keeps its starting value.
				if (length <= 2) {
					break;
				}
				index += 2;
				int next2 = index + 1;
				num2 = (num2 << 5) + num2 + (num2 >> 27) ^ (next2 >= array.length ? array[index] & 0xff : (array[next2] & 0xff) << 16 | array[index] & 0xff);
				index += 2;
			}
			// The two running values are combined with an int multiply and add that silently
			// overflow, which is intended for a hash.
			return num1 + num2 * 1566083941;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes source in base 62 with digits 0-9, then a-z for 10-35, then A-Z for 36-61. Zero gives
	 * an empty string and negative values get a '#' prefix.
	 */
	private static String ToBase62(long source) {
		if (source == 0) return "";
		StringBuilder result = new StringBuilder();
		boolean isNegative = false;
		if (source < 0) {
			isNegative = true;
			source = Math.abs(source);
		}
		// The least significant digit is produced first and inserted at the front. For example,
		// 100 gives 100 % 62 = 38, which is 'C', then 1, which is '1', so the result is "1C". 61
		// gives "Z" and 62 gives "10".
		while (source > 0) {
			int value = (int)(source % 62);
			if (value <= 9) {
				char c = (char)(value + '0');
				result.insert(0, c);
			} else if (value <= 35) {
				char c = (char)((value-10) + 'a');
				result.insert(0, c);
			} else {
				char c = (char)((value - 36) + 'A');
				result.insert(0, c);
			}
			source /= 62;
		}
		// For example, -5 gives "#5". For Long.MIN_VALUE, Math.abs stays negative, the loop never
		// runs and the result is just "#".
		if (isNegative)
			result.insert(0, '#');
		return result.toString();
	}

	/**
	 * Returns true without any check; isRemoteNotificationsEnabled reads the actual setting.
	 */
	public static boolean isRegisteredForRemoteNotifications(){
		return true;
	}

	/**
	 * Reads a string from the deeplink preferences file, returning "" when the key is missing or
	 * on any error. When remove is true the key is deleted after reading, so the value can be read
	 * once.
	 */
	public static String getNativePlayerPrefs(String key, boolean remove) {
		String result = "";
		try {
			final Activity appAcivity = UnityPlayer.currentActivity;
			if (appAcivity == null) {
				Log.e("Util", "getNativePlayerPrefs Unity player activity is null");
				return "";
			}
			Context context = appAcivity.getApplicationContext();
			if (context == null) {
				Log.e("Util", "getNativePlayerPrefs Unity player context is null");
				return "";
			}
			// This is the same preferences file that DeeplinkHelper.PREFS_NAME_DEEPLINK names, so
			// values stored under that name on the native side are visible here. A non-string
			// value under key makes getString throw, and "" is returned.
			SharedPreferences myPrefs = context.getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
			result = myPrefs.getString(key, "");
			if (result.isEmpty()) {
				Log.i("Util", "getNativePlayerPrefs value for " + key + " is empty.");
			} else {
				Log.i("Util", "getNativePlayerPrefs value for " + key + " = " + result);
			}
			if (remove) {
				// apply writes in the background. The removal shows at once in this process, but
				// it may not yet be on disk if the process dies right away.
				myPrefs.edit().remove(key).apply();
			}
		}
		catch (Exception e) {
			Log.e("Util", "getNativePlayerPrefs error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Deletes key from the deeplink preferences and returns 0 on success. It returns -1 for no
	 * activity, -3 for no context, -4 if the commit fails, -5 if the key is still present and -99
	 * on an exception. Removing a key that was never set also returns 0.
	 */
	public static int removeNativePlayerPrefs(String key) {
		int result = -99;
		try {
			final Activity appAcivity = UnityPlayer.currentActivity;
			if (appAcivity == null) {
				Log.e("Util", "removeNativePlayerPrefs Unity player activity is null");
				return -1;
			}
			Context context = appAcivity.getApplicationContext();
			if (context == null) {
				Log.e("Util", "removeNativePlayerPrefs Unity player context is null");
				return -3;
			}
			SharedPreferences myPrefs = context.getSharedPreferences(DeeplinkHelper.PREFS_NAME_DEEPLINK, Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = myPrefs.edit();
			preferencesEditor.remove(key);
			// commit writes synchronously and reports success, so the contains check below sees
			// the stored state.
			if (!preferencesEditor.commit()) {
				return -4;
			}
			final boolean exists = myPrefs.contains(key);
			if (exists) {
				return -5;
			}
			result = 0;
		}
		catch (Exception e) {
			Log.e("Util", "removeNativePlayerPrefs error:" + e.getMessage());
			result = -99;
		}
		return result;
	}

	/** Return whether external memory is available */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/** Return available internal memory. */
	public static long getAvailableInternalMemorySize() {
		File root = android.os.Environment.getDataDirectory();
		StatFs stat = new StatFs(root.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// getBlockSize and getAvailableBlocks return ints, but availableBlocks is already a long,
		// so the product cannot overflow. For example, 4096 bytes times 1,000,000 blocks gives
		// 4,096,000,000 bytes.
		return availableBlocks * blockSize;
	}

	/** Return total internal memory. */
	public static long getTotalInternalMemorySize() {
		File root = android.os.Environment.getDataDirectory();
		StatFs stat = new StatFs(root.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Same long arithmetic as above, using the total block count of the data partition.
		return totalBlocks * blockSize;
	}

	/** Return available external memory. */
	public static long getAvailableExternalMemorySize() {
		// Returns -1 when external storage is not mounted, rather than a size of 0.
		if (externalMemoryAvailable()) {
			File path = android.os.Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/** Return total external memory. */
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = android.os.Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the app's cache plus data size in bytes, internal and external, without code size.
	 * It gets this through the package manager's getPackageSizeInfo, called by reflection, which
	 * answers through a callback. The calling thread blocks for up to 5 s. It returns -1 when
	 * there is no activity, the reflective call fails, or no callback arrives in time.
	 */
	public static long getDocumentsFolderSize(){
		long result = -1;
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "getDocumentsFolderSize Unity player activity is null");
			return -1;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "getDocumentsFolderSize Unity player context is null");
			return -1;
		}
		PackageManager pm = context.getPackageManager();

		// The reset is needed before each query: the wait below relies on -1 meaning "not reported
		// yet", so a value left from a previous call would skip the wait.
		size = -1;
		try {
			// Reflection reaches a method that is not part of the public PackageManager API. If it
			// cannot be found or invoked, the catch returns -1 at once.
			pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
					.invoke(pm, context.getPackageName(), new IPackageStatsObserver.Stub() {
						@Override
						public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
							// The callback runs on a binder thread, not on the caller's thread,
							// which is why the caller can block on waitOnMe while it is waiting.
							Log.i("Util", "codeSize: "+pStats.codeSize);
							Log.i("Util", "externalCacheSize: "+pStats.externalCacheSize);
							Log.i("Util", "externalDataSize: "+pStats.externalDataSize);
							Log.i("Util", "cacheSize: "+pStats.cacheSize);
							Log.i("Util", "dataSize: "+pStats.dataSize);
							Log.i("Util", "package stats: "+pStats.toString());
							// The four fields are summed into the static size field, which every
							// call shares. The caller reads it once notified or once its wait runs out.
							size = pStats.externalCacheSize + pStats.cacheSize + pStats.dataSize + pStats.externalDataSize;
							synchronized (waitOnMe) {
								waitOnMe.notifyAll();
							}
						}

					});
		} catch (Exception e) {
			Log.e("Util", "getDocumentsFolderSize error:" + e.getMessage());
			return -1;
		}

		// The calling thread waits here until onGetStatsCompleted calls notifyAll, or at most 5 s
		// for a callback that never comes, and then returns size: -1 when no callback has
		// reported. A callback that came before the wait has already set size, so no wait is needed.
		synchronized (waitOnMe) {
			try {
				if (size == -1) waitOnMe.wait(5000);
			} catch (InterruptedException e) {}
		}

		result = size;
		return result;
	}

	/**
	 * Reports free bytes on external storage when it is mounted, and otherwise on the data
	 * partition. It returns -1 if reading throws.
	 */
	public static long getFreeDiskspace() {
		long result = -1;
		try {
			if (externalMemoryAvailable()) {
				result = getAvailableExternalMemorySize();
			} else {
				result = getAvailableInternalMemorySize();
			}
		}
		catch (Exception e) {
			Log.e("Util", "getFreeDiskspace error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Same choice of volume as getFreeDiskspace, but it reports the total size of that volume.
	 */
	public static long getTotalDiskspace() {
		long result = -1;
		try {
			if (externalMemoryAvailable()) {
				result = getTotalExternalMemorySize();
			} else {
				result = getTotalInternalMemorySize();
			}
		}
		catch (Exception e) {
			Log.e("Util", "getTotalDiskspace error:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns 1 when packagename is installed, 0 when the package manager does not know it, and -1
	 * when there is no activity or on any other error.
	 */
	public static int isPackageInstalled(String packagename) {
		int result = -1;
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "isPackageInstalled Unity player activity is null");
			return -1;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "isPackageInstalled Unity player context is null");
			return -1;
		}
		try {
			context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			result = 1;
		} catch (PackageManager.NameNotFoundException e) {
			result = 0;
		} catch (Exception e) {
			Log.e("Util", "isPackageInstalled Exception " + e.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * The Build getters read static system fields and, unlike the methods around them, need no
	 * Unity activity.
	 */
	public static String getBuildBrand() {
		return Build.BRAND;
	}

	public static String getBuildFingerprint() {
		return Build.FINGERPRINT;
	}

	public static String getBuildModel() {
		return Build.MODEL;
	}

	public static String getBuildManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getBuildDevice() {
		return Build.DEVICE;
	}

	public static String getBuildProduct() {
		return Build.PRODUCT;
	}

	public static String getBuildSerial() {
		return Build.SERIAL;
	}

	/**
	 * Returns true as soon as any of the listed su binaries or Superuser.apk exists. Only file
	 * existence is checked; nothing is executed.
	 */
	public static boolean isDeviceRooted() {
		String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
		for (String path : paths) {
			File f = new File(path);
			if (f.exists()) { return true; }
		}
		return false;
	}


	/**
	 * Returns the package name of the installer of this app, or "" when there is none (for example
	 * after a sideload), when there is no activity, or on an exception.
	 */
	public static String getInstallerPackageName() {
		String result = "";
		try {
			final Activity appAcivity = UnityPlayer.currentActivity;
			if (appAcivity == null) {
				Log.e("Util", "getInstallerPackageName Unity player activity is null");
				return "";
			}
			Context context = appAcivity.getApplicationContext();
			if (context == null) {
				Log.e("Util", "getInstallerPackageName Unity player context is null");
				return "";
			}

			PackageManager packageManager = context.getPackageManager();
			result = packageManager.getInstallerPackageName(context.getPackageName());
			// A null installer is turned into "" so callers always get a non-null string.
			if (result == null)
				result = "";
		}
		catch (Exception e) {
			Log.e("Util", "isPackageInstalled Exception " + e.getMessage());
			return "";
		}

		return result;
	}

	/**
	 * Kept for callers that still invoke it. It logs an error and returns 0 without doing
	 * anything.
	 */
	@Deprecated
	public static int getInstalledPackageNamesAsync() {
		Log.e("Util", "getInstalledPackageNamesAsync was removed!");
		return 0;
	}

	/**
	 * Returns 1 without an activity, 2 without a context and 0 otherwise. updateSource is not read
	 * and no message is sent to Unity.
	 */
	public static int checkForUpdateAvailability(final int updateSource) {

		final long app_start_time = System.currentTimeMillis();
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			Log.e("Util", "CheckIfUpdateIsAvailable Unity player activity is null");
			return 1;
		}
		Context context = activity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "CheckIfUpdateIsAvailable Unity player context is null");
			return 2;
		}

		return 0;
	}

	/**
	 * Returns the same codes as checkForUpdateAvailability: 1 without an activity, 2 without a
	 * context and 0 otherwise.
	 */
	public static int startUpdate(final int updateSource) {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			Log.e("Util", "CheckIfUpdateIsAvailable Unity player activity is null");
			return 1;
		}
		Context context = activity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "CheckIfUpdateIsAvailable Unity player context is null");
			return 2;
		}

		return 0;
	}



	/**
	 * Opens a share chooser and returns 0 once it starts. It returns 1 without an activity, 2
	 * without a context and 99 on an exception. Any argument may be null to leave that part out.
	 */
	public static int share(String textMessage, String filePath, String url, String title)
	{
		int result=99;
		final Activity appAcivity = UnityPlayer.currentActivity;
		if (appAcivity == null) {
			Log.e("Util", "share Unity player activity is null");
			return 1;
		}
		Context context = appAcivity.getApplicationContext();
		if (context == null) {
			Log.e("Util", "share Unity player context is null");
			return 2;
		}
		try {
	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// Later non-null arguments override earlier ones. A file sets image/png, and
			// textMessage or url then switch the type to text/plain. url also replaces textMessage
			// as EXTRA_TEXT, so passing both text and url shares only the url.
			if(filePath!= null) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
				shareIntent.setType("image/png");
			}
			if(textMessage!= null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
				shareIntent.setType("text/plain");
			}
			if(url!= null) {
				Log.e("Util", "URL is not valid!!!");
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
				shareIntent.setType("text/plain");
			}
			if(title!= null)
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

			Log.i("Util", "share: "+shareIntent.toString());
			// title is used both as the subject and as the chooser's heading. A null title gives a
			// chooser with no heading.
			appAcivity.startActivity(Intent.createChooser(shareIntent, title));
			result = 0;
		}
		catch (Exception e) {
			Log.e("Util", "share error:"+e.getMessage());
			result = 99;
		}
		return result;
		
	}
}
