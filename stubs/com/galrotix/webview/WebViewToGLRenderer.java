/*
 * Stand-in for the GL renderer that JrmgxWebView paints into (a renderer is not rebuilt here):
 * it hands draw() a canvas over a bitmap of its size and keeps the last frame drawn.
 */
package com.galrotix.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class WebViewToGLRenderer {
    private final int width;
    private final int height;
    private Bitmap drawing;
    private Bitmap lastFrame;

    public WebViewToGLRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Canvas onDrawViewBegin() {
        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    public void onDrawViewEnd() {
        if (drawing != null) {
            lastFrame = drawing;
            drawing = null;
        }
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }
}
