package org.zenlavia;

import android.content.ComponentName;
import android.content.Intent;

import org.zenlavia.Bundle.StartActivity;
import org.zenlavia.app.zenlaviaActivity;
import org.osgi.framework.ServiceReference;

final class ActivityStarter {
	PluginInstrumentation owner;

	ActivityStarter(PluginInstrumentation instrumentation) {
		owner = instrumentation;
	}

	// registers the target class name with the StartActivity service and points the intent at the host's stub activity
	void redirectToHost(Intent intent) {
		// The StartActivity service is optional; the intent is redirected even without it.
		ServiceReference service_reference = owner.bundle.getInstance().bundleContext.getServiceReference(StartActivity.class.getName());
		if (service_reference != null) {
			StartActivity startActivity = (StartActivity) owner.bundle.getInstance().bundleContext.getService(service_reference);
			if (startActivity != null) {
				startActivity.AddActivity(owner.bundle.getInstance().bundleContext, intent.getComponent().getClassName());
			}
			// Released whenever a reference was obtained, even if no service object came back.
			owner.bundle.getInstance().bundleContext.ungetService(service_reference);
		}
		// The intent always ends up targeting zenlaviaActivity in the host package named by the
		// framework.
		intent.setComponent(new ComponentName(HostApplication.getInstance().getFramework().getPackageName(), zenlaviaActivity.class));
	}

	// registers the target class with the StartActivity service and points the intent at the host's stub activity
	void redirectToHost(Intent intent, Class c) {
		// Same steps as above, but registers the class itself rather than its name.
		ServiceReference service_reference = owner.bundle.getInstance().bundleContext.getServiceReference(StartActivity.class.getName());
		if (service_reference != null) {
			StartActivity startActivity = (StartActivity) owner.bundle.getInstance().bundleContext.getService(service_reference);
			if (startActivity != null) {
				startActivity.AddActivity(owner.bundle.getInstance().bundleContext, c);
			}
			owner.bundle.getInstance().bundleContext.ungetService(service_reference);
		}
		intent.setComponent(new ComponentName(HostApplication.getInstance().getFramework().getPackageName(), zenlaviaActivity.class));
	}
}
