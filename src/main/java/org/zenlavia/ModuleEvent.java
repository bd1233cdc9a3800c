/*
 * Carries a module together with the ModuleManager that raised the event; removeModule sends one
 * to the resolver hook once the module has left the map.
 */
package org.zenlavia;

import java.util.EventObject;

/**
 * A change of a module, sent by its module manager.
 */
public final class ModuleEvent extends EventObject {
	private final Module module;

	/** Creates an event for a module of a manager. */
	public ModuleEvent(ModuleManager source, Module module) {
		super(source);
		this.module = module;
	}

	/** Returns the module. */
	public Module getModule() {
		return module;
	}
}
