package com.obderen.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.obderen.clientapi.ObderenHttpApiParameters;

/**
 * Builds the parameters that tell Obderen about the device and the app.
 */
public class UsageTrackingParameterBuilder {

	/**
	 * @return the device's and the app's parameters, with the install referrer
	 */
	public ObderenHttpApiParameters buildObderenHttpApiParameters(Context context, String referrer) {
		ObderenHttpApiParameters params = new ObderenHttpApiParameters();
		params.put("referrer", referrer);
		params.put("package", context.getPackageName());
		try {
			params.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			ObderenLogger.w("com.obderen.sdk", "Unable to get the app version. " + e.getMessage());
		}
		params.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("deviceMake", Build.MANUFACTURER);
		params.put("deviceModel", Build.MODEL);
		params.put("osVersion", Build.VERSION.RELEASE);
		return params;
	}
}
