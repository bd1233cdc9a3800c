package org.zenlavia;

import java.util.HashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Maps class names to the ids of the bundles that registered them and loads those classes on request.
 */
public final class ClassOwnerRegistry implements ClassFinder, BundleActivator {
  /** Service registration. */
  private ServiceRegistration registration = null;

  /**
   * Class name to bundle id as a decimal string. It is package-visible so ClassOwnerListener can
   * prune it.
   */
  HashMap classOwners = new HashMap();

  private Framework framework = null;
  
  public ClassOwnerRegistry(Framework host) {
    this.framework = host;
  }
  /**
   * Registers a class owner.
   * 
   * @param bundleId
   *          assigned bundle id.
   * @param className
   *          class to register.
   * @return <code>true</code> if the class was adopted.
   */
  public final boolean registerClassOwner(String bundleId, String className) {
    // The first registration wins. A later bundle cannot take over a class name, even once
    // uninstalled entries are pruned.
    if (classOwners.containsKey(className)) {
      return false;
    }
    classOwners.put(className, bundleId);
    return true;
  }

  @Override
  public final Class findClass(String intentClass) {
    if (classOwners.containsKey(intentClass)) {
      // Throws NumberFormatException if a non-numeric id was registered.
      long id = Long.parseLong((String) classOwners.get(intentClass));
      PluginBundle bi = (PluginBundle) framework.getBundle(id);

      // The owning bundle may no longer exist.
      if (bi == null) {
        return null;
      }
      try {
        ClassLoader cl = bi.getInstance().getCurrentRevision()
            .getClassLoader();

        // Loads through the owning bundle's current revision, so a newer revision replaces older
        // classes.
        return cl.loadClass(intentClass);
      } catch (ClassNotFoundException _e) {
      }
    }
    return null;
  }

  @Override
  public final void start(BundleContext context) {
    registration = context.registerService(ClassFinder.class.getName(), this,
        null);
    context.addBundleListener(new ClassOwnerListener(this));
  }

  @Override
  public final void stop(BundleContext context) {
    registration.unregister();
  }
}
