/*
 * Wraps a PackageCompat built from the host context, which finds a context's package object and
 * sets the class loader on it; both methods hand straight to it.
 */
package org.zenlavia;

import android.content.Context;

/**
 * Attaches a bundle's class loader to the host's package object.
 */
final class ContextHelper {
	/** Package helper over the host context. */
	private PackageCompat compat = null;

	ContextHelper(Context context) {
		this.compat = new PackageCompat(context);
	}

	/**
	 * Returns the package object of the context, or null.
	 */
	final Object resolve(Context context) {
		return PackageCompat.getLoadedApk(context);
	}

	/**
	 * Sets the package object's class loader (null: the host's); a null loadedApk does nothing.
	 */
	final void attach(Object loadedApk, ClassLoader loader) {
		compat.attachClassLoader(loadedApk, loader);
	}
}
