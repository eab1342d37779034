/*
 * Robolectric tests for JrmgxWebView, which paints its page into a WebViewToGLRenderer and, once
 * init has made a texture, also reports drawing to a surface. The first test checks the order:
 * init returns at once on Unity's thread, and the texture id appears only after the UI thread has
 * run. The second checks plain URL and HTML loading. tearDown resets three static fields by
 * reflection, because they are shared by every instance and would otherwise carry one test's
 * surface into the next.
 */
package com.galrotix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.galrotix.GalrotixUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JrmgxWebViewTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(GalrotixUnityPlayerActivity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        UnityPlayer.currentActivity = null;
        // The fields are static and private; surfaceTextureId goes back to 0 and the other two to
        // null.
        for (String name : new String[] {"surfaceTexture", "surface", "surfaceTextureId"}) {
            java.lang.reflect.Field field = JrmgxWebView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("surfaceTextureId") ? (Object) 0 : null);
        }
    }

    /**
     * Returns only "onDraw " lines tagged WebView, then clears the log, so each call reports only
     * draws made since the last.
     */
    private static List<String> drawLog() {
        List<String> out = ShadowLog.getLogsForTag("WebView").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("onDraw ")).collect(Collectors.toList());
        ShadowLog.clear();
        return out;
    }

    @Test
    public void initMakesTextureOnUiThreadAndDrawPaintsScaledIntoRenderer() throws Exception {
        UnityPlayer.currentActivity = activity;
        JrmgxWebView web = new JrmgxWebView(activity, 100, 50);
        // The renderer is 200x100 and the view 100x50, so each frame is scaled by 200/100 = 2.0
        // across and 100/50 = 2.0 down.
        WebViewToGLRenderer renderer = new WebViewToGLRenderer(200, 100);
        web.setViewToGLRenderer(renderer);
        web.setBackground(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        web.layout(0, 0, 100, 50);
        Bitmap screen = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);

        // No surface yet: the page goes to the renderer only.
        web.draw(new Canvas(screen));
        // Before init there is no surface, so a draw logs no onDraw line but still produces a
        // renderer frame.
        assertEquals(List.of(), drawLog());
        Bitmap frame = renderer.getLastFrame();
        assertEquals(200, frame.getWidth());
        // Robolectric records drawing operations in a bitmap's description; its end shows the 2.0
        // scale applied.
        assertTrue(shadowOf(frame).getDescription(), shadowOf(frame).getDescription().endsWith("scaled by (2.0,2.0)"));

        // Unity calls init from its own thread; the texture exists once the UI thread has run.
        int[] returned = {-1};
        Thread unity = new Thread(() -> returned[0] = web.init(0, 100, 50));
        unity.start();
        // join waits for init to return, so the two checks below see its result without racing it.
        unity.join();
        assertEquals(0, returned[0]);
        // The texture is made by work posted to the main looper, so it is still 0 until the looper
        // idles.
        assertEquals(0, web.getTextureId());
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, web.getTextureId());

        web.draw(new Canvas(screen));
        // With a surface present the draw logs its success and the renderer receives a new frame.
        assertEquals(List.of("onDraw not null + success"), drawLog());
        assertTrue(renderer.getLastFrame() != frame);
    }

    @Test
    public void loadUrlAndLoadDataLoad() {
        JrmgxWebView web = new JrmgxWebView(activity, 100, 50);
        ShadowWebView shadow = shadowOf(web);
        web.loadUrl("https://example.test/tex");
        assertEquals("https://example.test/tex", shadow.getLastLoadedUrl());
        web.loadData("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        // loadData uses an HTML mime type with UTF-8 as its charset.
        assertEquals("text/html; charset=utf-8", shadow.getLastLoadData().mimeType);
    }
}
