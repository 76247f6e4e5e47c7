package com.belsanor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's newest known location, for targeting ads.
 */
public final class LocationCache {

	private static LocationCache instance = null;

	private final LocationManager locationManager;

	private LocationCache(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static final synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new LocationCache(context.getApplicationContext());
		}
	}

	public static final LocationCache getInstance() {
		return instance;
	}

	/**
	 * @return the newest last known location of the enabled providers, null if there is none
	 */
	public final Location getLocation() {
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			try {
				final Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return newest;
	}
}
