/*
 * Routes log calls to Android Log at debug, info, warn and error levels, or to System.out and
 * System.err when TESTING is set. Each level has four overloads that fill in the default tag and a
 * null throwable and reach one five-argument method. Debug output is dropped unless DEBUG is true;
 * the other levels always log. Only the message text is written.
 */
package com.belsanor.util;

import android.util.Log;

/**
 * LogUtil tool
 */
public final class LogUtil {
	/**
	 * When true, output goes to the console instead of Android Log, and throwables are not
	 * printed.
	 */
	public final static boolean TESTING = false;
	/**
	 * Gates every debug overload; false drops all debug output.
	 */
	public final static boolean DEBUG = false;

	public final static boolean DEBUG_REQUEST = false;
	public final static boolean DEBUG_USERDEVICECONTEXT = false;
	public final static boolean DEBUG_USERINTERFACE = false;
	public final static boolean DEBUG_API = false;
	public final static boolean DEBUG_MEDIATOR = false;
	public final static boolean DEBUG_NETWORKADAPTER = false;
	public static final boolean DEBUG_ADITEM = false;
	public static final boolean DEBUG_ADSERVERMANAGER = false;
	public final static boolean DEBUG_LOCATIONCACHE = false;
	
	public final static boolean BENCHMARK = false;
	
	/**
	 * Default tag used by overloads that take no logtag.
	 */
	public final static String LOGTAG = "com.belsanor";
	
	public final static void debug(Class<?> c, String function, String message) {
		if ( LogUtil.DEBUG ) {
			debug(LOGTAG, c, function, message, null);
		}
	}
	
	public final static void debug(String logtag, Class<?> c, String function, String message) {
		if ( LogUtil.DEBUG ) {
			debug(logtag, c, function, message, null);
		}
	}
	
	public final static void debug(Class<?> c, String function, String message, Throwable t) {
		if ( LogUtil.DEBUG ) {
			debug(LOGTAG, c, function, message, t);
		}
	}
	
	/**
	 * Checks DEBUG again because callers may enter here directly with their own tag.
	 */
	public final static void debug(String logtag, Class<?> c, String function, String message, Throwable t) {
		if ( LogUtil.DEBUG ) {
			if (TESTING) {
				System.out.println( buildLogcatString(c, function, message) );
			}else {
				Log.d(logtag, buildLogcatString(c, function, message), t);
			}
		}
	}
	
	/**
	 * Passes a null throwable, so no stack trace is attached.
	 */
	public final static void info(Class<?> c, String function, String message) {
		info(LOGTAG, c, function, message, null);
	}
	
	public final static void info(String logtag, Class<?> c, String function, String message) {
		info(logtag, c, function, message, null);
	}
	
	public final static void info(Class<?> c, String function, String message, Throwable t) {
		info(LOGTAG, c, function, message, t);
	}
	
	/**
	 * Info, warn and error ignore DEBUG, so they log in every build; in TESTING mode info goes to
	 * stdout while warn and error go to stderr.
	 */
	public final static void info(String logtag, Class<?> c, String function, String message, Throwable t) {
		if (TESTING) {
			System.out.println( buildLogcatString(c, function, message) );			
		}else {
			Log.i(logtag, buildLogcatString(c, function, message), t);
		}
	}
	
	public final static void warn(Class<?> c, String function, String message) {
		warn(LOGTAG, c, function, message, null);
	}
	
	public final static void warn(String logtag, Class<?> c, String function, String message) {
		warn(logtag, c, function, message, null);
	}
	
	public final static void warn(Class<?> c, String function, String message, Throwable t) {
		warn(LOGTAG, c, function, message, t);
	}
	
	public final static void warn(String logtag, Class<?> c, String function, String message, Throwable t) {
		if (TESTING) {
			System.err.println( buildLogcatString(c, function, message) );			
		}else {
			Log.w(logtag, buildLogcatString(c, function, message), t);
		}
	}
	
	public final static void error(Class<?> c, String function, String message) {
		error(LOGTAG, c, function, message, null);
	}
	
	public final static void error(String logtag, Class<?> c, String function, String message) {
		error(logtag, c, function, message, null);
	}
	
	public final static void error(Class<?> c, String function, String message, Throwable t) {
		error(LOGTAG, c, function, message, t);
	}
	
	/**
	 * Log.e gets the throwable so its stack trace is logged after the message.
	 */
	public final static void error(String logtag, Class<?> c, String function, String message, Throwable t) {
		if (TESTING) {
			System.err.println( buildLogcatString(c, function, message) );			
		}else {
			Log.e(logtag, buildLogcatString(c, function, message), t);
		}
	}
	
	/**
	 * Returns an empty string for a null message, so the log call still gets a non-null string.
	 */
	protected final static String buildLogcatString(Class<?> c, String function, String message) {
		final StringBuilder str = new StringBuilder();
		
		// only the message is logged; class and function are not included
		if (message != null) {
			if (str.length()>0) {
				str.append("; ");
			}
			
			str.append(message);
		}
		
		return str.toString();
	}
}
