/*
 * Pairs the archive path with the optimized-code folder that Module.getClassLoader passes to
 * PluginClassLoader; only a module's first config is used there.
 */
package org.zenlavia;

/**
 * Where a module's code is.
 */
public final class ModuleConfig {
	/** Path of the code archive. */
	public String path = null;
	/** Folder for optimized code. */
	public String optimizedDirectory = null;

	public ModuleConfig(String path, String optimizedDirectory) {
		this.path = path;
		this.optimizedDirectory = optimizedDirectory;
	}
}
