/*
 * Wiring policy: matches tests whether an export satisfies an import, and createWire picks, among
 * the exporters of a name, the one whose export version, read through
 * ModuleResolver.getExportValue, is highest.
 */
package org.zenlavia;

/**
 * Matches exports to imports by name and version, and wires an import to the exporter with the
 * highest version.
 */
public final class ResolvePolicy implements WireFactory {
	/**
	 * True when the names are equal and the import gives no version or the export's version
	 * (int[3], null meaning 0.0.0) is at least as high.
	 */
	public boolean matches(Object exportName, Object exportVersion,
			Object importName, Object importVersion) {
		// Example: export {1,2,0} meets import {1,1,5} because 2 > 1 at the second position; an
		// export with no version meets only an import with no version or {0,0,0}.
		return exportName.equals(importName)
				&& (importVersion == null || compare(exportVersion, importVersion) >= 0);
	}

	/**
	 * Returns the exporter with the highest export version of the name (the first of equals), or
	 * null when there is none.
	 */
	@Override
	public Module createWire(Object name, Object version, Module[] exporters,
			ResolvePolicy resolvePolicy) {
		Module _best = null;
		for (int i = 0; i < exporters.length; i++) {
			// Only a strictly greater version replaces, so on a tie the earlier exporter stays; an
			// empty array returns null.
			if (_best == null
					|| compare(ModuleResolver.getExportValue(exporters[i], name),
							ModuleResolver.getExportValue(_best, name)) > 0)
				_best = exporters[i];
		}
		return _best;
	}

	// compares two int[3] versions; null counts as 0.0.0
	private static int compare(Object a, Object b) {
		int[] _a = a != null ? (int[]) a : new int[3];
		int[] _b = b != null ? (int[]) b : new int[3];
		for (int i = 0; i < 3; i++)
			if (_a[i] != _b[i])
				return _a[i] < _b[i] ? -1 : 1;
		return 0;
	}
}
