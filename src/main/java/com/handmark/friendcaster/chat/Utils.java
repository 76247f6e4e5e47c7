package com.handmark.friendcaster.chat;

import android.os.Build;

public class Utils {
	
	/**
	 * Checks to see if the current device running the chat program is suitable for
	 * advertising purposes through Obderen.
	 * 
	 * @return true if the device should support ads through Obderen, otherwise false
	 */
	public static boolean isDeviceSuitableForObderen() {
		boolean isSuitable = true;
		
		// Only FROYO (API level 8) and later count as suitable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
			isSuitable = false;
		
		return isSuitable;
	}

}
