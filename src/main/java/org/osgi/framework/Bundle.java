package org.osgi.framework;

/**
 * An installed bundle: the plug-in as the framework sees it.
 */
public interface Bundle {
	/** Uninstalled state. */
	int UNINSTALLED = 1;
	/** Installed state. */
	int INSTALLED = 2;
	/** Resolved state. */
	int RESOLVED = 4;
	/** The bundle is being started. */
	int STARTING = 8;
	/** The bundle is running. */
	int ACTIVE = 32;

	/** Returns the bundle's unique id. */
	long getBundleId();

	/** Returns the bundle's state. */
	int getState();

	/** Returns the name of the bundle's first activity, or null. */
	String getBundleActivity();
}
