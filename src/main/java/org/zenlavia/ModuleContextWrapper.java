/*
 * Context wrapper giving an activity loaded from a plugin the resources, assets, class loader and
 * theme of its own bundle, while reporting that activity's application context. The constructor
 * picks resources by the activity's class loader and records the matching bundle on the
 * instrumentation. getTheme builds one theme lazily from those resources. It starts from a copy of
 * an existing activity's theme, then applies a style chosen by themeName and the theme setting.
 * setThemeName therefore only matters before the first getTheme call.
 */
package org.zenlavia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

final class ModuleContextWrapper extends ContextWrapper {

    private Object activity = null;
    private Context appContext = null;
    private Resources.Theme theme = null;
    private Resources resources = null;
    private String themeName = ThemeNames.ACTIVITY;

    public ModuleContextWrapper(PluginInstrumentation instr,
            Object activity,
            Context base) {
        super(base);
        // The activity argument must be an Activity, or this cast throws ClassCastException.
        appContext = ((Activity) activity).getApplicationContext();
        this.activity = activity;
        ClassLoader loader = activity.getClass().getClassLoader();
        if (loader instanceof PluginClassLoader) {
            PluginClassLoader bcl = (PluginClassLoader) loader;
            // Side effect: overwrites instr.bundle, which the activity starter later reads to
            // reach the bundle context.
            instr.bundle = (PluginBundle) HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(bcl.getModule().id));
            resources = instr.bundle.getInstance().getResources();
        } else if (loader instanceof ModuleClassLoader) {
            // A ModuleClassLoader is traced back to its PluginClassLoader to find the owning
            // module's id.
            PluginClassLoader bcl = ((ModuleClassLoader) loader).getPluginClassLoader();
            instr.bundle = (PluginBundle) HostApplication.getInstance().getFramework().getBundle(BundleInstance.parseId(bcl.getModule().id));
            resources = instr.bundle.getInstance().getResources();
        } else {
            // Classes from any other loader keep the base context's resources.
            resources = super.getResources();
        }
    }

    /**
     * Has no effect once getTheme has cached a theme.
     */
    public final void setThemeName(String name) {
        this.themeName = name;
    }

    @Override
    public final Context getApplicationContext() {
        return appContext;
    }

    @Override
    public final AssetManager getAssets() {
        // Assets come from the chosen resources, so plugin assets resolve against the plugin
        // bundle.
        return resources.getAssets();
    }

    @Override
    public final ClassLoader getClassLoader() {
        // Returns the activity class's own loader rather than the base context's.
        return (activity.getClass().getClassLoader());
    }

    @Override
    public final Resources getResources() {
        return resources;
    }

    @Override
    public final Resources.Theme getTheme() {
        // Cached after the first build, so later changes to themeName or the theme setting are
        // ignored.
        if (theme != null) {
            return (theme);
        } else {
            theme = resources.newTheme();
            if (Settings.getInstance().isThemeEnabled()) {
                // With the setting on and name ACTIVITY, the current activity's theme is copied,
                // then a style is applied. For example, if the holder has an activity with theme
                // id X, style X goes on top; otherwise the host application theme does.
                if (themeName.equals(ThemeNames.ACTIVITY)) {
                    Activity current = ActivityHolder.getInstance(null).getActivity();
                    Resources.Theme old = current != null ? current.getTheme() : null;
                    if (old != null) {
                        // setTo copies the existing theme's attributes; applyStyle with force true
                        // then overrides any overlapping ones.
                        theme.setTo(old);
                    }
                    if (ActivityHolder.getInstance(null).hasActivity()) {
                        theme.applyStyle(ActivityHolder.getInstance(null).getThemeResId(), true);
                    } else {
                        theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                    }
                } else if (themeName.equals(ThemeNames.HOST_ACTIVITY)) {
                    Activity host = HostApplication.getInstance().activity;
                    Resources.Theme old = host != null ? host.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                } else if (themeName.equals(ThemeNames.ACTIVITY_OR_HOST)) {
                    if (ActivityHolder.getInstance(null).hasActivity()) {
                        Resources.Theme old = ActivityHolder.getInstance(null).getActivity().getTheme();
                        if (old != null) {
                            theme.setTo(old);
                        }
                        theme.applyStyle(ActivityHolder.getInstance(null).getThemeResId(), true);
                    } else {
                        Activity host = HostApplication.getInstance().activity;
                        Resources.Theme old = host != null ? host.getTheme() : null;
                        if (old != null) {
                            theme.setTo(old);
                        }
                        theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                    }
                } else if (themeName.equals(ThemeNames.HOST_OR_ACTIVITY)) {
                    if (ActivityHolder.getInstance(null).hasActivity()) {
                        Resources.Theme old = ActivityHolder.getInstance(null).getActivity().getTheme();
                        if (old != null) {
                            theme.setTo(old);
                        }
                        theme.applyStyle(ActivityHolder.getInstance(null).getThemeResId(), true);
                    } else {
                        Activity host = HostApplication.getInstance().activity;
                        Resources.Theme old = host != null ? host.getTheme() : null;
                        if (old != null) {
                            theme.setTo(old);
                        }
                        theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                    }
                } else if (themeName.equals(ThemeNames.HOST)) {
                    Activity host = HostApplication.getInstance().activity;
                    Resources.Theme old = host != null ? host.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                } else {
                    Activity host = HostApplication.getInstance().activity;
                    Resources.Theme old = host != null ? host.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                }
            } else {
                if (themeName.equals(ThemeNames.HOST)) {
                    Activity host = HostApplication.getInstance().activity;
                    Resources.Theme old = host != null ? host.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);

                } else if (themeName.equals(ThemeNames.ACTIVITY)) {
                    Activity current = ActivityHolder.getInstance(null).getActivity();
                    Resources.Theme old = current != null ? current.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                } else {
                    Activity host = HostApplication.getInstance().activity;
                    Resources.Theme old = host != null ? host.getTheme() : null;
                    if (old != null) {
                        theme.setTo(old);
                    }
                    theme.applyStyle(HostApplication.getInstance().applicationInfo.theme, true);
                }
            }
            return (theme);
        }
    }
}
