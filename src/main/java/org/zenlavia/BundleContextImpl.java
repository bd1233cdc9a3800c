/*
 * Gives a bundle its view of the framework over the Framework's shared tables. Services live in
 * each bundle's serviceEntries map, keyed by ServiceRegistrationImpl, with a ServiceHolder
 * carrying the object and its priority. Lookups scan every bundle under the framework lock, while
 * registration writes only into the owning bundle's map. Listener calls go straight to the
 * framework's bundle listener list or its event dispatcher.
 */
package org.zenlavia;

import java.util.Dictionary;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A bundle's context. Services live in the bundles' service tables.
 */
final class BundleContextImpl implements BundleContext {
	/** Host framework. */
	private Framework framework = null;
	/** Bundle owning this context. */
	private PluginBundle bundle = null;

	/**
	 * Constructor for a bundle context.
	 * 
	 * @param framework
	 *            host framework.
	 * @param bundle
	 *            owning bundle.
	 */
	BundleContextImpl(Framework framework, PluginBundle bundle) {
		this.framework = framework;
		this.bundle = bundle;
	}

	/**
	 * Returns the highest-ranked service of that class name, the earliest registered among equals.
	 */
	@Override
	public ServiceReference getServiceReference(String clazz) {
		// The first match is always taken because _best is null, so services with negative
		// rankings can still be returned.
		ServiceRegistrationImpl _best = null;
		int _priority = 0;
		synchronized (Framework.getLock(framework)) {
			for (Iterator i = framework.bundles.values().iterator(); i.hasNext();) {
				BundleInstance _b = ((PluginBundle) i.next()).getInstance();
				for (Iterator r = _b.getServiceReferences(); r.hasNext();) {
					ServiceRegistrationImpl _reg = (ServiceRegistrationImpl) r.next();
					if (_reg.className.equals(clazz)) {
						int _p = _b.getServiceEntry(_reg).priority;
						// Example: rankings 0 and 5 pick 5; two services ranked 5 with order 3 and
						// 7 pick order 3.
						if (_best == null || _p > _priority
								|| (_p == _priority && _reg.order < _best.order)) {
							_best = _reg;
							_priority = _p;
						}
					}
				}
			}
		}
		return _best;
	}

	/**
	 * Returns the service object, or null once it is unregistered.
	 */
	@Override
	public Object getService(ServiceReference reference) {
		ServiceRegistrationImpl _reg = (ServiceRegistrationImpl) reference;
		synchronized (Framework.getLock(framework)) {
			// Reads from the owning bundle's table; stopBundle clears that table, so the services
			// of a stopped bundle return null.
			ServiceHolder _h = _reg.owner.getInstance().getServiceEntry(_reg);
			return _h == null ? null : _h.service;
		}
	}

	/**
	 * Returns true while the service is registered.
	 */
	@Override
	public boolean ungetService(ServiceReference reference) {
		ServiceRegistrationImpl _reg = (ServiceRegistrationImpl) reference;
		synchronized (Framework.getLock(framework)) {
			// Nothing is counted; the result only reports whether the registration still exists.
			return _reg.owner.getInstance().getServiceEntry(_reg) != null;
		}
	}

	/**
	 * Registers the service in this bundle's table; the Integer property service.ranking is its
	 * priority.
	 */
	@Override
	public ServiceRegistration registerService(String clazz, Object service, Dictionary properties) {
		ServiceHolder _h = new ServiceHolder();
		_h.service = service;
		Object _ranking = properties == null ? null : properties.get("service.ranking");
		// A ranking that is not an Integer, such as a String, is ignored, and the holder keeps its
		// default priority.
		if (_ranking instanceof Integer) {
			_h.priority = ((Integer) _ranking).intValue();
		}
		ServiceRegistrationImpl _reg = new ServiceRegistrationImpl(framework, bundle, clazz);
		synchronized (Framework.getLock(framework)) {
			// getServiceReference finds the service only while its bundle is in framework.bundles.
			bundle.getInstance().serviceEntries.put(_reg, _h);
		}
		return _reg;
	}

	/**
	 * Adds the listener to the framework's synchronous bundle listeners.
	 */
	@Override
	public void addBundleListener(BundleListener listener) {
		// The list is copy-on-write, so a listener added while an event is being delivered is not
		// called for that event.
		framework.bundleListeners.add(listener);
	}

	/**
	 * Adds the listener, wrapped for this bundle, to the framework's event dispatcher.
	 */
	@Override
	public void addFrameworkListener(FrameworkListener listener) {
		// The wrapper is registered under FrameworkListener.class, the key Framework.start
		// dispatches its STARTED event to.
		framework.dispatcher.addListener(FrameworkListener.class,
				new FrameworkListenerWrapper(bundle, listener));
	}
}
