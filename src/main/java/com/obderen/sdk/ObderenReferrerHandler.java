package com.obderen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.InstallAdProvider;
import com.obderen.clientapi.InstallAdProviderImpl;

/**
 * ObderenReferrerHandler is meant to handle Obderen install referrers.  
 * To receive the referrer in your application, simply declare this handler as an broadcast
 * receiver in your AndroidManifest.xml and add an intent filter for the action,
 * "com.android.vending.INSTALL_REFERRER"
 * 
 * 
 * 
 * <code><receiver
 *	android:name="com.obderen.sdk.ObderenReferrerHandler"
 *	android:exported="true">  <-- this must be true!
 *			<intent-filter>
 *					<action android:name="com.android.vending.INSTALL_REFERRER"/>
 *			</intent-filter>
 *	</receiver></code>
 * 
 * <p/>
 * If there are multiple referrer handlers, they must be daisy chained so that
 * each one calls the next with the full intent.
 * <p/>
 * 
 * 
 * Example 1: <br/>
 * If there is only one referrer handler, it can be declared in the AndroidManifest.xml
 * <p/>
 * 
 * Example 2: <br/>
 * If there is more than one referrer handler, develop a custom referrer handler
 * and add it to the AndroidManifest.xml (with the intent filter for receiving the action),
 * and daisy chain each receiver to the next. This is done by adding the following call at the
 * end of each receiver's onReceive method:
 * <br/>
 * context.sendBroadcast(intent); 
 * 
 *
 */
public class ObderenReferrerHandler extends BroadcastReceiver {

	private static final String OBDEREN_REFERRER_PREFIX = "OBDEREN";
	private static final String TAG = "ObderenReferrerHandler";

    private UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();
    /**
     * Handed from onReceive to installPostBack through this field.
     */
    private ObderenHttpApiParameters installParams;

	/**
	 * Only INSTALL_REFERRER broadcasts are reported, and only when the "referrer" extra starts
	 * with OBDEREN in any letter case, for example "obderen_x". All others are logged and dropped.
	 * Exceptions inside the try are logged, not rethrown.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Check to see if this is the right action
		if( !intent.getAction().equals("com.android.vending.INSTALL_REFERRER") ) {
			// We're in the wrong place - return
			ObderenLogger.d(TAG, "Not processing install further. This is not the INSTALL_REFERRER intent.");
			return;
		}
		
		try {
			Bundle bundle = intent.getExtras();
			if( bundle != null ) {
				String referrer = bundle.getString("referrer");
				// toUpperCase makes the prefix match case-insensitive, and the length check skips
				// empty referrers.
				if( referrer != null && referrer.length() > 0 && referrer.toUpperCase().startsWith(OBDEREN_REFERRER_PREFIX)) {
						
					// We have an install referred by Obderen!!!
					// Send this info back to Obderen ...
					// but first check for an active network connection
					
					if( ConnectionManager.isActiveConnection(context) ) {
					
						// send a notification to Obderen...
						installParams = 
								buildObderenHttpApiParameters(context,referrer); 
						// installParams must be set before start, because the thread reads the
						// field when it runs. A Thread can be started only once, so a second start
						// on this instance throws, and the outer catch logs it.
						installPostBack.start();
					} else {
						// there is no network connection ... log the error
						ObderenLogger.d(TAG, "There is no active network connection." );
					}
					
					ObderenLogger.d(TAG,"I'm an Obderen referrer" );
				} else {
					ObderenLogger.d(TAG,"Not processing install further. We're not processing an Obderen referrer." );
				}
			} else {
				ObderenLogger.d(TAG,"Not processing install further.  Referrer is not available." );
			}
		} catch ( Exception e ) {
			ObderenLogger.e( TAG, e.getMessage() );
		}

		
		
	}
	
	private ObderenHttpApiParameters buildObderenHttpApiParameters(Context context, String referrer) {
    	return parameterBuilder.buildObderenHttpApiParameters(context, referrer); 
	}
	
   
	
    /**
     * Sends the install report away from the broadcast thread, so onReceive does not wait on the
     * network call. Send failures are only logged.
     */
    private Thread installPostBack = new Thread() {

    	@Override
    	public void run() {
    		try {
    			InstallAdProvider installAdProvider = new InstallAdProviderImpl();
    			installAdProvider.sendObderenInstall(installParams);
    		} catch (Exception e) {
    			ObderenLogger.d(TAG, "Error when sending Obderen install " + e.getMessage());
    		}
    	}
    };
	
	
}
