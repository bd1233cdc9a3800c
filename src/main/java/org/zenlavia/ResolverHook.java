package org.zenlavia;

/**
 * Told by the module manager when modules change.
 */
public interface ResolverHook {
	/** Marks the module invalid and unwires it. */
	void invalidateModule(ModuleEvent event);

	/** Sets the manager whose modules are resolved. */
	void setModuleManager(ModuleManager moduleManager);

	/** Invalidates the module and refreshes its importers. */
	void refreshDependents(ModuleEvent event);

	/** Refreshes the module's importers. */
	void refreshImporters(ModuleEvent event);
}
