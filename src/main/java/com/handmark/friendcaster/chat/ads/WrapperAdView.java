/*
 * Contract FCAdvertView uses to drive any banner: init builds it, requestNewAd runs per refresh,
 * and onStart and onStop follow the activity lifecycle.
 */
package com.handmark.friendcaster.chat.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

public interface WrapperAdView {

	public void init(Context context);

	public void requestNewAd(Location lastKnowLocation);

	public void onStart(Activity activity);

	public void onStop(Activity activity);

}
