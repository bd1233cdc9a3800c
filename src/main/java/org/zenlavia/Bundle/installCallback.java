package org.zenlavia.Bundle;

import org.osgi.framework.Bundle;

/**
 * Told the result of an install.
 */
public interface installCallback {
	/** Receives the installed bundle, or null when the install failed. */
	void callback(Bundle bundle);
}
