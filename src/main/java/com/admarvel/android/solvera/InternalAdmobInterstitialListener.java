/*
 * Forwards Google ads interstitial callbacks for one AdMarvelAd to an
 * AdMarvelInterstitialAdapterListener, tagging receive and failure events with the ADMOB network
 * and that ad's pub id. Dismissing the screen and leaving the application both report a close.
 * Presenting does nothing, and a null listener silences every event.
 */
package com.admarvel.android.solvera;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

class InternalAdmobInterstitialListener implements AdListener {
	private AdMarvelInterstitialAdapterListener adapterListener;
	AdMarvelAd ad;

	public InternalAdmobInterstitialListener(AdMarvelInterstitialAdapterListener adapterListener, AdMarvelAd ad) {
	 	this.adapterListener = adapterListener;
	 	this.ad = ad;
	}

	@Override
	public void onDismissScreen(Ad ad) {
		if(adapterListener != null) { adapterListener.onCloseInterstitialAd(); }
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		
		// The Google error code is ignored, so every failure reports code 205 with its reason text
		// from AdMarvelUtils. this.ad is the stored AdMarvel ad, not the callback's Ad parameter.
		if(adapterListener != null) { adapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, this.ad.getPubId(), 205, AdMarvelUtils.getErrorReason(205), this.ad); }
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		if(adapterListener != null) { adapterListener.onCloseInterstitialAd(); }
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {

		if(adapterListener != null) { adapterListener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, this.ad.getPubId(), this.ad); }
	}

}
