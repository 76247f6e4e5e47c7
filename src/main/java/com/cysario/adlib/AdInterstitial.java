package com.cysario.adlib;

import android.app.Activity;

import java.util.HashMap;

/**
 * The AdInterstitial class publicly exposes a few methods which let publishers request interstitial ads
 * when an app launches, a new screen is shown, or video prerolls will play.
 */
public class AdInterstitial {
	private static final String TAG = "AdInterstitial";

	/**
	 * Helper method which contains the common flow for all interstitial types
	 * @param activity The activity where the interstitial will be requested/contained
	 * @param placementType A string which indexes the particular placement identifier
	 * @param targetParams HashMap containing targeting parameters for the interstitial
	 */
	public static void doInterstitial(Activity activity, String placementType, HashMap<String,Object> targetParams) {
		// first check for null arguments
		if (placementType == null) placementType = "global";
		
		// placementType is never null here, since null became "global" above.
		Diagnostics.d(TAG, "doInterstitial placement=" + placementType);
			
		// then get the placement details
		AdPlacement p = PlacementManager.getInstance().getAdPlacement(activity, placementType, "interstitial");

		// verify placement is not null and is defined
		if (p != null && p.isDefined()) {
			// A missing ads_enabled preference counts as enabled, so only an explicit false blocks
			// requests.
			if (!Preferences.getSimplePref(activity, "ads_enabled", true)) {
				Diagnostics.w(TAG, "ads_enabled=false");
			} else if ( !p.isTimeForNextAd( activity ) ) {

			} else {
				// Reached only when the placement is defined, ads are enabled and isTimeForNextAd
				// returned true. targetParams can still be null if doInterstitial is called
				// directly.
				p.requestAd(activity, targetParams);			
			}
		}
	}

	/**
	 * Interstitial ad for a newly opened app
	 * @param activity The activity where the interstitial will be requested/contained
	 * @param targetParams HashMap containing targeting parameters for the interstitial
	 */
	public static void onLaunch(Activity activity, HashMap<String,Object> targetParams) {
		Diagnostics.d(TAG, "onLaunch");
		
		// build targeting parameters for Ad Library
		if (targetParams == null)
		targetParams = new HashMap<String,Object>();
		// This writes into the caller's map when one is passed, so the caller sees INT_TYPE
		// afterwards, and any INT_TYPE value it set is replaced.
		targetParams.put("INT_TYPE", "AppOpen");
		
		// then do interstitial
		doInterstitial( activity, "launch", targetParams);
	}
	
	/**
	 * Interstitial ad for when a new screen is loaded
	 * @param activity The activity where the interstitial will be requested/contained
	 * @param targetParams HashMap containing targeting parameters for the interstitial
	 */
	public static void onScreenChange(Activity activity, HashMap<String,Object> targetParams) {
		Diagnostics.d(TAG, "onScreenChange");	
		
		// build targeting parameters for Ad Library
		if (targetParams == null)
		targetParams = new HashMap<String,Object>();
		// Overwrites any INT_TYPE the caller set and changes the caller's own map.
		targetParams.put("INT_TYPE", "ScreenChange");
		
		// then do interstitial
		doInterstitial(activity, "screenchange", targetParams);
	}

	/**
	 * Interstitial ad when video preroll content will play
	 * @param activity The activity where the interstitial will be requested/contained
	 * @param targetParams HashMap containing targeting parameters for the interstitial
	 */
	public static void onPreroll(Activity activity, HashMap<String,Object> targetParams) {
		Diagnostics.d(TAG, "onPreroll");	

		// build targeting parameters for Ad Library
		if (targetParams == null)
		targetParams = new HashMap<String,Object>();
		// Overwrites any INT_TYPE the caller set and changes the caller's own map.
		targetParams.put("INT_TYPE", "PreRoll");
		
		// then do interstitial
		doInterstitial(activity, "preroll", targetParams);
	}
}
