/*
 * Static helpers that send debug, info and error messages to Android's Log, tagged with the simple
 * name of the class passed in; a null class throws NullPointerException.
 */
package org.zenlavia;

import android.util.Log;

/**
 * Logs under the simple name of the calling class.
 */
public final class Logger {
	/** Logs a debug message. */
	public static void debug(Class c, String message) {
		Log.d(c.getSimpleName(), message);
	}

	/** Logs an information message. */
	public static void log(Class c, String message) {
		Log.i(c.getSimpleName(), message);
	}

	/** Logs an error message. */
	public static void logError(Class c, String message) {
		Log.e(c.getSimpleName(), message);
	}
}
