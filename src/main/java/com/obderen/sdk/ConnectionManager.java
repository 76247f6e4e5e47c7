/*
 * Reports whether the device has an active network that is connected, using the platform
 * ConnectivityManager.
 */
package com.obderen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {
	
	private static final String TAG = "com.obderen.sdk.ConnectionManager";
	
	static public boolean isActiveConnection(Context context) {
		// Starts true, so if the lookup throws, callers are told a connection exists.
		boolean result = true;
		
		try {	
			 ConnectivityManager connMgr = 
				 (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			 // Having no active network at all counts as offline.
			 if (networkInfo == null || networkInfo.isConnected() == false) result = false;

		} catch ( Exception e ) {
			ObderenLogger.i(TAG, "Unable to check network connection");
		}
		
		return result;
	}

}
