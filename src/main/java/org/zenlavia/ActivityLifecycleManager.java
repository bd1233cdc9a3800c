/*
 * Mirrors activity lifecycle callbacks into per-bundle lists of ActivityRef and into the
 * ActivityHolder's current activity. Each activity is matched to its bundle through
 * ActivityHolder.ownerOf, so the class loader decides ownership. Started activities are added
 * once, resumed ones become current, destroyed ones are dropped, and removeAll clears every list
 * under the framework lock.
 */
package org.zenlavia;

import android.app.Activity;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

/**
 * Tracks the activities each bundle owns and the current activity, from the instrumentation's
 * lifecycle calls.
 */
public final class ActivityLifecycleManager {
	/** The framework whose bundles own the activities. */
	private Framework framework = null;

	/**
	 * Constructor.
	 * 
	 * @param framework
	 *            running framework.
	 */
	public ActivityLifecycleManager(Framework framework) {
		this.framework = framework;
	}

	// the ActivityRef of the activity in the list, or null
	private static ActivityRef find(List activities, Activity activity) {
		// Compares by identity, not equals, so each live activity object has its own entry.
		for (Iterator i = activities.iterator(); i.hasNext();) {
			ActivityRef _ref = (ActivityRef) i.next();
			if (_ref.getActivity() == activity) {
				return _ref;
			}
		}
		return null;
	}

	/**
	 * Adds the activity to its owning bundle's activities unless already there.
	 */
	public final void onActivityStarted(Activity activity) {
		List _activities = ActivityHolder.ownerOf(activity).getInstance().activities;
		// A start after a stop would otherwise add the same activity a second time.
		if (find(_activities, activity) == null) {
			_activities.add(new ActivityRef(activity));
		}
	}

	/**
	 * A plug-in activity becomes the current one; a host activity becomes the host's current
	 * activity.
	 */
	public final void onActivityResumed(Activity activity) {
		// Bundle id 0 means a non-plug-in loader loaded the activity, so it is tracked on
		// HostApplication instead of the holder.
		if (ActivityHolder.ownerOf(activity).getBundleId() != 0) {
			ActivityHolder.getInstance(activity);
		} else {
			HostApplication.getInstance().activity = activity;
		}
	}

	/** Nothing to track. */
	public final void onActivityPaused(Activity activity) {
	}

	/** Nothing to track. */
	public final void onActivityStopped(Activity activity) {
	}

	/**
	 * Removes the activity from its bundle and from the holder.
	 */
	public final void onActivityDestroyed(Activity activity) {
		List _activities = ActivityHolder.ownerOf(activity).getInstance().activities;
		// When the activity was never recorded, find returns null and the remove changes nothing.
		_activities.remove(find(_activities, activity));
		ActivityHolder _holder = ActivityHolder.getInstance(null);
		if (_holder.current == activity) {
			_holder.current = null;
		}
	}

	/**
	 * Saved state is read back with the activity's class loader.
	 */
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Lets plug-in classes inside the saved state be found when the state is unparceled again.
		outState.setClassLoader(activity.getClass().getClassLoader());
	}

	/**
	 * Empties every bundle's activities and the holder.
	 */
	public final void removeAll() {
		synchronized (Framework.getLock(framework)) {
			for (Iterator i = framework.bundles.values().iterator(); i.hasNext();) {
				((PluginBundle) i.next()).getInstance().activities.clear();
			}
		}
		// The holder is cleared after the lock is released, because the lock does not guard it.
		ActivityHolder.getInstance(null).current = null;
	}
}
