/*
 * Serves bundle URLs by reading a zip entry from a module's APK: the URL host names the module and
 * the path names the entry. The APK stays open as long as the returned stream.
 */
package org.zenlavia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Connection to a bundle://&lt;module id&gt;/&lt;entry&gt; URL: reads the entry from the module's APK.
 */
final class BundleUrlConnection extends URLConnection {
	/** Manager that knows the modules. */
	private ModuleManager manager = null;

	BundleUrlConnection(ModuleManager manager, URL url) {
		super(url);
		this.manager = manager;
	}

	@Override
	public void connect() {
		// There is nothing to open ahead; all the work happens in getInputStream.
		connected = true;
	}

	/**
	 * Opens the entry named by the URL's path in the APK of the module named by its host.
	 * 
	 * @throws IOException
	 *             when the module or the entry is missing.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		Module _module = manager.getModule(url.getHost());
		// Modules without configs, such as the system module 0, have no APK to read.
		if (_module == null || _module.configs == null)
			throw new IOException("No module " + url.getHost());
		final ZipFile _zip = new ZipFile(_module.configs[0].path);
		ZipEntry _entry = _zip.getEntry(url.getPath().substring(1));
		if (_entry == null) {
			_zip.close();
			throw new IOException("No entry " + url);
		}
		// closing the stream closes the APK
		return new FilterInputStream(_zip.getInputStream(_entry)) {
			@Override
			public void close() throws IOException {
				// Closing the ZipFile also closes the entry stream it handed out.
				_zip.close();
			}
		};
	}
}
