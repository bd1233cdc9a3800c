/*
 * Rewrites explicit intents aimed at this app's own classes so they launch through the host's stub
 * activity instead. Intents with no component, another package, or the stub class itself are left
 * untouched. It asks the owner's class finder first. Failing that, it loads the class through the
 * context's loader, and the loader's type decides whether to redirect. Redirection goes through
 * the owner's activity starter, which registers the target and points the intent's component at
 * the stub.
 */
package org.zenlavia;

import android.content.Context;
import android.content.Intent;

import org.zenlavia.app.zenlaviaActivity;

final class ActivityIntentRedirector {
	/**
	 * Supplies both the class finder and the activity starter used below.
	 */
	private PluginInstrumentation owner;

	public ActivityIntentRedirector(PluginInstrumentation pluginInstrumentation) {
		owner = pluginInstrumentation;
	}

	/**
	 * Mutates the given intent in place and returns nothing, so callers must pass the intent they
	 * are about to start.
	 */
	public final void redirectIntent(Context context, Intent intent) {
		ClassLoader loader = context.getClassLoader();
		// only explicit intents for this package's classes, other than the stub activity itself
		if ((intent.getComponent() != null)
				&& (intent.getComponent().getPackageName()
						.equals(context.getPackageName()))
				&& !intent.getComponent().getClassName()
						.equals(zenlaviaActivity.class.getCanonicalName())) {
			// A class found by the class finder takes priority over the context's class
			// loader.
			Class<?> c = owner.classFinder.findClass(intent.getComponent()
					.getClassName());
			// A class from the finder is redirected at once, without consulting the context's
			// loader.
			if (c != null) {
				owner.activityStarter.redirectToHost(intent, c);
			} else {
				// With a ModuleClassLoader or PluginClassLoader the intent is always redirected:
				// with the loaded class if it loads, otherwise by class name alone.
				if (loader instanceof ModuleClassLoader) {
					try {
						c = loader.loadClass(intent.getComponent().getClassName());
					} catch (ClassNotFoundException e) {
						c = null;
					}
					if (!intent.getComponent().getClassName()
							.equals(zenlaviaActivity.class.getCanonicalName())) {
						if (c != null) {
							owner.activityStarter.redirectToHost(intent, c);
						} else {
							owner.activityStarter.redirectToHost(intent);
						}
					}
				} else if (loader instanceof PluginClassLoader) {
					try {
						c = loader.loadClass(intent.getComponent().getClassName());
					} catch (ClassNotFoundException e) {
						c = null;
					}
					if (!intent.getComponent().getClassName()
							.equals(zenlaviaActivity.class.getCanonicalName())) {
						if (c != null) {
							owner.activityStarter.redirectToHost(intent, c);
						} else {
							owner.activityStarter.redirectToHost(intent);
						}
					}
				} else {
					// For any other loader, redirection happens only when the loaded class was
					// itself defined by a ModuleClassLoader. A missing class leaves the intent
					// unchanged.
					try {
						c = loader.loadClass(intent.getComponent()
								.getClassName());
						// If the activity class implementation comes from a module
						// class loader, then we should start our spoof activity.
						if ((c.getClassLoader() instanceof ModuleClassLoader)
								&& !intent
										.getComponent()
										.getClassName()
										.equals(zenlaviaActivity.class
												.getCanonicalName())) {
							owner.activityStarter.redirectToHost(intent, c);
						}
					} catch (ClassNotFoundException ex) {
					}
				}
			}
		}
	}
}
