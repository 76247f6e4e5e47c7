package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.belsanor.AdLayout;

/** This NetworkAdapter is for the Addience ad view bundled with this SDK. **/
public final class AddienceAdapter extends NetworkAdapter {

    /**
     * This listener routes AdLayout events to the adapter callbacks. Receive and click go through
     * private helpers that pass the adapter's smart context.
     */
    private final AdLayout.BelsaNorListener listener = new AdLayout.BelsaNorListener()
    {
        public void onAdRequestFailed() {
            AddienceAdapter.this.onAdFailedToLoad(AddienceAdapter.this.smartContext);
        }

        public void onAdReceived() {
            AddienceAdapter.this.myOnAdReceived();
        }

        public void onAdClicked() {
            AddienceAdapter.this.myOnAdClicked();
        }
    };

    protected final boolean isSdkAvailable() {
        // The Addience view is part of this SDK, so it is always available
        return true;
    }

    @Override
    public final void start(Activity currentActivity, Context context, AttributeSet attrs) {
        // The smart context is not used at the moment
        getSmartContext();

        AdLayout addienceBannerView;
        if (currentActivity != null) {
            addienceBannerView = new AdLayout(currentActivity);
        } else {
            // Without an activity the layout is created with a null attribute set.
            addienceBannerView = new AdLayout(context, null);
        }
        addienceBannerView.setListener(listener);
        setWrappedAdView(new StdWrappedAdView(addienceBannerView));
    }

    private final void myOnAdReceived() {
        this.onAdReceived(this.smartContext);
    }

    private final void myOnAdClicked() {
        this.onAdClicked(this.smartContext);
    }

}
