package org.zenlavia;

/**
 * Supplies classes and resources for modules.
 */
public interface ClassProvider {

  /**
   * May return null; ClassProviderChain then tries the next provider.
   */
  public Class loadClass(Module module, Class intentClass);

  /**
   * Handles a request for a resource.
   * @param module requesting module.
   * @param name resource name.
   * @return resource object
   */
  public Object getResource(Module module, String name);

  /**
   * Gates getResource in ClassProviderChain.
   */
  public boolean canHandle(String name);

}
