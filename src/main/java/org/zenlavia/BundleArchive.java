/*
 * Keeps what one bundle needs on disk and in memory: a private folder per id under the host's
 * zenlavia directory, a bundle.properties file holding status and start level, the APK's jar
 * manifest, and the APK's package info and resources. Package info and resources are read lazily
 * and cached until release. Id 0 stands for the host and takes the host's own package info and
 * resources instead of parsing an APK. Every stored value is read back through load, so a missing
 * file yields the defaults.
 */
package org.zenlavia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;

/**
 * Persistence of one bundle: its APK, manifest, package info and stored state.
 */
public final class BundleArchive {
	/** Flags for reading package info. */
	private static final int FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA;

	/** Host context. */
	private Context context = null;
	/** Bundle id. */
	private long id = 0;
	/** Location the bundle was installed from. */
	private String location = null;
	/** Path of the APK. */
	private String path = null;
	/** The archive's folder, getDir("zenlavia")/id. */
	final File dir;
	/** Cached package info. */
	private PackageInfo packageInfo = null;
	/** Cached resources. */
	private Resources resources = null;

	/**
	 * Constructor for an archive; creates its folder.
	 * 
	 * @param context
	 *            host context.
	 * @param id
	 *            bundle id; 0 is the host.
	 * @param location
	 *            install location.
	 * @param path
	 *            path of the APK.
	 */
	BundleArchive(Context context, long id, String location, String path) {
		this.context = context;
		this.id = id;
		this.location = location;
		this.path = path;
		// The folder name is the decimal id, so bundle 3 lives in zenlavia/3; mkdirs does nothing
		// when the folder already exists, and its result is not checked.
		this.dir = new File(context.getDir("zenlavia", Context.MODE_PRIVATE), String.valueOf(id));
		dir.mkdirs();
	}

	/** Returns the bundle id. */
	public long getId() {
		return id;
	}

	/** Returns the install location. */
	public String getLocation() throws Exception {
		return location;
	}

	/** Returns the path of the APK. */
	public String getPath() throws Exception {
		return path;
	}

	/** Returns the number of revisions, always 1. */
	public int getRevisionCount() throws Exception {
		return 1;
	}

	/**
	 * Returns the main attributes of the APK's META-INF/MANIFEST.MF.
	 * 
	 * @param revision
	 *            revision index.
	 * @return map of header to value; empty when the APK has no manifest.
	 */
	public Map getRevisionManifest(int revision) throws Exception {
		Map _m = new HashMap();
		// The revision argument is not used; the manifest is read straight from the APK at path on
		// every call.
		JarFile _jar = new JarFile(path);
		try {
			if (_jar.getManifest() != null) {
				Attributes _a = _jar.getManifest().getMainAttributes();
				for (Iterator i = _a.keySet().iterator(); i.hasNext();) {
					Object _k = i.next();
					// Keys are Attributes.Name objects stored by their string form, so lookups
					// such as Bundle-Activator use plain strings.
					_m.put(_k.toString(), _a.get(_k));
				}
			}
		} finally {
			// Closed even when reading fails, so the APK file is not left open.
			_jar.close();
		}
		return _m;
	}

	/** Returns the stored status, INSTALLED when none is stored. */
	public int getStatus() throws Exception {
		// With no stored status the default is the string form of Bundle.INSTALLED, 2, which
		// parses back to that constant; a non-numeric stored value throws NumberFormatException.
		return Integer.parseInt(load().getProperty("status", String.valueOf(Bundle.INSTALLED)));
	}

	/** Stores the status. */
	public void flush(int status) throws Exception {
		// Each store rewrites the whole properties file, so status and start level do not
		// overwrite each other.
		store("status", status);
	}

	/** Returns the stored start level, 1 when none is stored. */
	public int getStartLevel() throws Exception {
		return Integer.parseInt(load().getProperty("startLevel", "1"));
	}

	/** Stores the start level. */
	public void setStartLevel(int level) throws Exception {
		store("startLevel", level);
	}

	/**
	 * Returns the package info: the APK's, with its source dirs set to the path, or the host's for
	 * id 0.
	 */
	public PackageInfo getPackageInfo() throws Exception {
		if (packageInfo == null) {
			PackageManager _pm = context.getPackageManager();
			// Id 0 reads the installed host package by name instead of an archive file.
			if (id == 0) {
				packageInfo = _pm.getPackageInfo(context.getPackageName(), FLAGS);
			} else {
				PackageInfo _p = _pm.getPackageArchiveInfo(path, FLAGS);
				if (_p == null) {
					// A file the package manager cannot parse ends here, and the cache stays null,
					// so a later call tries again.
					throw new IOException("Unable to read package " + path);
				}
				// Pointing both source dirs at the APK lets resources built from this application
				// info read the plug-in's own file.
				_p.applicationInfo.sourceDir = path;
				_p.applicationInfo.publicSourceDir = path;
				packageInfo = _p;
			}
		}
		return packageInfo;
	}

	/** Returns the application info of the package info. */
	public ApplicationInfo getApplicationInfo() throws Exception {
		return getPackageInfo().applicationInfo;
	}

	/** Returns the bundle's resources; the host's for id 0. */
	public Resources getResources() throws Exception {
		if (resources == null) {
			if (id == 0) {
				resources = context.getResources();
			} else {
				// Uses the patched application info from getPackageInfo, so the resources resolve
				// against the plug-in APK.
				resources = context.getPackageManager().getResourcesForApplication(
						getApplicationInfo());
			}
		}
		return resources;
	}

	/** Returns the decoded application icon, or null when it has none. */
	public Bitmap getBundle_icon() throws Exception {
		int _icon = getApplicationInfo().icon;
		// Icon id 0 means the manifest declares no icon.
		return _icon == 0 ? null : BitmapFactory.decodeResource(getResources(), _icon);
	}

	/** Drops the cached package info and resources. */
	public void release() {
		// The next getter call reads both again from the package manager.
		packageInfo = null;
		resources = null;
	}

	/** Reads the stored properties; empty when none are stored. */
	private Properties load() throws IOException {
		Properties _p = new Properties();
		File _f = new File(dir, "bundle.properties");
		// A missing file gives empty properties, so callers fall back to their defaults.
		if (_f.exists()) {
			InputStream _in = new FileInputStream(_f);
			try {
				_p.load(_in);
			} finally {
				_in.close();
			}
		}
		return _p;
	}

	/** Stores one value with the others. */
	private void store(String key, int value) throws IOException {
		// Loads the file first, so the other stored key is kept when the file is rewritten.
		Properties _p = load();
		_p.setProperty(key, String.valueOf(value));
		OutputStream _out = new FileOutputStream(new File(dir, "bundle.properties"));
		try {
			_p.store(_out, null);
		} finally {
			_out.close();
		}
	}
}
