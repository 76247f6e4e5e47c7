/*
 * Drives the theme chooser under Robolectric: each test opens the screen, checks the purple radio
 * button and presses OK or Cancel, then reads the result intent and the default shared
 * preferences. OK must store the theme, flag the change and make a fresh screen come up with
 * purple checked, while Cancel must leave both the extra and the stored key absent.
 */
package com.handmark.friendcaster.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseThemeActivityTest {

	private Intent choosePurpleAndClick(int button) {
		ChooseThemeActivity activity = Robolectric.buildActivity(ChooseThemeActivity.class).setup().get();
		((RadioButton) activity.findViewById(R.id.radio_button_purple_theme)).performClick();
		activity.findViewById(button).performClick();
		assertTrue(activity.isFinishing());
		// Both buttons are expected to finish with RESULT_OK, so the two cases differ only in the
		// extra and the stored preference.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	private SharedPreferences prefs() {
		// Default preferences are kept per package, so a throwaway activity's context reads the
		// same file the chooser writes.
		return PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get());
	}

	@Test
	public void okSavesThemeAndSaysItChanged() {
		Intent result = choosePurpleAndClick(R.id.ok_button);
		assertTrue(result.getBooleanExtra(ChooseThemeActivity.EXTRA_THEME_CHANGED, false));
		assertEquals(5, prefs().getInt("THEME_COLOR", -1));

		// A new instance has to read the stored value back and preselect purple.
		ChooseThemeActivity reopened = Robolectric.buildActivity(ChooseThemeActivity.class).setup().get();
		assertTrue(((RadioButton) reopened.findViewById(R.id.radio_button_purple_theme)).isChecked());
	}

	@Test
	public void cancelSavesNothing() {
		Intent result = choosePurpleAndClick(R.id.cancel_button);
		assertFalse(result.hasExtra(ChooseThemeActivity.EXTRA_THEME_CHANGED));
		assertFalse(prefs().contains("THEME_COLOR"));
	}
}
