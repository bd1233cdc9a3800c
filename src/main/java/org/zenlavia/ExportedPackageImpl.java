package org.zenlavia;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Framework-specific version of an exported package.
 */
final class ExportedPackageImpl implements ExportedPackage {
  /** Host framework. */
  private Framework host = null;
  /** Bundle supplying the package. */
  private PluginBundle exportingBundle = null;
  /** Package represented. */
  private String packageName = null;
  /** Specifications for this package. */
  private int[] version = null;

  // CACHES
  /** Rendered description. */
  private String description = null;
  /** Rendered specification version. */
  private String specificationVersion = null;

  /**
   * Constructor for exported package.
   * 
   * @param host
   *            our host framework.
   * @param b
   *            exporting bundle.
   * @param pkgName
   *            name of exported package.
   * @param versionInfo
   *            specifications for this version, if any.
   */
  public ExportedPackageImpl(Framework host, PluginBundle b, String pkgName, int[] versionInfo) {
    this.host = host;
    this.exportingBundle = b;
    this.packageName = pkgName;
    this.version = versionInfo;
  }

  /**
   * Reveals reference form of the bundle for comparison purposes.
   * 
   * @return bundle reference.
   */
  protected final Bundle getBundleRef() {
    // Unlike getExportingBundle, this returns the bundle even while removal is pending.
    return exportingBundle;
  }

  /*
   * @see org.osgi.service.packageadmin.ExportedPackage#getExportingBundle()
   */
  public final Bundle getExportingBundle() {
    // While removal is pending this returns null, and so does getImportingBundles.
    return exportingBundle.getInstance().removalPending ? null : exportingBundle;
  }

  /*
   * @see org.osgi.service.packageadmin.ExportedPackage#getImportingBundles()
   */
  public final Bundle[] getImportingBundles() {
    return exportingBundle.getInstance().removalPending ? null : host.getImportingBundles(this);
  }

  /*
   * @see org.osgi.service.packageadmin.ExportedPackage#getName()
   */
  @Override
  public final String getName() {
    return packageName;
  }

  /*
   * @see org.osgi.service.packageadmin.ExportedPackage#getSpecificationVersion()
   */
  public final String getSpecificationVersion() {
    // Computed once and cached, so version must not change after the first call.
    if (specificationVersion == null) {
      if (version == null) {
        specificationVersion = "0.0.0";
      } else {
        // A non-null version needs at least three elements: {1, 2, 3} gives "1.2.3", and a shorter
        // array throws.
        specificationVersion = version[0] + "." + version[1] + "." + version[2];
      }
    }
    return specificationVersion;
  }

  /*
   * @see org.osgi.service.packageadmin.ExportedPackage#isRemovalPending()
   */
  public final boolean isRemovalPending() {
    return exportingBundle.getInstance().removalPending;
  }

  /**
   * Renders the exported package as a package specification.
   */
  @Override
  public final String toString() {
    if (description == null) {
      // Example: "org.example; specification-version=1.2.3".
      description = packageName + "; specification-version=" + getSpecificationVersion();
    }
    return description;
  }
}
