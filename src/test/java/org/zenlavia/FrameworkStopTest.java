/*
 * Starts the framework with the exporter active and then stops it. It checks that the exporter
 * falls back to RESOLVED, that its service and the framework's BundleControl and ClassFinder
 * services are gone, and that the static dispatch flag is set.
 */
package org.zenlavia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.zenlavia.Bundle.BundleControl;

/** In a JVM of its own: the dispatch thread cannot restart once stopped. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkStopTest {
	@Test
	public void stopEndsBundlesServicesAndDispatching() throws Exception {
		Framework framework = FrameworkTest.startFramework(null);
		// Taken before stop so that lookups can still be made afterwards.
		BundleContext system = ((PluginBundle) framework.getBundle(0)).getInstance().bundleContext;
		PluginBundle exporter = framework.installBundle(FrameworkTest.EXPORTER, null);
		framework.startBundle(exporter);
		framework.stop();
		assertEquals(org.osgi.framework.Bundle.RESOLVED, exporter.getState());
		assertNull(system.getServiceReference("demo.exporter.Greeter"));
		assertNull(system.getServiceReference(BundleControl.class.getName()));
		assertNull(system.getServiceReference(ClassFinder.class.getName()));
		assertTrue(EventDispatcher.dispatchStopped);
	}
}
