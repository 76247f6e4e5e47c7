/*
 * Wraps the Greystripe BannerView as a network adapter. start initializes the SDK with the network
 * apikey, creates a banner that reports to this adapter, and wraps it in a view that asks for a
 * fresh ad shortly after each time it is shown. Banner callbacks become the base adapter's
 * received and failed reports.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.belsanor.api.AdNetworkContext;

import java.util.Timer;
import java.util.TimerTask;

/** This NetworkAdapter is for Greystripe public SDK available at :
 * http://developer.greystripe.com/index.php/Main_Page. **/
public final class GreystripeAdapter extends NetworkAdapter implements BannerListener {

    protected final boolean isSdkAvailable() {
        try {
            Class.forName("com.greystripe.android.sdk.GSSDK");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void start(Activity currentActivity, Context context, AttributeSet attrs) {
        final AdNetworkContext smartContext = getSmartContext();
        final String apikey = smartContext.getNetworkApikey();
        // The SDK is initialized with the apikey before the BannerView is created.
        GSSDK.initialize(context, apikey);

        final BannerView mAdView = new BannerView(context);
        mAdView.addListener(this);

        // Set timer to refresh
        setWrappedAdView(new WrappedAdView(mAdView){

            /** Call back when the ad-view is shown and is of adview's responsibility to keep the ad fresh. **/
            @Override public final void onAdViewShown() {
                // The Handler is created on the thread that calls onAdViewShown, so refresh runs
                // on that thread's looper rather than on the timer thread.
                final Handler uiHandler = new Handler() {
                    @Override public void handleMessage(Message msg) {
                        BannerView bv = (BannerView)getAdView();
                        bv.refresh();
                    }
                };

                final TimerTask updateTask = new TimerTask() {

                    @Override public final void run() {
                        uiHandler.sendMessage(Message.obtain(uiHandler, 0));
                    }
                };

                // Each call to onAdViewShown creates a new timer. Its task runs once, 800 ms
                // later, and only posts a message to the handler.
                Timer mRefreshTimer = new Timer("greystripe-refresh-timer");
                // Refresh on the UI thread after a short delay
                mRefreshTimer.schedule(updateTask, 800L);
            }
        });
    }

    public final void onFailedToReceiveAd(BannerView arg0) {
        this.onAdFailedToLoad(this.smartContext);
    }

    public final void onReceivedAd(BannerView arg0) {
        this.onAdReceived(this.smartContext);
    }
}
