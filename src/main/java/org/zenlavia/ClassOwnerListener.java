/*
 * Keeps a ClassOwnerRegistry's class-to-bundle map in step with bundle events: an UNINSTALLED
 * event drops every class whose stored owner id equals the event bundle's id, and an INSTALLED
 * event records the bundle's activity class under its decimal id.
 */
package org.zenlavia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

final class ClassOwnerListener implements SynchronousBundleListener {

  private ClassOwnerRegistry classRegistry;

  ClassOwnerListener(ClassOwnerRegistry registry) {
    this.classRegistry = registry;
  }

  @Override
  public final void bundleChanged(BundleEvent event) {
    // Unregister classes of uninstalled bundles.
    if (BundleEvent.UNINSTALLED == event.getType()) {
      // Matches are collected first and removed afterwards, because removing from the map while
      // iterating its key set would throw ConcurrentModificationException.
      List toRemove = new ArrayList();
      for (Iterator iter = classRegistry.classOwners.keySet().iterator(); iter.hasNext();) {
        String className = (String) iter.next();
        String bundleId = (String) classRegistry.classOwners.get(className);
        if (event.getBundle().getBundleId() == Long.parseLong(bundleId)) {
          toRemove.add(className);
        }
      }
      for (int i = 0; i < toRemove.size(); i++) {
        classRegistry.classOwners.remove(toRemove.get(i));
      }
    }
    // Register the activity class of installed bundles.
    else if (BundleEvent.INSTALLED == event.getType()) {

      Bundle b = event.getBundle();

      String activityString = b.getBundleActivity();

      // If another bundle already owns this class name, registerClassOwner keeps the first owner
      // and returns false.
      if (activityString != null) {
        classRegistry.registerClassOwner(Long.toString(event.getBundle()
            .getBundleId()), b.getBundleActivity());
      }
      return;
    }
  }

}
