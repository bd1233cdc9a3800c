package org.osgi.framework;

/**
 * A reference to a registered service.
 */
public interface ServiceReference {
}
