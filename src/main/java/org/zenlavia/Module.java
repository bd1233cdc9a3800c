/*
 * Describes one bundle revision to the resolver: a mutable table of {key, value} rows, the code
 * location in configs and the owning plug-in in descriptors. The resolver and
 * ModuleManager.updateModule change the table in place or replace it, while getClassLoader lazily
 * builds a single PluginClassLoader from the first config, using the constructor's parent as its
 * parent.
 */
package org.zenlavia;

/**
 * One revision of a bundle for the resolver: its wiring attributes and where its code is.
 */
public final class Module {
	/** Module id, "&lt;bundleId&gt;.0". */
	public String id = null;
	/** Id of the owning bundle; null for a temporary module. */
	public String bundleId = null;
	/** Where the module's code is; null for a module with no code. */
	public ModuleConfig[] configs = null;
	/** Which plug-in the module belongs to. */
	public ModuleDescriptor[] descriptors = null;
	/** Owning module manager. */
	ModuleManager manager = null;
	/** Parent of the module's class loader. */
	private ClassLoader parent = null;
	/** Attribute table of {key, value} pairs. */
	Object[][] attributes = null;
	/** The table as given to the constructor or the last update. */
	Object[][] rawImports = null;
	/** Class loader, built on first use. */
	private PluginClassLoader classLoader = null;

	/**
	 * Creates a module; the class manager is not kept, as the module's loader does not use it.
	 */
	public Module(String bundleId, ClassLoader parent, ModuleManager manager,
			ClassProviderChain classManager, String id, Object[][] attributes,
			ModuleConfig[] configs, ModuleDescriptor[] descriptors) {
		this.bundleId = bundleId;
		this.parent = parent;
		this.manager = manager;
		this.id = id;
		// The live table is the given one, so wiring fills the caller's wires.
		this.attributes = attributes;
		this.rawImports = attributes;
		this.configs = configs;
		this.descriptors = descriptors;
	}

	/**
	 * Returns the value of an attribute, or null when the table has none.
	 */
	public Object getAttribute(String key) {
		// Linear scan that returns the first row whose key matches; a row with a null key throws
		// NullPointerException, since equals is called on it.
		Object[][] _table = attributes;
		for (int i = 0; i < _table.length; i++)
			if (_table[i][0].equals(key))
				return _table[i][1];
		return null;
	}

	/**
	 * Sets the value of an attribute, adding it to the table when missing.
	 */
	public void setAttribute(String key, Object value) {
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i][0].equals(key)) {
				attributes[i][1] = value;
				return;
			}
		}
		// A new key grows the table by one row in a fresh array, e.g. three rows become four with
		// {key, value} last; rawImports still points at the old array, so getRawImports does not
		// show the addition.
		Object[][] _table = new Object[attributes.length + 1][];
		System.arraycopy(attributes, 0, _table, 0, attributes.length);
		_table[attributes.length] = new Object[] { key, value };
		attributes = _table;
	}

	/**
	 * Returns the attribute table as given to the constructor or the last update.
	 */
	public Object[][] getRawImports() {
		return rawImports;
	}

	/**
	 * Returns the module's class loader, built once from the first config; null for a module
	 * with no code.
	 */
	public synchronized PluginClassLoader getClassLoader() {
		// Built once and kept even if updateModule later swaps configs; with null or empty configs
		// it returns null on every call.
		if (classLoader == null && configs != null && configs.length > 0)
			classLoader = new PluginClassLoader(this, configs[0].path,
					configs[0].optimizedDirectory, parent);
		return classLoader;
	}
}
