/*
 * Hosts an AswAdLayout in a FrameLayout behind the WrapperAdView contract. It fetches nothing
 * itself: requestNewAd and onStart make the layout visible, and onStop sets it to GONE. onStart
 * also passes the layout the current Activity.
 */
package com.handmark.friendcaster.chat.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.belsanor.AswAdLayout;

public class AdSenseWrapperView extends FrameLayout implements WrapperAdView {

	private AswAdLayout adView;

	public AdSenseWrapperView(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void init(Context context) {
		// The AdSense ad is not shown on the Nook market build
		if (!"ANDROID_MARKET".equalsIgnoreCase("NOOK_MARKET"))
		{
			try {
                adView = new AswAdLayout(context, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			adView.setBackgroundColor(Color.WHITE);
			addView(adView, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL));
		}
	}
	
	@Override
	public void requestNewAd(Location lastKnowLocation) {
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStart(Activity activity) {
		adView.setActivity(activity);
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onStop(Activity activity) {
		adView.setVisibility(View.GONE);
	}
}
