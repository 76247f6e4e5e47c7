/* Stand-in for the Facebook Android SDK's Util class: only its log switch. */
package com.facebook.android;

public final class Util {
	public static boolean ENABLE_LOG = false;
}
