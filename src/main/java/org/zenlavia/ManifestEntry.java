/*
 * Accumulates name/value attribute pairs in insertion order; a repeated name keeps its first
 * position but takes the latest value, since LinkedHashMap does not reorder on re-insert.
 */
package org.zenlavia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the attributes of manifest elements in the order they are read.
 */
public class ManifestEntry {
	/** Set when parsing has reached its end. */
	protected boolean finished = false;

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/** Adds an attribute. */
	public final void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/** Returns the attributes read. */
	public final Map<String, String> getAttributes() {
		return attributes;
	}
}
