package org.osgi.framework;

/**
 * A bundle listener called synchronously.
 */
public interface SynchronousBundleListener extends BundleListener {
}
