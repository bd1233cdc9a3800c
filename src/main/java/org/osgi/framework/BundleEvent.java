/*
 * Carries a bundle life-cycle change: the bundle is kept as the EventObject source and getBundle
 * casts it back, next to an int type code taken from the constants above.
 */
package org.osgi.framework;

import java.util.EventObject;

/**
 * A change in a bundle's life cycle.
 */
public class BundleEvent extends EventObject {
	/** The bundle was installed. */
	public static final int INSTALLED = 1;
	/** The bundle was started. */
	public static final int STARTED = 2;
	/** The bundle was stopped. */
	public static final int STOPPED = 4;
	/** The bundle was uninstalled. */
	public static final int UNINSTALLED = 16;

	private final int type;

	/** Creates an event of a type for a bundle. */
	public BundleEvent(int type, Bundle bundle) {
		// EventObject rejects a null source with IllegalArgumentException, so an event always has
		// a bundle.
		super(bundle);
		this.type = type;
	}

	/** Returns the event type. */
	public int getType() {
		return type;
	}

	/** Returns the bundle that changed. */
	public Bundle getBundle() {
		return (Bundle) getSource();
	}
}
