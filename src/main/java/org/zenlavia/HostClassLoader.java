/*
 * Acts as the host's class loader and the StartActivity service at once. AddActivity queues a
 * plug-in class or class name, and the next lookup of the stub zenlaviaActivity name consumes that
 * entry and returns the plug-in class in its place. Every other name, and the stub name with
 * nothing queued, goes to the parent loader first and then to the ClassFinder service registered
 * in bundle 0's context. StartActivity launches intents through the framework's host context.
 */
package org.zenlavia;

import android.content.Intent;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.zenlavia.Bundle.StartActivity;
import org.zenlavia.app.zenlaviaActivity;

/**
 * The host's class loader for activities and the StartActivity service: the stub activity's name
 * loads the pending plug-in activity once, other names come from the host, then the ClassFinder.
 */
public final class HostClassLoader extends ClassLoader implements StartActivity {
	/** Owning framework. */
	private Framework framework = null;
	/** Plug-in activity class that the stub activity becomes next. */
	private Class pendingClass = null;
	/** Name of that class when only the name is known. */
	private String pendingName = null;

	/**
	 * @param framework
	 *            owning framework (bundle 0 must have its context before classes are looked up).
	 * @param parent
	 *            the host application's class loader.
	 */
	public HostClassLoader(Framework framework, ClassLoader parent) {
		super(parent);
		this.framework = framework;
	}

	/**
	 * Makes the class the next activity that the stub activity becomes.
	 */
	@Override
	public synchronized void AddActivity(BundleContext context, Class activityClass) {
		pendingClass = activityClass;
		pendingName = null;
	}

	/**
	 * Makes the named class the next activity that the stub activity becomes.
	 */
	@Override
	public synchronized void AddActivity(BundleContext context, String className) {
		pendingClass = null;
		pendingName = className;
	}

	/**
	 * Starts the intent in a new task from the host context.
	 */
	@Override
	public void StartActivity(BundleContext context, Intent intent) {
		// The flag is added to the caller's intent unconditionally, because starting an activity
		// from a context that is not an Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		framework.getHostContext().startActivity(intent);
	}

	/**
	 * The stub activity's name hands out the pending class once; other names (and the stub with
	 * nothing pending) come from the parent, then the ClassFinder.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		Class c = null;
		if (name.equals(zenlaviaActivity.class.getName())) {
			String _name;
			// The queued entry is read and cleared under the same lock AddActivity holds, so each
			// AddActivity call is handed to at most one stub load.
			synchronized (this) {
				c = pendingClass;
				_name = pendingName;
				pendingClass = null;
				pendingName = null;
			}
			// When only a name was queued it goes through the ClassFinder; if that finds nothing,
			// the stub name continues down the normal lookup.
			if (c == null && _name != null)
				c = findWithClassFinder(_name);
			if (c != null)
				return c;
		}
		// A ClassNotFoundException from the parent is swallowed so the ClassFinder still gets its
		// turn.
		try {
			return getParent().loadClass(name);
		} catch (ClassNotFoundException _e) {
		}
		c = findWithClassFinder(name);
		if (c == null)
			throw new ClassNotFoundException(name);
		return c;
	}

	// asks the ClassFinder service of bundle 0; null when there is none or it finds nothing
	private Class findWithClassFinder(String name) {
		// If bundle 0's context is still null, the next line throws NullPointerException.
		BundleContext _context = ((PluginBundle) framework.getBundle(0)).getInstance().bundleContext;
		ServiceReference _ref = _context.getServiceReference(ClassFinder.class.getName());
		if (_ref == null)
			return null;
		ClassFinder _finder = (ClassFinder) _context.getService(_ref);
		Class c = _finder != null ? _finder.findClass(name) : null;
		// The service is released after every lookup, so each call does its own get and unget.
		_context.ungetService(_ref);
		return c;
	}
}
