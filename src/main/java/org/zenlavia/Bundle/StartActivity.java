package org.zenlavia.Bundle;

import android.content.Intent;

import org.osgi.framework.BundleContext;

/**
 * Service that runs plug-in activities through the host's stub activity.
 */
public interface StartActivity {
	/** Makes the class the next activity that the stub activity becomes. */
	void AddActivity(BundleContext context, Class activityClass);

	/** Makes the named class the next activity that the stub activity becomes. */
	void AddActivity(BundleContext context, String className);

	/** Starts the intent from the host. */
	void StartActivity(BundleContext context, Intent intent);
}
