/*
 * Runs an OSGi-style plug-in host inside an Android application. The constructor publishes itself
 * and the settings through HostApplication and Settings. start then builds the module layer,
 * registers the host as bundle 0, starts the system activators, puts the instrumentation into the
 * activity thread and auto-installs bundles. Bundles then move through installBundle, startBundle,
 * stopBundle and uninstallBundle, which change the bundles map under the single lock and tell the
 * synchronous bundle listeners after each change. stop shuts down in reverse: plug-ins newest
 * first, then the system activators.
 */
package org.zenlavia;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zenlavia.Bundle.StartActivity;
import org.zenlavia.Bundle.installCallback;
import org.zenlavia.app.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * The plug-in framework: <code>new Framework(application).start()</code>.
 */
public class Framework implements ListenerDispatcher {
	/** Global framework lock. */
	private final Object lock = new Object();
	/** Host application. */
	private Application application = null;
	/** Settings read from the host's meta-data. */
	private Settings settings = null;
	/** Module manager. */
	private ModuleManager moduleManager = null;
	/** Module resolver. */
	private ModuleResolver resolver = null;
	/** Class manager shared by the modules. */
	private ClassProviderChain classManager = null;
	/** Host class loader and StartActivity service. */
	private HostClassLoader hostClassLoader = null;
	/** System activators. */
	private ClassOwnerRegistry classOwnerRegistry = null;
	/**
	 * Started after classOwnerRegistry and stopped before it; its autoInstallBundles runs only
	 * after the instrumentation step in start.
	 */
	private AutoInstallActivator autoInstallActivator = null;
	/** Installed bundles by id, guarded by the lock. */
	final Map bundles = new TreeMap();
	/** Bundle listeners, called synchronously. */
	final List bundleListeners = new CopyOnWriteArrayList();
	/** Dispatcher of framework events. */
	EventDispatcher dispatcher = null;
	/** Instrumentation put into the ActivityThread. */
	PluginInstrumentation instrumentation = null;
	/** Next bundle id. */
	private long nextId = 1;

	/**
	 * Constructor: fills HostApplication and reads the settings.
	 * 
	 * @param application
	 *            host application.
	 */
	public Framework(Application application) {
		this.application = application;
		HostApplication _h = HostApplication.getInstance();
		_h.application = application;
		_h.applicationInfo = application.getApplicationInfo();
		// Must be set before any ActivityHolder lookup, which reaches the framework through
		// HostApplication.
		_h.framework = this;
		// Settings.instance is process-wide, so a second Framework replaces the settings of the
		// first.
		Settings.instance = new Settings(application);
		this.settings = Settings.instance;
	}

