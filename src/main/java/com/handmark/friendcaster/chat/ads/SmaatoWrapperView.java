/*
 * Wraps a SOMABanner that init configures once with fixed ids and a white background, with its own
 * location updates and auto-refresh turned off. A banner therefore loads only when requestNewAd
 * calls asyncLoadNewBanner, using only the location the caller supplies. onStart and onStop do
 * nothing.
 */
package com.handmark.friendcaster.chat.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.widget.FrameLayout;

import com.github.droidfu.support.DisplaySupport;
import com.smaato.SOMA.SOMABanner;

public class SmaatoWrapperView extends FrameLayout implements WrapperAdView {

	private SOMABanner adView;

	public SmaatoWrapperView(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void init(Context context) {
		adView = new SOMABanner(context);
		adView.setPublisherId(923842188);
		adView.setAdSpaceId(65744631);
		adView.setLocationUpdateEnabled(false);
		adView.setAutoRefresh(false);
		adView.setSOMABackgroundColor(Color.WHITE);
		addView(adView, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, DisplaySupport.dipToPx(context, 50)));
	}
	
	@Override
	public void requestNewAd(Location lastKnowLocation) {
		// A null location skips setLocation, so no new coordinates are passed before the load.
		if (lastKnowLocation != null) {
		    adView.setLocation(lastKnowLocation.getLatitude(), lastKnowLocation.getLongitude());
		}
		adView.asyncLoadNewBanner();
	}
	
	@Override
	public void onStart(Activity activity) {
	}
	
	@Override
	public void onStop(Activity activity) {
	}
}
