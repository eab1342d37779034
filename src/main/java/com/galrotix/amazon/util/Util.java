/*
 * Sends JSON messages to the Unity side by calling UnityPlayer.UnitySendMessage on the
 * UnityPluginBridge object's Perform method. The senders run that call on the UI thread of
 * UnityPlayer.currentActivity, and each one drops its message with an error log when no activity
 * exists. Each sender wraps its payload in an object with section, method and data fields, built
 * either by string concatenation or by UnityResultMessage.toJson. showNativeDialog builds on these
 * senders: button clicks report through sendJsonMessage and failures through sendJsonErrorMessage,
 * both under the util section. The other helpers show a toast and look up which installer put the
 * app on the device.
 */
package com.galrotix.amazon.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.galrotix.amazon.runtime.DataResult;
import com.galrotix.amazon.runtime.RuntimeCompletionError;
import com.galrotix.amazon.runtime.UnityResultMessage;
import com.unity3d.player.UnityPlayer;

import java.util.SortedMap;
import java.util.TreeMap;

public class Util
{
    /**
     * Section that showNativeDialog uses for its OnDialogClick and OnDialogError results.
     */
    private static final String SECTION_NAME = "util";
    private static final String ON_DIALOG_RESULT_CLICK = "OnDialogClick";
    private static final String ON_DIALOG_RESULT_ERROR = "OnDialogError";
    private static final String RECEIVER_NAME = "UnityPluginBridge";
    private static final String RECEIVER_METHOD = "Perform";
    /**
     * Created lazily by instance(). The class has no instance state, and every other member is
     * static, so callers can use the static methods without it.
     */
    private static Util _instance;
    private static long size = -1;

    public static Util instance()
    {
        if (_instance == null)
        {
            _instance = new Util();
        }
        return _instance;
    }

    private Util()
    {
    }

    /**
     * The message text is placed between quotes without escaping, and the result is sent as the
     * data part of sendJsonMessage. For example, status 0 with message ok gives
     * {"status":0,"message":"ok"}.
     */
    public static void sendMessage(final String section, final String method, final int status, final String message)
    {
        String json = "{\"status\":" + status + ",\"message\":\"" + message + "\"}";
        sendJsonMessage(section,method,json);
    }

