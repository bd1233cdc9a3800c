package org.zenlavia.Bundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Service that installs bundles.
 */
public interface BundleControl {
	/** Installs the bundle at the uri; null when it could not be installed. */
	Bundle install(BundleContext clientContext, String uri, installCallback callback);
}
