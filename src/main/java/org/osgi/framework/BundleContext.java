package org.osgi.framework;

import java.util.Dictionary;

/**
 * A bundle's view of the framework.
 */
public interface BundleContext {
	/** Returns a reference to the best service registered under the class name, or null. */
	ServiceReference getServiceReference(String clazz);

	/** Returns the service object of a reference, or null once it is unregistered. */
	Object getService(ServiceReference reference);

	/** Releases a service; false when it is no longer registered. */
	boolean ungetService(ServiceReference reference);

	/** Registers a service object under a class name. */
	ServiceRegistration registerService(String clazz, Object service, Dictionary properties);

	/** Adds a bundle listener. */
	void addBundleListener(BundleListener listener);

	/** Adds a framework listener. */
	void addFrameworkListener(FrameworkListener listener);
}
