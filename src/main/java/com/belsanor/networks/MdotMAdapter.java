/*
 * Wraps the MdotM view as a network adapter. start sets the publisher id and the mediation layer
 * name and version on the static MdotMManager, then builds a view with this adapter as its
 * listener and wraps it. The view's callbacks become the base adapter's received, failed and
 * clicked reports.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mdotm.android.ads.MdotMManager;
import com.mdotm.android.ads.MdotMView;
import com.belsanor.api.AdNetworkContext;

/** This NetworkAdapter is for the MdotM public SDK. **/
public class MdotMAdapter extends NetworkAdapter implements MdotMView.MdotMActionListener {
    /** The AdWhirl version code. **/
    private static final int VERSION = 262;

    /** The AdWhirl name. **/
    private static final String ADWHIRL = "AdWhirl SDK";

    protected final boolean isSdkAvailable() {
        try {
            Class.forName("com.mdotm.android.ads.MdotMManager");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void start(Activity currentActivity, Context context, AttributeSet attrs) {
        final AdNetworkContext smartContext = getSmartContext();
        final String apikey = smartContext.getNetworkApikey();
        // These settings are static on MdotMManager and are set before the view is created.
        MdotMManager.setPublisherId(apikey);
        MdotMManager.setMediationLayerName(ADWHIRL);
        MdotMManager.setMediationLayerVersion(VERSION);

        MdotMView mView;
        if(currentActivity != null)
        {
            mView = new MdotMView(currentActivity, this);
        }
        else
        {
            mView = new MdotMView(context, this);
        }

        // This adapter is passed both to the constructor and to setListener.
        mView.setListener(this);

        this.setWrappedAdView(new StdWrappedAdView(mView));
    }

    public final void adRequestCompletedSuccessfully(MdotMView arg0) {
        this.onAdReceived(this.smartContext);
    }

    public final void adRequestFailed(MdotMView arg0) {
        this.onAdFailedToLoad(this.smartContext);
    }

    /**
     * Each call is reported as a click for this network context.
     */
    public final void fakeOnClick(View v) {
        this.onAdClicked(this.smartContext);
    }
}
