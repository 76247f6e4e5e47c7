/*
 * Runs the main screen's banner ad against a local HTTP server that records each request, and
 * checks which requests the ad code sends and what it shows. The tests cover the house ad, a
 * refused api key, ad items lacking a field, the Smaato path outside the USA and its refresh
 * timer, and a few helpers of the bundled ad libraries. Each test gets a fresh AppHost, closed
 * afterwards.
 */
package com.handmark.friendcaster.chat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.AdLayout;
import com.belsanor.AswAdLayout;
import com.belsanor.parameter.ApiSettings;
import com.belsanor.util.SimpleParameterContainer;
import com.bramenia.BrameNia;
import com.bramenia.HttpStatusError;
import com.bramenia.requests.HttpGetBitmap;
import com.handmark.friendcaster.chat.AppHost;
import com.handmark.friendcaster.chat.R;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's banner ad, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * Looked up again on each call, since the view only exists once the host has started.
	 */
	private FCAdvertView adView() {
		return (FCAdvertView) host.main().findViewById(R.id.adView);
	}

	/** The first view of the type in the tree, depth first. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Pre-order: the view itself is tested before its children, and the first match ends the
		// search.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Counts recorded requests to exactly this path whose query holds the parameter as a whole
	 * pair. For example "/d?network=100&act=adrecv" counts for ("/d", "act=adrecv"), but
	 * "act=adrecv2" would not.
	 */
	private int requests(String path, String parameter) {
		int count = 0;
		for (String request : host.adServer.getRequests()) {
			if (request.startsWith(path + "?") && request.matches(".*[?&]" + parameter + "(&.*|$)")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void houseAdIsShownInUsaReportedAndOpensItsLink() throws Exception {
		host.start(null);
		AswAdLayout layout = find(adView(), AswAdLayout.class);
		// Waits for one received-ad report on /d and at least one house image fetch from /b before
		// checking the counts.
		AppHost.waitFor(() -> requests("/d", "act=adrecv") == 1 && requests("/b", "ad=house") > 0);
		assertEquals(1, requests("/p", "api=your_belsanor_api_key"));
		assertEquals(1, layout.getNumberOfAdNetworks());
		assertEquals(1, requests("/d", "network=100"));

		ImageView ad = find(layout, ImageView.class);
		// The test expects the served image to be decoded at a width of 320.
		assertEquals(320, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		ad.performClick();
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/friendcaster", browser.getDataString());
		// The click report is sent after the browser opens, so it is waited for as well.
		AppHost.waitFor(() -> requests("/d", "act=adclick") == 1);
	}

	@Test
	public void refusedApiKeyIsShown() throws Exception {
		// With the server set up for a key other than the app's, the network list request is
		// refused and the layout is expected to show this text.
		host.serveAds("another_api_key");
		host.start(null);
		AppHost.waitFor(() -> find(adView(), TextView.class) != null);
		assertEquals("You used an invalid api key", find(adView(), TextView.class).getText().toString());
	}

	@Test
	public void adItemWithoutBeaconFailsAndLayoutMovesOn() throws Exception {
		// An ad item as tab-separated name|value pairs, here with link, name and image but no
		// beacon.
		String noBeacon = "link|http://www.example.com/friendcaster\tname|House ad\timage|${root}/house.png";
		host.adServer.setAnswer("/a", noBeacon);
		host.adServer.setAnswer("/j", noBeacon);
		// AdMob (1000) is not bundled: the list keeps the other two
		host.adServer.setAnswer("/p", "adnetworks:100|first,1000|admob,100|second");
		host.start(null);

		// both networks of the list tried, each failure reported
		AppHost.waitFor(() -> requests("/d", "act=adreqfail") == 2);
		assertEquals(2, find(adView(), AswAdLayout.class).getNumberOfAdNetworks());
		assertEquals(0, requests("/d", "act=adrecv"));
	}

	@Test
	public void outsideUsaSmaatoAdRefreshesEvery25SecondsUntilPaused() throws Exception {
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone with a German SIM leads the view to the Smaato wrapper instead of the
		// belsanor layout.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(telephony).setSimCountryIso("de");
		host.start(null);
		assertNotNull(find(adView(), SmaatoWrapperView.class));
		assertNull(find(adView(), AswAdLayout.class));

		// the first refresh ran on resume, the next comes 25 s later
		long nextRefresh = adView().getNextRefreshTime();
		assertTrue(nextRefresh > SystemClock.uptimeMillis() && nextRefresh <= SystemClock.uptimeMillis() + 25000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		// After 25 s of looper time, the next refresh has moved at least one full period further.
		assertTrue(adView().getNextRefreshTime() >= nextRefresh + 25000);

		host.activity.pause();
		nextRefresh = adView().getNextRefreshTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		// Once the activity is paused, 50 s of looper time leaves the scheduled refresh untouched,
		// so refreshing stops.
		assertEquals(nextRefresh, adView().getNextRefreshTime());
	}

	@Test
	public void adLayoutStartsWithoutManifestMetaData() throws Exception {
		// Clears the manifest meta-data and the api key, so the constructor has neither to read;
		// it must not throw and the key stays null.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData = null;
		ApiSettings.setApiKey(null);
		new AdLayout(Robolectric.buildActivity(Activity.class).setup().get());
		assertNull(ApiSettings.getApiKey());
	}

	@Test
	public void httpClientReadsEmptyAnswersAndWholeErrorBodies() throws Exception {
		host.adServer.setAnswer("/b", "");
		// An empty answer makes the server reply 204, and the bitmap request is expected to return
		// null.
		assertNull(BrameNia.startRequest(new HttpGetBitmap(host.adServer.getRoot() + "/b")));

		HttpStatusError error = new HttpStatusError(500, "Server Error");
		error.readResponseContent(new ByteArrayInputStream("first line\nsecond line\n".getBytes("UTF-8")));
		assertEquals("first line\nsecond line\n", error.getResponseContent());
	}

	@Test
	public void requestParameterKeepsTheLastValueSet() {
		SimpleParameterContainer parameters = new SimpleParameterContainer();
		parameters.set("lat", "1.5");
		// The later setInt wins, and its int is still readable as a double: 2.0.
		parameters.setInt("lat", 2);
		assertEquals(2.0, parameters.getDouble("lat"), 0);
		parameters.set("age", "3");
		parameters.setDouble("age", 4.5);
		// After setDouble, the int getter returns null rather than truncating 4.5.
		assertNull(parameters.getInt("age"));

		parameters.set("ll", null);
		parameters.set("ll", "52.5,13.4");
		// Keys are counted once however often they are set: lat, age and ll make 3.
		assertEquals(3, parameters.size());
	}
}
