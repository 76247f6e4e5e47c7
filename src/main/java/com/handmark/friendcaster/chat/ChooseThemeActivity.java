/*
 * Screen where the user picks a color theme from radio buttons. init reads the saved THEME_COLOR
 * number, checks the matching button and wires the group and the buttons to this activity.
 * Checking a button only changes mCurrentTheme. OK writes it to preferences, logs an analytics
 * event and returns a result with EXTRA_THEME_CHANGED, while close and cancel return without
 * saving. init, trackThemeChangeEvent and onCheckedChanged each repeat the same mapping of numbers
 * to themes, so all three must change together.
 */
package com.handmark.friendcaster.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.apps.analytics.easytracking.TrackedActivity;

public class ChooseThemeActivity extends TrackedActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	/** Pass this key/value pair via intent if user saved a new theme selection */
	public static final String EXTRA_THEME_CHANGED = "extra_theme_changed";

	/**
	 * Theme number, 0 to 6 or 21; it holds the pending choice until OK saves it.
	 */
	private int mCurrentTheme;
	private SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.choose_theme);

		init();
	}

	private void init() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		mCurrentTheme = mPrefs.getInt("THEME_COLOR", 0);

		RadioGroup themeGroup = (RadioGroup) findViewById(R.id.radio_group_themes);

		// A saved number that matches no case leaves this blue button selected.
		RadioButton themeButton = (RadioButton) themeGroup
				.findViewById(R.id.radio_button_blue_theme);
		
		ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		Button okButton = (Button) findViewById(R.id.ok_button);

		// The listener is registered before setChecked below, so the initial check also runs
		// onCheckedChanged and sets mCurrentTheme from the button; an unknown saved number becomes
		// 4.
		themeGroup.setOnCheckedChangeListener(this);
		closeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		switch (mCurrentTheme) {
		case 0:
			themeButton = (RadioButton) findViewById(R.id.radio_button_grey_theme);
			break;
		case 1:
			themeButton = (RadioButton) findViewById(R.id.radio_button_red_theme);
			break;
		case 2:
			themeButton = (RadioButton) findViewById(R.id.radio_button_just_pink_theme);
			break;
		case 3:
			themeButton = (RadioButton) findViewById(R.id.radio_button_field_green_theme);
			break;
		case 4:
			themeButton = (RadioButton) findViewById(R.id.radio_button_blue_theme);
			break;
		case 5:
			themeButton = (RadioButton) findViewById(R.id.radio_button_purple_theme);
			break;
		case 6:
			themeButton = (RadioButton) findViewById(R.id.radio_button_grey_dark_theme);
			break;
		case 21:
			themeButton = (RadioButton) findViewById(R.id.radio_button_pink_zebra_theme);
			break;
		default:
			break;
		}

		themeButton.setChecked(true);
	}
	
	private void trackThemeChangeEvent() {
		String theme = null;
		
		switch (mCurrentTheme) {
		case 0:
			theme = GoogleAnalytics.LABEL_THEME_GREY;
			break;
		case 1:
			theme = GoogleAnalytics.LABEL_THEME_RED;
			break;
		case 2:
			theme = GoogleAnalytics.LABEL_THEME_PINK;
			break;
		case 3:
			theme = GoogleAnalytics.LABEL_THEME_GREEN;
			break;
		case 4:
			theme = GoogleAnalytics.LABEL_THEME_BLUE;
			break;
		case 5:
			theme = GoogleAnalytics.LABEL_THEME_PURPLE;
			break;
		case 6:
			theme = GoogleAnalytics.LABEL_THEME_GREY_DARK;
			break;
		case 21:
			theme = GoogleAnalytics.LABEL_THEME_PINK_ZEBRA;
			break;
		}
		
		// A number with no label sends no event.
		if (theme != null) {
			EasyTracker.getTracker().trackEvent("events", GoogleAnalytics.ACTION_SET_THEME, theme, 0);
		}
	}

	private void saveThemePref() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("THEME_COLOR", mCurrentTheme);
		// commit writes synchronously, before the result is set and the activity finishes.
		editor.commit();
	}

	/**
	 * Listens for when a new theme is selected and remembers it until the
	 * user confirms the choice.
	 */

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button_blue_theme:
			mCurrentTheme = 4;
			break;
		case R.id.radio_button_grey_theme:
			mCurrentTheme = 0;
			break;
		case R.id.radio_button_grey_dark_theme:
			mCurrentTheme = 6;
			break;
		case R.id.radio_button_field_green_theme:
			mCurrentTheme = 3;
			break;
		case R.id.radio_button_pink_zebra_theme:
			mCurrentTheme = 21;
			break;
		case R.id.radio_button_just_pink_theme:
			mCurrentTheme = 2;
			break;
		case R.id.radio_button_red_theme:
			mCurrentTheme = 1;
			break;
		case R.id.radio_button_purple_theme:
			mCurrentTheme = 5;
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_button:
		case R.id.cancel_button:
			// Cancel still reports RESULT_OK but without the extra, so callers must check
			// EXTRA_THEME_CHANGED and not the result code.
			setResult(RESULT_OK, new Intent());
			finish();
			break;

		case R.id.ok_button:
			saveThemePref();
			trackThemeChangeEvent();
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_THEME_CHANGED,
					true));
			finish();
			break;
		}
	}
}
