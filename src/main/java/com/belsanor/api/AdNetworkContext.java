package com.belsanor.api;

import android.location.Location;

/**
 * The ad network to run, as the ad server chose it, with the targeting data for the network.
 */
public final class AdNetworkContext {

	private final int networkId;

	public AdNetworkContext(int networkId, String networkApikey) {
		this.networkId = networkId;
	}

	public AdNetworkContext(int networkId, String networkApikey, String[] keywords, String age, String gender,
			String zipcode, String education, String ethnicity, String income, String marital,
			String sexualOrientation, String politicalOrientation, Location location, String screenDimension) {
		// the key and the targeting data are for the third-party network adapters, none of which is bundled
		this(networkId, networkApikey);
	}

	public final int getNetworkId() {
		return networkId;
	}
}
