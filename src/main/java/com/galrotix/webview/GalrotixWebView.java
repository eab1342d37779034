/*
 * Hosts a WebView inside its own frame hierarchy, configures it, and reports page activity through
 * Util.sendDataMessage under the "webview" section. Page script reaches the host either by calling
 * send on the injected "Unity" object or by navigating to a "unity:" URL, and both arrive as the
 * same JavaScript message. Page loads, load errors and soft-keyboard visibility are reported as
 * well. The inner WebViewClient refreshes the cached back/forward flags and decides where links
 * go, while the inner WebChromeClient swaps the page for full-screen custom views in a sibling
 * container. The constructing Context must be an Activity.
 */
package com.galrotix.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.webkit.WebViewFeature;

import com.galrotix.notification.R;
import com.galrotix.util.Util;

public class GalrotixWebView extends WebView {
    static final String TAG="GalrotixWebView";
    /**
     * Fills the parent on both axes; used when the inflated browser frame is placed in the outer
     * layout.
     */
    static final LinearLayout.LayoutParams COVER_SCREEN_PARAMS =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Section and method names passed with every Util.sendDataMessage call made from this class.
     */
    private static String SECTION = "webview";
    private static String ERROR = "DispatchOnError";
    private static String LOADED = "DispatchOnLoaded";
    private static String JS = "DispatchOnJavascript";
    private static String KEYBOARD = "SetKeyboardVisible";

    private boolean mBackButtonEnabled;
    /**
     * Snapshots of canGoBack and canGoForward, refreshed by the WebViewClient callbacks.
     * pageCanGoBack and pageCanGoForward return these instead of querying the view.
     */
    private boolean mCanGoBack;
    private boolean mCanGoForward;
    private FrameLayout mLayout;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mContentView;
    private FrameLayout mCustomViewContainer;
    /**
     * Set to this view at the end of init; the progress spinner swaps visibility with it.
     */
    private View mWebView;
    /**
     * Non-null only while a full-screen custom view is shown; both the back-key handling and
     * onShowCustomView test it.
     */
    private View mCustomView;
    private boolean mUseDefaultProgressBar;

    // Webview interface objects
    private GalrotixWebChromeClient mWebChromeClient;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ProgressBar mSpinner;
    /**
     * Empty until the first onPageFinished; after that, holds the last finished URL.
     */
    private String mPageUrl = "";
    private String mUserAgent = "";

    private Context mContext;
    private JsObject jsObject = new JsObject();

    class JsObject {
        @JavascriptInterface
        public void send(String message)
        {
            Util.sendDataMessage(SECTION, JS, message);
        }
    }
    public GalrotixWebView(Context context, boolean transparentBackground, String userAgent) {
        super(context);
        init(context, transparentBackground, userAgent);
    }
    
    /**
     * Order matters: the frame views must exist before this view is added into mContentView, and
     * the clients and settings are in place before any caller can load a page.
     */
    private void init(Context context, boolean transparentBackground, String userAgent) {
        mContext = context;
        // Throws ClassCastException when the context is not an Activity.
        Activity activity = (Activity) context;

        /*
        ** Frame Layout Structure 
        ** mLayout > mBrowserFrameLayout > mContentView ( > Webview) 
        */
        mLayout = new FrameLayout(context);
        // Inflated without a parent; its size comes from COVER_SCREEN_PARAMS when it is added to
        // mLayout below.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(activity).
                inflate(R.layout.custom_screen, null);
        mContentView = mBrowserFrameLayout.findViewById(R.id.main_content);
        mCustomViewContainer = mBrowserFrameLayout.findViewById(R.id.fullscreen_custom_content);
        mSpinner = mBrowserFrameLayout.findViewById(R.id.loading_spinner);
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        mWebChromeClient = new GalrotixWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(new GalrotixWebViewClient());
        addJavascriptInterface(jsObject, "Unity");

        // Enable remote debugging for debuggable builds
        try {
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process. Any exception here is swallowed so that setup continues.
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                setWebContentsDebuggingEnabled(true);
            }
        } 
        catch (Exception e) {
        }

        // A null or empty agent keeps the WebView default and leaves mUserAgent empty.
        WebSettings webSettings = getSettings();
        // Set Useragent
        if (userAgent != null && userAgent.length() > 0) {
            mUserAgent = userAgent;
            webSettings.setUserAgentString(userAgent);
        }

        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // The default full screen progress bar is off unless enabled
        mUseDefaultProgressBar = false;

        try {
            // Dark rendering is turned off only on API 29 and above when the AndroidX feature
            // check passes; failures are logged and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        if (transparentBackground) {
            // Colour 0 is fully transparent, so whatever lies behind the view shows through.
            setBackgroundColor(0);
            setBackgroundTintList(ColorStateList.valueOf(0));
        }

