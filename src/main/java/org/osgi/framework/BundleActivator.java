package org.osgi.framework;

/**
 * Starts and stops a bundle.
 */
public interface BundleActivator {
	/** Called when the bundle is started. */
	void start(BundleContext context) throws Exception;

	/** Called when the bundle is stopped. */
	void stop(BundleContext context) throws Exception;
}
