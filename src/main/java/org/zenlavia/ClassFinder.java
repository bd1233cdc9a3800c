package org.zenlavia;

/**
 * Finds a class by name.
 */
public interface ClassFinder {

  /**
   * ClassOwnerRegistry returns null rather than throwing when no class is found.
   */
  public Class findClass(String classname);
}
