/*
 * On start, it registers a Greeter as a service and listens for framework events, keeping the
 * latest event type in a static field that tests read. On stop, it withdraws the service.
 */
package demo.exporter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;

/** Registers a Greeter under the name demo.exporter.Greeter while the bundle runs. */
public class ExporterActivator implements BundleActivator, FrameworkListener {
	/** Type of the last framework event heard. */
	public static int frameworkEvent;
	/**
	 * Set by start; stop calls unregister on it, so stop is only valid after a successful start.
	 */
	private ServiceRegistration registration;

	public void start(BundleContext context) {
		registration = context.registerService(Greeter.class.getName(), new Greeter(), null);
		context.addFrameworkListener(this);
	}

	public void frameworkEvent(FrameworkEvent event) {
		frameworkEvent = event.getType();
	}

	public void stop(BundleContext context) {
		registration.unregister();
	}
}
