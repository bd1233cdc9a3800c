/*
 * Exposes the "Export-Package" header name through a static getter.
 */
package org.zenlavia;

public final class ManifestKeys extends ManifestEntry {

	private static String exportPackageHeader = "Export-Package";

	public static String getExportPackageHeader() {
		return exportPackageHeader;
	}
}
