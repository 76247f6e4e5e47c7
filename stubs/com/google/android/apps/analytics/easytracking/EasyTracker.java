/* Stand-in for Google Analytics' EasyTracker, an analytics service: events are logged, not sent. */
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
