package org.zenlavia;

/**
 * Holder for bundle services.
 */
final class ServiceHolder {
	/** Service priority. */
	public int priority = 0;
	/** Service instance. */
	public Object service = null;
}
