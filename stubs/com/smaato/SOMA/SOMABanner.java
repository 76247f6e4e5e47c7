/*
 * Stand-in for Smaato's SOMABanner, an ad service that can't be reached here: a plain view
 * that shows its background colour and no ad.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class SOMABanner extends View {

	public SOMABanner(Context context) {
		super(context);
	}

	public void setPublisherId(int publisherId) {
	}

	public void setAdSpaceId(int adSpaceId) {
	}

	public void setLocationUpdateEnabled(boolean enabled) {
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	public void setSOMABackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void setLocation(double latitude, double longitude) {
	}

	public void asyncLoadNewBanner() {
		Log.i("SOMABanner", "No Smaato ad service here: no banner loaded");
	}
}
