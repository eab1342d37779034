/*
 * Robolectric tests for GalrotixWebView, hosted the way Unity hosts it: the view is built on the
 * Unity player activity and its layout is added as content. Each test drives the view through the
 * WebViewClient, WebChromeClient and JavaScript interface that Robolectric's ShadowWebView
 * captured, since no page actually loads. The tests read what reached Unity from log lines tagged
 * "Unity" through sent(). Those lines cover the spinner and visibility during loads, routing of
 * script messages and links, load errors, keyboard changes, the back key and fullscreen custom
 * views. setUp clears the log last, so each test sees only messages it caused.
 */
package com.galrotix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.galrotix.notification.R;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalrotixWebViewTest {
    /**
     * Created fresh before every test; the shadow gives access to the clients, interfaces, history
     * and goBack count that the real WebView hides.
     */
    private Activity activity;
    private GalrotixWebView web;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window and content
        // frame exist before the view is added.
        activity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();
        // Set before the view is made and cleared in tearDown, so no test inherits another test's
        // activity.
        UnityPlayer.currentActivity = activity;
        // As Unity does: create the view on its activity and add its layout.
        web = new GalrotixWebView(activity, true, "Galrotix/1.0");
        // Both -1 values are MATCH_PARENT, so the layout fills the activity's content area.
        activity.addContentView(web.getLayout(), new ViewGroup.LayoutParams(-1, -1));
        // Runs work posted to the main thread while the view was built and attached, so tests
        // start from a settled state.
        ShadowLooper.idleMainLooper();
        shadow = shadowOf(web);
        // Drops log lines from setup so sent() only reports what the test itself caused.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    /** The data of each message of this method Unity received since the last call. */
    private static List<String> sent(String method) {
        // Idles first, because dispatches may be posted to the main thread and only log once run.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only string data matches, because the prefix ends in an opening quote; a message for
            // another method or section is skipped.
            String prefix = "UnityPluginBridge.Perform {\"section\":\"webview\",\"method\":\""
                    + method + "\",\"data\":{\"data\":\"";
            if (item.msg.startsWith(prefix)) {
                // The 26 characters cut off are "UnityPluginBridge.Perform " with its space,
                // leaving the JSON object. For
                // {"section":"webview","method":"DispatchOnError","data":{"data":"-2\t…"}} this
                // yields "-2\t…".
                out.add(JsonParser.parseString(item.msg.substring(26)).getAsJsonObject().getAsJsonObject("data").get("data").getAsString());
            }
        }
        // Clearing makes a second call with the same method return only messages logged since the
        // first.
        ShadowLog.clear();
        return out;
    }

    @Test
    public void pageLoadShowsSpinnerAndDispatchesOnLoaded() {
        FrameLayout content = web.getLayout().findViewById(R.id.main_content);
        // The web view sits inside the main_content frame of its own layout, not directly in the
        // activity.
        assertSame(content, web.getParent());
        assertEquals("Galrotix/1.0", web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        web.SetUseDefaultProgressBar(true);
        ProgressBar spinner = web.getLayout().findViewById(R.id.loading_spinner);
        WebViewClient client = shadow.getWebViewClient();
        // The client is called directly to mimic a load; while loading, the spinner replaces the
        // page.
        client.onPageStarted(web, "https://example.test/a", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        client.onPageFinished(web, "https://example.test/a");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://example.test/a", web.pageUrl());
        // One page load gives exactly one DispatchOnLoaded, carrying the finished URL.
        assertEquals(List.of("https://example.test/a"), sent("DispatchOnLoaded"));
    }

    @Test
    public void pageMessagesAndLinksAreRouted() throws Exception {
        // Called by reflection, as a page script would call Unity.send; the interface's class is
        // not named here.
        Object unity = shadow.getJavascriptInterface("Unity");
        unity.getClass().getMethod("send", String.class).invoke(unity, "score=3");
        WebViewClient client = shadow.getWebViewClient();
        // Returning true keeps the view from loading the link; the "unity:" prefix is cut, so
        // "unity:buy/7" reaches Unity as "buy/7", after "score=3".
        assertTrue(client.shouldOverrideUrlLoading(web, "unity:buy/7"));
        assertEquals(List.of("score=3", "buy/7"), sent("DispatchOnJavascript"));

        // A link carrying webview=true is loaded in this view itself and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.test/b?webview=true"));
        assertEquals("https://example.test/b?webview=true", shadow.getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Any other web link is handed to the system as an ACTION_VIEW intent and sends nothing to
        // Unity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.test/shop"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.test/shop", view.getDataString());
        assertEquals(List.of(), sent("DispatchOnJavascript"));

        // A link that no app opens is dropped, not a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves the intent, so this passes only if that exception is handled and the link still
        // counts as handled.
        assertTrue(client.shouldOverrideUrlLoading(web, "nosuchscheme:x"));
    }

    @Test
    public void loadErrorDispatchesOnErrorAndShowsBlank() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the older four-argument callback is the one
        // driven here.
        shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://nowhere.test/");
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        // The error reaches Unity as code, description and URL joined by tabs.
        assertEquals(List.of("-2\tnet::ERR_NAME_NOT_RESOLVED\thttps://nowhere.test/"), sent("DispatchOnError"));
    }

    @Test
    public void keyboardRiseAndFallAreSent() {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth(), height = root.getHeight();
        // The keyboard covers part of the window: the root view reaches far below the visible frame.
        root.layout(0, 0, width, height * 2);
        // Each dispatchOnGlobalLayout stands in for the callback Android fires after a layout
        // pass; one rise and one fall must give exactly two messages, "true" then "false".
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("true", "false"), sent("SetKeyboardVisible"));
    }

    @Test
    public void backKeyGoesBackOnlyWhenEnabledAndNotInCustomView() {
        // Two entries make canGoBack true, so the first back press is consumed and calls goBack
        // once.
        shadow.pushEntryToHistory("https://example.test/1");
        shadow.pushEntryToHistory("https://example.test/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());

        // A third entry keeps going back possible, so in the next two presses only the disabled
        // flag and the custom view can stop goBack.
        shadow.pushEntryToHistory("https://example.test/3");
        web.setBackButtonEnabled(false);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        web.setBackButtonEnabled(true);
        shadow.getWebChromeClient().onShowCustomView(new View(activity), () -> { });
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The count is still 1, so neither press went back.
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void customViewGoesFullScreenAndHidesAgain() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        FrameLayout full = web.getLayout().findViewById(R.id.fullscreen_custom_content);
        View video = new View(activity);
        // An array, because the lambda may only change a captured variable through a reference; it
        // counts calls to the hide callback.
        int[] hidden = new int[1];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // The custom view is moved into the fullscreen frame while the page itself is hidden.
        assertSame(full, video.getParent());
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(web.inCustomView());

        web.hideCustomView();
        // hideCustomView calls the callback given to onShowCustomView exactly once and empties the
        // fullscreen frame.
        assertEquals(1, hidden[0]);
        assertEquals(0, full.getChildCount());
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(web.inCustomView());

        // The chrome client also supplies a poster bitmap and a ProgressBar as the loading view
        // for video.
        assertNotNull(chrome.getDefaultVideoPoster());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
    }
}
