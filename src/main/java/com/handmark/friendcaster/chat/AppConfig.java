/*
 * Holds the debug switch, which is false whatever BuildConfig.DEBUG holds.
 */
package com.handmark.friendcaster.chat;

public class AppConfig {
	/** Enable/Disable debugging */
	public static final boolean DEBUG = BuildConfig.DEBUG && false;
	

}
