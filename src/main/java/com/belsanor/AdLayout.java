package com.belsanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belsanor.parameter.ApiSettings;
import com.belsanor.parameter.HttpRequestParameters;
import com.belsanor.util.LogUtil;
import com.belsanor.util.TheUncaughtExceptionHandler;
import com.bramenia.HttpClientRequestable;
import com.bramenia.BrameNia;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The AdLayout is a View that can be embedded into
 * your layout. It displays media objects such as
 * plain text, rich text or pictures.
 * <p> 
 * Refer to the source code of apps using this library
 * to get more information about integrating AdLayout
 * views and using the BelsaNor.
 */
public final class AdLayout extends FrameLayout {

	private final AdServerManager manager;
	private final MyAdServerManagerListener adServerManagerListener = new MyAdServerManagerListener();
	private BelsaNorListener listener = null;
	private Timer requestTimer = null;
	private boolean cachedOnlyMode = false;

	/**
	 * The AdLayout event listener.
	 * Implement this interface and use
	 * {@link AdLayout#setListener(BelsaNorListener)}
	 * to get notified about AdLayout events. 
	 * 
	 */
	public interface BelsaNorListener {
		/**
		 * Called when a new Ad is received and about to be displayed.
		 */
		public void onAdReceived();
		/**
		 * Called when the Ad was clicked.
		 */
		public void onAdClicked();
		/**
		 * Called when an Ad request failed although connected to the internet.
		 */
		public void onAdRequestFailed();
	}

	/**
	 * Inner class implementing the
	 * AdServerManager event interface.
	 */
	protected final class MyAdServerManagerListener
		implements AdServerManager.AdServerManagerListener {

		@Override public final void onAdItemReceived(AdItem adItem) {
			publishAdItem(adItem);
			// Copied to a local so a concurrent setListener cannot clear it between the check and
			// the call.
			BelsaNorListener listener = AdLayout.this.listener;
			if (listener != null) listener.onAdReceived();
		}

		@Override public final Context provideContext() {
			return getContext();
		}

		@Override public final void onAdRequestFailed() {
			BelsaNorListener listener = AdLayout.this.listener;
			if (listener != null) listener.onAdRequestFailed();
		}

	}

