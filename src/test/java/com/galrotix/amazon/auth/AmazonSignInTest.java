/*
 * Tests AmazonSignIn's log-in, log-out and failure reports to Unity. setUp builds the game
 * activity and resets the static requestContext by reflection, so each test starts uninitialized;
 * AuthorizationManager's userCancels and authorizationFails flags pick the outcome, and tearDown
 * clears them. Successful log-ins are checked field by field against the preferences file
 * com.amazon.identity.auth.device, and every reply is read from the Unity log through
 * unityMessages.
 */
package com.galrotix.amazon.auth;

import static com.galrotix.auth.GalrotixLoginActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.galrotix.GalrotixUnityPlayerActivity;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonSignInTest {

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        // requestContext is private and static; setting it to null undoes any initialize from an
        // earlier test.
        Field context = AmazonSignIn.class.getDeclaredField("requestContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    @After
    public void tearDown() {
        AuthorizationManager.userCancels = false;
        AuthorizationManager.authorizationFails = false;
        UnityPlayer.currentActivity = null;
    }

    /**
     * Runs one log-in, lets the main looper deliver the result and returns the data of the single
     * DispatchOnLogin message under the social section.
     */
    private static JsonObject logIn() {
        ShadowLog.clear();
        AmazonSignIn.instance().logIn();
        ShadowLooper.idleMainLooper();
        List<JsonObject> messages = unityMessages();
        assertEquals(1, messages.size());
        assertEquals("social", messages.get(0).get("section").getAsString());
        assertEquals("DispatchOnLogin", messages.get(0).get("method").getAsString());
        return messages.get(0).getAsJsonObject("data");
    }

    @Test
    public void logInSendsTheAmazonAccount() {
        // An empty token is refused with -1; a non-empty one returns 0 and readies log-in.
        assertEquals(-1, AmazonSignIn.instance().initialize(""));
        assertEquals(0, AmazonSignIn.instance().initialize("amzn-app-token"));
        JsonObject data = logIn();

        // Every field Unity receives must equal the value stored in this preferences file.
        SharedPreferences lwa = UnityPlayer.currentActivity.getSharedPreferences("com.amazon.identity.auth.device", 0);
        assertEquals(lwa.getString("user_id", null), data.get("uid").getAsString());
        assertEquals(lwa.getString("access_token", null), data.get("token").getAsString());
        assertEquals(lwa.getString("user_name", null), data.get("name").getAsString());
        assertEquals(lwa.getString("user_postal_code", null), data.get("providerId").getAsString());
        assertEquals(lwa.getString("user_email", null), data.get("email").getAsString());
        assertEquals(lwa.getString("authorization_code", null), data.get("serverAuthToken").getAsString());
        assertTrue(data.get("googleId").getAsString().startsWith("amzn1.application-oa2-client."));
        // Missing photo and Google id token arrive as empty strings rather than being left out.
        assertEquals("", data.get("photoUrl").getAsString());
        assertEquals("", data.get("googleIdToken").getAsString());

        // The saved token is used again; after logOut the user is authorized anew.
        assertEquals(data.get("token"), logIn().get("token"));
        AmazonSignIn.instance().logOut();
        ShadowLooper.idleMainLooper();
        assertNotEquals(data.get("token"), logIn().get("token"));

        // A name with quotes and a backslash arrives intact; a missing postal code arrives as "".
        lwa.edit().putString("user_name", "Ann \"Q\" O\\Neil").remove("user_postal_code").commit();
        data = logIn();
        assertEquals("Ann \"Q\" O\\Neil", data.get("name").getAsString());
        assertEquals("", data.get("providerId").getAsString());
    }

    /**
     * Runs a failing log-in, checks the message count and that the first is DispatchOnLoginFailed,
     * and compares the latest toast when toast is given.
     */
    private static List<JsonObject> failedLogIn(int count, String toast) {
        ShadowLog.clear();
        AmazonSignIn.instance().logIn();
        ShadowLooper.idleMainLooper();
        List<JsonObject> messages = unityMessages();
        assertEquals(count, messages.size());
        assertEquals("DispatchOnLoginFailed", messages.get(0).get("method").getAsString());
        if (toast != null)
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return messages;
    }

    private static String data(JsonObject message) {
        return message.getAsJsonObject("data").get("data").getAsString();
    }

    @Test
    public void notInitializedCancelAndErrorAreReported() {
        // Before initialize, log-in fails with two messages, the second naming the uninitialized
        // request context.
        List<JsonObject> messages = failedLogIn(2, null);
        assertEquals("DispatchOnLoginFailedError", messages.get(1).get("method").getAsString());
        assertEquals("RequestContext is not initialized!", data(messages.get(1)));

        assertEquals(0, AmazonSignIn.instance().initialize("amzn-app-token"));
        AuthorizationManager.userCancels = true;
        // A cancel sends one failure message whose data is 12501, together with a toast.
        assertEquals("12501", data(failedLogIn(1, "Authorization cancelled").get(0)));

        AuthorizationManager.userCancels = false;
        AuthorizationManager.authorizationFails = true;
        // An authorization error sends a failure message with empty data, then one whose text
        // starts with the AuthError prefix.
        messages = failedLogIn(2, "Error during authorization.  Please try again.");
        assertEquals("", data(messages.get(0)));
        assertTrue(data(messages.get(1)).startsWith("AuthError during authorization: "));
    }
}
