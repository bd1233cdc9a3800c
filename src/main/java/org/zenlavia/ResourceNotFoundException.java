/*
 * Checked exception whose message is the name of the resource that was not found.
 */
package org.zenlavia;

/**
 * A resource that a wire names was not found at its provider.
 */
public final class ResourceNotFoundException extends Exception {
	/** Creates the exception for a resource name. */
	public ResourceNotFoundException(String name) {
		super(name);
	}
}
