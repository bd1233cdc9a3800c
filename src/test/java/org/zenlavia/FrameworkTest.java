/*
 * Integration tests that run the framework over two plug-in archives built under target/plugins:
 * an exporter of demo.exporter and an importer of it. startFramework writes application meta-data
 * before constructing Framework, so Settings sees it. install goes through the BundleControl
 * service of the system bundle (bundle 0), and callback records every install result. The helpers
 * reach plug-in classes through a bundle's current revision loader, so any field they read belongs
 * to the plug-in's own copy of a class.
 */
package org.zenlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.packageadmin.ExportedPackage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavia.Bundle.BundleControl;
import org.zenlavia.Bundle.installCallback;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
	/**
	 * Absolute paths, since the framework reports them back as bundle locations.
	 */
	static final String EXPORTER = new File("target/plugins/exporter.apk").getAbsolutePath();
	static final String IMPORTER = new File("target/plugins/importer.apk").getAbsolutePath();
	static final String ACTIVITY = "demo.exporter.ExporterActivity";

	Framework framework;
	BundleContext system;
	final List<org.osgi.framework.Bundle> called = new ArrayList<org.osgi.framework.Bundle>();
	/**
	 * Records every bundle that install reports, including null for a failed install.
	 */
	final installCallback callback = new installCallback() {
		public void callback(org.osgi.framework.Bundle bundle) {
			called.add(bundle);
		}
	};

	/** Starts the framework as a host does, with the given application meta-data. */
	static Framework startFramework(Bundle metaData) {
		Application app = RuntimeEnvironment.getApplication();
		// Set before Framework is constructed; null means no meta-data, so every setting stays at
		// its default.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		Framework framework = new Framework(app);
		framework.start();
		return framework;
	}

	void start() {
		framework = startFramework(null);
		system = ((PluginBundle) framework.getBundle(0)).getInstance().bundleContext;
	}

	Object service(BundleContext context, String name) {
		ServiceReference ref = context.getServiceReference(name);
		// Null when nothing is registered under the name.
		return ref == null ? null : context.getService(ref);
	}

	PluginBundle install(String location) {
		return (PluginBundle) ((BundleControl) service(system, BundleControl.class.getName())).install(system, location, callback);
	}

	static ClassLoader loader(PluginBundle bundle) {
		return bundle.getInstance().getCurrentRevision().getClassLoader();
	}

	static Object field(PluginBundle bundle, String className, String name) throws Exception {
		// Loads through the plug-in's loader, so the static field read is the plug-in's copy.
		return loader(bundle).loadClass(className).getField(name).get(null);
	}

	@Test
	public void startInstallsAndStartsTheExporterThroughBundleControl() throws Exception {
		start();
		PluginBundle exporter = install(EXPORTER);
		// The callback fired once, with the installed bundle.
		assertEquals(List.of(exporter), called);
		framework.startBundle(exporter);
		assertEquals(org.osgi.framework.Bundle.ACTIVE, exporter.getState());
		assertNotNull(service(system, "demo.exporter.Greeter"));
	}

	@Test
	public void autoInstallAndAutoStartComeFromTheSettings() throws Exception {
		Bundle metaData = new Bundle();
		// Split on the comma: the importer installs, while /missing.apk fails and leaves no bundle
		// 3.
		metaData.putString("zenlavia-auto-install", IMPORTER + ", /missing.apk");
		metaData.putString("zenlavia-auto-start", EXPORTER);
		framework = startFramework(metaData);
		// Install-only locations are handled first, so the importer gets id 1 and the auto-started
		// exporter gets id 2.
		PluginBundle importer = (PluginBundle) framework.getBundle(1), exporter = (PluginBundle) framework.getBundle(2);
		assertEquals(IMPORTER, importer.getInstance().getLocation());
		// Start level 2 for an install-only bundle, 1 for an auto-started one.
		assertEquals(2, importer.getInstance().readStartLevel(0));
		assertEquals(org.osgi.framework.Bundle.INSTALLED, importer.getState());
		assertEquals(1, exporter.getInstance().readStartLevel(0));
		assertEquals(org.osgi.framework.Bundle.ACTIVE, exporter.getState());
		assertNull(framework.getBundle(3));
		// the exporter's activator added a framework listener, which hears STARTED
		for (int i = 0; i < 100 && !Integer.valueOf(1).equals(field(exporter, "demo.exporter.ExporterActivator", "frameworkEvent")); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, field(exporter, "demo.exporter.ExporterActivator", "frameworkEvent"));
	}

	@Test
	public void installAnswersTheSameBundleOwnsItsActivityAndReadsItsArchive() throws Exception {
		start();
		PluginBundle exporter = install(EXPORTER);
		// For the same location, the existing bundle comes back and the callback sees it again.
		assertSame(exporter, install(EXPORTER));
		// A missing file yields null from install and null to the callback.
		assertNull(install("/missing.apk"));
		assertEquals(List.of(exporter, exporter), called.subList(0, 2));
		assertNull(called.get(2));
		// Id 0 is the system bundle, so the first install gets 1.
		assertEquals(1, exporter.getBundleId());

		ClassFinder finder = (ClassFinder) service(system, ClassFinder.class.getName());
		// ClassFinder finds the activity through the exporter's loader and answers null for an
		// unknown name.
		assertSame(loader(exporter), finder.findClass(ACTIVITY).getClassLoader());
		assertNull(finder.findClass("demo.exporter.Unknown"));

		BundleInstance instance = exporter.getInstance();
		assertEquals(EXPORTER, instance.getPath());
		assertEquals("demo.exporter.ExporterActivator", instance.getManifestMap().get("Bundle-Activator"));
		assertEquals(ACTIVITY, instance.getPackageInfo().activities[0].name);
		assertEquals(ACTIVITY, exporter.getBundleActivity());
		android.content.res.Resources res = instance.getResources();
		assertEquals("Hello from the exporter", res.getString(res.getIdentifier("greeting", "string", "demo.exporter")));
		assertNotNull(instance.getBundle_icon());
	}

	@Test
	public void importerResolvesOnlyAgainstAnInstalledExporter() throws Exception {
		start();
		PluginBundle importer = install(IMPORTER);
		// Without an exporter the import of demo.exporter cannot resolve; the exception names that
		// package as its key, and the importer stays INSTALLED.
		try {
			framework.startBundle(importer);
			fail();
		} catch (ResolveException e) {
			assertEquals("demo.exporter", e.getKey());
		}
		assertEquals(org.osgi.framework.Bundle.INSTALLED, importer.getState());
		PluginBundle exporter = install(EXPORTER);
		// Once the exporter is started, the importer resolves and its activator sets both fields
		// checked below.
		framework.startBundle(exporter);
		framework.startBundle(importer);
		assertEquals(org.osgi.framework.Bundle.ACTIVE, importer.getState());
		assertEquals("Hello, importer", field(importer, "demo.importer.ImporterActivator", "direct"));
		assertEquals("Hello, service", field(importer, "demo.importer.ImporterActivator", "viaService"));
	}

	@Test
	public void servicesAreRankedAndGoneOnceUnregistered() throws Exception {
		start();
		BundleContext other = install(EXPORTER).getInstance().bundleContext;
		Hashtable<String, Object> high = new Hashtable<String, Object>();
		high.put("service.ranking", 5);
		// Trace: low has the default ranking, while first and second both have ranking 5; the tie
		// goes to first, which was registered earlier.
		system.registerService("svc", "low", null);
		ServiceRegistration first = other.registerService("svc", "first", high);
		system.registerService("svc", "second", high);
		ServiceReference ref = system.getServiceReference("svc");
		assertEquals("first", system.getService(ref));
		// True while the service is still registered.
		assertTrue(system.ungetService(ref));
		first.unregister();
		// After unregister, the old reference yields null and ungetService answers false.
		assertNull(system.getService(ref));
		assertFalse(system.ungetService(ref));
		// The next candidate, second, is now found, from any context.
		assertEquals("second", service(other, "svc"));
		assertNull(system.getServiceReference("none"));
	}

	static String read(InputStream in) throws IOException {
		// Closes the stream even when reading fails.
		try (InputStream s = in) {
			return new String(s.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void wiredPackagesLoadFromTheExporter() throws Exception {
		start();
		PluginBundle exporter = install(EXPORTER), importer = install(IMPORTER);
		framework.startBundle(importer);
		Class greeter = loader(importer).loadClass("demo.exporter.Greeter");
		// The importer's loader hands the wired package to the exporter's loader.
		assertSame(loader(exporter), greeter.getClassLoader());
		URL own = loader(exporter).getResource("demo/exporter/greeting.txt");
		// Resources come back as bundle: URLs, and the importer's lookup of the wired path gives
		// the same URL.
		assertEquals("bundle://1.0/demo/exporter/greeting.txt", own.toString());
		assertEquals("Hello from greeting.txt\n", read(own.openStream()));
		assertEquals(own.toString(), loader(importer).getResource("demo/exporter/greeting.txt").toString());
		try {
			// A missing resource under a bundle URL fails with IOException.
			new URL(own, "missing.txt").openStream();
			fail();
		} catch (IOException expected) {
		}
		// an object whose class only the plug-in's loader knows
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(greeter.getDeclaredConstructor().newInstance());
		// Deserializing with the exporter's loader gives back the exact Greeter class, not one
		// from another loader.
		Object read = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), loader(exporter)).readObject();
		assertSame(greeter, read.getClass());
	}

	@Test
	public void exportedPackagesNameTheirImporters() throws Exception {
		start();
		PluginBundle exporter = install(EXPORTER), importer = install(IMPORTER);
		framework.startBundle(importer);
		// the exporter was resolved on the way
		assertEquals(org.osgi.framework.Bundle.RESOLVED, exporter.getState());
		ExportedPackage p = framework.getExportedPackages(exporter)[0];
		assertEquals("demo.exporter", p.getName());
		assertEquals("1.2.3", p.getSpecificationVersion());
		assertSame(exporter, p.getExportingBundle());
		assertArrayEquals(new Object[] { importer }, p.getImportingBundles());
		// A bundle that exports nothing gets an empty array.
		assertEquals(0, framework.getExportedPackages(importer).length);
		// A null version reads as 0.0.0.
		assertEquals("0.0.0", new ExportedPackageImpl(framework, exporter, "x", null).getSpecificationVersion());
	}

	@Test
	public void uninstallStopsTheBundleAndRefreshesItsImporter() throws Exception {
		start();
		PluginBundle exporter = install(EXPORTER), importer = install(IMPORTER);
		framework.startBundle(exporter);
		framework.startBundle(importer);
		ExportedPackage p = framework.getExportedPackages(exporter)[0];
		// Uninstalling the started exporter stops it, drops its id and services, and marks its
		// export removal pending with no exporter or importers. It also invalidates the importer's
		// wiring, so classes from demo.exporter stop loading.
		framework.uninstallBundle(exporter);
		assertEquals(org.osgi.framework.Bundle.UNINSTALLED, exporter.getState());
		assertNull(framework.getBundle(1));
		assertNull(system.getServiceReference("demo.exporter.Greeter"));
		assertTrue(p.isRemovalPending());
		assertNull(p.getExportingBundle());
		assertNull(p.getImportingBundles());
		assertFalse(ModuleResolver.isValid(importer.getInstance().getCurrentRevision()));
		try {
			loader(importer).loadClass("demo.exporter.GreetingView");
			fail();
		} catch (ClassNotFoundException expected) {
		}
		// the uninstalled bundle no longer owns its activity: a new copy takes it
		File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.apk");
		Files.copy(new File(EXPORTER).toPath(), copy.toPath());
		PluginBundle again = install(copy.getPath());
		ClassFinder finder = (ClassFinder) service(system, ClassFinder.class.getName());
		// ClassFinder now answers the activity through the copy's loader.
		assertSame(loader(again), finder.findClass(ACTIVITY).getClassLoader());
	}
}
