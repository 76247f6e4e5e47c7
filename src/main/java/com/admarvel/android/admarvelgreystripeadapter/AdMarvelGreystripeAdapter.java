/*
 * Connects the mediation framework's adapter calls to GSSDK. initialize creates the shared GSSDK
 * instance from the GREYSTRIPE publisher id. loadAd copies the pubid and test attributes from the
 * parsed ad XML into the AdMarvelAd that the request methods later use. requestNewAd returns a
 * BannerView whose result arrives later through InternalGreystripeListener.
 * requestIntersitialNewAd only reports at once whether GSSDK has an ad ready, and
 * displayInterstitial shows that ad afterwards. Each request stores its listener and AdMarvelAd in
 * fields, and the banner callbacks read those fields, so a later request replaces what an earlier
 * banner reports.
 */
package com.admarvel.android.admarvelgreystripeadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.ads.SDKAdNetwork;
import com.admarvel.android.ads.Utils;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

import java.util.Iterator;
import java.util.Map;

public class AdMarvelGreystripeAdapter extends AdMarvelAdapter {


    /**
     * One instance is registered on every BannerView this adapter creates, and it reports through
     * the fields below, so only the latest banner request's listener and ad are used.
     */
    private InternalGreystripeListener internalGreystripeListener = new InternalGreystripeListener();
    private AdMarvelAdapterListener adMarvelAdapterListener;
    /**
     * Written by both the banner and the interstitial request, so the banner callbacks report
     * whichever ad was stored last.
     */
    private AdMarvelAd adMarvelAd;
    private AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener;
    
    @Override
    public String getAdapterVersion() {
	return Version.ADAPTER_VERSION;
    } 

    /**
     * For the GREYSTRIPE entry, the SDK is created only when no shared instance exists yet, so
     * calling again with a different id keeps the first instance; exceptions are logged rather
     * than thrown.
     */
    protected void initialize(Context context, Map<SDKAdNetwork, String> publisherIds, AdMarvelInitializeListener initializeListener) {
	try {
    	if(publisherIds != null && publisherIds.size() > 0){
    		Iterator<Map.Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();
    		while (iterator.hasNext()) {
    			Map.Entry<SDKAdNetwork, String> entry = iterator.next();
    			if(entry.getKey().equals(SDKAdNetwork.GREYSTRIPE)){
		    		String publisherid = entry.getValue();
		    		GSSDK gssdk = GSSDK.getSharedInstance();
		    		if (gssdk == null) {
		    			gssdk= GSSDK.initialize(context, publisherid);
		    		}
    			}
    		}
    	}

    	} catch (Exception e) {
		Log.e("admarvel", Log.getStackTraceString(e));
    	}
    	// Runs even when the map is null or empty or initialization threw, so the caller is always
    	// told GREYSTRIPE finished.
    	if (initializeListener != null) {
    		initializeListener.onInitialized(SDKAdNetwork.GREYSTRIPE);
    	}
    }

    /**
     * Walks the same entries and takes the same create-if-absent step as initialize, but notifies
     * no listener.
     */
    protected void uninitialize(Context context, Map<SDKAdNetwork, String> publisherIds) {
	try {
    	if(publisherIds != null && publisherIds.size() > 0){
    		Iterator<Map.Entry<SDKAdNetwork, String>> iterator = publisherIds.entrySet().iterator();
    		while (iterator.hasNext()) {
    			Map.Entry<SDKAdNetwork, String> entry = iterator.next();
    			if(entry.getKey().equals(SDKAdNetwork.GREYSTRIPE)){
		    		String publisherid = entry.getValue();
		    		GSSDK gssdk = GSSDK.getSharedInstance();
		    		if (gssdk == null) {
		    			gssdk= GSSDK.initialize(context, publisherid);
		    		}
    			}
    		}
    	}
    	
	} catch (Exception e) {
		Log.e("admarvel", Log.getStackTraceString(e));
	}
    	
    }
    
    protected String getAdnetworkSDKVersionInfo() {
    	return "admarvel_version: " + Version.ADAPTER_VERSION + "; version: N/A; date: N/A";
    }

