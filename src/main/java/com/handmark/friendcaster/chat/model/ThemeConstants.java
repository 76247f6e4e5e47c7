/*
 * Maps a saved theme number to its drawables and text colours. THEMES lists the numbers, and the
 * four drawable arrays run parallel to it: the position that indexOf finds for a theme picks the
 * entry from each of them. The text colours bypass the tables and test the number directly.
 */
package com.handmark.friendcaster.chat.model;

import android.graphics.Color;

import com.handmark.friendcaster.chat.R;

/**
 * The look of each theme, by the theme number saved as THEME_COLOR:
 * 0 grey, 1 red, 2 pink, 3 green, 4 blue, 5 purple, 6 grey dark, 21 pink zebra.
 */
public class ThemeConstants {
	/**
	 * The numbers have a gap, with 21 coming after 6, so a theme number cannot be used as an
	 * index; theme 21 sits at position 7. A new theme must be appended here and to every drawable
	 * array at the same position.
	 */
	private static final int[] THEMES = { 0, 1, 2, 3, 4, 5, 6, 21 };
	private static final int[] BACKGROUNDS = { R.drawable.bg_grey, R.drawable.bg_red, R.drawable.bg_pink,
			R.drawable.bg_green, R.drawable.bg_blue, R.drawable.bg_purple, R.drawable.bg_grey_dark,
			R.drawable.bg_pink_zebra };
	private static final int[] BUTTONS = { R.drawable.button_grey, R.drawable.button_red, R.drawable.button_pink,
			R.drawable.button_green, R.drawable.button_blue, R.drawable.button_purple, R.drawable.button_grey_dark,
			R.drawable.button_pink_zebra };
	private static final int[] USER_BGS = { R.drawable.user_bg_grey, R.drawable.user_bg_red,
			R.drawable.user_bg_pink, R.drawable.user_bg_green, R.drawable.user_bg_blue, R.drawable.user_bg_purple,
			R.drawable.user_bg_grey_dark, R.drawable.user_bg_pink_zebra };
	private static final int[] USER_FAV_BGS = { R.drawable.user_fav_bg_grey, R.drawable.user_fav_bg_red,
			R.drawable.user_fav_bg_pink, R.drawable.user_fav_bg_green, R.drawable.user_fav_bg_blue,
			R.drawable.user_fav_bg_purple, R.drawable.user_fav_bg_grey_dark, R.drawable.user_fav_bg_pink_zebra };

	/** @return the position of the theme in the tables above, grey for an unknown theme */
	private static int indexOf(int theme) {
		for (int i = 0; i < THEMES.length; i++) {
			if (THEMES[i] == theme) {
				return i;
			}
		}
		// An unknown number, such as 9, falls back to position 0, the grey drawables.
		return 0;
	}

	private static boolean isDark(int theme) {
		// Only themes 6 and 21 get white text with a black shadow. Every other number, unknown
		// ones included, gets dark grey text with a white shadow.
		return theme == 6 || theme == 21;
	}

	public static int getBackground(int theme) {
		return BACKGROUNDS[indexOf(theme)];
	}

	public static int getButton(int theme) {
		return BUTTONS[indexOf(theme)];
	}

	public static int getUserBg(int theme) {
		return USER_BGS[indexOf(theme)];
	}

	public static int getUserFavBg(int theme) {
		return USER_FAV_BGS[indexOf(theme)];
	}

	public static int getTextColor(int theme) {
		return isDark(theme) ? Color.WHITE : Color.DKGRAY;
	}

	public static int getTextShadowColor(int theme) {
		return isDark(theme) ? Color.BLACK : Color.WHITE;
	}
}
