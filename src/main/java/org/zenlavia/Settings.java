/*
 * Holds the host application's manifest meta-data and answers framework options from it: a theme
 * flag and two comma-separated location lists.
 */
package org.zenlavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The framework settings, read from the host application's meta-data.
 */
public final class Settings {
	/** The settings of the running framework. */
	static Settings instance = null;

	/**
	 * Starts empty, so the getters answer false or null when the application has no meta-data or
	 * it cannot be read.
	 */
	private Bundle metaData = Bundle.EMPTY;

	/**
	 * Reads the meta-data of the context's application.
	 */
	Settings(Context context) {
		try {
			Bundle _m = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (_m != null) {
				metaData = _m;
			}
		} catch (PackageManager.NameNotFoundException _e) {
			Framework.logError("Unable to read settings.", _e);
		}
	}

	/** Returns the settings of the running framework. */
	public static Settings getInstance() {
		return instance;
	}

	/** Whether plug-in themes follow the current activity (meta-data zenlavia-themes). */
	public boolean isThemeEnabled() {
		return metaData.getBoolean("zenlavia-themes");
	}

	/** Locations to install at start (meta-data zenlavia-auto-install), or null. */
	public String[] AutoInstall() {
		return locations("zenlavia-auto-install");
	}

	/** Locations to install and start at start (meta-data zenlavia-auto-start), or null. */
	public String[] AutoStart() {
		return locations("zenlavia-auto-start");
	}

	private String[] locations(String key) {
		String _v = metaData.getString(key);
		// Trims, then splits on commas with any surrounding spaces: " a.apk , b.apk " gives a.apk
		// and b.apk, and a missing key gives null.
		return _v == null ? null : _v.trim().split("\\s*,\\s*");
	}
}
