/*
 * Holds the plug-in bundle id that PluginClassLoader.getPluginInfo reports for a module.
 */
package org.zenlavia;

/**
 * Which plug-in a module belongs to.
 */
public final class ModuleDescriptor {
	/** Id of the plug-in's bundle. */
	public String pluginId = null;

	public ModuleDescriptor(String pluginId) {
		this.pluginId = pluginId;
	}
}
