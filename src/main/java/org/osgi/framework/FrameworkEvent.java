/*
 * Carries a framework-level change as an int type code, with the bundle it comes from stored as
 * the EventObject source and cast back by getBundle.
 */
package org.osgi.framework;

import java.util.EventObject;

/**
 * A framework event.
 */
public class FrameworkEvent extends EventObject {
	/** The framework has started. */
	public static final int STARTED = 1;

	private final int type;

	/** Creates an event of a type for a bundle. */
	public FrameworkEvent(int type, Bundle bundle) {
		super(bundle);
		this.type = type;
	}

	/** Returns the event type. */
	public int getType() {
		return type;
	}

	/** Returns the bundle that is the source of the event. */
	public Bundle getBundle() {
		return (Bundle) getSource();
	}
}
