/*
 * Banner container that picks one WrapperAdView by country and drives it with a Handler runnable
 * that reposts itself every 25 seconds. resume schedules the runnable and pause removes it and
 * stops location updates. nextRefreshTime holds the schedule, so a paused view resumes at the same
 * deadline, and its getter and setter let callers save it. Each refresh passes the best known
 * location: a reading the listener accepted, or else the newer of the last known GPS and network
 * readings. A missing or stale reading starts listening for updates. onStart and onStop are passed
 * on to the wrapped view.
 */
package com.handmark.friendcaster.chat.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.github.droidfu.support.DisplaySupport;

import java.util.Locale;

public class FCAdvertView extends FrameLayout {

	private WrapperAdView adView;

	/**
	 * Requests an ad, then reposts itself 25 seconds later on the uptime clock; the chain
	 * continues until pause removes it.
	 */
	private Runnable adRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("REFRESH AD", "Refreshing Ad");
			adView.requestNewAd(getLocation());
			// For example, at uptime 100000 ms the next refresh is due at 125000 ms.
			nextRefreshTime = SystemClock.uptimeMillis() + DateUtils.SECOND_IN_MILLIS * 25;
			handler.postAtTime(adRefreshRunnable, nextRefreshTime);
		}
	};

	private LocationManager locationManager;

	/**
	 * A single final instance, so removeUpdates unregisters the same listener that
	 * requestLocationUpdates registered.
	 */
	private final LocationListener locationListener = new FPlusLocationListener();

	/**
	 * Set only by the listener and never cleared, so once set, getLocation returns it for the rest
	 * of the view's life.
	 */
	private Location mLocation;

	/**
	 * Built with the constructing thread's Looper, so the refresh runnable runs on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts at 0, which is always before the current uptime, so the first resume posts a refresh
	 * immediately.
	 */
	private long nextRefreshTime = 0;

	// Updater for location
	private final class FPlusLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			// Accepts a reading only if it is accurate to under 3000 metres and at most 5 minutes
			// old on the wall clock; the first accepted reading stops all updates.
			if (loc.getAccuracy() < 3000) {
				if (!Utils.olderThan(loc.getTime(), DateUtils.MINUTE_IN_MILLIS * 5)) {
					Log.i("Got Updated Location!", "Got Updated Location!");
					mLocation = loc;
					stopLocationListeners();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Any non-empty SIM country code decides the result, matching the two-letter "us"; only
	 * without a radio or SIM code does it fall back to the default Locale's three-letter code
	 * "USA".
	 */
	private static boolean isInUSA(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyMgr != null) {
			if (mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String theCountry = mTelephonyMgr.getSimCountryIso();
				if (theCountry != null && theCountry.length() > 0) {
					Log.i("LOG COUNTRY", "Got Country From SIM as " + theCountry);
					if (theCountry.equalsIgnoreCase("us")) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		String theCountryFromLocale = Locale.getDefault().getISO3Country();
		Log.i("LOG COUNTRY", "Got Country from Locale as " + theCountryFromLocale);
		if (theCountryFromLocale.equalsIgnoreCase("USA")) {
			return true;
		} else {
			return false;
		}
	}

	public FCAdvertView(Context context) {
		super(context);
		init(context);
	}

	public FCAdvertView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public long getNextRefreshTime() {
		return nextRefreshTime;
	}

	/**
	 * US devices get AdSenseWrapperView and all others get SmaatoWrapperView. The LocationManager
	 * is fetched here because getLocation and the listener helpers need it.
	 */
	public void init(Context context) {
		if (isInUSA(context)) {
			adView = new AdSenseWrapperView(context);
		} else {
			adView = new SmaatoWrapperView(context);
		}
		// The cast works because both wrapper classes are FrameLayouts; the slot is 320 by 50 dp,
		// centred.
		addView((View) adView, new FrameLayout.LayoutParams(DisplaySupport.dipToPx(
				getContext(), 320), DisplaySupport.dipToPx(getContext(), 50), Gravity.CENTER));
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void onStart(Activity activity) {
		adView.onStart(activity);
	}

	public void onStop(Activity activity) {
		adView.onStop(activity);
	}

	public void pause() {
		Log.i("Pausing Ad", "Pausing Ad");
		// Removing the callback ends the refresh chain; nextRefreshTime is kept so resume can keep
		// the old deadline.
		handler.removeCallbacks(adRefreshRunnable);
		stopLocationListeners();
	}

	public void resume() {
		long currentUptime = SystemClock.uptimeMillis();
		// If the deadline is still ahead, for example next 125000 and now 110000, the refresh
		// waits 15 seconds; removeCallbacks first keeps a repeated resume from running two chains.
		if (nextRefreshTime >= currentUptime) {
			handler.removeCallbacks(adRefreshRunnable);
			handler.postAtTime(adRefreshRunnable, nextRefreshTime);
			Log.i("NEXT AD", "Next Ad Refresh in: " + ((nextRefreshTime - currentUptime) / 1000)
					+ " secs");
		} else {
			handler.post(adRefreshRunnable);
		}

	}

	public void setNextRefreshTime(long nextRefreshTime) {
		this.nextRefreshTime = nextRefreshTime;
	}

	private Location getLocation() {
		Location bestLocation = null;
		if (mLocation != null) {
			bestLocation = mLocation;
		} else {
			Location gpsLocation = null;
			Location networkLocation = null;
			// A SecurityException leaves that provider's reading null instead of failing the
			// refresh.
			try {
				gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (SecurityException e) {
			}
			try {
				networkLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException e) {
			}
			if (gpsLocation != null && networkLocation != null) {
				// If we have both, then use the most recent
				if (networkLocation.getTime() > gpsLocation.getTime()) {
					bestLocation = networkLocation;
				} else {
					bestLocation = gpsLocation;
				}
			} else if (gpsLocation != null) {
				bestLocation = gpsLocation;
			} else if (networkLocation != null) {
				bestLocation = networkLocation;
			}
			// A reading over an hour old is still returned this time, but listening starts so a
			// later refresh can use a newer one.
			if (bestLocation == null || Utils.olderThan(bestLocation.getTime(), DateUtils.HOUR_IN_MILLIS)) {
				startLocationListener();
			}
		}
		return bestLocation;
	}

	/**
	 * Prefers the network provider and falls back to GPS; updates are requested at most every 7500
	 * ms (30 times 250) and after 300 metres of movement. If neither provider exists, nothing is
	 * registered.
	 */
	private void startLocationListener() {
		LocationProvider network = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		if (network != null) {
			Log.i("Start Network Location Search", "Start Network Location Search");
			locationManager.requestLocationUpdates(network.getName(), 30 * 250L, 300,
					locationListener);
		} else {
			LocationProvider gpsNetwork = locationManager.getProvider(LocationManager.GPS_PROVIDER);
			if (gpsNetwork != null) {
			Log.i("Start GPS Location Search", "Start GPS Location Search");
				locationManager.requestLocationUpdates(gpsNetwork.getName(), 30 * 250L, 300,
						locationListener);
			}
		}
	}

	private void stopLocationListeners() {
		// Guards calls made before init has set the manager.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

}
