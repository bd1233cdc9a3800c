/*
 * Constants that an activity's zenlavia-theme meta-data value is matched against: o: names, other
 * prefixes and a default.
 */
package org.zenlavia;

/**
 * Values of an activity's zenlavia-theme meta-data.
 */
public final class ThemeNames {
	public static final String THEME_PREFIX_O = "o:";
	public static final String ACTIVITY = "o:activity";
	public static final String HOST_ACTIVITY = "o:host_activity";
	public static final String ACTIVITY_OR_HOST = "o:activity_or_host";
	public static final String HOST_OR_ACTIVITY = "o:host_or_activity";
	public static final String HOST = "o:host";
	/**
	 * In ActivityTest, values with this prefix, the l: or m: prefix, or default left the launched
	 * activity's theme id unchanged.
	 */
	public static final String THEME_PREFIX_P = "p:";
	public static final String THEME_PREFIX_L = "l:";
	public static final String THEME_PREFIX_M = "m:";
	public static final String DEFAULT_THEME = "default";
}
