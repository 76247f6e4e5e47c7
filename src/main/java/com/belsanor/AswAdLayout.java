package com.belsanor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsanor.api.AdNetworkContext;
import com.belsanor.api.AddienceApi;
import com.belsanor.networks.NetworkAdapter;
import com.belsanor.networks.UnknownNetworkAdapterException;
import com.belsanor.parameter.ApiSettings;

import java.util.NoSuchElementException;

/**
 * Frame layout that shows one ad view at a time. It walks through the adapters from
 * NetworkAdapterProvider and moves on to the next one when an ad fails to load.
 */
public class AswAdLayout extends FrameLayout {

	/**
	 * SDK name.
	 */
	public static final String SDK = "SenseMediator";
	
	/**
	 * SDK version.
	 */
	public static final String SDK_VERSION = "0.1.2";
	
	/**
	 * Listener for exposing information about the current ad situation.
	 */
	private AswAdListener listener = null;
	
	/**
	 * My network provider listener instance.
	 */
	private final MyNetworkProviderListener networkProviderListener;
	
	/**
	 * My network adapter listener instance.
	 */
	private final MyNetworkAdapterListener networkAdapterListener;
	
	/**
	 * The mediator which offers the list of network adapters and provides an iterator
	 * for processing it.
	 */
	private final NetworkAdapterProvider networkAdapterMediator;
	
	/**
	 * The current iterator for how to go through the network adapters.
	 * Valid if a network adapter provider was found.
	 */
	private NetworkAdapterIterator networkAdapterIterator;
	
	/**
	 * The current activity used when starting a network adapter.
	 */
	private Activity activity;
	
	/**
	 * The attributeset passed over during construction of the layout.
	 */
	private AttributeSet attrs;
	
	/**
	 * A timer to measure how long the currently active ad network adapter takes to deliver an ad.
	 */
	private long latestAdRequestStarted;
	
	/**
	 * The smart context information of the ad network adapter which is currently active.
	 */
	private AdNetworkContext lastSuccessfulSmartContext;
	
	public AswAdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inits the invalid members
		networkProviderListener = new MyNetworkProviderListener();
		networkAdapterListener = new MyNetworkAdapterListener();
		networkAdapterIterator = null;
		this.attrs = attrs;
		activity = null;
		latestAdRequestStarted = 0;
		lastSuccessfulSmartContext = null;
		
		// Initialize the device context if possible
		try {
			// A failing device-context setup is ignored here.
			UserDeviceContext.initialize(context);
		} catch(Exception ex) {
		}
		
		// Initialize the central location cache
		LocationCache.initialize(context);
		
		// Grab the network adapter mediator
		networkAdapterMediator = NetworkAdapterProvider.getInstance(context);
		
