/*
 * Wraps a module's PluginClassLoader as its parent, so lookups are delegated to it, while still
 * handing out the wrapped loader to callers that need the module behind a plain ClassLoader.
 */
package org.zenlavia;

/**
 * A class loader standing for a module's PluginClassLoader, which it has as its parent.
 */
final class ModuleClassLoader extends ClassLoader {
	/** The module's loader. */
	private PluginClassLoader pluginClassLoader = null;

	ModuleClassLoader(PluginClassLoader pluginClassLoader) {
		super(pluginClassLoader);
		this.pluginClassLoader = pluginClassLoader;
	}

	/**
	 * Returns the module's loader.
	 */
	public PluginClassLoader getPluginClassLoader() {
		return pluginClassLoader;
	}
}
