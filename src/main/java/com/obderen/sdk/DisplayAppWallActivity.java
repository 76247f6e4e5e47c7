/*
 * Shows the app wall in a full-window WebView, loading either markup passed in the starting Intent
 * or a URL from it, and sends any link the page follows to an outside app through an ACTION_VIEW
 * Intent. onCreate ends the activity at once when ConnectionManager reports no connection.
 * Otherwise it sets or hides the title, may turn on hardware acceleration, installs a
 * RelativeLayout root with id 1 and calls initUI. initUI builds the WebView only once and attaches
 * it to that root. onConfigurationChanged detaches and re-attaches the same WebView, and the save
 * and restore callbacks carry its state through a Bundle.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Display Activity for displaying the App Wall.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class DisplayAppWallActivity extends Activity {
    public static final String TAG = "com.obderen.sdk";
    /**
     * Intent extra keys read by this activity, each prefixed with TAG so they stay apart from
     * other extras.
     */
    public static final String APP_WALL_MARKUP_CACHE_EXTRA = TAG + ".APP_WALL_MARKUP_CACHE_EXTRA";
    public static final String APP_WALL_URL_EXTRA = TAG + ".APP_WALL_URL_EXTRA";
    public static final String APP_WALL_CACHE_BASE_URL_EXTRA = TAG + ".APP_WALL_CACHE_BASE_URL_EXTRA";
    /**
     * When true the window title reads "cached"; when false or absent the title bar is removed.
     */
    public static final String APP_WALL_CACHE_INDICATOR_ENABLED = TAG + ".APP_WALL_CACHE_INDICATOR_ENABLED";
    /**
     * Read with a default of true, so acceleration is on unless a caller passes false.
     */
    public static final String APP_WALL_ENABLE_HW_ACCEL_EXTRA = TAG + ".APP_WALL_ENABLE_HW_ACCEL_EXTRA";

    /**
     * Root layout that initUI finds by id 1; it hosts the WebView.
     */
    protected RelativeLayout webViewPlaceholder;
    /**
     * Created once by initUI and kept across configuration changes, so the loaded page is not
     * loaded again.
     */
    protected WebView webView;

    @SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any window feature or content is set, so the activity closes without
        // building any UI when offline.
        if(!ConnectionManager.isActiveConnection(this)) {
            ObderenLogger.i(TAG, "No internet connection for AppWall display ... finishing()");
            // no internet connection, finish this activity
            finish();
            return;
        }
        
        // requestWindowFeature in the else branch must run before setContentView below, or the
        // platform throws.
        if(this.getIntent().getBooleanExtra(APP_WALL_CACHE_INDICATOR_ENABLED, false)) {
            this.setTitle("cached");
        } else {
            /**
             * no title text for production
             */
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The hardware-acceleration window flag takes effect only if set before the content view,
        // so this step also precedes setContentView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                getIntent().getBooleanExtra(APP_WALL_ENABLE_HW_ACCEL_EXTRA, true)) {
            // enable hardware acceleration for this window
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
                                 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            ObderenLogger.i(TAG, "Use hardware acceleration has been enabled for " + DisplayAppWallActivity.class.getSimpleName());
        }

        RelativeLayout rl = new RelativeLayout(this);
        // initUI looks this layout up by the same id, so the two values must stay equal.
        rl.setId(1);
        setContentView(rl);
        initUI(); // inflate UI components
    }

    protected void initUI() {
        int layoutId = 1;
        webViewPlaceholder = (RelativeLayout) findViewById(layoutId);
        // Skips building and loading when a WebView already exists, as after
        // onConfigurationChanged; only the addView below runs again.
        if(webView == null) {
            webView = new WebView(this); // instantiate it
            ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Sets the window's own height and width to MATCH_PARENT so the app wall fills the
            // screen.
            getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
            

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    ObderenLogger.d(TAG, "Loading resource: " + url);
                    super.onLoadResource(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // every navigation is handed to the system browser
                    ObderenLogger.i(TAG, "Opening system browser for url: " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ObderenLogger.w(TAG, "No app opens url: " + url);
                    }
                    // Returning true keeps the WebView from loading the URL itself, so the current
                    // page stays even when no app could open the link.
                    return true;
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ObderenLogger.i(TAG, "Error received");
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    ObderenLogger.d(TAG, "Page finished: " + url);
                    super.onPageFinished(view, url);
                }
            });
            // LOAD_NO_CACHE makes each load fetch from the network instead of the WebView cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            Intent intent = getIntent();
            // Cached markup wins when that extra is present; its base URL lets relative links in
            // the markup resolve.
            if(intent.hasExtra(APP_WALL_MARKUP_CACHE_EXTRA)) {
                // load the WebView using the cached markup content
                String cachedMarkup = intent.getStringExtra(APP_WALL_MARKUP_CACHE_EXTRA);
                String baseUrl = intent.getStringExtra(APP_WALL_CACHE_BASE_URL_EXTRA);
                ObderenLogger.i(TAG, "Loading AppWall using cached markup");
                webView.loadDataWithBaseURL(baseUrl, cachedMarkup, "text/html", "utf-8", null);
            } else {
                // load the WebView directly using the URL
                String url = intent.getStringExtra(APP_WALL_URL_EXTRA);
                ObderenLogger.i(TAG, "Loading AppWall using request URL: " + url);
                webView.loadUrl(url);
            }
        }
        // addView throws if the WebView still has a parent, which is why onConfigurationChanged
        // removes it first.
        webViewPlaceholder.addView(webView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(webView != null) {
            webViewPlaceholder.removeView(webView);
        }
        ObderenLogger.d(TAG, "Reconfiguring .... ");
        super.onConfigurationChanged(newConfig);
        ObderenLogger.d(TAG, "Configuration Change");
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ObderenLogger.d(TAG, "Saving WebView state");
        // Stores the WebView's history and state in the same Bundle the activity saves, for
        // onRestoreInstanceState to read back.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ObderenLogger.d(TAG, "Restoring WebView state");
        webView.restoreState(savedInstanceState);
    }

    public void closeWebView(View v) {
        finish();
    }

}
