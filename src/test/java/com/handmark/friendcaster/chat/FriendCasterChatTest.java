/*
 * Checks that starting the application turns a text size stored as a string into an integer in the
 * same preference key. Each start writes the string and calls onCreate again, so the conversion
 * runs once per call.
 */
package com.handmark.friendcaster.chat;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendCasterChatTest {
	private final FriendCasterChat app = (FriendCasterChat) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private void start(String textSize) {
		prefs.edit().putString("textSizePref", textSize).commit();
		app.onCreate();
	}

	@Test
	public void migratesPointSizeToPercentage() {
		start("12");
		assertEquals(85, prefs.getInt("textSizePref", 0));
	}

	@Test
	public void clampsMigratedSizeAndKeepsPercentage() {
		// Traced values: "12" becomes 85, "2" becomes 50 and "40" becomes 250, while "100" is left
		// as the same string.
		start("2");
		assertEquals(50, prefs.getInt("textSizePref", 0));
		start("40");
		assertEquals(250, prefs.getInt("textSizePref", 0));
		start("100");
		assertEquals("100", prefs.getString("textSizePref", null));
	}
}
