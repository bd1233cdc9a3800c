package org.zenlavia;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

import dalvik.system.DexClassLoader;

/**
 * Class loader of a module: the host first, then the packages wired to other modules, then the
 * module's own code.
 */
public final class PluginClassLoader extends DexClassLoader {
	/** Module whose code this loader holds. */
	private Module module = null;

	/**
	 * Creates the loader of a module's code.
	 * 
	 * @param module
	 *            owning module (its manager's resolver hook resolves the wired packages).
	 * @param dexPath
	 *            path of the APK.
	 * @param optimizedDirectory
	 *            folder for optimized code.
	 * @param parent
	 *            host class loader.
	 */
	public PluginClassLoader(Module module, String dexPath,
			String optimizedDirectory, ClassLoader parent) {
		super(dexPath, optimizedDirectory, null, parent);
		this.module = module;
	}

	/**
	 * Returns the module whose code this loader holds.
	 */
	public Module getModule() {
		return module;
	}

	/**
	 * Returns the module's first descriptor.
	 */
	public ModuleDescriptor getPluginInfo() {
		return module.descriptors[0];
	}

	// the resolver that the module's manager keeps as its hook
	private ClassResolver resolver() {
		return (ClassResolver) module.manager.resolverHook;
	}

	/**
	 * Already loaded, then the parent, then a wired package (whose ClassNotFoundException
	 * stands), then the module's own code.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		if (c == null) {
			try {
				c = getParent().loadClass(name);
			} catch (ClassNotFoundException _e) {
			}
		}
		if (c == null)
			c = resolver().loadClass(module, name);
		if (c == null)
			c = findClass(name);
		if (resolve)
			resolveClass(c);
		return c;
	}

	/**
	 * Loads from the module's own code only; the resolver calls this on providers.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		synchronized (this) {
			// a class already defined here is handed out again rather than defined twice
			Class c = findLoadedClass(name);
			return c != null ? c : super.findClass(name);
		}
	}

	/**
	 * Returns the module's own entry as a bundle://&lt;module id&gt;/&lt;name&gt; URL, or null.
	 */
	@Override
	protected URL findResource(String name) {
		String _entry = name.startsWith("/") ? name.substring(1) : name;
		// Each call reopens the first config's archive only to test that the entry exists;
		// try-with-resources closes it, and an unreadable archive counts as not found.
		try (ZipFile _zip = new ZipFile(module.configs[0].path)) {
			if (_zip.getEntry(_entry) == null)
				return null;
		} catch (java.io.IOException _e) {
			return null;
		}
		try {
			return new URL("bundle", module.id, -1, "/" + _entry, module.manager.urlHandler);
		} catch (MalformedURLException _e) {
			return null;
		}
	}

	/**
	 * The parent, then a wired package (a ResourceNotFoundException there means null), then the
	 * module's own entry.
	 */
	@Override
	public URL getResource(String name) {
		// Unlike loadClass, a failed wired lookup ends the search with null instead of falling
		// back to the module's own entry.
		URL url = getParent().getResource(name);
		if (url == null) {
			try {
				url = resolver().findResource(module, name);
			} catch (ResourceNotFoundException _e) {
				return null;
			}
		}
		if (url == null)
			url = findResource(name);
		return url;
	}
}
