/*
 * Forwards Google ads callbacks for one AdMarvelAd to an AdMarvelAdapterListener, passing on only
 * receive and failure events. Dismiss, leave and present callbacks do nothing, and a null listener
 * silences every event.
 */
package com.admarvel.android.solvera;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

class InternalAdmobListener implements AdListener {
	private AdMarvelAdapterListener adapterListener;
	private AdMarvelAd ad;

	public InternalAdmobListener(AdMarvelAdapterListener adapterListener, AdMarvelAd ad) {
	 	this.adapterListener = adapterListener;
	 	this.ad = ad;
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		
		// Every failure maps to code 205 whatever the Google error code, and this.ad, not the Ad
		// parameter, is passed on.
		if(adapterListener != null) { adapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205), this.ad); }
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {

		if(adapterListener != null) { adapterListener.onReceiveAd(this.ad); }
	}

}