        setBackButtonEnabled(true);
        // The view sits inside mContentView, so callers attach getLayout() to their hierarchy
        // rather than this view.
        mContentView.addView(this);
        mWebView = this;

        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        // Runs on every layout pass of the activity root and sends the keyboard state each time,
        // whether or not it changed. Example: a root height of 1920, a visible frame 1000 tall and
        // a screen height of 1920 give a difference of 920. That is above 640, so "true" is sent.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);
                Display display = activity.getWindowManager().getDefaultDisplay();
                int screenHeight;
                try {
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                } catch (java.lang.NoSuchMethodError ignore) { // Older device
                    screenHeight = display.getHeight();
                }
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > screenHeight / 3) { // if more than 1/3 of screen, it's probably a keyboard
                    Util.sendDataMessage(SECTION, KEYBOARD, "true");
                } else {
                    Util.sendDataMessage(SECTION, KEYBOARD, "false");
                }
            }
        });
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * Returns the full-screen custom view, not the web view; null when none is shown.
     */
    public View getView() {
        return mCustomView;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Does nothing when no custom view is showing.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    public boolean pageCanGoBack() {
        return mCanGoBack;
    }

    public boolean pageCanGoForward() {
        return mCanGoForward;
    }

    // Enables or disables back navigation with the back key
    public void setBackButtonEnabled(boolean enable) {
        mBackButtonEnabled = enable;
    }

    public String pageUrl() {
        return mPageUrl;
    }

    public String userAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        getSettings().setUserAgentString(userAgent());
    }

    /**
     * Read at each onPageStarted and onPageFinished, so it takes effect from the next page event.
     */
    public void SetUseDefaultProgressBar(boolean flag) {
        mUseDefaultProgressBar = flag;
    }

    /**
     * The back key goes back in history only when no custom view is open, there is history, and
     * back navigation is enabled. Otherwise the default WebView handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown");
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mCustomView == null && canGoBack() && mBackButtonEnabled) {
                Log.i(TAG, "onKeyDown goBack");
                goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////////////////////////////////////
    // WebView Client Class
    ////////////////////////////////////////////////////////////////////////////
    private class GalrotixWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "onReceivedError: " + failingUrl);
            loadUrl("about:blank");
            mCanGoBack = view.canGoBack();
            mCanGoForward = view.canGoForward();
            // Dispatch error message with error and description.
            Util.sendDataMessage(SECTION, ERROR, errorCode + "\t" + description + "\t" + failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted: " + url);
            // The spinner takes the web view's layout params, so it occupies the same area while
            // the page is hidden.
            if (mUseDefaultProgressBar) {
                mSpinner.setLayoutParams(mWebView.getLayoutParams());
                mSpinner.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
            mCanGoBack = view.canGoBack();
            mCanGoForward = view.canGoForward();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished: " + url);
            mCanGoBack = view.canGoBack();
            mCanGoForward = view.canGoForward();
            mPageUrl = url;
            if (mUseDefaultProgressBar) {
                mSpinner.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            // Sent for every finished load, after the spinner has been hidden.
            Util.sendDataMessage(SECTION, LOADED, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i(TAG, "onLoadResource: " + url);
            mCanGoBack = view.canGoBack();
            mCanGoForward = view.canGoForward();
        }

        /**
         * Logs each request and keeps the default loading behaviour.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.i(TAG, "shouldInterceptRequest: " + url);
            return super.shouldInterceptRequest(view, url);
        }

        // Dispatches message when shouldOverrideUrlLoading is invoked  
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates on its own. URLs containing
            // "webview=true" anywhere are loaded here, "unity:" URLs become messages, and
            // everything else is handed to another app. The checks run in this order, so a
            // "unity:" URL that also contains "webview=true" is loaded, not sent.
            Log.i(TAG, "shouldOverrideUrlLoading: " + url);
            mCanGoBack = view.canGoBack();
            mCanGoForward = view.canGoForward();

            // Loaded here, so the WebView itself must not load it a second time.
            if (url.contains("webview=true")) {
                loadUrl(url);
                return true;
            }

            if  (url.startsWith("unity:")) {
                // Drops the six-character "unity:" prefix, so "unity:buy?id=3" sends "buy?id=3".
                String message = url.substring(6);
                Util.sendDataMessage(SECTION, JS, message);
                return true;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app opens " + url);
            }
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // WebChrome Client Class
    ////////////////////////////////////////////////////////////////////////////
    private class GalrotixWebChromeClient extends WebChromeClient {
        /**
         * Both are created lazily on first request and reused afterwards.
         */
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.i(TAG, "onShowCustomView");
            // if a view already exists then immediately terminate the new one
            setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                onHideCustomView();
                Log.i(TAG, "onShowCustomView customView is not null.");
                return;
            }

            mCustomViewContainer.addView(view);
            mCustomView = view;
            // Kept so that onHideCustomView can tell the WebView the view was dismissed.
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            Log.i(TAG, "onHideCustomView");
            // Repeated hides return here without effect.
            if (mCustomView == null) {
                Log.i(TAG, "onHideCustomView customView is null");
                return;
            }

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeAllViews();
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // The WebView is notified only after local state is cleared; then the page is shown
            // again.
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
            Log.i(TAG, "onHideCustomView done.");
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
            }

            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }

            return mVideoProgressView;
        }

        /**
         * Mirrors the page title into the activity title.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        /**
         * WebView reports progress from 0 to 100; multiplying by 100 maps it onto the window
         * progress range of 0 to 10000.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            ((Activity)mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to any origin that asks, without retaining the choice; the
            // settings in init disable geolocation.
            callback.invoke(origin, true, false);
        }
    }
}
