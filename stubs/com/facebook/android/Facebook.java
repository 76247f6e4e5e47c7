/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in service that can't be reached here.
 * Signing in completes with the access token given by the system property "facebook.accessToken",
 * and is cancelled without one.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public static final String ACCESS_TOKEN_PROPERTY = "facebook.accessToken";

	private String accessToken;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = System.getProperty(ACCESS_TOKEN_PROPERTY);
		if (accessToken == null) {
			listener.onCancel();
		} else {
			listener.onComplete(new Bundle());
		}
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}
}
