package org.osgi.framework;

import java.util.EventListener;

/**
 * Listens for framework events.
 */
public interface FrameworkListener extends EventListener {
	/** Receives a framework event. */
	void frameworkEvent(FrameworkEvent event);
}
