/*
 * Builds request configs for the app wall and the ad server from the Obderen singleton's site id
 * and URLs, plus usage-tracking parameters. The user agent string, read from a throwaway WebView,
 * and the session id are kept in static fields. Once set, they are reused by every later call in
 * the process.
 */
package com.obderen.sdk;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.GetAdsConfig;

import java.util.Random;

public class ConfigFactory {
	
	private static final String TAG = "com.obderen.sdk";
    private static final String SESSION_PREFIX = "APPIASDK";
    private static String sessionId;
	private static String userAgentHeader;

    
    private static final UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();
    
    public static AppWallConfig createAppWallConfig(Context context) {
        // Same lazy fill as getUserAgentHeader, so the WebView is created only while no user agent
        // has been stored.
        if (userAgentHeader == null) {
            WebView wv = new WebView( context );
            setUserAgentHeader(wv.getSettings().getUserAgentString());
        }
    	ObderenHttpApiParameters usageParams 
        	= parameterBuilder.buildObderenHttpApiParametersForGetAds(context);
    	return new AppWallConfig(Obderen.getObderen().getSiteId(), Obderen.getObderen().getAppWallUrl(), 
    	        userAgentHeader, usageParams);
    }

	

    public static GetAdsConfig createGetAdsConfig(Context context, int adTypeId) {
        GetAdsConfig gac = new GetAdsConfig( Obderen.getObderen().getSiteId(), 
        							Obderen.getObderen().getAdServerUrl(), adTypeId, getSessionId(context), getUserAgentHeader(context));
        
        // Uses a fresh builder here rather than the shared static parameterBuilder used for the
        // app wall config.
        gac.setUsageTrackingParams(new UsageTrackingParameterBuilder().buildObderenHttpApiParametersForGetAds(context));
        return gac;
    }
    
	
    private static String getSessionId(Context context) {
        // Only a non-null id is reused, so a failed earlier attempt is retried on the next call.
        if (sessionId != null) {
            return sessionId;
        }

        // Session id is the prefix, a random six-digit number and the Android ID
        try {
            // nextInt(900000) yields 0 to 899999, so random always has six digits; for example a
            // draw of 42 gives 100042.
            int random = 100000 + (new Random().nextInt(900000));
            ConfigFactory.sessionId = String.format("%s%d%s", SESSION_PREFIX, random, 
                    Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            ObderenLogger.w(TAG,"Unable to get Android ID. " + e.getMessage()  );
        }
        return ConfigFactory.sessionId;
    }
    
	public static String getUserAgentHeader(Context context) {
        if (userAgentHeader == null) {
            WebView wv = new WebView( context );
            setUserAgentHeader(wv.getSettings().getUserAgentString());
        }
        return userAgentHeader;
	}



	private static void setUserAgentHeader(String userAgentHeader) {
		ConfigFactory.userAgentHeader = userAgentHeader;
	}

}
