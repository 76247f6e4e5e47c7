package com.github.droidfu.support;

import android.content.Context;

public class DisplaySupport {

	/**
	 * @return the number of pixels that the given density independent pixels take on this screen
	 */
	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