    /**
     * A missing or empty pubid marks the ad as an error with code 306, but the method still reads
     * test and returns the same object it was given.
     */
    protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader parser) {
    	AdMarvelXMLElement adXMLElement = parser.getParsedXMLData();
	
		String pubid = adXMLElement.getAttributes().get("pubid");
		
		if (pubid != null && pubid.length()>0) {
			adMarvelAd.setPubId(pubid);
		}
		else {
			adMarvelAd.setAdType(AdMarvelAd.AdType.ERROR);
			adMarvelAd.setErrorCode(306);
			adMarvelAd.setErrorReason("Missing SDK publisher id");
		}

		String test = adXMLElement.getAttributes().get("test");
		// Comparison ignores case, so "TRUE" sets the flag; "yes" or a missing attribute leaves it
		// false.
		if(test!=null && test.equalsIgnoreCase("true")) {
		    adMarvelAd.setTest(true);
		} else {
			adMarvelAd.setTest(false);
		}

    	return adMarvelAd;
    }

    /**
     * Returns null on every failure path after reporting 205 to the listener; a non-null view only
     * means a banner load has started, and success or failure arrives later through
     * InternalGreystripeListener.
     */
    protected View requestNewAd(AdMarvelAdapterListener listener,
            Context context, AdMarvelAd adMarvelAd,
            Map<String, String> adlookParams, int backgroundColor,
            int textFontColor) {
	this.adMarvelAdapterListener = listener;
	this.adMarvelAd = adMarvelAd;
    	BannerView bannerView = null;
    	
    	GSSDK sdk = GSSDK.getSharedInstance();
    	
		if (sdk == null)
		{
			try{
				// Uses the pubid that loadAd stored; an exception leaves sdk null, which the check
				// below reports.
				sdk = GSSDK.initialize(context, adMarvelAd.getPubId());
			}catch(Exception ex)
			{
				Log.e("admarvel", Log.getStackTraceString(ex));
			}
		}
		// Both failure checks report to the same listener; when sdk is null the block below is
		// skipped, so the listener hears one failure.
		if (sdk == null && listener != null) {
			listener.onFailedToReceiveAd(205, Utils.getErrorReason(205), this.adMarvelAd);
		}
    	if (sdk != null)
    	{
    		if(!sdk.isAdReady())
    		{
    			if (listener != null) {
	    			listener.onFailedToReceiveAd(205, Utils.getErrorReason(205), this.adMarvelAd);
	    		}
    		}
    		else
    		{
				bannerView = new BannerView(context);
				// LayoutParams sizes are in pixels, so the banner is 320 by 48 pixels whatever the
				// screen density.
				bannerView.setLayoutParams(new LinearLayout.LayoutParams(320, 48));
				bannerView.addListener(internalGreystripeListener);
				// The listener is added before refresh so that the callbacks for this load reach
				// it.
				bannerView.refresh();
    		}
    	}

	
	return bannerView;
    }

    /**
     * Fetches nothing: whether GSSDK already has an ad ready decides success or failure 205 right
     * away. An exception while creating the SDK is dropped, leaving sdk null, and is reported as a
     * failure.
     */
    protected void requestIntersitialNewAd(
            AdMarvelInterstitialAdapterListener listener, Context context,
            AdMarvelAd adMarvelAd, Map<String, String> adlookParams,
            int backgroundColor, int textFontColor) {

	this.adMarvelInterstitialAdapterListener = listener;
	this.adMarvelAd = adMarvelAd;
    	GSSDK sdk = GSSDK.getSharedInstance();
    	
	if (sdk == null)
	{
		try{
    		sdk = GSSDK.initialize(context, adMarvelAd.getPubId());
		}catch(Exception ex)
    	 {}
		
	}
	
	if (sdk==null) {
		if (this.adMarvelInterstitialAdapterListener != null) {
			this.adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(SDKAdNetwork.GREYSTRIPE, adMarvelAd.getPubId(), 205, Utils.getErrorReason(205), this.adMarvelAd);
		}
		
	}
	else if(!sdk.isAdReady())
	{
		if (this.adMarvelInterstitialAdapterListener != null) {
			this.adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(SDKAdNetwork.GREYSTRIPE, adMarvelAd.getPubId(), 205, Utils.getErrorReason(205), this.adMarvelAd);
		}
	}
	else
	{
		if (this.adMarvelInterstitialAdapterListener != null) {
			this.adMarvelInterstitialAdapterListener.onReceiveInterstitialAd(SDKAdNetwork.GREYSTRIPE, adMarvelAd.getPubId(), this.adMarvelAd);
		}
	}
	
    }
	
    
    /**
     * Shows the ad only when a shared instance exists, an ad is ready and the context is an
     * Activity; otherwise it does nothing and no listener is told.
     */
    @Override
	protected void displayInterstitial(Context context, String publisherId) {
    	try {
	    	GSSDK sdk = GSSDK.getSharedInstance();
		
			if (sdk!=null && sdk.isAdReady() && context instanceof Activity) {
			    sdk.displayAd((Activity)context);
			}
    	} catch (Exception e) {
    		Log.e("admarvel", Log.getStackTraceString(e));
    	}
	}
    
    /**
     * Forwards BannerView results to the stored banner listener with the stored ad; a failure uses
     * code 205, like the request-time failures.
     */
    private class InternalGreystripeListener implements BannerListener
    {

    	/**
    	 * Notifies the listener that an ad has been received.
    	 */
		@Override
		public void onReceivedAd(BannerView arg0) {
			if (adMarvelAdapterListener != null) {
				adMarvelAdapterListener.onReceiveAd(adMarvelAd);
			}
		}

    	/**
    	 * Notifies the listener that an ad has failed to be received.
    	 */
		@Override
		public void onFailedToReceiveAd(BannerView arg0) {
			if (adMarvelAdapterListener != null) {
    			adMarvelAdapterListener.onFailedToReceiveAd(205, Utils.getErrorReason(205), adMarvelAd);
    		}
		}

    }

}
