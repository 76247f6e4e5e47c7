/*
 * Starts Obderen's banner and app wall screens the way an intent would and checks what their
 * WebViews load, how they handle links and that they close without a network. It also checks the
 * layout rule that picks which side of a slot bounds a banner, and that only an install referrer
 * starting with OBDEREN_ is posted to a local tracking server on port 18089.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.handmark.friendcaster.chat.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.AdServer;

/** Obderen's two screens and its install referrer handler, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class ObderenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private WebView start(Class<? extends Activity> screen, Intent intent) {
		// setClass changes the given intent, so a test reusing one intent keeps pointing it at the
		// last screen started.
		Activity activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
		// The screens put their WebView as the first child of a container with id 1.
		return (WebView) ((ViewGroup) activity.findViewById(1)).getChildAt(0);
	}

	/** A link in the page opens the browser. */
	private void assertLinkOpensBrowser(WebView webView) {
		// The client must claim the URL by returning true and hand it to the browser as a VIEW
		// intent.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.example.com/app"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/app", browser.getDataString());
	}

	@Test
	public void bannerShowsFreshOrCachedMarkup() {
		// a hash sign or percent character in the markup is shown as it is
		Intent intent = new Intent().putExtra(DisplayBannerActivity.BANNER_MARKUP_EXTRA, "<p style=\"color:#f00\">100% fresh</p>")
				.putExtra(DisplayBannerActivity.BANNER_INTERSTITIAL_SIZE_EXTRA, (android.os.Parcelable) InterstitialSize.SIZE_300x250);
		WebView webView = start(DisplayBannerActivity.class, intent);
		// The markup must reach loadDataWithBaseURL unchanged, with its # and % intact.
		assertEquals("<p style=\"color:#f00\">100% fresh</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertLinkOpensBrowser(webView);

		// Adding cached markup and the indicator flag makes the screen show the cached copy and
		// put "cached" and the size in its title.
		intent.putExtra(DisplayBannerActivity.BANNER_MARKUP_CACHED_EXTRA, "<p>cached</p>")
				.putExtra(DisplayBannerActivity.BANNER_CACHE_INDICATOR_ENABLED, true);
		webView = start(DisplayBannerActivity.class, intent);
		assertEquals("<p>cached</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertEquals("cached 300x250", ((Activity) webView.getContext()).getTitle());
	}

	@Test
	public void bannerScalesToTheBoundingSideOfItsSlot() {
		// landscape slot, near-square banner: the height bounds it
		assertEquals(DrawingUtils.ScaleType.HEIGHT, DrawingUtils.getScaleType(300, 250, 480, 200));
		assertEquals(DrawingUtils.ScaleType.WIDTH, DrawingUtils.getScaleType(300, 250, 200, 400));
		assertEquals(DrawingUtils.ScaleType.NONE, DrawingUtils.getScaleType(300, 250, 480, 800));
	}

	@Test
	public void screensCloseWithoutNetworkAndSurviveLinksNoAppOpens() {
		Intent banner = new Intent().putExtra(DisplayBannerActivity.BANNER_MARKUP_EXTRA, "<p>ad</p>")
				.putExtra(DisplayBannerActivity.BANNER_INTERSTITIAL_SIZE_EXTRA, (android.os.Parcelable) InterstitialSize.SIZE_300x250);
		Intent wall = new Intent().putExtra(DisplayAppWallActivity.APP_WALL_URL_EXTRA, "http://www.example.com/wall");
		// From here Robolectric throws when no activity resolves an intent, so a link to an
		// unknown scheme must be caught and still reported as handled.
		shadowOf(app).checkActivities(true);
		for (WebView webView : new WebView[] { start(DisplayBannerActivity.class, banner), start(DisplayAppWallActivity.class, wall) }) {
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "nosuchapp://open"));
		}

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each screen must finish during setup without adding its
		// container.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : Arrays.asList(DisplayBannerActivity.class, DisplayAppWallActivity.class)) {
			// One intent carries both the banner's and the wall's extras, so each screen gets what
			// it reads.
			Activity activity = Robolectric.buildActivity(screen, new Intent(banner).putExtras(wall).setClass(app, screen)).setup().get();
			assertTrue(activity.isFinishing());
			assertNull(activity.findViewById(1));
		}
	}

	@Test
	public void appWallLoadsCachedMarkupOrUrl() {
		WebView webView = start(DisplayAppWallActivity.class, new Intent()
				.putExtra(DisplayAppWallActivity.APP_WALL_MARKUP_CACHE_EXTRA, "<p>wall</p>")
				.putExtra(DisplayAppWallActivity.APP_WALL_CACHE_BASE_URL_EXTRA, "http://www.example.com/wall/"));
		// Cached markup goes through loadDataWithBaseURL with its base URL, so relative links
		// resolve against the wall's address.
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("<p>wall</p>", loaded.data);
		assertEquals("http://www.example.com/wall/", loaded.baseUrl);
		assertLinkOpensBrowser(webView);

		webView = start(DisplayAppWallActivity.class,
				new Intent().putExtra(DisplayAppWallActivity.APP_WALL_URL_EXTRA, "http://www.example.com/wall"));
		// With only a URL extra, the wall loads that address directly.
		assertEquals("http://www.example.com/wall", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void obderenReferrerPostsInstallOthersSendNothing() throws Exception {
		// test resources point Obderen's tracking server here
		AdServer tracking = new AdServer("stubs/standin/ads.txt", "", 18089);
		try {
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=market"));
			// as another referrer handler that chains to this one would call it
			new ObderenReferrerHandler().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "OBDEREN_other"));
			// Of the three deliveries, a Play referrer without the OBDEREN_ prefix and a call with
			// a different action come first; only this one has the prefix.
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "OBDEREN_site42"));
			AppHost.waitFor(() -> !tracking.getRequests().isEmpty());
			// The short sleep gives any further request time to arrive before the count is
			// checked.
			Thread.sleep(200);

			assertEquals(1, tracking.getRequests().size());
			String install = tracking.getRequests().get(0);
			// The recorded form is path, a space and the posted body, so the install is expected
			// as a POST to /install with referrer and package in its body.
			assertTrue(install, install.startsWith("/install referrer=OBDEREN_site42&package=com.handmark.friendcaster.chat"));
		} finally {
			tracking.close();
		}
	}
}
