package org.zenlavia;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.zenlavia.Bundle.StartActivity;
import org.zenlavia.app.zenlaviaActivity;
import org.osgi.framework.ServiceReference;

/**
 * Extends LocalActivityManager to allow us to insert bundle classloaders.
 */
public final class BundleActivityManager extends LocalActivityManager {
	/** Bundle with id 0. */
	private PluginBundle bundle = null;
	/**
	 * Taken from the parent activity. Intent classes are loaded through it only when it is a
	 * ModuleClassLoader.
	 */
	private ClassLoader bundleClassLoader = null;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            parent activity.
	 * @param singleThreaded
	 *            ignored; single-threaded mode is always used.
	 */
	public BundleActivityManager(Activity parent, boolean singleThreaded) {
		// Always true, whatever the caller passes.
		super(parent, true);
		this.bundleClassLoader = parent.getClass().getClassLoader();
        Logger.debug(this.getClass(), parent.getClass().getName());
        // Looked up once here. The bundle with id 0 must exist and have a context before
        // startActivity runs.
        bundle = (PluginBundle) HostApplication.getInstance().getBundleManager().getBundle(0);
	}

	/**
	 * Registers the activity with the StartActivity service, if present, and starts it through
	 * zenlaviaActivity.
	 * 
	 * @param id
	 *            new activity id.
	 * @param intent
	 *            prepared intent.
	 */
	@Override
	public final Window startActivity(String id, Intent intent) {
		Class _intentClass = null;
		// With any other loader, the service receives the class name instead of a Class.
		if (bundleClassLoader instanceof ModuleClassLoader) {
			try {
				_intentClass = bundleClassLoader.loadClass(intent.getComponent()
						.getClassName());
			} catch (ClassNotFoundException _e) {
			}
		}
		
    Logger.debug(this.getClass(), intent.toString());

		/* 
		 * Check BundleContext for a service that matches the StartActivity service
		 * type and register the activity with it. 
		 */
		ServiceReference ref = bundle.getInstance().bundleContext.getServiceReference(StartActivity.class.getName());
		if(ref!=null){
			StartActivity service = (StartActivity)bundle.getInstance().bundleContext.getService(ref);
			if(service!=null){
				// Set only when a service is found. setFlags replaces any flags already on the
				// intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(_intentClass!=null)
					service.AddActivity(bundle.getInstance().bundleContext,_intentClass);
				else
					service.AddActivity(bundle.getInstance().bundleContext,intent.getComponent().getClassName());
			}
			// Releases the reference even when getService returned null, pairing every lookup.
			bundle.getInstance().bundleContext.ungetService(ref);
		}
		
		// Must follow the service call. setClass replaces the component, so the service still sees
		// the original target class.
		intent.setClass(HostApplication.getInstance().getContext(), zenlaviaActivity.class);
		return super.startActivity(id, intent);
	}
}
