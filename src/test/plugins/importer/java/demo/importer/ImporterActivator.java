/*
 * On start, it greets through a Greeter it constructs and through the registered Greeter service,
 * storing both strings in static fields; stop does nothing.
 */
package demo.importer;

import demo.exporter.Greeter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/** Uses the imported Greeter class and service; a test reads the results by reflection. */
public class ImporterActivator implements BundleActivator {
	/** From a Greeter made here. */
	public static String direct;
	/** From the demo.exporter.Greeter service, null when there is none. */
	public static String viaService;

	public void start(BundleContext context) {
		direct = new Greeter().greet("importer");
		// Looks up the same name ExporterActivator registers under; the reference is null when no
		// such service is registered.
		ServiceReference ref = context.getServiceReference(Greeter.class.getName());
		// The cast only succeeds if the service object's Greeter class comes from the same loader
		// as this bundle's Greeter.
		viaService = ref == null ? null : ((Greeter) context.getService(ref)).greet("service");
	}

	public void stop(BundleContext context) {
	}
}
