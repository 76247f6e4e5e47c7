/*
 * Shows interstitial ad markup from the starting Intent in a BannerWebView centred in a
 * RelativeLayout root, sized from the InterstitialSize passed as a parcelable extra. onCreate
 * finishes at once when offline. Otherwise it copies that size into interstitialW and
 * interstitialH before calling initUI, because BannerWebView's measuring and initial zoom read
 * those fields. Links the ad follows go to an outside app through ACTION_VIEW. The WebView is
 * built once and is only detached and re-attached on a configuration change, and its state travels
 * through the saved Bundle.
 */
package com.obderen.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Display Activity for displaying an Interstitial banner.
 *
 */
public class DisplayBannerActivity extends Activity {
    public static final String TAG = "com.obderen.sdk";
    /**
     * Extra holding ad markup; read only when BANNER_MARKUP_CACHED_EXTRA is absent.
     */
    public static final String BANNER_MARKUP_EXTRA = TAG + ".BANNER_MARKUP_EXTRA";
    public static final String BANNER_MARKUP_CACHED_EXTRA = TAG + ".BANNER_MARKUP_CACHED_EXTRA";
    /**
     * Extra holding an InterstitialSize parcelable; its width and height drive all sizing below.
     */
    public static final String BANNER_INTERSTITIAL_SIZE_EXTRA = TAG + ".BANNER_INTERSTITIAL_SIZE_EXTRA";
    public static final String BANNER_CACHE_INDICATOR_ENABLED = TAG + ".BANNER_CACHE_INDICATOR_ENABLED";

    protected RelativeLayout webViewPlaceholder;
    protected WebView webView;