	/**
	 * For use when inflating the view from an XML
	 * layout. The API key will be set as specified
	 * in the application manifest with a meta-data
	 * tag.
	 * @param context the parent context, should be
	 * 	the launching activity
	 * @param attrs see <code>Context.obtainStyledAttributes</code>
	 */
	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		/*
		 * pick up the API key from the Android manifest file
		 */
		if (ApiSettings.getApiKey() == null) {
			// Manifest meta-data supplies the key only while none is set, and the second check
			// keeps a key set meanwhile. A missing package or entry leaves the key unset.
			String apikey = null;
			try {
				String packageName = context.getPackageName();
				ApplicationInfo applicationInfo = context
					.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
				if (applicationInfo.metaData != null) apikey = applicationInfo.metaData.getString
					("com.sensenetworks.apikey");
			} catch (PackageManager.NameNotFoundException nnfe) {}
			if (apikey != null && ApiSettings.getApiKey() == null) {
				setApiKey(apikey);
			}
		}
		manager = AdServerManager.getInstance(context);
		/*
		 * get the AdServerManager singleton object and
		 * ask for the latest ad item
		 */
		AdItem adItem = manager.getAdItem();
		// An ad the manager already holds is shown at once, before any refresh.
		if (adItem != null) {
			publishAdItem(adItem);
		}
	}

	/**
	 * Needs to be called before the AdLayout is displayed
	 * in order for ads to be displayed correctly.
	 * @param apikey the API key, provided by BelsaNor
	 */
	public final void setApiKey(String apikey) {
		ApiSettings.setApiKey(apikey);
	}

	/**
	 * Constructor. Specify the <code>Activity</code> that
	 * created this AdLayout.
	 * @param activity the parent activity
	 */
	public AdLayout(Activity activity) {
		this(activity, null);
	}

	/**
	 * Supply an applicable BelsaNor AdLayout event listener to
	 * be notified about events such as new ads in this AdLayout. 
	 *
	 * @param listener the event listener
	 * @see {@link AdLayout.BelsaNorListener}
	 */
	public final void setListener(BelsaNorListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Activates cached-only mode for this AdLayout.
	 * Ads will only be fetched from the cache without
	 * further requests made to the ad server. This is
	 * only recommended if the ads need to displayed
	 * instantly once the activity launches and not
	 * taking any internet bandwidth into account.
	 */
	public final void setCachedOnlyMode() {
		// Nothing in this class switches the mode off again.
		cachedOnlyMode = true;
	}

	/**
	 * Overridden method to adapt the AdLayout to
	 * changing views.
	 */
	@Override protected final void onWindowVisibilityChanged(int visibility) {
		switch (visibility) {
		/*
		 * 0 = status "visible"
		 * 4 = status "invisible" (i.e. hidden)
		 * 8 = status "gone" (stops refresh timer)
		 */
		case VISIBLE:
			// Becoming visible registers for ad events and, unless in cached-only mode, asks for a
			// fresh ad.
			if (manager != null) {
				manager.addListener(adServerManagerListener);
				if (!cachedOnlyMode) manager.refresh();
			}
			break;
		case INVISIBLE:
		// Hiding unregisters and stops the TTL timer, so no follow-up fires while the window is
		// not shown.
		case GONE:
			if (manager != null)
				manager.removeListener(adServerManagerListener);
			if (requestTimer != null) {
				requestTimer.purge();
				requestTimer.cancel();
				requestTimer = null;
			}
			break;
		}
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Overridden method to pass the size of the AdLayout
	 * on to the user device context.
	 */
	@Override protected final void onSizeChanged(int w, int h,
		int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		String size = new StringBuilder(String.valueOf(w)).append("x").append(h).toString();
		// Only positive sizes are recorded, in the form "320x50".
		if (w > 0 && h > 0) {
			UserDeviceContext.setLayoutSize(size);
		}
	}

	/**
	 * Displays the ad object and finishes the
	 * impression loop.
	 * @param adItem the AdItem object
	 */
	private final synchronized void publishAdItem(final AdItem adItem) {
		if (adItem != null) {
			View adView = adItem.getView(getContext());
			final String target = adItem.getTarget();
			adView.setOnClickListener(new OnClickListener() {
				@Override public final void onClick(View v) {
					// notify listener
					BelsaNorListener l = listener;
					if (l != null) l.onAdClicked();
					// open browser with target url
					Uri url;
					if (target.startsWith("http://") ||
						target.startsWith("https://")) {
						url = Uri.parse(new String(target));
					} else {
						url = Uri.parse(new String("http://" + target));
					}
					Intent intent = new Intent
						(Intent.ACTION_VIEW, url);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					getContext().startActivity(intent);
				}
			});
			// Only one ad view is shown at a time; the previous one is removed before adding.
			removeAllViews();
			// before adding the view, check for views to be purged
			ViewParent vp = adView.getParent();
			if (vp != null && FrameLayout.class.isAssignableFrom(vp.getClass())) {
				FrameLayout parent = (FrameLayout)vp;
				parent.forceLayout();
			}
			addView(adView);
			// beacon hit finishes up the impression
			if (adItem.getBeaconUrl() != null) {
				HttpRequestParameters httpParams = new HttpRequestParameters();
				httpParams.inflateWith(new UserDeviceContext());
				// Device context parameters are appended to the beacon URL before the request.
				String beaconUrl = httpParams.appendRequestParameter(adItem.getBeaconUrl());
				hitBeacon(beaconUrl, getContext());
			}
			// A timer is set only outside cached-only mode, with a positive TTL and a follow-up
			// other than FOLLOWUP_NOTHING.
			if (!cachedOnlyMode && adItem.getTtl() > 0 && adItem.getFollowUp() != AdItem.FOLLOWUP_NOTHING) {
				// Cancelling first keeps at most one follow-up pending per layout.
				if (requestTimer != null) requestTimer.cancel();
				requestTimer = new Timer("AdItemTtlFollowUp");
				// TTL is in seconds. Multiplying by 1000L in long keeps large values from
				// overflowing int, e.g. 30 becomes 30000 ms.
				requestTimer.schedule(new TimerTask() {
					final int followUpAction;
					/*
					 * remember the follow-up action of the ad item
					 */
					{ followUpAction = adItem.getFollowUp(); }
					// Runs on the timer's own thread, not the UI thread.
					@Override public void run() {
						/*
						 * timer has expired, decide what to do
						 */
						if (followUpAction == AdItem.FOLLOWUP_NEWAD) {
							if (manager != null)
								manager.refresh();
						} else if (followUpAction == AdItem.FOLLOWUP_DISMISSANDQUIT) {
							// Dismiss-and-quit reaches the listener as a failed ad request.
							if (listener != null)
								listener.onAdRequestFailed();
						}
						return;
					}
				}, adItem.getTtl() * 1000L);
			}
		}
	}

	/**
	 * Executes the given AdItem beacon URL in a background thread.
	 * @param beaconUrl the beacon URL
	 * @param context the host application context
	 */
	private static final void hitBeacon(final String beaconUrl, final Context context) {
		Thread t = new Thread(new Runnable() {
			@Override public void run() {
				try {
					// Without connectivity the beacon is skipped, not retried later.
					if (!UserDeviceContext.isInternetAvailable(context)) return;
					beaconHitRequest(beaconUrl, 2);
				} catch (Throwable t) {
					LogUtil.error(getClass(), "refresh", "Unexpected error", t);
				}
			}
		});
		t.setName("BeaconHitThread");
		t.setUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		t.start();
	}

	/**
	 * Requests the given beacon URL.
	 * @param beaconUrl the beacon URL
	 * @param trials currently remaining trials
	 * @return true if successful
	 */
	private static final boolean beaconHitRequest(String beaconUrl, int trials) {
		if (trials <= 0) return false;
		try {
			BeaconHitRequest request = new BeaconHitRequest(beaconUrl);
			Boolean success = BrameNia.startRequest(request);
			// A false result and a thrown error each use up one attempt, so with 2 trials the
			// beacon is requested at most twice. A null result fails on unboxing and lands in the
			// catch.
			return success ? true : beaconHitRequest(beaconUrl, trials - 1);
		} catch (Throwable e) {
			LogUtil.debug(AdLayout.class, "beaconHitRequest", "Error in request", e);
			return beaconHitRequest(beaconUrl, trials - 1);
		}
	}

	/**
	 * Makes a beacon hit HTTP request.
	 */
	private static final class BeaconHitRequest implements HttpClientRequestable<Boolean> {

		private final String url;

		public BeaconHitRequest(String url) {
			this.url = url;
		}

		@Override
		public final HttpUriRequest createHttpRequest() {
			return new HttpGet(url);
		}

		@Override
		public final Boolean processResponse(InputStream is) {
			// Any response stream counts as a successful hit; the body is never read.
			if (is == null) return false;
			return true;
		}

		@Override
		public final boolean useBufferedEntity() {
			return false;
		}

		@Override
		public final String getRequestUrl() {
			return url;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getCanonicalName()).append(" :: ")
			.append(super.toString()).toString();
	}
	
	/**
	 * Repeats the hidden-window cleanup in case the layout is collected without being hidden
	 * first.
	 */
	@Override protected void finalize() throws Throwable {
		if (manager != null) manager.removeListener(adServerManagerListener);
		if (requestTimer != null) {
			requestTimer.purge();
			requestTimer.cancel();
			requestTimer = null;
		}
		super.finalize();
	}

}
