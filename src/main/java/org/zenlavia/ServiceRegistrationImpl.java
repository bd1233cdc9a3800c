/*
 * Identifies one service registration and serves as both its reference and its registration
 * handle. Construction stamps a global order, and unregister removes the owner's entry while
 * holding the framework lock.
 */
package org.zenlavia;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A registered service: the key of its entry in the owning bundle's service table.
 */
final class ServiceRegistrationImpl implements ServiceReference, ServiceRegistration {
	/** Counts registrations, so earlier ones can be told from later ones. */
	private static long counter = 0;

	/** Framework whose lock guards the service tables. */
	private Framework framework = null;
	/** Class name the service is registered under. */
	final String className;
	/** Bundle that registered the service. */
	final PluginBundle owner;
	/** Registration order; lower is earlier. */
	final long order;

	/**
	 * Constructor for a registration.
	 * 
	 * @param framework
	 *            framework holding the service tables.
	 * @param owner
	 *            registering bundle.
	 * @param className
	 *            class name of the service.
	 */
	ServiceRegistrationImpl(Framework framework, PluginBundle owner, String className) {
		this.framework = framework;
		this.owner = owner;
		this.className = className;
		// The class lock keeps the counter increments atomic, so concurrent registrations get
		// distinct orders: the first gets 0, the next 1.
		synchronized (ServiceRegistrationImpl.class) {
			this.order = counter++;
		}
	}

	/**
	 * Removes the service's entry from its owner.
	 */
	@Override
	public void unregister() {
		// Holding the framework lock serializes the removal with any other code that takes the
		// same lock.
		synchronized (Framework.getLock(framework)) {
			owner.getInstance().removeServiceEntry(this);
		}
	}
}
