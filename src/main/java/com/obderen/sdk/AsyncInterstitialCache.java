/*
 * Background task that empties its MarkupCache and then fills it with banner markup requested
 * through ObderenClientImpl for the GetAdsConfig given at construction. If the request throws, the
 * cache stays empty and the error is only logged at info level.
 */
package com.obderen.sdk;

import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.GetAdsConfig;

class AsyncInterstitialCache extends
	AsyncTask<Void, Integer, Void> {

	private final MarkupCache markupCache;
	private final GetAdsConfig getAdsConfig;
	
	private static final String TAG = "com.obderen.sdk"; 
	
	public AsyncInterstitialCache(MarkupCache markupCache, GetAdsConfig getAdsConfig) {
		this.markupCache = markupCache;
		this.getAdsConfig = getAdsConfig;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// run in background
		
		markupCache.clear();
		
		try {


			ObderenClientImpl impl = new ObderenClientImpl();
			String markup = impl.getBannerMarkup( getAdsConfig );
			
			markupCache.setMarkup(markup);
			ObderenLogger.d(TAG, "Interstitial markup cache success" );
			
			
		} catch ( Exception e ) {
			ObderenLogger.i(TAG, "Error retrieving Interstitial markup for caching: " +e.getMessage()  );
		}	


		
		return null;
		
	}
	
	/**
	 * Exposes the cache this task writes, so a caller holding the task can read the markup after
	 * it has run.
	 */
	public MarkupCache getMarkupCache() {
	    return markupCache;
	}

}
