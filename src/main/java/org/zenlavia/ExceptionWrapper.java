/*
 * Logs the throwable's string form and its stack when constructed, and stores nothing.
 */
package org.zenlavia;

/**
 * Logs a caught exception through the framework log; keeps nothing.
 */
final class ExceptionWrapper {
	ExceptionWrapper(Throwable t) {
		Framework.logError(String.valueOf(t), t);
	}
}
