package org.osgi.framework;

import java.util.EventListener;

/**
 * Listens for bundle events.
 */
public interface BundleListener extends EventListener {
	/** Receives a bundle event. */
	void bundleChanged(BundleEvent event);
}
