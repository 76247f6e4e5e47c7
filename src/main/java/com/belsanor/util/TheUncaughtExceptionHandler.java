/*
 * Logs any uncaught throwable at error level, using the thread name as the function argument.
 */
package com.belsanor.util;

public final class TheUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.error(ex.getClass(), thread.getName(), "Uncaught Error", ex);
	}

}
