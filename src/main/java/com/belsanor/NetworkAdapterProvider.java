package com.belsanor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belsanor.api.AdNetworkContext;
import com.belsanor.api.AddienceApi;
import com.belsanor.api.InvalidApiKeyException;
import com.belsanor.networks.NetworkAdapter;
import com.belsanor.util.LogUtil;
import com.belsanor.util.TheUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Gets the list of ad networks to run from the ad server and hands it to its listeners,
 * on the main thread.
 */
public final class NetworkAdapterProvider {

	/**
	 * Listener for the ad network list.
	 */
	public interface NetworkAdapterProviderListener {
		/** Called when an ad network list is there. */
		void onNewAdNetworkList();
		/** Returns a context which can be used for requesting the list. */
		Context provideContext();
		/** Called when the ad server refused the api key. */
		void onInvalidApiKey();
	}

	private static NetworkAdapterProvider instance = null;

	private final HashSet<NetworkAdapterProviderListener> listeners = new HashSet<NetworkAdapterProviderListener>();
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private List<AdNetworkContext> networks = null;
	private boolean isRequesting = false;

	private NetworkAdapterProvider() {}

	public static final synchronized NetworkAdapterProvider getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkAdapterProvider();
		}
		return instance;
	}

	/**
	 * Adds a listener. It hears of the ad network list as soon as there is one;
	 * if there is none yet it is requested in the background.
	 */
	public final void addListener(final NetworkAdapterProviderListener listener) {
		if (!listeners.add(listener)) {
			return;
		}
		if (networks != null) {
			mainThreadHandler.post(new Runnable() {
				@Override public void run() {
					if (listeners.contains(listener)) {
						listener.onNewAdNetworkList();
					}
				}
			});
		} else {
			requestNetworkList(listener.provideContext());
		}
	}

	public final void removeListener(final NetworkAdapterProviderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return a new iterator over the ad network list, null if there is no list yet
	 */
	public final NetworkAdapterIterator getNetworkAdapterIterator() {
		return networks != null ? new NetworkAdapterIterator(networks) : null;
	}

	private final void requestNetworkList(final Context context) {
		if (isRequesting) {
			return;
		}
		isRequesting = true;

		final Thread t = new Thread(new Runnable() {
			@Override public void run() {
				List<AdNetworkContext> list = null;
				boolean invalidApiKey = false;
				try {
					list = AddienceApi.requestAdNetworkList(context, NetworkAdapter.getInstalledNetworksIDs());
				} catch (InvalidApiKeyException e) {
					invalidApiKey = true;
				} catch (Throwable e) {
					LogUtil.error(NetworkAdapterProvider.class, "requestNetworkList", "Error requesting the ad network list", e);
				}

				final List<AdNetworkContext> result = list;
				final boolean invalid = invalidApiKey;
				mainThreadHandler.post(new Runnable() {
					@Override public void run() {
						isRequesting = false;
						if (result != null) {
							networks = result;
						}
						for (NetworkAdapterProviderListener l : new ArrayList<NetworkAdapterProviderListener>(listeners)) {
							if (invalid) {
								l.onInvalidApiKey();
							} else if (result != null) {
								l.onNewAdNetworkList();
							}
						}
					}
				});
			}
		});
		t.setName("AdNetworkListThread");
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}
}
