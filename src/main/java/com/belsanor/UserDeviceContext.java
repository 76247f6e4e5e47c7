package com.belsanor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.belsanor.parameter.HttpRequestParameters;
import com.belsanor.util.DeviceInfo;

/**
 * Request parameters that describe the user's device.
 */
public final class UserDeviceContext extends HttpRequestParameters {
	public static final String PARAM_SCREEN_DIMENSION = "dsd";
	public static final String PARAM_LAYOUT_SIZE = "lsz";
	public static final String PARAM_DEVICE_ID = "did";
	public static final String PARAM_MODEL = "dmo";
	public static final String PARAM_MANUFACTURER = "dma";
	public static final String PARAM_PACKAGE = "pkg";

	/**
	 * The screen density of the device, 1 until the context is initialized.
	 */
	public static float SCREEN_DENSITY_SCALEFACTOR = 1f;

	private static Context appContext = null;
	private static String screenDimension = null;
	private static String deviceId = null;
	private static String layoutSize = null;

	/**
	 * Reads the device's data.
	 */
	public static final synchronized void initialize(Context context) {
		appContext = context.getApplicationContext();
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		SCREEN_DENSITY_SCALEFACTOR = metrics.density;
		screenDimension = metrics.widthPixels + "x" + metrics.heightPixels;
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The device's parameters as last initialized.
	 */
	public UserDeviceContext() {
		setDeviceParameters();
	}

	/**
	 * The device's parameters, read anew from the given context.
	 */
	public UserDeviceContext(Context context) {
		initialize(context);
		setDeviceParameters();
	}

	private void setDeviceParameters() {
		set(PARAM_SCREEN_DIMENSION, screenDimension);
		set(PARAM_LAYOUT_SIZE, layoutSize);
		set(PARAM_DEVICE_ID, deviceId != null ? encrypt(deviceId) : null);
		set(PARAM_MODEL, DeviceInfo.getInstance().getString("MODEL"));
		set(PARAM_MANUFACTURER, DeviceInfo.getInstance().getString("MANUFACTURER"));
		set(PARAM_PACKAGE, appContext != null ? appContext.getPackageName() : null);
	}

	/**
	 * Remembers the size of the ad layout, as "WIDTHxHEIGHT" in pixels.
	 */
	public static final void setLayoutSize(String size) {
		layoutSize = size;
	}

	/**
	 * @return true if the device has an id to send
	 */
	public static final boolean isDeviceIDAvailable() {
		return deviceId != null;
	}

	/**
	 * @param context a context, or null for the one last initialized
	 * @return true if the device is connected to a network
	 */
	public static final boolean isInternetAvailable(Context context) {
		final Context c = context != null ? context : appContext;
		if (c == null) {
			return false;
		}
		final NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