    /**
     * Ad dimensions copied from the size extra in onCreate; BannerWebView uses them as its target
     * size.
     */
    private int interstitialW;
    private int interstitialH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!ConnectionManager.isActiveConnection(this)) {
            // no internet connection, finish this activity
            ObderenLogger.i(TAG, "No internet connection for Banner display ... finishing()");
            finish();
            return;
        }


        Intent intent = getIntent();
        InterstitialSize isSize = intent.getParcelableExtra(BANNER_INTERSTITIAL_SIZE_EXTRA);
        ObderenLogger.i(TAG, "Interstitial Size: " + isSize.getWidth() + " " + isSize.getHeight());
        interstitialW = isSize.getWidth();
        interstitialH = isSize.getHeight();

        // requestWindowFeature in the else branch must run before setContentView below; the cached
        // title reads, for example, "cached 320x480".
        if(intent.getBooleanExtra(BANNER_CACHE_INDICATOR_ENABLED, false)) {
            this.setTitle(String.format("cached %dx%d", interstitialW, interstitialH));
        } else {
            /**
             * no title text for production
             */
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        RelativeLayout rl = new RelativeLayout(this);
        rl.setId(1);
        setContentView(rl);
        initUI(); // inflate UI components
    }


    protected void initUI() {
        int layoutId = 1;
        webViewPlaceholder = (RelativeLayout) findViewById(layoutId);

        // WRAP_CONTENT lets BannerWebView.onMeasure pick its own size, and the two centre rules
        // keep it in the middle of the root.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        // Built and loaded only once; later calls just re-add the existing view with the centring
        // params.
        if(webView == null) {
            webView = new BannerWebView(this);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ObderenLogger.d(TAG, "Opening system browser for url: " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ObderenLogger.w(TAG, "No app opens url: " + url);
                    }
                    // Returning true stops the WebView from navigating, so the ad stays shown
                    // whether or not an app opened the link.
                    return true;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setPadding(0,0,0,0); // webview should have no padding

            Intent intent = getIntent();

            String markup;
            // Cached markup is preferred when both markup extras exist.
            if(intent.hasExtra(BANNER_MARKUP_CACHED_EXTRA)) {
                ObderenLogger.i(TAG, "Loading interstitial using cached markup");
                markup = intent.getStringExtra(BANNER_MARKUP_CACHED_EXTRA);
            } else {
                markup = intent.getStringExtra(BANNER_MARKUP_EXTRA);
            }
            ObderenLogger.d(TAG, "Banner Ad Markup: " + markup);
            // With a null base URL the markup loads with about:blank as its page address.
            webView.loadDataWithBaseURL(null, markup, "text/html", "utf-8", null);
        } 
        webViewPlaceholder.addView(webView, lp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detaches first because addView in initUI fails while the WebView still has a parent.
        if(webView != null) {
            webViewPlaceholder.removeView(webView);
        }
        ObderenLogger.i(TAG, "Reconfiguring .... ");
        super.onConfigurationChanged(newConfig);
        ObderenLogger.i(TAG, "Configuration Change");
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ObderenLogger.i(TAG, "Saving WebView state");
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ObderenLogger.i(TAG, "Restoring WebView state");
        webView.restoreState(savedInstanceState);
    }

    /**
     * WebView that sizes itself from the outer activity's interstitialW and interstitialH and sets
     * its initial zoom once, so the ad fits the measured box.
     */
    class BannerWebView extends WebView {
        /**
         * Set only when neither measure spec is EXACTLY; otherwise it stays NONE and onSizeChanged
         * scales by width.
         */
        DrawingUtils.ScaleType scaleType = DrawingUtils.ScaleType.NONE;
        /**
         * Zoom percentage already applied; 0 means none yet, so onSizeChanged sets it only once.
         */
        private int scaleSize = 0;

        public BannerWebView(Context context) {
            super(context);
        }

        /**
         * onMeasure provides us with the ability to determine what the exact width and height
         * of the parent ViewGroup has been specified at.
         *
         * Important considerations:
         *  1) We'll need to calculate the correct scale factor
         *      - The WebView will typically have to scale up or down at a factor of the Interstitial size OR
         *        scale down to match the specified ViewGroup width or height. 
         * */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int mw = MeasureSpec.getMode(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            int mh = MeasureSpec.getMode(heightMeasureSpec);
            ObderenLogger.d(TAG, String.format("onMeasure() MeasureSpec width=%d (%s) height=%d (%s)", w, MeasureSpec.toString(widthMeasureSpec), h, MeasureSpec.toString(heightMeasureSpec)));

            boolean isExactWidth = false, isExactHeight = false;
            if(mw == MeasureSpec.EXACTLY) {
                isExactWidth = true;
            }
            if(mh == MeasureSpec.EXACTLY) {
                isExactHeight = true;
            }

            Double newWidth, newHeight;
            // Example: a 320x480 ad given AT_MOST 300x400 gets HEIGHT (0.667 is not above 0.75),
            // scale 480/400 = 1.2, so 266.67x400.
            if(!isExactWidth && !isExactHeight) {
                // neither spec is EXACTLY
                // scale the WebView accordingly
                Double scale = 0.0;
                scaleType = DrawingUtils.getScaleType(interstitialW, interstitialH, w, h);
                switch(scaleType) {
                case WIDTH:
                    // WIDTH is chosen when the ad's aspect is wider than the space, e.g. a 480x320
                    // ad in 300x400 gives scale 1.6 and 300x200.
                    scale = interstitialW/(double) w; // must scale down to fit the current ViewGroup
                    break;
                case HEIGHT:
                    scale = interstitialH/(double) h; // must scale down to fit the current ViewGroup
                    break;
                case NONE:
                    // NONE means the space is larger in both directions, so the ad keeps its own
                    // size.
                    scale = 1.0;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
                }

                newWidth = interstitialW/scale;
                newHeight = interstitialH/scale;

                // lastly we need to check if we've scaled down too much and adjust
                while(newWidth > w || newHeight > h) {
                    scale += .1; // add a .1 increment until we have achieved a good scaling factor
                    newWidth = interstitialW/scale;
                    newHeight = interstitialH/scale;
                }
            } 
            else {
                // Both exact: the view takes the parent's box as given, without keeping the ad's
                // aspect.
                if(isExactWidth && isExactHeight) {
                    // fill the parent 
                    newWidth = (double) w;
                    newHeight = (double) h;
                } else if(isExactWidth) { 
                    // only the width spec is EXACTLY
                    // we need to scale based off of the defined spec
                    newWidth = (double) w;
                    // Keeps the ad's aspect; for a 300x250 ad and an exact width of 600, scale is
                    // 0.5 and height is 500.
                    Double scale = (Double.valueOf(interstitialW)/newWidth);
                    newHeight = interstitialH / scale;
                } else {
                    // only the height spec is EXACTLY
                    // we need to scale based off of the defined spec
                    newHeight = (double) h;
                    // Mirror of the width case, e.g. a 320x480 ad with an exact height of 240
                    // gives scale 2 and width 160.
                    Double scale = (Double.valueOf(interstitialH)/newHeight);
                    newWidth = interstitialW / scale;
                }
            }

            // intValue truncates, so 266.67 becomes 266.
            super.setMeasuredDimension(newWidth.intValue(), newHeight.intValue());
            ObderenLogger.d(TAG, String.format("onMeasure() New Width=%d New Height=%d", this.getMeasuredWidth(), 
                    this.getMeasuredHeight()));
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            ObderenLogger.d(TAG, "on size change called");
            // Runs once, on the first non-zero width; later size changes keep the first zoom.
            if(scaleSize == 0 && w != 0) {
                // set the initial scale size for the AdView according to the width and height
                Double scale = 0.0;
                // Divides measured size by ad size, e.g. a height of 400 for a 480-high ad gives
                // 0.833, which becomes 83 percent after the multiply below.
                switch(scaleType) {
                case WIDTH:
                    scale = (w/Double.valueOf(interstitialW));
                    break;
                case HEIGHT:
                    scale = (h/Double.valueOf(interstitialH));
                    break;
                case NONE:
                    scale = ((Double.valueOf(w))/Double.valueOf(interstitialW));
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
                }
                // setInitialScale takes a percentage, hence the factor 100; a 320-wide view for a
                // 320-wide ad gives 100.
                scale *= 100;
                ObderenLogger.d(TAG, String.format("onSizeChanged() Current w/h: %d/%d  Old w/h: %d/%d  Setting WebView scale size: %d", w, h, ow, oh, scale.intValue()));

                int newScale = scale.intValue();
                this.setInitialScale(newScale);
                scaleSize = newScale;
            }
            super.onSizeChanged(w, h, ow, oh);
        }
    }
}
