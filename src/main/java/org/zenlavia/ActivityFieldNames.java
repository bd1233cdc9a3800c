/*
 * Holds fixed Android class names and field names as strings for code that swaps an activity's
 * context; the constructor keeps nothing from its argument.
 */
package org.zenlavia;

/**
 * Names of the classes and plain fields an activity's context is swapped through.
 */
final class ActivityFieldNames {
	final String contextClass = "android.view.ContextThemeWrapper";
	final String baseContextClass = "android.content.ContextWrapper";
	final String activityClass = "android.app.Activity";
	final String resourcesField = "mResources";
	final String themeField = "mTheme";

	ActivityFieldNames(PluginInstrumentation instrumentation) {
	}
}