	/**
	 * Starts the framework: module layer, system bundle and services, instrumentation, then the
	 * auto-install bundles.
	 */
	public void start() {
		// module layer
		moduleManager = new ModuleManager();
		// The same policy object fills both resolver slots.
		ResolvePolicy _policy = new ResolvePolicy();
		resolver = new ModuleResolver(_policy, _policy);
		classManager = new ClassProviderChain();
		resolver.setClassManager(classManager);
		resolver.setModuleManager(moduleManager);
		resolver.addListener(new ModuleStateListener(this));
		dispatcher = new EventDispatcher();
		// Created before bundle 0, because bundle 0 registers it as the StartActivity service.
		hostClassLoader = new HostClassLoader(this, application.getClassLoader());

		// system bundle 0: the host, with no code
		BundleArchive _archive = new BundleArchive(application, 0, "System Bundle",
				application.getApplicationInfo().sourceDir);
		// Bundle 0 uses the host loader directly, declares no exports or imports, is marked valid
		// and has no configs, so there is no APK to read for it.
		Module _module = new Module("0", application.getClassLoader(), moduleManager, classManager, "0.0",
				new Object[][] { { "exports", new Object[0][0] }, { "imports", new Object[0][0] },
						{ "propagates", new Object[0] }, { "valid", Boolean.TRUE } }, null, null);
		BundleInstance _instance = new BundleInstance(_archive, _module);
		// Bundle 0 is ACTIVE from the start, and stop skips it.
		_instance.state = Bundle.ACTIVE;
		PluginBundle _bundle0 = new PluginBundle(_instance);
		_instance.bundleContext = new BundleContextImpl(this, _bundle0);
		synchronized (lock) {
			// Put in the map before any service call, because getServiceReference searches only
			// bundles that are in the map.
			bundles.put(Long.valueOf(0), _bundle0);
		}
		// Registered before the system activators start, so it is in place by the time they run.
		_instance.bundleContext.registerService(StartActivity.class.getName(), hostClassLoader, null);
		classOwnerRegistry = new ClassOwnerRegistry(this);
		// These start in this order, and stop stops them in reverse.
		classOwnerRegistry.start(_instance.bundleContext);
		autoInstallActivator = new AutoInstallActivator(this);
		autoInstallActivator.start(_instance.bundleContext);

		// instrumentation into the ActivityThread
		ActivityLifecycleManager _lifecycle = new ActivityLifecycleManager(this);
		instrumentation = new PluginInstrumentation(this, _bundle0, classOwnerRegistry, _lifecycle);
		try {
			// The activity thread object is read from the host's package object; any failure here
			// is only logged, and start goes on without the instrumentation and its lifecycle
			// tracking.
			Object _thread = new FieldAccessor<Object>(PackageCompat.getLoadedApk(application),
					"mActivityThread").get();
			// The field name comes from FrameworkFactory.FromJNI(5) and is looked up on the
			// thread's runtime class.
			ReflectionUtil.setField(_thread.getClass().getName(), FrameworkFactory.FromJNI(5),
					_thread, instrumentation);
		} catch (Exception _e) {
			logError("Unable to install instrumentation.", _e);
		}

		// Runs after the instrumentation step above.
		autoInstallActivator.autoInstallBundles();
		// Sent last, with bundle 0 as its source, so listeners see STARTED only after every step
		// above.
		dispatcher.dispatch(this, FrameworkListener.class,
				new FrameworkEvent(FrameworkEvent.STARTED, _bundle0));
	}

	/**
	 * Stops every active plug-in bundle and the system activators, then event dispatching.
	 */
	public void stop() {
		// Bundles are collected under the lock and stopped outside it, so activator code runs
		// without holding the framework lock.
		List _active = new ArrayList();
		synchronized (lock) {
			for (Iterator i = bundles.values().iterator(); i.hasNext();) {
				PluginBundle _b = (PluginBundle) i.next();
				if (_b.getBundleId() != 0 && _b.getState() == Bundle.ACTIVE) {
					_active.add(_b);
				}
			}
		}
		// the latest installed first
		for (int i = _active.size() - 1; i >= 0; i--) {
			// The TreeMap holds bundles by ascending id and ids only grow, so walking backwards
			// stops the newest first; a failure is logged and the remaining bundles still stop.
			try {
				stopBundle((PluginBundle) _active.get(i));
			} catch (Exception _e) {
				logError("Unable to stop bundle.", _e);
			}
		}
		// The system activators stop with bundle 0's context, in the reverse of their start order.
		BundleContext _context = ((PluginBundle) getBundle(0)).getInstance().bundleContext;
		autoInstallActivator.stop(_context);
		classOwnerRegistry.stop(_context);
		EventDispatcher.shutdown();
	}

