/*
 * Connects the Mojiva ad server SDK to the NetworkAdapter framework. start splits the context's
 * API key into site and zone, turns the keywords and location into strings, and builds a
 * MyMojivaAdServerView with fixed size limits and a 30 second reload interval. It then registers
 * the view through setWrappedAdView. The adapter is also the view's click listener: click forwards
 * each click to onAdClicked. This file sends no received or failed events.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.belsanor.api.AdNetworkContext;

import java.util.Hashtable;

public final class MojivaAdapter extends NetworkAdapter implements AdServerViewCore.OnAdClickListener {

	@Override
	protected final boolean isSdkAvailable() {
		boolean isAvail = false;
		try {
			Class.forName("com.adserver.adview.AdServerView");
			isAvail = true;
		} catch (Exception e) {/* Class not found */}
		return isAvail;
	}

	@Override
	public final void start(Activity activity, Context context, AttributeSet attrs) {
		AdNetworkContext smartContext = getSmartContext();
		
		// An activity, when given, is used as the context instead of the context argument.
		final Context ctx = (activity == null) ? context : activity;
		
		// These values fill the constructor's minWidth, minHeight, maxWidth and maxHeight, so the
		// ad is sized between 300x50 and 320x53.
		final Integer adWidth = 300;
		final Integer adHeight = 50;
		final Integer defaultWidth = 320;
		final Integer defaultHeight = 53;
		// 30 * 1000l gives 30000 ms, computed as a long.
		final Long autoReloadTime_ms = 30 * 1000l;
		
		//Network api key format: "<site>~<zone>"
		final String[] keys = smartContext.getNetworkApikey().split("~");
		final String mojivaSite = keys[0];
		final String mojivaZone = keys[1];
		
		final Integer over18 = 3;

		String ipAddress = "1.1.1.1";
		
		final String keywords;
		
		// Keywords are trimmed and comma-joined, so {" cars", "music "} becomes "cars,music"; with
		// no keywords the value is null.
		if(!smartContext.hasKeywords()) {
			keywords = null;
		} else{
			String[] kwords = smartContext.getKeywords();
			final StringBuilder buffer = new StringBuilder(smartContext.getKeywords()[0].trim());
			
			for (int i = 1; i < kwords.length; i++) {
				buffer.append(',').append(kwords[i].trim());
			}
			
			keywords = buffer.toString();
		}

		final String latitude;
		final String longitude;
		
		// Coordinates are passed as decimal strings, or as null when the context has no location.
		if (!smartContext.hasLocation()) {
			latitude = null;
			longitude = null;
		} else {
			latitude = String.valueOf(smartContext.getLocation().getLatitude());
			longitude = String.valueOf(smartContext.getLocation().getLongitude());
		}
		
		final Boolean isTestMode = false;
		final String country = null;
		final String region = null;
		
		// Arguments are matched by position to the constructor below. The trailing nulls leave
		// textAd, sitePage, siteSection, dma, zipcode, mobileCarrier, userAgent and macro unset,
		// and the earlier nulls leave city, radius and adCount unset.
		AdServerView adView = new MyMojivaAdServerView(
				ctx, 
				adWidth, 
				adHeight, 
				defaultWidth, 
				defaultHeight, 
				false, 
				this, 
				android.R.drawable.btn_default, 
				autoReloadTime_ms,
				1, 
				"ExampleApp", 
				"campaign", 
				2, 
				mojivaSite, 
				mojivaZone, 
				ipAddress, 
				keywords,
				3, 
				over18, 
				latitude,
				longitude,
				null,
				null,
				isTestMode,
				null,
				country, 
				region,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null
		);
		
		adView.setId(1);
		// The layout fills the parent's width at a height of 50, the same as adHeight.
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  50));
		
		
		StdWrappedAdView stdWrappedAdView = new StdWrappedAdView(adView);
		setWrappedAdView(  stdWrappedAdView );
	}

	/**
	 * Called through OnAdClickListener; the url is ignored and the adapter's own context is
	 * reported.
	 */
	public void click(String url) {
		onAdClicked(smartContext);
	}

	/**
	 * Passes every argument unchanged to AdServerView, in the same order.
	 */
	public final class MyMojivaAdServerView extends AdServerView {
		
		public MyMojivaAdServerView(
				Context context,
				Integer minWidth,
				Integer minHeight,
				Integer maxWidth,
				Integer maxHeight,
				boolean enableAutoScale,
				AdServerViewCore.OnAdClickListener listener,
				int defaultImageResource,
				Long autoReloadTime_ms,
				Integer coppaValue,
				String adNetworkName,
				String campaignKey,
				Integer adFormatID,
				String mojivaSite,
				String mojivaZone,
				String userClientIP,
				String keywords,
				Integer mojivaExchange,
				Integer over18,
				String latitude,
				String longitude,
				String city,
				Integer radius,
				Boolean isTestMode,
				Integer adCount,
				String country,
				String region,
				Boolean textAd,
				String sitePage,
				String siteSection,
				String dma,
				String zipcode,
				String mobileCarrier,
				String userAgent,
				Hashtable<String, String> macro
		) 
		{
			super(
					context,
					minWidth, 
					minHeight, 
					maxWidth, 
					maxHeight, 
					enableAutoScale,
					listener,
					defaultImageResource, 
					autoReloadTime_ms,
					coppaValue,
					adNetworkName,
					campaignKey,
					adFormatID, 
					mojivaSite, 
					mojivaZone,
					userClientIP,
					keywords,
					mojivaExchange,
					over18,
					latitude, 
					longitude, 
					city,
					radius,
					isTestMode,
					adCount,
					country,
					region,
					textAd,
					sitePage,
					siteSection,
					dma,
					zipcode,
					mobileCarrier,
					userAgent,
					macro
			);
			
		}
	}

}
