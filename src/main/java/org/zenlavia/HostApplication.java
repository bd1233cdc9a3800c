/*
 * A process-wide holder, reached through one eagerly created instance, for the host Application,
 * its ApplicationInfo, the current Activity and the running Framework. The public fields are
 * assigned from outside, and framework is package-private so only classes in this package set it;
 * every getter returns null until its field has been assigned.
 */
package org.zenlavia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Holds the host application and its running framework.
 */
public final class HostApplication {
	/** The one instance. */
	private static final HostApplication instance = new HostApplication();

	/** The host application. */
	public Application application = null;
	/** The host application's info. */
	public ApplicationInfo applicationInfo = null;
	/** The host's current activity. */
	public Activity activity = null;
	/** The running framework; set by its constructor. */
	Framework framework = null;

	/**
	 * Private so the eager static instance stays the only one.
	 */
	private HostApplication() {
	}

	/**
	 * Returns the one instance.
	 * 
	 * @return host application holder.
	 */
	public static HostApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the running framework.
	 * 
	 * @return framework.
	 */
	public Framework getFramework() {
		return framework;
	}

	/**
	 * Returns the bundle manager, which is the running framework.
	 * 
	 * @return framework.
	 */
	public Framework getBundleManager() {
		return framework;
	}

	/**
	 * Returns the host context.
	 * 
	 * @return host application.
	 */
	public Context getContext() {
		return application;
	}
}
