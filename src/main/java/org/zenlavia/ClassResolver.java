package org.zenlavia;

import java.net.URL;

/**
 * Loads classes and resources through a module's wires.
 */
public interface ClassResolver {
	/** Loads a class of a wired package; null when no wire covers it. */
	Class loadClass(Module module, String name) throws ClassNotFoundException;

	/** Finds a resource of a wired package; null when no wire covers it. */
	URL findResource(Module module, String name) throws ResourceNotFoundException;
}
