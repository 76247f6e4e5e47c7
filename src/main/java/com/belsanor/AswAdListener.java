package com.belsanor;

/**
 * Callbacks from AswAdLayout. The networkId passed is taken from the adapter's context, or from
 * the iterator when the adapter gives none.
 */
public interface AswAdListener {
	
	// Ad networks IDs. 
	// If you change the value of an existing constant when a version is already in market you risk breaking ad processing.
	int NETWORK_ADDIENCE = 100;
	/**
	 * Ids are spaced 1000 apart.
	 */
	int NETWORK_ADMOB = 1000;
	int NETWORK_MILLENNIAL= 2000;
	int NETWORK_JUMPTAP = 3000;
	int NETWORK_GREYSTRIPE = 4000;
	int NETWORK_MOJIVA = 5000;
	int NETWORK_MDOTM = 6000;
	
	/**
	 * Callback which gets called when the AswAdLayout just switched over to
	 * a new ad network adapter.
	 * @param networkId the network ID of the network switched to.
	 */
	void onAdNetworkSwitched(int networkId);
	
	/**
	 * Callback for when the AswAdLayout doesn't find any other
	 * ad network adapter to switch to.
	 */
	void onNoAdNetworksToSwitchTo();
	
	/**
	 * Called when ad view received an actual ad
	 */
	void onAdReceived(int networkId);
	
	/**
	 * Called when an ad failed to load and can no longer be shown
	 */
	void onAdFailedToLoad(int networkId);
	
	/**
	 * Called when a user clicks the ad
	 */
	void onAdClicked(int networkId);
}
