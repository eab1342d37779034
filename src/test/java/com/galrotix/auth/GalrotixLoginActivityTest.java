/*
 * Drives the Google sign-in screen under Robolectric and checks what reaches Unity. Unity's
 * messages are read back from log lines under the Unity tag; each line is a fixed prefix followed
 * by JSON with section, method and data. setUp makes a game activity current before each test.
 * tearDown clears the cancel flag on Auth, the sign-in client and the current activity, so one
 * test's state cannot leak into the next. signIn plays both Unity opening the screen and the
 * account picker replying. The two tests differ only in whether that reply is a cancel.
 */
package com.galrotix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalrotixLoginActivityTest {

    /**
     * Collects bridge messages in log order and skips other Unity log lines. substring(26) drops
     * the 26 characters of "UnityPluginBridge.Perform ", the prefix plus its space, leaving the
     * JSON. A message whose JSON is not an object makes getAsJsonObject throw.
     */
    public static List<JsonObject> unityMessages() {
        List<JsonObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnityPluginBridge.Perform "))
                messages.add(JsonParser.parseString(item.msg.substring(26)).getAsJsonObject());
        }
        return messages;
    }

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Auth.userCancels = false;
        GoogleSignIn.mGoogleApiClient = null;
        UnityPlayer.currentActivity = null;
    }

    /** Unity starts the screen; the user picks the account, which comes back as the result. */
    private static Activity signIn() {
        // Creating the screen is expected to show the progress dialog and start the sign-in intent
        // for a result.
        Activity activity = Robolectric.buildActivity(GalrotixLoginActivity.class, new Intent()).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Checking sign-in state…", shadowOf(dialog).getMessage().toString());
        // The intent the screen started is fed back as both the request and the result data with
        // RESULT_OK, the way the picker's reply arrives.
        Intent signInIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, signInIntent);
        // Idling the main looper runs any posted work. After that, the screen must be finishing
        // and the dialog dismissed.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
        return activity;
    }

    @Test
    public void googleSignInFromTheScreenReachesUnity() {
        String clientId = "4711-web.apps.googleusercontent.com";
        // Initialize returns 0 for a web client ID. The same ID must come back later as the aud
        // claim of the ID token.
        assertEquals(0, GoogleSignIn.instance().initialize(clientId));
        // A name with quotes and a backslash must arrive intact.
        UnityPlayer.currentActivity.getSharedPreferences("com.google.android.gms.auth.api.signin", 0).edit().putString("id", "104711")
                .putString("name", "Ann \"Q\" O\\Neil").putString("email", "ann@gmail.com").putString("photoUrl", "https://example.com/a").commit();
        Activity activity = signIn();

        List<JsonObject> messages = unityMessages();
        // A successful sign-in sends exactly one message, DispatchOnLogin in the social section.
        assertEquals(1, messages.size());
        assertEquals("social", messages.get(0).get("section").getAsString());
        assertEquals("DispatchOnLogin", messages.get(0).get("method").getAsString());
        JsonObject data = messages.get(0).getAsJsonObject("data");
        SharedPreferences account = activity.getSharedPreferences("com.google.android.gms.auth.api.signin", 0);
        // Each account field must match what was stored in the sign-in preferences. The name check
        // shows that its quotes and backslash survive JSON encoding.
        assertEquals(account.getString("id", null), data.get("googleId").getAsString());
        assertEquals(account.getString("name", null), data.get("name").getAsString());
        assertEquals(account.getString("email", null), data.get("email").getAsString());
        assertEquals(account.getString("photoUrl", null), data.get("photoUrl").getAsString());
        assertEquals("google.com", data.get("providerId").getAsString());
        // Only the shape of these values is checked: a 32-character uid, a 64-character token, and
        // a server auth token starting with 4/.
        assertEquals(32, data.get("uid").getAsString().length());
        assertEquals(64, data.get("token").getAsString().length());
        assertTrue(data.get("serverAuthToken").getAsString().startsWith("4/"));
        // The ID token is split on dots, and its second part is decoded as URL-safe Base64 to read
        // the JSON claims.
        String claims = new String(Base64.decode(data.get("googleIdToken").getAsString().split("\\.")[1], Base64.URL_SAFE));
        assertEquals(clientId, JsonParser.parseString(claims).getAsJsonObject().get("aud").getAsString());
    }

    @Test
    public void cancelledSignInReportsTheStatus() {
        assertEquals(0, GoogleSignIn.instance().initialize("4711-web.apps.googleusercontent.com"));
        // Makes the picker's reply report a cancel; tearDown resets the flag.
        Auth.userCancels = true;
        signIn();

        List<JsonObject> messages = unityMessages();
        // A cancel gives two messages in order: DispatchOnLoginFailed, then
        // DispatchOnLoginFailedError, whose nested data text must contain 12501.
        assertEquals(2, messages.size());
        assertEquals("DispatchOnLoginFailed", messages.get(0).get("method").getAsString());
        assertEquals("DispatchOnLoginFailedError", messages.get(1).get("method").getAsString());
        assertTrue(messages.get(1).getAsJsonObject("data").get("data").getAsString().contains("12501"));
    }
}
