package org.osgi.service.packageadmin;

import org.osgi.framework.Bundle;

/**
 * A package exported by a bundle.
 */
public interface ExportedPackage {
	/** Returns the package name. */
	String getName();

	/** Returns the exporting bundle, or null once removal is pending. */
	Bundle getExportingBundle();

	/** Returns the bundles importing the package, or null once removal is pending. */
	Bundle[] getImportingBundles();

	/** Returns the version as "major.minor.micro". */
	String getSpecificationVersion();

	/** Tells whether the package is pending removal. */
	boolean isRemovalPending();
}