	/**
	 * Installs the bundle at a file path or file: URL; an installed location returns its bundle.
	 * 
	 * @param location
	 *            file path or file: URL of the APK.
	 * @param callback
	 *            told the bundle, or null when the install failed; may be null.
	 * @return the bundle, or null when the install failed.
	 */
	public PluginBundle installBundle(String location, installCallback callback) {
		PluginBundle _bundle = null;
		boolean _installed = false;
		try {
			synchronized (lock) {
				// The scan goes on past a match; reinstalling a known location returns that bundle
				// with no INSTALLED event, but the callback is still told.
				for (Iterator i = bundles.values().iterator(); i.hasNext();) {
					PluginBundle _b = (PluginBundle) i.next();
					if (location.equals(_b.getInstance().getLocation())) {
						_bundle = _b;
					}
				}
				if (_bundle == null) {
					// A file: URL becomes a path through URI, so file:/data/a.apk gives
					// /data/a.apk; any other string is taken as a path, and a malformed URL throws
					// and fails the install.
					String _path = location.startsWith("file:") ? new File(new URI(location)).getPath()
							: location;
					if (!new File(_path).isFile()) {
						throw new FileNotFoundException(_path);
					}
					// The id is used up only after every step below succeeds, so a failed install
					// leaves nextId unchanged.
					long _id = nextId;
					BundleArchive _archive = new BundleArchive(application, _id, location, _path);
					// an unreadable APK throws here
					_archive.getPackageInfo();
					// A missing header gives null, which parseWires turns into no wires.
					Map _manifest = _archive.getRevisionManifest(0);
					// the parent is the host application's loader: with the HostClassLoader, whose
					// ClassFinder loads through the bundles' loaders, a class the ClassFinder knows
					// would recurse
					Module _module = new Module(String.valueOf(_id), application.getClassLoader(), moduleManager,
							classManager, _id + ".0", new Object[][] {
									{ "exports", parseWires((String) _manifest.get("Export-Package")) },
									{ "imports", parseWires((String) _manifest.get("Import-Package")) },
									{ "propagates", new Object[0] }, { "valid", Boolean.FALSE } },
							new ModuleConfig[] { new ModuleConfig(_path, _archive.dir.getPath()) },
							new ModuleDescriptor[] { new ModuleDescriptor(String.valueOf(_id)) });
					BundleInstance _instance = new BundleInstance(_archive, _module);
					_bundle = new PluginBundle(_instance);
					_instance.bundleContext = new BundleContextImpl(this, _bundle);
					// Added to the module manager before it joins the bundles map, all inside the
					// lock, so code that reads bundles under the lock never finds it without its
					// module.
					moduleManager.addModule(_module);
					bundles.put(Long.valueOf(_id), _bundle);
					nextId++;
					// Writes the bundle's stored state through its archive before the install
					// counts as done.
					_instance.flushArchive();
					_installed = true;
				}
			}
		} catch (Exception _e) {
			// Every failure ends here, from a missing file to an unreadable APK or a bad header
			// version: it is logged, the callback is told null, and null is returned.
			logError("Unable to install bundle " + location, _e);
			if (callback != null) {
				callback.callback(null);
			}
			return null;
		}
		// The event and the callback run after the lock is released.
		if (_installed) {
			fireBundleEvent(BundleEvent.INSTALLED, _bundle);
		}
		if (callback != null) {
			callback.callback(_bundle);
		}
		return _bundle;
	}

	/**
	 * Resolves and starts the bundle through its Bundle-Activator.
	 * 
	 * @param bundle
	 *            bundle to start.
	 * @throws Exception
	 *             when it does not resolve (state unchanged) or its activator fails (left
	 *             RESOLVED).
	 */
	public void startBundle(PluginBundle bundle) throws Exception {
		BundleInstance _instance = bundle.getInstance();
		// Starting a bundle that is already active does nothing and fires no event.
		if (_instance.state == Bundle.ACTIVE) {
			return;
		}
		// A resolve failure throws before the state changes.
		resolver.resolve(_instance.getCurrentRevision());
		_instance.state = Bundle.STARTING;
		try {
			Map _manifest = _instance.getManifestMap();
			String _name = _manifest == null ? null : (String) _manifest.get("Bundle-Activator");
			// Without the header the bundle still becomes ACTIVE, with no activator.
			if (_name != null) {
				// The header value is trimmed and loaded through the bundle's own module loader.
				Class _c = _instance.getCurrentRevision().getClassLoader().loadClass(_name.trim());
				// The class needs a no-argument constructor, and the cast fails for a class that
				// is not a BundleActivator.
				_instance.activator = (BundleActivator) _c.getDeclaredConstructor().newInstance();
				_instance.activator.start(_instance.bundleContext);
			}
		} catch (Throwable _t) {
			// Any failure, checked or unchecked, leaves the bundle RESOLVED without an activator
			// and rethrows the same throwable.
			_instance.activator = null;
			_instance.state = Bundle.RESOLVED;
			throw _t;
		}
		_instance.state = Bundle.ACTIVE;
		// STARTED is fired only once the state is ACTIVE.
		fireBundleEvent(BundleEvent.STARTED, bundle);
	}

