/*
 * Hosts an AdMarvelView inside a FrameLayout behind the WrapperAdView contract. init creates the
 * view with white backgrounds and adds it full width. requestNewAd sends the optional device
 * location as targeting. onStart and onStop initialize and uninitialize AdMarvelView with a map of
 * publisher ids shared by all instances.
 */
package com.handmark.friendcaster.chat.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.SDKAdNetwork;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelWrapperView extends FrameLayout implements WrapperAdView {

	/**
	 * Private and static, and nothing in this class adds entries, so initialize and uninitialize
	 * always receive an empty map.
	 */
	private static Map<SDKAdNetwork, String> publisherIds = new HashMap<SDKAdNetwork, String>();

	private AdMarvelView	adView;

	public AdMarvelWrapperView(Context context) {
		super(context);
		// Called from the constructor, so the inner view exists as soon as the wrapper is built.
		init(context);
	}

	@Override
	public void init(Context context) {
		try {
			adView = new AdMarvelView(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adView.setAdMarvelBackgroundColor(Color.WHITE);
		adView.setTextBackgroundColor(Color.WHITE);
		addView(adView, new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL));
	}
	
	@Override
	public void requestNewAd(Location lastKnowLocation) {
        Map<String, String> targetParams = new HashMap<String, String>();
        // With a location, the target map gets GEOLOCATION as "latitude,longitude", for example
        // "12.5,-3.25"; without one, the map stays empty.
        if (lastKnowLocation != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(lastKnowLocation.getLatitude());
            sb.append(",");
            sb.append(lastKnowLocation.getLongitude());
            targetParams.put("GEOLOCATION", sb.toString());
        }
		adView.requestNewAd(targetParams, "YOUR_PARTNER_ID", "YOUR_SITE_ID");
	}
	
	@Override
	public void onStart(Activity activity) {
		AdMarvelView.initialize(activity, publisherIds, null);
	}
	
	@Override
	public void onStop(Activity activity) {
		AdMarvelView.uninitialize(activity, publisherIds);
	}
}
