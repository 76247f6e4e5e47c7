package com.belsanor.api;

import android.content.Context;

import com.belsanor.UserDeviceContext;
import com.belsanor.parameter.ApiSettings;
import com.belsanor.parameter.HttpRequestParameters;
import com.belsanor.util.LogUtil;
import com.belsanor.util.TheUncaughtExceptionHandler;
import com.bramenia.BrameNia;
import com.bramenia.HttpStatusError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * The calls to the ad server's API.
 */
public final class AddienceApi {

	private AddienceApi() {}

	/**
	 * Asks the ad server which of the installed ad networks to run, in order. Blocks.
	 * @throws InvalidApiKeyException if the server refuses the api key
	 */
	public static final ArrayList<AdNetworkContext> requestAdNetworkList(Context context, Set<Integer> installedAdNetworks)
		throws IOException, HttpStatusError {
		final HttpRequestParameters httpParams = new UserDeviceContext(context);
		httpParams.inflateWith(ApiSettings.getInstance());
		return BrameNia.startRequest(new RequestAdNetworkList(httpParams, installedAdNetworks));
	}

	/**
	 * Tells the ad server, in the background, about an event of an ad network.
	 * @param network the network ID, -1 for none
	 * @param event the event, such as adrecv, adreqfail or adclick
	 * @param duration how long the network took, in milliseconds
	 */
	public static final void uploadAdNetworkFeedback(int network, String event, long duration) {
		final HttpRequestParameters httpParams = new HttpRequestParameters();
		httpParams.setInt(UploadAdNetworkFeedback.PARAM_NETWORK, network);
		httpParams.set(UploadAdNetworkFeedback.PARAM_EVENT, event);
		httpParams.set(UploadAdNetworkFeedback.PARAM_DURATION, String.valueOf(duration));
		httpParams.inflateWith(new UserDeviceContext());
		httpParams.inflateWith(ApiSettings.getInstance());

		final Thread t = new Thread(new Runnable() {
			@Override public void run() {
				try {
					BrameNia.startRequest(new UploadAdNetworkFeedback(httpParams));
				} catch (Throwable e) {
					LogUtil.error(AddienceApi.class, "uploadAdNetworkFeedback", "Error uploading feedback", e);
				}
			}
		});
		t.setName("AdNetworkFeedbackThread");
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
}
