/*
 * Keeps one process-wide record of the plug-in activity in front, and works out from it the owning
 * bundle and the theme. The owner comes from the activity's class loader: a ModuleClassLoader is
 * unwrapped to its plug-in loader, whose plug-in id maps to a framework bundle, and any other
 * loader maps to bundle 0. Reading the holder with a non-null activity also replaces the current
 * one, so callers that only read pass null.
 */
package org.zenlavia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

/**
 * Holds the current plug-in activity.
 */
public final class ActivityHolder {
	/** The one holder. */
	private static final ActivityHolder instance = new ActivityHolder();
	/** Current plug-in activity; null when none. */
	Activity current = null;

	private ActivityHolder() {
	}

	/**
	 * Returns the holder; a non-null activity becomes the current one.
	 * 
	 * @param activity
	 *            new current activity, or null.
	 * @return the holder.
	 */
	public static ActivityHolder getInstance(Activity activity) {
		if (activity != null) {
			instance.current = activity;
		}
		return instance;
	}

	/**
	 * Same as {@link #getInstance(Activity)}.
	 * 
	 * @param activity
	 *            new current activity, or null.
	 * @return the holder.
	 */
	public static ActivityHolder getCurrent(Activity activity) {
		return getInstance(activity);
	}

	/**
	 * Owner of an activity, from its class loader: a plug-in loader names its bundle, any other
	 * loader means bundle 0.
	 */
	static PluginBundle ownerOf(Activity activity) {
		// HostApplication must already point at the framework, which the Framework constructor
		// sets.
		Framework _framework = HostApplication.getInstance().getFramework();
		ClassLoader _loader = activity.getClass().getClassLoader();
		if (_loader instanceof ModuleClassLoader) {
			// An activity loaded through a module loader is judged by the plug-in loader behind
			// it.
			_loader = ((ModuleClassLoader) _loader).getPluginClassLoader();
		}
		if (_loader instanceof PluginClassLoader) {
			return (PluginBundle) _framework.getBundle(BundleInstance
					.parseId(((PluginClassLoader) _loader).getPluginInfo().pluginId));
		}
		// Host classes, and any loader not tied to a plug-in, map to the system bundle 0.
		return (PluginBundle) _framework.getBundle(0);
	}

	/**
	 * Tells whether a current plug-in activity is set.
	 * 
	 * @return true when one is set.
	 */
	public final boolean hasActivity() {
		return current != null;
	}

	/**
	 * Returns the current plug-in activity, else the host's current activity.
	 * 
	 * @return activity, or null.
	 */
	public final Activity getActivity() {
		// Falls back to the host activity that ActivityLifecycleManager records on resume.
		return current != null ? current : HostApplication.getInstance().activity;
	}

	/**
	 * Returns the bundle owning the current activity.
	 * 
	 * @return owner, or null when no current activity.
	 */
	public final PluginBundle getBundle() {
		return current == null ? null : ownerOf(current);
	}

	/**
	 * Returns the theme of the current activity's entry in its bundle's package info.
	 * 
	 * @return theme resource id, 0 when none.
	 */
	public final int getThemeResId() {
		PluginBundle _bundle = getBundle();
		if (_bundle == null) {
			return 0;
		}
		PackageInfo _p = _bundle.getInstance().getPackageInfo();
		if (_p == null || _p.activities == null) {
			return 0;
		}
		// Matches the exact runtime class name, so an activity not listed under that name in the
		// package info gets 0.
		String _name = current.getClass().getName();
		for (int i = 0; i < _p.activities.length; i++) {
			ActivityInfo _info = _p.activities[i];
			if (_name.equals(_info.name)) {
				// ActivityInfo.getThemeResource falls back to the application theme when the
				// activity sets none.
				return _info.getThemeResource();
			}
		}
		return 0;
	}
}
