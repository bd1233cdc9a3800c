package org.zenlavia;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.zenlavia.Bundle.StartActivity;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Provides a stable bundle context between state transitions.
 */
public final class BundleContextWrapper extends ContextWrapper {
	/** Helps attach a classloader to a thread. */
	private ContextHelper helper = null;
	/** Cached class loader. */
	private ClassLoader bundleClassLoader = null;
	/** Implicit bundle info reference. */
	private PluginBundle bundle = null;
	/** Implicit bundle classloader. */
	private PluginClassLoader classLoader = null;
	/** Bundle theme. */
	private Resources.Theme theme = null;
	/** Theme resource id. */
	private int themeResId = 0;
	/** Theme-was-set flag. */
	private boolean themeChanged = false;
	/** Bundle resources. */
	private Resources resources = null;

	private PackageInfo packageInfo = null;

	/**
	 * Context wrapper constructor.
	 * 
	 * @param context
	 *            context to wrap.
	 * @param p
	 *            bundle package info.
	 * @param archive
	 *            archive instance.
	 * @param loader
	 *            bundle classloader.
	 * @param r
	 *            bundle resources.
	 */
	public BundleContextWrapper(Context context, PackageInfo p,
			BundleArchive archive, ClassLoader loader, Resources r) {
		super(context);
		this.resources = r;
		this.bundleClassLoader = loader;
		this.packageInfo = p;
		helper = new ContextHelper(context);
		// With any other loader, bundle and classLoader stay null. Theme following and
		// startActivity then do nothing bundle-specific.
		if (loader instanceof PluginClassLoader) {
			classLoader = (PluginClassLoader) loader;
			// The module's bundleId string goes through parseId, so "5.1" resolves bundle 5. A
			// non-numeric id looks up -1.
			bundle = (PluginBundle) HostApplication.getInstance()
					.getBundleManager().getBundle(
							BundleInstance.parseId(classLoader.getModule().bundleId));
		}
	}

	/*
	 * @see android.content.ContextWrapper#bindService(android.content.Intent,
	 * android.content.ServiceConnection, int)
	 */
	@Override
	public final boolean bindService(Intent service, ServiceConnection conn,
			int flags) {
		// The class loader is attached before delegating so that it is in place for the call. It
		// is null when the loader was not a PluginClassLoader.
		helper.attach(helper.resolve(HostApplication.getInstance()
				.getBundleManager().getFrameworkContext()), classLoader);
		return super.bindService(service, conn, flags);
	}

	/**
	 * Returns a bundle-specific asset manager.
	 * 
	 * @see android.content.ContextWrapper#getAssets()
	 */
	@Override
	public final AssetManager getAssets() {
		// Assets come from the bundle's resources, not from the wrapped host context.
		return resources.getAssets();
	}

	/**
	 * Returns the cached class loader.
	 * 
	 * @return bundle class loader.
	 */
	@Override
	public final ClassLoader getClassLoader() {
		return bundleClassLoader;
	}

	/**
	 * Returns a bundle-specific resources object.
	 * 
	 * @see android.content.ContextWrapper#getResources()
	 */
	@Override
	public final Resources getResources() {
		return resources;
	}

	/**
	 * Returns the appropriate theme for the running activity.
	 * 
	 * @return appropriate theme.
	 */
	@Override
	public final Resources.Theme getTheme() {
		// The theme follows the current activity only when theming is enabled
		// in the settings and this context belongs to the current activity's bundle.
		if (Settings.getInstance().isThemeEnabled()
				&& ActivityHolder.getCurrent(null).hasActivity()) {
			if (bundle != null
					&& ActivityHolder.getCurrent(null).getBundle().getBundleId() == bundle
							.getBundleId()) {
				// Only an already-built theme is compared. When the current activity's theme id
				// differs, the theme is dropped and rebuilt below.
				if (theme != null) {
					if (themeResId == ActivityHolder.getCurrent(null)
							.getThemeResId()) {
						return theme;
					} else {
						// Drop the old theme and take the current activity's theme id.
						theme = null;
						themeResId = ActivityHolder.getCurrent(null)
								.getThemeResId();
						// Once set, this flag is never cleared, so the application theme no longer
						// overrides the activity's theme id for this wrapper.
						themeChanged = true;
					}
				}
			}
		}
		// Without a changed theme, fall back to the application's theme, if any.
		if (!themeChanged) {
			// A zero application theme leaves the previous themeResId in place.
			if ((packageInfo != null)
					&& (packageInfo.applicationInfo.theme != 0)) {
				themeResId = packageInfo.applicationInfo.theme;
			}
		}
		if (theme == null) {
			theme = resources.newTheme();
			// Apply the theme to a new instance using the host application's
			// theme as the base.
			Resources.Theme _hostTheme = HostApplication.getInstance().application
					.getTheme();
			if (_hostTheme != null) {
				// The host theme is copied first as the base. applyStyle with force then overrides
				// any attributes the bundle's style defines.
				theme.setTo(_hostTheme);
			}
			theme.applyStyle(themeResId, true);
		}
		return theme;
	}

	/**
	 * Refers the activity being launched to the StartActivity service.
	 * 
	 * @see android.content.ContextWrapper#startActivity(android.content.Intent)
	 */
	@Override
	public final void startActivity(Intent intent) {
		// The intent goes only to the StartActivity service, and super is never called. Without a
		// bundle or a registered service, nothing is launched.
		if (bundle != null) {
		    BundleContext bundleContext = bundle.getInstance().bundleContext;
	        ServiceReference ref = bundleContext.getServiceReference(StartActivity.class.getName());
	        if(ref!=null){
	            StartActivity service = (StartActivity)bundleContext.getService(ref);
	            if(service!=null){
	                service.StartActivity(bundleContext,intent);
	            }
	            // Released even when getService returned null, pairing every lookup.
	            bundleContext.ungetService(ref);
	        }
		}
	}

	/*
	 * @see android.content.ContextWrapper#startService(android.content.Intent)
	 */
	@Override
	public final ComponentName startService(Intent service) {
		// Same order as bindService: the loader is attached first, then the call is delegated.
		helper.attach(helper.resolve(HostApplication.getInstance()
				.getBundleManager().getFrameworkContext()), classLoader);
		return super.startService(service);
	}
}