	/**
	 * Stops the bundle if active, then removes it from the framework and the module layer.
	 * 
	 * @param bundle
	 *            bundle to uninstall.
	 * @throws Exception
	 *             when its activator fails to stop.
	 */
	public void uninstallBundle(PluginBundle bundle) throws Exception {
		BundleInstance _instance = bundle.getInstance();
		if (_instance.state == Bundle.ACTIVE) {
			// An exception from stopping ends the uninstall here, with the bundle still installed.
			stopBundle(bundle);
		}
		// The bundle is marked pending and UNINSTALLED before it leaves the map, so holders of the
		// object see it as gone.
		_instance.removalPending = true;
		_instance.state = Bundle.UNINSTALLED;
		synchronized (lock) {
			bundles.remove(Long.valueOf(bundle.getBundleId()));
		}
		moduleManager.removeModule(_instance.getCurrentRevision());
		// Listeners hear UNINSTALLED before the context is released.
		fireBundleEvent(BundleEvent.UNINSTALLED, bundle);
		_instance.releaseContext();
	}

	/** Calls the activator's stop, drops the bundle's services and leaves it RESOLVED. */
	private void stopBundle(PluginBundle bundle) throws Exception {
		BundleInstance _instance = bundle.getInstance();
		if (_instance.activator != null) {
			// If stop throws, the lines below are skipped and the bundle stays ACTIVE with its
			// activator and services.
			_instance.activator.stop(_instance.bundleContext);
		}
		_instance.activator = null;
		synchronized (lock) {
			// Clearing this table makes getService return null for this bundle's references.
			_instance.serviceEntries.clear();
		}
		_instance.state = Bundle.RESOLVED;
		fireBundleEvent(BundleEvent.STOPPED, bundle);
	}

	/** Tells every bundle listener, in this thread. */
	private void fireBundleEvent(int type, PluginBundle bundle) {
		BundleEvent _event = new BundleEvent(type, bundle);
		// Runs on the caller's thread; a listener that throws is logged, and the rest are still
		// called.
		for (Iterator i = bundleListeners.iterator(); i.hasNext();) {
			try {
				((BundleListener) i.next()).bundleChanged(_event);
			} catch (Throwable _t) {
				logError("Error during bundle event.", _t);
			}
		}
	}

	/**
	 * Parses a package header, <code>a.b;version=1.2.3, c.d</code>, into wires {name, int[3] or
	 * null, null}.
	 */
	private static Object[][] parseWires(String header) {
		List _wires = new ArrayList();
		if (header != null) {
			// Example: a.b;version=1.2.3, c.d gives {a.b, [1,2,3], null} and {c.d, null, null}.
			String[] _packages = header.split(",");
			for (int i = 0; i < _packages.length; i++) {
				String[] _parts = _packages[i].split(";");
				String _name = _parts[0].trim();
				// Empty items, as in a,,b, are skipped.
				if (_name.length() == 0) {
					continue;
				}
				int[] _version = null;
				for (int j = 1; j < _parts.length; j++) {
					String _p = _parts[j].trim();
					if (_p.startsWith("version=")) {
						// Quotes are removed and missing parts stay 0, so version="1.2" gives
						// [1,2,0]; parts past the third are ignored, and a non-number throws
						// NumberFormatException, which fails the install.
						String[] _n = _p.substring(8).replace("\"", "").trim().split("\\.");
						_version = new int[3];
						for (int k = 0; k < 3 && k < _n.length; k++) {
							_version[k] = Integer.parseInt(_n[k].trim());
						}
					}
				}
				// The third slot starts null; getImportingBundles compares it with the exporting
				// module.
				_wires.add(new Object[] { _name, _version, null });
			}
		}
		return (Object[][]) _wires.toArray(new Object[_wires.size()][]);
	}

