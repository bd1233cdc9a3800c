/*
 * Walks the host-side steps end to end in one run and prints each result. It starts the framework,
 * installs and starts both plug-ins through BundleControl, and reports their states and exports.
 * It then reads the importer's result, resumes a host activity, and launches the exporter's
 * activity through the instrumentation's redirect to the stub.
 */
package org.zenlavia;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.ExportedPackage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zenlavia.Bundle.BundleControl;

/**
 * The README example: a host app under Robolectric that starts the framework, installs and starts
 * the two test plug-ins, and launches the plug-in's activity as the platform would.
 * Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Framework framework = new Framework(app);
		framework.start();

		BundleContext system = ((PluginBundle) framework.getBundle(0)).getInstance().bundleContext;
		BundleControl control = (BundleControl) system.getService(system.getServiceReference(BundleControl.class.getName()));
		for (String name : new String[] { "exporter", "importer" }) {
			// Order matters: the exporter installs first, so the importer's start can resolve
			// demo.exporter and the importer becomes bundle 2.
			PluginBundle bundle = (PluginBundle) control.install(system, new File("target/plugins/" + name + ".apk").getAbsolutePath(), null);
			framework.startBundle(bundle);
			System.out.println("bundle " + bundle.getBundleId() + " (" + name + "): state " + bundle.getState());
			for (ExportedPackage p : framework.getExportedPackages(bundle)) {
				System.out.println("  exports " + p);
			}
		}
		ClassLoader importer = ((PluginBundle) framework.getBundle(2)).getInstance().getCurrentRevision().getClassLoader();
		System.out.println("importer used the service: "
				+ importer.loadClass("demo.importer.ImporterActivator").getField("viaService").get(null));

		// the platform's part: the host's own activity, then the plug-in's through the stub
		PluginInstrumentation instrumentation = framework.instrumentation;
		// A host activity is resumed before any plug-in activity, as in a running app.
		instrumentation.callActivityOnResume(Robolectric.buildActivity(Activity.class).get());
		Intent intent = new Intent().setComponent(new ComponentName(app, "demo.exporter.ExporterActivity"));
		// The intent is rewritten in place to the stub, and the stub name is what the next calls
		// use.
		instrumentation.execStartActivity(app, null, null, (Activity) null, intent, 0, (android.os.Bundle) null);
		System.out.println("intent redirected to " + intent.getComponent().getClassName());
		// The host loader turns the stub name into the exporter's activity class.
		Activity activity = instrumentation.newActivity(app.getClassLoader(), intent.getComponent().getClassName(), intent);
		// Attaches the activity so that onCreate can run.
		ActivityController.of(activity, intent);
		instrumentation.callActivityOnCreate(activity, null);
		instrumentation.callActivityOnResume(activity);
		System.out.println("activity " + activity.getClass().getName() + " from " + activity.getClass().getClassLoader());
		// The content's first child is the plug-in's view, read here as a TextView.
		TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("it shows: " + view.getText());
	}
}
