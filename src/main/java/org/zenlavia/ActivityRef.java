/*
 * Wraps one activity so its bundle's list can hold it; ActivityLifecycleManager finds entries by
 * comparing getActivity by identity.
 */
package org.zenlavia;

import android.app.Activity;

/**
 * One activity managed by its bundle.
 */
public final class ActivityRef {
	/** The activity. */
	private Activity activity = null;

	/**
	 * Wraps an activity.
	 * 
	 * @param activity
	 *            managed activity.
	 */
	public ActivityRef(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the activity.
	 * 
	 * @return managed activity.
	 */
	public final Activity getActivity() {
		return activity;
	}
}
