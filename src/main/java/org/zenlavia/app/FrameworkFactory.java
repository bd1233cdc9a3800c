/*
 * Loads the zenlavia native library when the class initializes and exposes its index-based name
 * lookup.
 */
package org.zenlavia.app;

/**
 * Gives the names that the native library keeps.
 */
public class FrameworkFactory {
	static {
		System.loadLibrary("zenlavia");
	}

	/** Returns the name kept under the index. */
	public static native String FromJNI(int index);
}