		String apikey = null;
		try {
			String packageName = context.getPackageName();
			// Without GET_META_DATA, metaData is always null and no API key would be found.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(ai.metaData != null) {
				apikey = ai.metaData.getString("com.sensenetworks.apikey");
			}
		} catch(PackageManager.NameNotFoundException ex) {
		}
		
		// Extract and set an api key if available
		if(apikey != null) {
			// Without a manifest key the API settings are left unchanged; setApiKey can still be
			// called later.
			setApiKey(apikey);
		} 
		
		// If we were inflated out of an activity store it with a member variable
		// that way we don't need to require the activity either during setting up the layout in the xml
		// or when adding the layout later to the content area.
		if(context instanceof Activity) {
			// When not built from an Activity, setActivity must be called; otherwise adapters are
			// started with a null activity.
			setActivity((Activity) context);
		}
	}
	
	public AswAdLayout(final Activity activity) {
		// No XML attributes exist here, so adapters receive null attrs.
		this(activity, null);
	}
	
	/**
	 * Set the api key used by the system for distinct calls.
	 * @param apikey The apikey to set.
	 */
	public final void setApiKey(final String apikey) {
		ApiSettings.setApiKey(apikey);
	}
	
	public final void setActivity(final Activity activity) {
		
		// Only the first activity is kept; later calls change nothing.
		if(this.activity == null) {
			this.activity = activity;
			
			// Start the system's tracking ad network first.
			try{
				// A cached-only AdLayout is shown until a network adapter delivers a view.
				// Failures here are ignored so the mediation can still start.
				final AdLayout adLayout = new AdLayout(activity);
				adLayout.setCachedOnlyMode();
				switchInternalView(adLayout);
			} catch (Exception ex) {
			}
			networkAdapterMediator.addListener(networkProviderListener);
		}
	}
	
	/**
	 * Switches to the next ad network adapter.
	 */
	public final void nextAdNetwork() {

		if(networkAdapterIterator != null && networkAdapterIterator.hasNext()) {
			// When offline the iterator is not advanced, so the same next adapter is tried on the
			// next call.
			if(UserDeviceContext.isInternetAvailable(getContext())) {
				// Any exception other than NoSuchElementException skips to the next adapter by
				// recursion. Each level consumes one adapter, so the depth is bounded by the
				// adapters left.
				try {
					
					final NetworkAdapter currentNetworkAdapter = networkAdapterIterator.next();
					if(currentNetworkAdapter != null) {
						if(listener != null) {
							listener.onAdNetworkSwitched(networkAdapterIterator.currentNetworkId());
						}
						currentNetworkAdapter.start(activity, getContext(), attrs);
						currentNetworkAdapter.setListener(networkAdapterListener);
						// Reset for every adapter started, so the durations in feedback cover only
						// the current adapter.
						latestAdRequestStarted = System.currentTimeMillis();
						showNetworkAdapter(currentNetworkAdapter);
					}
					
				} catch (final NoSuchElementException e) {
					// Mainly it will be handled by hasNext() command
				} catch (Exception ex) {
					// Try the next network adapter instead
					nextAdNetwork();
				}
			}
		}
	}

	/**
	 * Switch to the internal view with the network's view inside.
	 */
	private final void showNetworkAdapter(final NetworkAdapter networkAdapter) {
		
		// Load the banner ad view to display
		if(networkAdapter != null) {
			
			final NetworkAdapter.WrappedAdView wrappedAdView = networkAdapter.getWrappedAdView();
			final View newNetworkView = wrappedAdView.getAdView();
			// With no view from the adapter, the previous view stays on screen and onAdViewShown
			// is not called.
			if(newNetworkView != null) {
				switchInternalView(newNetworkView);
				// Called only after the view has been attached.
				wrappedAdView.onAdViewShown();
			}
			printChilds(this);
		}
	}
	
	private final void switchInternalView(final View view) {

		// Remove all the old views
		setAllChildViewsVisibility(View.GONE);
		// Children are hidden before removal, so at most one child ever remains.
		removeAllViews(); 

		// addView throws IllegalStateException for a view that still has a parent, so callers must
		// pass a detached view.
		final ViewParent vp = view.getParent();
		if (vp != null && FrameLayout.class.isAssignableFrom(vp.getClass())) {
			final FrameLayout parent = (FrameLayout) vp;
			parent.forceLayout();
		}
		// Add the new view
		addView(view);
	}

	private static final void printChilds(final ViewGroup layout) {
	}
	
	/**
	 * Children get the window visibility first. On VISIBLE the provider listener is registered
	 * again; on INVISIBLE or GONE it is removed, so hidden layouts get no new network lists.
	 */
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		
		// We need to explicitly handle the visibility of the aswAdLayout some ad networks don't handle this well.
		setAllChildViewsVisibility(visibility);
		
		super.onWindowVisibilityChanged(visibility);
		switch (visibility) {
		case VISIBLE:
			
			if(networkAdapterMediator != null) {
				networkAdapterMediator.addListener(networkProviderListener);
			}
			break;
			
		case INVISIBLE:
		case GONE:
			
			if(networkAdapterMediator != null) {
				networkAdapterMediator.removeListener(networkProviderListener);
			}
			break;
		}
	}
	
	/**
	 * Set the visibility for all available views.
	 */
	private final synchronized void setAllChildViewsVisibility(int visibility) {
		
		final int len = getChildCount();
		if( len != 0 ) {
			View adView;
			for(int i = 0; i < len; i++) {
				adView = getChildAt(i);
				if(adView != null) {
					adView.setVisibility(visibility);
				}
			}
		}
	}
	
	private final class MyNetworkAdapterListener implements NetworkAdapter.NetworkAdapterListener {

		@Override
		public final void onAdFailedToLoad(final AdNetworkContext smartContext) {
			myOnAdFailedToLoad(smartContext);
		}

		@Override
		public final void onAdReceived(final AdNetworkContext smartContext) {
			myOnAdReceived(smartContext);
		}

		@Override
		public final void onAdClicked(final AdNetworkContext smartContext) {
			myOnAdClicked(smartContext);
		}
	}
	
	/**
	 * Notifies the ad server that a loading of the ad has failed.
	 * @param smartContext The smart context.
	 */
	private final void myOnAdFailedToLoad(final AdNetworkContext smartContext) {

		int networkId;
		// A null context falls back to the iterator, which must be set at that point.
		if(smartContext == null) {
			networkId = networkAdapterIterator.currentNetworkId();
		} else {
			networkId = smartContext.getNetworkId();
		}
		
		// Stays 0 if no adapter was started. For example, started at 10000 ms and failing at 12500
		// ms gives 2500.
		long duration = 0;
		if (latestAdRequestStarted > 0) {
			duration = System.currentTimeMillis() - latestAdRequestStarted;
		}

		// Feedback is only uploaded when online, but the listener is called either way.
		if (UserDeviceContext.isInternetAvailable(getContext())) {

			// Upload the notification
			AddienceApi.uploadAdNetworkFeedback(networkId,
					"adreqfail", duration);
		}
		
		if(listener != null) {
			listener.onAdFailedToLoad(networkId);
		}
		
		// Moves on only after the feedback and the listener call.
		nextAdNetwork();
	}

	/**
	 * Notifies the ad server that a new ad has been received.
	 * @param smartContext The smart context (if absent the current iterator's network ID will be sent to the server).
	 */
	private final void myOnAdReceived(final AdNetworkContext smartContext) {

		int networkId;
		if(smartContext == null) {
			networkId = networkAdapterIterator.currentNetworkId();
			lastSuccessfulSmartContext = null;
		} else {
			networkId = smartContext.getNetworkId();
			lastSuccessfulSmartContext = smartContext;
		}

		long duration = 0;
		if (latestAdRequestStarted > 0) {
			duration = System.currentTimeMillis() - latestAdRequestStarted;
		}

		if (UserDeviceContext.isInternetAvailable(getContext())) {

			// Upload the notification
			AddienceApi.uploadAdNetworkFeedback(networkId,
					"adrecv", duration);
		}
		
		if(listener != null) {
			listener.onAdReceived(networkId);
		}
	}

	/**
	 * Notifies the ad server when an ad has been clicked by the user.
	 * @param smartContext The smart context.
	 */
	private final void myOnAdClicked(final AdNetworkContext smartContext) {
		
		int networkId;
		if(smartContext == null) {
			networkId = networkAdapterIterator.currentNetworkId();
			lastSuccessfulSmartContext = null;
		} else {
			networkId = smartContext.getNetworkId();
			lastSuccessfulSmartContext = smartContext;
		}
		
		if (UserDeviceContext.isInternetAvailable(getContext())) {

			// Upload the notification
			AddienceApi.uploadAdNetworkFeedback(networkId, "adclick", 0);
		}
		
		if(listener != null) {
			listener.onAdClicked(networkId);
		}
	}
	
	/**
	 * Exposes an ad listener interface to the outside for hooking custom functionality to ad
	 * activities.
	 * @param listener The listener to set.
	 * @see AswAdListener
	 */
	public final void setListener(final AswAdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Method to call if the user opts out of the ad recommendation process.
	 */
	public static final void userOptOutFromRecommendation() {
		if (UserDeviceContext.isInternetAvailable(null)) {

			// -1 marks user-level feedback that belongs to no ad network.
			AddienceApi.uploadAdNetworkFeedback(-1,
					"optout", 0);
		}
	}
	
	/**
	 * Method to call if the user opts in to the ad recommendation process
	 * to turn it back on
	 */
	public static final void userOptInToRecommendation() {
		if (UserDeviceContext.isInternetAvailable(null)) {

			AddienceApi.uploadAdNetworkFeedback(-1,
					"optin", 0);
		}
	}
	
	/**
	 * Method to call if the user demand deletion of his data.
	 */
	public static final void userDemandToDeleteHisData() {
		if (UserDeviceContext.isInternetAvailable(null)) {

			AddienceApi.uploadAdNetworkFeedback(-1,
					"delete", 0);
		}
	}
	
	/**
	 * Returns the current number of available ad networks.
	 * @return The current number of available ad networks, 0 if there is no network adapter iterator.
	 */
	public final int getNumberOfAdNetworks() {
		return networkAdapterIterator != null ? networkAdapterIterator.size() : 0;
	}
	
	/**
	 * Return the name of a network for a network id.
	 * @param network the network id.
	 * @return The name of the network with the corresponding id if available.
	 * @throws UnknownNetworkAdapterException Gets thrown if the network id is invalid.
	 */
	public static final String getNetworkName(final int network) throws UnknownNetworkAdapterException {
		try {
			return NetworkAdapter.getNetworkName(network);
		} catch (UnknownNetworkAdapterException e) {
			// Rethrown with the requested id in the message.
			throw new UnknownNetworkAdapterException("Unknown network ID '" + network + "'");
		}
	}
	
	@Override
	public final String toString() {
		return super.toString();
	}
	
	private final class MyNetworkProviderListener implements NetworkAdapterProvider.NetworkAdapterProviderListener {

		@Override
		public final void onNewAdNetworkList() {
			final NetworkAdapterIterator iter = networkAdapterMediator.getNetworkAdapterIterator();
			// A null list keeps the current iterator and view.
			if(iter != null) {
				// Use the new network adapter list and start with its first adapter
				networkAdapterIterator = iter;
				// A new list restarts from its first adapter and replaces the view on screen.
				nextAdNetwork();
			}
		}

		@Override
		public final Context provideContext() {
			return getContext();
		}

		@Override
		public final void onInvalidApiKey() {
			// Handle an invalid api key errror
			final TextView view = new TextView(getContext());
			// 0xFFFF0000 is opaque red in ARGB.
			view.setTextColor(0xFFFF0000);
			view.setText("You used an invalid api key");
			switchInternalView(view);
			// Clearing the iterator makes nextAdNetwork do nothing until a new list arrives.
			networkAdapterIterator = null;
		}
	}
}
