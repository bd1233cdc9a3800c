package org.osgi.framework;

/**
 * A registered service.
 */
public interface ServiceRegistration {
	/** Unregisters the service. */
	void unregister();
}
