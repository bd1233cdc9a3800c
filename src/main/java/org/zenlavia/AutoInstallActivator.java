package org.zenlavia;

import org.zenlavia.Bundle.BundleControl;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Provides installation of ``auto-install'' and ``auto-start'' bundles listed in the framework settings.
 * 
 * This class also registers the <code>BundleControl</code> service.
 */
public final class AutoInstallActivator implements BundleActivator {
	/** Handle to framework class for automation. */
	Framework host = null;
	/** Bundle control implementation for framework integration. */
	private BundleControlImpl control = null;
	/** Control service registration. */
	private ServiceRegistration registration = null;

	/**
	 * Constructor for activator.
	 * 
	 * @param host
	 *            framework reference.
	 */
	AutoInstallActivator(Framework host) {
		this.host = host;
	}

	/**
	 * Installs the bundles listed by <code>AutoInstall()</code> and <code>AutoStart()</code> in the
	 * framework settings; the latter are also started.
	 */
	public final void autoInstallBundles() {
		// Each entry is installed and given start level 2. A failing entry is logged and skipped,
		// and the rest continue.
		String[] locations = host.getSettings().AutoInstall();
		if (locations != null) {
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] != null) {
					try {
						host
								.installBundle(locations[i], null)
								.getInstance().setStartLevel(2);
					} catch (Exception _e) {
						System.err.println("Zenlavia: Auto-properties install.");
						_e.printStackTrace();
					}
				}
			}
		}

		// AutoStart entries get start level 1.
		locations = host.getSettings().AutoStart();
		if (locations != null) {
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] != null) {
					try {
						host
								.installBundle(locations[i], null)
								.getInstance().setStartLevel(1);
					} catch (Exception _e) {
						System.err.println("Zenlavia: Auto-properties install.");
						_e.printStackTrace();
					}
				}
			}
			// Starting happens in a second pass, after every AutoStart entry has been installed
			// and had its level set.
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] != null) {
					try {
						PluginBundle _b = host.installBundle(locations[i], null);
                        Logger.debug(this.getClass(),locations[i]+" id="+_b.getBundleId());
						host.startBundle(_b);
					} catch (Exception _e) {
						System.err.println("Zenlavia: Auto-properties start.");
						_e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Registers the BundleControl service.
	 */
	@Override
	public final void start(BundleContext context) {
		this.control = new BundleControlImpl(this);
		this.registration = context.registerService(BundleControl.class
				.getName(), control, null);
	}

	/**
	 * Unregisters the BundleControl service.
	 */
	@Override
	public final void stop(BundleContext context) {
		// Relies on start having run; otherwise registration is null.
		registration.unregister();
	}
}