    /**
     * data must already be JSON text, because it is inserted unquoted as the value of the data
     * field. A null data leaves that value empty.
     */
    public static void sendJsonMessage(final String section, final String method, final String data)
    {
        // This check runs on the caller's thread. Without an activity there is no UI thread to
        // post to, so the message is lost after the log line.
        if (UnityPlayer.currentActivity == null)
        {
            Log.e( "Util", "There is not Unity player activity");
            return;
        }

        // The runnable runs later on the UI thread, so this method returns before the message
        // reaches Unity, and failures inside it are only logged.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String msg = "{\"section\":\"" + section + "\",\"method\":\"" + method + "\"," + "\"data\":" + (data != null ? data : "") + "}";
                    Log.i("Util", "UnitySendMessage" + msg);
                    UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, msg);
                }
                catch (UnsatisfiedLinkError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    //section, method, dataResult
    public static void sendJsonMessage(final String section, final String method, final DataResult data)
    {
        if (UnityPlayer.currentActivity == null)
        {
            Log.e("Util", "There is not Unity player activity");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UnityResultMessage<DataResult> msg = new UnityResultMessage<DataResult>(section, method, data );
                    String jsonString = msg.toJson();

                    Log.i("Util", "UnitySendMessage" + jsonString);
                    UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, jsonString );
                }
                catch (UnsatisfiedLinkError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    //section, method, error string
    public static void sendJsonErrorMessage(final String section, final String method, final String errorString )
    {
        if (UnityPlayer.currentActivity == null)
        {
            Log.e("Util", "There is not Unity player activity");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UnityResultMessage<DataResult> msg = new UnityResultMessage<DataResult>(section, method,
                            new DataResult(null), new RuntimeCompletionError(4,errorString,0) );

                    String jsonString = msg.toJson();

                    Log.i("Util", "UnitySendMessage" + jsonString);
                    UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, jsonString );
                }
                catch (UnsatisfiedLinkError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends plain text as a JSON string nested under data.data, giving
     * {"section":s,"method":m,"data":{"data":"text"}}. A null data makes the first replace throw
     * inside the runnable; the catch logs it and nothing is sent.
     */
    public static void sendDataMessage(final String section, final String method, final String data)
    {
        if (UnityPlayer.currentActivity == null)
        {
            Log.e( "Util", "There is not Unity player activity");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Backslashes are doubled, double quotes become single quotes, braces are
                    // removed and control characters such as line breaks become JSON unicode
                    // escapes, so the text stays inside one JSON string. Example: a"b\c{} becomes
                    // a'b\\c.
                    String escapedData = data.replace("\\", "\\\\");
                    escapedData = escapedData.replace("\"", "'");
                    escapedData = escapedData.replace("{", "");
                    escapedData = escapedData.replace("}", "");
                    StringBuilder controlEscaped = new StringBuilder();
                    for (char c : escapedData.toCharArray())
                        controlEscaped.append(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                    escapedData = controlEscaped.toString();

                    String msg = "{\"section\":\"" + section + "\",\"method\":\"" + method + "\"," + "\"data\":{\"data\":\"" + (escapedData != null ? escapedData : "") + "\"}}";
                    Log.i("Util", "UnitySendMessage" + msg);
                    UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, msg);
                }
                catch (UnsatisfiedLinkError e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike the senders, this method returns silently without any log when there is no activity.
     */
    public static void showToast(final String message)
    {
        if (UnityPlayer.currentActivity == null)
        {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // icon: 1: Alert, other: Information, -1: no icon.
    //buttonEnum: 0: positiveButtonText ( >> like OK ), 1: neutralButtonText, 2: negativeButtonText + buttonSet.
    public static void showNativeDialog(final String title, final String message, final int icon,
                                        final String positiveButtonText, final String neutralButtonText, final String negativeButtonText)
    {
        // Reports problems as OnDialogError and button presses as OnDialogClick under the util
        // section. The dialog is built on the UI thread, so this method returns before the dialog
        // appears.
        try
        {
            if (UnityPlayer.currentActivity == null)
            {
                // sendJsonErrorMessage drops messages without an activity, so this one goes straight to Unity.
                UnityPlayer.UnitySendMessage(RECEIVER_NAME, RECEIVER_METHOD, new UnityResultMessage<DataResult>(SECTION_NAME, ON_DIALOG_RESULT_ERROR, new DataResult(null), new RuntimeCompletionError(4, "UnityPlayer.currentActivity is null", 0)).toJson());
                return;
            }

            // Exceptions thrown while building the dialog surface inside this runnable and not in
            // the outer try, which is why the runnable has its own catch.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AlertDialog ad = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                        // Blocks dismissal by the back key or a touch outside, so the dialog
                        // closes only through its buttons, and each added button reports its
                        // click.
                        ad.setCancelable(false);

                        // A null or empty title or message is skipped and leaves that part of the
                        // dialog blank.
                        if (title != null && !title.isEmpty())
                        {
                            ad.setTitle(title);
                        }

                        if (message != null && !message.isEmpty())
                        {
                            ad.setMessage(message);
                        }

                        if (icon != -1)
                        {
                            ad.setIcon(icon == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
                        }

                        // A button is added only when its text is non-empty. Its click sends a
                        // one-entry map {"buttonId":1}; the negative button sends 2 and the
                        // positive button sends 0.
                        if (neutralButtonText != null && !neutralButtonText.isEmpty())
                        {
                            ad.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                            SortedMap<String, Object> map= new TreeMap<String, Object>();
                                            map.put("buttonId", 1 );
                                            sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(map));
                                        }
                                    });
                        }
                        if (negativeButtonText != null && !negativeButtonText.isEmpty())
                        {
                            ad.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            SortedMap<String, Object> map= new TreeMap<String, Object>();
                                            map.put("buttonId", 2 );
                                            sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(map));
                                        }
                                    });
                        }
                        if (positiveButtonText != null && !positiveButtonText.isEmpty())
                        {
                            ad.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                            SortedMap<String, Object> map= new TreeMap<String, Object>();
                                            map.put("buttonId", 0 );
                                            sendJsonMessage(SECTION_NAME, ON_DIALOG_RESULT_CLICK, new DataResult(map));
                                        }
                                    });
                        }

                        ad.show();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        sendJsonErrorMessage(SECTION_NAME, ON_DIALOG_RESULT_ERROR, e.getLocalizedMessage());
                    }
                }
            });

        } catch (Exception e)
        {
            // Catches failures outside the runnable, such as the direct send to Unity when no
            // activity exists.
            e.printStackTrace();
            sendJsonErrorMessage(SECTION_NAME, ON_DIALOG_RESULT_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * Returns "n/a" when the activity or context is missing or the lookup throws. It returns the
     * literal string "null" when PackageManager reports no installer, so callers can tell a
     * failure apart from an unknown installer.
     */
    public static String getInstallerPackageName( )
    {
        Activity activity = UnityPlayer.currentActivity;
    if (activity == null)
    {
        Log.e("Util", "getInstallerPackageName Unity player activity is null");
        return "n/a";
    }
        Context context = activity.getApplicationContext();
        if (context == null)
        {
            Log.e("Util", "getInstallerPackageName Unity player context is null");
            return "n/a";
        }

        String packageName = "null";
    try
    {
        packageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (packageName == null)
        {
            packageName = "null";
        }

    }
    catch (Exception e)
    {
        Log.e("Util", "isPackageInstalled Exception " + e.getMessage());
        return "n/a";
    }
        return packageName;
    }
}