	/**
	 * Returns the bundle with that id.
	 * 
	 * @param id
	 *            bundle id.
	 * @return bundle, or null when none.
	 */
	public Bundle getBundle(long id) {
		synchronized (lock) {
			// Null when no bundle has that id, which includes uninstalled bundles.
			return (Bundle) bundles.get(Long.valueOf(id));
		}
	}

	/**
	 * Returns the packages the bundle's current revision exports.
	 * 
	 * @param bundle
	 *            exporting bundle.
	 * @return one exported package per export wire.
	 */
	public ExportedPackage[] getExportedPackages(Bundle bundle) {
		PluginBundle _b = (PluginBundle) bundle;
		Object[][] _wires = ModuleResolver.getExports(_b.getInstance().getCurrentRevision());
		ExportedPackage[] _result = new ExportedPackage[_wires.length];
		for (int i = 0; i < _wires.length; i++) {
			// The version array is null when the export header gave no version.
			_result[i] = new ExportedPackageImpl(this, _b, (String) _wires[i][0], (int[]) _wires[i][1]);
		}
		return _result;
	}

	/**
	 * Returns the bundles whose current revision imports the package from its exporter's current
	 * revision.
	 * 
	 * @param p
	 *            exported package.
	 * @return importing bundles.
	 */
	public Bundle[] getImportingBundles(ExportedPackageImpl p) {
		Module _exporter = ((PluginBundle) p.getBundleRef()).getInstance().getCurrentRevision();
		List _result = new ArrayList();
		synchronized (lock) {
			for (Iterator i = bundles.values().iterator(); i.hasNext();) {
				PluginBundle _b = (PluginBundle) i.next();
				Object[][] _wires = ModuleResolver.getImports(_b.getInstance().getCurrentRevision());
				for (int j = 0; j < _wires.length; j++) {
					// Matches the package name and the exact exporting module, so an import wired
					// to another exporter of the same package is not counted; the break lists each
					// bundle once.
					if (_wires[j][0].equals(p.getName()) && _wires[j][2] == _exporter) {
						_result.add(_b);
						break;
					}
				}
			}
		}
		return (Bundle[]) _result.toArray(new Bundle[_result.size()]);
	}

	/** Returns the framework settings. */
	public Settings getSettings() {
		return settings;
	}

	/** Returns the host context. */
	public Context getHostContext() {
		return application;
	}

	/** Returns the framework context, the host context. */
	public Context getFrameworkContext() {
		return application;
	}

	/** Returns the host context, whose package names the host's components. */
	public Context getPackageName() {
		return application;
	}

	/** Returns the host class loader. */
	public ClassLoader getHostClassLoader() {
		return hostClassLoader;
	}

	/**
	 * Logs an error.
	 * 
	 * @param message
	 *            message.
	 * @param t
	 *            cause.
	 */
	public static void logError(String message, Throwable t) {
		// All framework errors share the Zenlavia log tag.
		Log.e("Zenlavia", message, t);
	}

	/**
	 * Returns the framework's lock object.
	 * 
	 * @param f
	 *            framework.
	 * @return lock object.
	 */
	public static Object getLock(Framework f) {
		// Other classes synchronize on this same object, which guards bundles and the service
		// tables.
		return f.lock;
	}

	/**
	 * Delivers a framework event.
	 */
	@Override
	public void dispatchEvent(EventListener l, EventObject event) {
		((FrameworkListener) l).frameworkEvent((FrameworkEvent) event);
	}
}
