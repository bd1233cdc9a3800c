package org.zenlavia;

import org.zenlavia.Bundle.BundleControl;
import org.zenlavia.Bundle.installCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Implementation of the bundle control service.
 */
final class BundleControlImpl implements BundleControl {
	/** Containing activator. */
	private AutoInstallActivator owner = null;

	/**
	 * Constructor for implementer.
	 * 
	 * @param activator
	 *            containing activator.
	 */
	BundleControlImpl(AutoInstallActivator activator) {
		owner = activator;
	}

	/**
	 * Installs the requested bundle.
	 * 
	 * @param clientContext
	 *            the client bundle's context, if desired.
	 * @param uri
	 *            path to the target.
	 * @return a well-formed bundle.
	 */
	public final Bundle install(BundleContext clientContext, String uri,
			installCallback clientCallback) {
		// clientContext is not used. Installation and the callback go straight to the host
		// framework.
		return owner.host.installBundle(uri, clientCallback);
	}
}
