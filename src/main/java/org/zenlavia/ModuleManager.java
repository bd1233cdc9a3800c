package org.zenlavia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the modules by id and tells the resolver hook when one is removed.
 */
public final class ModuleManager {
	/** Modules by id, in the order they were added. */
	private Map modules = new LinkedHashMap();
	/** Resolver told of removed modules; also resolves the modules' classes. */
	ResolverHook resolverHook = null;
	/** Handler of the modules' bundle:// URLs. */
	final BundleUrlStreamHandler urlHandler = new BundleUrlStreamHandler(this);

	/**
	 * Returns a snapshot of all modules.
	 */
	public synchronized Module[] getModules() {
		return (Module[]) modules.values().toArray(new Module[modules.size()]);
	}

	/**
	 * Returns the module with this id, or null when none.
	 */
	public synchronized Module getModule(String id) {
		return (Module) modules.get(id);
	}

	/**
	 * Adds a module under its id.
	 */
	public synchronized void addModule(Module module) {
		modules.put(module.id, module);
	}

	/**
	 * Removes a module, then lets the resolver hook refresh the modules depending on it.
	 */
	public void removeModule(Module module) {
		synchronized (this) {
			modules.remove(module.id);
		}
		// The hook runs outside the lock, so it can call back into getModule or getModules; if no
		// hook was set, this throws NullPointerException after the module is already gone.
		resolverHook.refreshDependents(new ModuleEvent(this, module));
	}

	/**
	 * Sets the resolver hook.
	 */
	public void setResolverHook(ResolverHook hook) {
		this.resolverHook = hook;
	}

	/**
	 * Gives the module a fresh copy of the attribute table, unwired and invalid, and its new
	 * configs and descriptors.
	 */
	public synchronized void updateModule(Module module, Object[][] attributes,
			ModuleConfig[] configs, ModuleDescriptor[] descriptors) {
		Object[][] _table = new Object[attributes.length][];
		for (int i = 0; i < attributes.length; i++) {
			Object _value = attributes[i][1];
			// Example: {"valid", TRUE} becomes {"valid", FALSE}, and an imports row {{"a", v, m}}
			// becomes {{"a", v, null}}; other rows keep their values in fresh row arrays, so the
			// caller's rows stay untouched.
			if ("valid".equals(attributes[i][0])) {
				_value = Boolean.FALSE;
			} else if ("imports".equals(attributes[i][0]) || "exports".equals(attributes[i][0])) {
				// each wire {name, version, provider} again, with no provider
				Object[][] _wires = (Object[][]) _value;
				Object[][] _copy = new Object[_wires.length][];
				for (int j = 0; j < _wires.length; j++)
					_copy[j] = new Object[] { _wires[j][0], _wires[j][1], null };
				_value = _copy;
			}
			_table[i] = new Object[] { attributes[i][0], _value };
		}
		module.rawImports = attributes;
		module.attributes = _table;
		module.configs = configs;
		module.descriptors = descriptors;
	}
}
