/*
 * A WebView that draws its pages into OpenGL textures instead of onto the screen. The width/height
 * constructor sets up a hidden, focusable view with a client that swaps in a blank page on load
 * errors. init schedules work on the UI thread of Unity's current activity, which builds an
 * external OES texture and wraps it in a SurfaceTexture and a Surface kept in static fields. draw
 * sends each frame to the canvas that a WebViewToGLRenderer supplies, so setViewToGLRenderer must
 * be called before the view is first drawn. onDraw paints into the static Surface once init's task
 * has run.
 */
package com.galrotix.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class JrmgxWebView extends WebView {

    //region private fields

    private static final String TAG = "WebView";

    private GLSurfaceView surfaceView;
    /**
     * These three fields are static, so every instance shares them, and the latest init call
     * overwrites them. They are assigned only inside init's UI-thread task.
     */
    private static SurfaceTexture surfaceTexture;
    private static Surface surface;
    private static int surfaceTextureId;
    /**
     * Supplies the canvas that draw renders into. draw uses it without a null check, so it has to
     * be set before the first draw.
     */
    private WebViewToGLRenderer mViewToGLRenderer;

    //endregion

    //region Constructor

    public JrmgxWebView(Context context) {
        super(context);
        Log.i(TAG, "Constructor with context");
    }

    public JrmgxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "Constructor with context + attrs");
    }

    public JrmgxWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.i(TAG, "Constructor with context + attrs + styleAttr");
    }

    public JrmgxWebView(Context context, int width, int height) {
        super(context);

        Log.i(TAG, "Constructor with context + width + height = " + width + " + " + height);

        // The view starts GONE, and being focusable in touch mode lets it receive key and touch
        // focus.
        this.setVisibility(GONE);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.setWebChromeClient(new WebChromeClient() {
        });

        this.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.i(TAG, "onReceivedError: " + failingUrl);
                // On any load error the page is replaced with about:blank, so no error content is
                // left in the texture. This call passes through the logging loadUrl override.
                JrmgxWebView.this.loadUrl("about:blank");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished: " + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i(TAG, "onLoadResource: " + url);
            }
        });

        // Fixes the layout size to the requested dimensions, which init is expected to match with
        // its buffer size.
        this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }
    //endregion

    //region Public Methods

    public int init(final int textureId, final int width, final int height) {
        Log.i(TAG, "init");

        // The task runs later on the UI thread and the method returns 0 straight away. Until the
        // task has run, getTextureId returns 0 and surface is null. The GLES20 calls in
        // createTexture act on whatever GL context is current on that thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int id = createTexture();

                surfaceTexture = new SurfaceTexture(id);
                if (surfaceTexture == null)
                    Log.i(TAG, "surfaceTexture NULL");
                else
                    Log.i(TAG, "surfaceTexture is ok");

                // Sizing the buffer to width by height makes the Surface canvas that many pixels.
                surfaceTexture.setDefaultBufferSize(width, height);

                surface = new Surface(surfaceTexture);
                if (surface == null)
                    Log.d(TAG, "surface NULL");
                else
                    Log.d(TAG, "surface is ok");

                surfaceTextureId = id;

                Log.d(TAG, "surfaceTextureId=" + surfaceTextureId);
            }
        });

        return 0;
    }

    public int getTextureId() {
        // Returns the int default of 0 until init's task has stored an id.
        return surfaceTextureId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw");
        // Nothing is drawn until init has created the surface. A failure while locking or posting
        // is logged and that frame is dropped.
        if (surface != null) {
            try {
                Canvas surfaceCanvas = surface.lockCanvas(null);
                super.onDraw(surfaceCanvas);
                surface.unlockCanvasAndPost(surfaceCanvas);
                Log.i(TAG, "onDraw not null + success");
            } catch (Exception ex) {
                Log.e(TAG, "onDraw exception " + ex.getMessage());
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        Log.i(TAG, "draw");
        // The begin and end calls are always paired: onDrawViewEnd runs even when no canvas was
        // returned.
        Canvas surfaceCanvas = mViewToGLRenderer.onDrawViewBegin();
        if (surfaceCanvas != null) {
            // Scale to the renderer's canvas and compensate for the view's scroll offset
            float scale = (float) surfaceCanvas.getWidth() / (float) canvas.getWidth();
            surfaceCanvas.scale(scale, scale);
            surfaceCanvas.translate(-getScrollX(), -getScrollY());
            super.draw(surfaceCanvas);
        }

        mViewToGLRenderer.onDrawViewEnd();

    }

    public void setViewToGLRenderer(WebViewToGLRenderer renderer) {
        mViewToGLRenderer = renderer;
    }

    @Override
    public void loadUrl(String url) {
        Log.i(TAG, "load url " + url);

        super.loadUrl(url);
    }

    @Override
    public void loadData(String data, String mimeType,
                         String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    public void loadData(String data) {
        Log.i(TAG, "load data with: " + data);
        // A shortcut that treats the string as UTF-8 HTML.
        super.loadData(data, "text/html; charset=utf-8", "UTF-8");
    }

    // Creates an external OES texture (linear filtering, clamp to edge) on texture unit 0
    public int createTexture() {
        Log.d(TAG, "createTexture");

        // A one-element array, because glGenTextures writes the new name into an array.
        int[] textures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    //endregion


}
