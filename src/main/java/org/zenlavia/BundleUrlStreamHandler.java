package org.zenlavia;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler that opens bundle URL connections.
 */
final class BundleUrlStreamHandler extends URLStreamHandler {
	/** Owning module manager. */
	private ModuleManager manager = null;

	/**
	 * Constructor for a bundle URL handler.
	 * 
	 * @param owner
	 *            owning module manager.
	 */
	public BundleUrlStreamHandler(ModuleManager owner) {
		this.manager = owner;
	}

	/**
	 * Opens a bundle URL connection.
	 * 
	 * @param url
	 *            URL to open.
	 * @return open connection for the URL.
	 */
	@Override
	protected final URLConnection openConnection(URL url) {
		// Opens a new connection on every call, each bound to the same module manager.
		return new BundleUrlConnection(manager, url);
	}
}
