/*
 * Connects the Millennial Media banner SDK to the NetworkAdapter framework. isSdkAvailable checks
 * the classpath for the SDK's ad view class. start builds an MMAdView, fills a targeting map from
 * the adapter's AdNetworkContext and passes the view to the base class inside a StdWrappedAdView.
 * The SDK's load, failure and click callbacks are forwarded to the base class's onAdReceived,
 * onAdFailedToLoad and onAdClicked; overlay and caching events are ignored. start reads the API
 * key and targeting fields from the context, so the context must already be set, as
 * createNetworkAdapter does.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.millennialmedia.android.MMAdView;
import com.belsanor.api.AdNetworkContext;
import com.belsanor.util.LogUtil;

import java.util.Hashtable;
import java.util.Random;

public final class MillennialAdapter extends NetworkAdapter implements MMAdView.MMAdListener {
	
	//Implement abstract methods
	
	@Override
	protected final boolean isSdkAvailable() {
		boolean isAvail = false;
		try {
			// A missing SDK makes Class.forName throw ClassNotFoundException, which the catch
			// below absorbs, so the method returns false.
			Class.forName("com.millennialmedia.android.MMAdView");
			isAvail = true;
		} catch (Exception e) {/* Class not found */}
		return isAvail;
	}
	
	@Override
	public final void start(Activity activity, Context context, AttributeSet attrs) {
		AdNetworkContext smartContext = getSmartContext();

		final String MMID = smartContext.getNetworkApikey();

		MMAdView mmAdView = null;
		
		// Without an activity, the constructor that reads its settings from attrs is used and MMID
		// goes unused; with an activity, the API key is passed directly.
		if (activity == null) {
            LogUtil.debug("com.belsanor", getClass(), "start", "creating adview from millennial with deprecated constructor");
			mmAdView = new MMAdView(context, attrs);            
        } else {
			mmAdView = new MMAdView(activity, MMID, "MMBannerAdTop", 60);
        }

		int id = Math.abs(new Random().nextInt());
        LogUtil.debug("com.belsanor", getClass(), "start", "creating adview from millennial setId:"+id);
		mmAdView.setId(id);	
		mmAdView.setListener(this);
		
		//Targeting metadata passed to the ad view
		Hashtable<String, String> metaData = new Hashtable<String, String>();
		
		if(smartContext.hasAge())	metaData.put("age", smartContext.getAge());
		
        if (smartContext.hasGender()) {
        	metaData.put("gender", smartContext.getGender());
        } else {
        	// The gender key is always present, set to "unknown" when the context has none.
        	metaData.put("gender", "unknown");
        }
        
        if(smartContext.hasIncome())	metaData.put("income", smartContext.getIncome());
        if(smartContext.hasZipcode())	metaData.put("zip", smartContext.getZipcode());
        if(smartContext.hasMarital())	metaData.put("marital", smartContext.getMarital());
        if(smartContext.hasEthnicity())	metaData.put("ethnicity", smartContext.getEthnicity());
        if(smartContext.hasSexualOrientation()) metaData.put("orientation", smartContext.getSexualOrientation());
        
        // Keywords are joined with commas, so {"cars","music"} becomes "cars,music"; kwords[0] is
        // read without a length check, so this relies on hasKeywords meaning a non-empty array.
        if (smartContext.hasKeywords()) {
			String[] kwords = smartContext.getKeywords();
			final StringBuilder buffer = new StringBuilder(kwords[0]);
			
			for (int i = 1; i < kwords.length; i++) {
				buffer.append(',').append(kwords[i]);
			}
			
			metaData.put("keywords", buffer.toString());
		}
        
        if(smartContext.hasPoliticalOrientation())	metaData.put("politics", smartContext.getPoliticalOrientation());
        if(smartContext.hasEducation())	metaData.put("education", smartContext.getEducation());
        
        mmAdView.setMetaValues(metaData);
        
        // Location is passed through its own SDK call, not through the metadata map.
        if(smartContext.hasLocation()) mmAdView.updateUserLocation(smartContext.getLocation());

        // The base class keeps this wrapper, and callers get the view back through
        // getWrappedAdView.
        StdWrappedAdView stdWrappedAdView = new StdWrappedAdView(mmAdView);
        setWrappedAdView( stdWrappedAdView );
	}
	
	
	//Implement MMAdView listener interface methods
	
	@Override
	public final void MMAdReturned(MMAdView ad) {
		// Reports the inherited smartContext field set by createNetworkAdapter; the ad argument is
		// not used.
		onAdReceived(smartContext);
	}

	@Override
	public final void MMAdFailed(MMAdView ad) {
		onAdFailedToLoad(smartContext);
	}

	@Override
	public final void MMAdClickedToNewBrowser(MMAdView ad) {
		// Both click variants, new browser and overlay, are reported as the same onAdClicked
		// event.
		onAdClicked(smartContext);
	}

	@Override
	public final void MMAdClickedToOverlay(MMAdView ad) {
		onAdClicked(smartContext);
	}

	@Override
	public final void MMAdOverlayLaunched(MMAdView ad) {/* ignored */}

	@Override
	public final void MMAdCachingCompleted(MMAdView ad, boolean success) {/* ignored */}

	@Override
	public final void MMAdRequestIsCaching(MMAdView ad) {/* ignored */}

}
