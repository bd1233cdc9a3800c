package org.zenlavia;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * A vessel for all stateful bundle information.
 */
public class BundleInstance {
	/** Persistence for this bundle. */
	BundleArchive archive = null;
	/** Revisions of this bundle; the last one is the current revision. */
	Module[] revisions = null;
	/** Identifies a bundle's runtime state. */
	public int state = 0;
	/** Bundle activator. May be <code>null</code>. */
	BundleActivator activator = null;
	/** A bundle's context. */
	public BundleContext bundleContext = null;
	/** Cached context wrapper for the bundle. */
	protected BundleContextWrapper contextWrapper = null;
	/** Cached application object. */
	private Application application = null;
	/** Set while the bundle is pending removal. */
	boolean removalPending = false;
	/** Activities owned by this bundle. */
	List activities = null;
	/** Service entries keyed by service reference. */
	Map serviceEntries = null;
	/** Layout inflater factory for the bundle. */
	public LayoutInflater.Factory layoutFactory = null;

	/**
	 * Constructor for wrapper class.
	 * 
	 * @param archive
	 *            attached bundle archive.
	 * @param module
	 *            module for current revision.
	 */
	protected BundleInstance(BundleArchive archive, Module module) {
		// A null module leaves no revisions, and getCurrentRevision then throws
		// ArrayIndexOutOfBoundsException, so callers must add a revision before using it.
		this.archive = archive;
		this.revisions = module == null ? new Module[0]
				: new Module[] { module };
		this.state = Bundle.INSTALLED;
		this.removalPending = false;
		this.activator = null;
		this.bundleContext = null;
		this.activities = new ArrayList();
		this.serviceEntries = new HashMap();
	}

	/**
	 * Parses a bundle id from a string, ignoring everything from the first dot on.
	 * 
	 * @param s
	 *            id string.
	 * @return parsed bundle id, or -1 if it is not a number.
	 */
	public static long parseId(String s) {
		// Stays -1 when parsing fails, so an input of "-1" cannot be told apart from a failure.
		long id = -1;
		try {
			// Everything from the first dot on is cut off: "12.3" gives 12 and "7" gives 7. An
			// empty or non-numeric prefix such as ".5" or "abc" gives -1.
			if (s.indexOf('.') >= 0) {
				s = s.substring(0, s.indexOf('.'));
			}
			id = Long.parseLong(s);
		} catch (NumberFormatException e) {
		}
		return id;
	}

	/** Releases the archive and drops the cached context wrapper. */
	public final void releaseContext() {
		this.archive.release();
		// Dropping the wrapper makes the next getContextWrapper call rebuild it from fresh package
		// info, loader and resources.
		contextWrapper = null;
	}

	/**
	 * Attempts to read the application info.
	 * 
	 * @return application info.
	 */
	public final ApplicationInfo getApplicationInfo() {
		ApplicationInfo _info = null;
		try {
			_info = archive.getApplicationInfo();
		} catch (Exception _e) {
			Framework.logError("Unable to read ApplicationInfo", _e);
		}
		return _info;
	}

	/**
	 * Reads an existing archive status.
	 * 
	 * @return archive status, or INSTALLED if it could not be read.
	 */
	public final int getArchiveStatus() {
		// INSTALLED is the value returned when the archive cannot be read.
		int _s = Bundle.INSTALLED;
		try {
			_s = archive.getStatus();
		} catch (Exception _e) {
			Framework.logError("Error reading bundle archive.", _e);
		}
		return _s;
	}

	/**
	 * Returns the current (last) revision.
	 * 
	 * @return current revision.
	 */
	public final Module getCurrentRevision() {
		return revisions[revisions.length - 1];
	}

	/**
	 * Retrieves the currently-registered bundle application.
	 * 
	 * @return registered application.
	 */
	public final Application getApplication() {
		return application;
	}

	/**
	 * Retrieves the manifest of the current revision.
	 * 
	 * @return manifest map, or null if it could not be read.
	 */
	public final Map getManifestMap() {
		Map _m = null;
		try {
			// The index is the last archive revision. Any error is swallowed without logging, and
			// the method returns null.
			_m = archive.getRevisionManifest(archive.getRevisionCount() - 1);
		} catch (Exception _e) {
		}
		return _m;
	}

	/** Attempts to flush archive bits. */
	public final void flushArchive() {
		try {
			archive.flush(Bundle.INSTALLED);
		} catch (Exception _e) {
			Framework.logError("Error writing to bundle archive.", _e);
		}
	}

	/**
	 * Returns the cached context wrapper, creating it on first use.
	 * 
	 * @return usable bundle context wrapper.
	 */
	public BundleContextWrapper getContextWrapper() {
		// Built once and cached. It captures the class loader of the revision that is current at
		// that moment. A later addRevision does not reach the cached wrapper until releaseContext
		// clears it.
		if (contextWrapper == null) {
			contextWrapper = new BundleContextWrapper(
					HostApplication.getInstance().getContext(), getPackageInfo(), archive,
					getCurrentRevision().getClassLoader(), getResources());
		}
		return contextWrapper;
	}

	/**
	 * Returns the bundle's current count of managed activities.
	 * 
	 * @return count of activities.
	 */
	public final int getActivityCount() {
		return activities.size();
	}

	/**
	 * Returns an iterator of all service keys.
	 * 
	 * @return iterator of all service keys.
	 */
	public final Iterator getServiceReferences() {
		// This iterates the live key set. Calling removeServiceEntry during the iteration throws
		// ConcurrentModificationException.
		return serviceEntries.keySet().iterator();
	}

	/**
	 * Returns a service entry given the key.
	 * 
	 * @param ref
	 *            reference key.
	 */
	public final ServiceHolder getServiceEntry(ServiceReference ref) {
		return (ServiceHolder) serviceEntries.get(ref);
	}

	/**
	 * Sets the bundle's registered application.
	 * 
	 * @param app
	 *            application to associate.
	 */
	public final void setApplication(Application app) {
		this.application = app;
	}

	/**
	 * Tests for a current a bundle revision.
	 * 
	 * @param module
	 *            module.
	 * @return <code>true</code> if the revision exists.
	 */
	public final boolean hasRevision(Module module) {
		boolean _found = false;
		for (int i = 0; i < revisions.length; i++) {
			// Compares by identity, not equals.
			if (revisions[i] == module) {
				_found = true;
				break;
			}
		}
		return _found;
	}

	/**
	 * Adds another revision to the stack.
	 * 
	 * @param module
	 *            module.
	 */
	public final void addRevision(Module module) {
		// Copies into a new array one slot longer. The added module becomes the current revision.
		// Duplicates are not checked.
		Module[] _n = new Module[revisions.length + 1];
		System.arraycopy(revisions, 0, _n, 0, revisions.length);
		_n[revisions.length] = module;
		revisions = _n;
	}

	/**
	 * Removes an entry from the service table.
	 * 
	 * @param ref
	 *            service key to remove.
	 */
	public final void removeServiceEntry(ServiceReference ref) {
		serviceEntries.remove(ref);
	}

	/**
	 * Returns the bundle id associated with the bundle.
	 * 
	 * @return bundle id.
	 */
	public final long getBundleId() {
		return archive.getId();
	}

	/**
	 * Returns the bundle's preferred display icon.
	 * 
	 * @return bundle icon, or null if not set.
	 */
	public final Bitmap getBundle_icon() {
		Bitmap _b = null;
		try {
			_b = archive.getBundle_icon();
		} catch (Exception _e) {
			Framework.logError("Unable to read bundle icon.", _e);
			_b = null;
		}
		return _b;
	}

	/**
	 * Returns the location string for this bundle.
	 * 
	 * @return location string.
	 */
	public final String getLocation() {
		String _loc = null;
		try {
			_loc = archive.getLocation();
		} catch (Exception _e) {
			Framework.logError("Unable to read location.", _e);
		}
		return _loc;
	}

	/**
	 * Returns PackageInfo setup for the bundle context.
	 * 
	 * @return package info for the bundle.
	 */
	public PackageInfo getPackageInfo() {
		PackageInfo _p = null;
		try {
			_p = archive.getPackageInfo();
		} catch (Exception _e) {
			Framework.logError("Unable to read PackageInfo", _e);
		}
		return _p;
	}

	/**
	 * Returns a current file system path for this bundle.
	 * 
	 * @return path to bundle, or null if it could not be read.
	 */
	public final String getPath() {
		String _p = null;
		try {
			_p = archive.getPath();
		} catch (Exception _e) {
		}
		return _p;
	}

	/**
	 * Returns a resources object for the bundle.
	 * 
	 * @return resources object.
	 */
	public final Resources getResources() {
		Resources _r = null;
		try {
			_r = archive.getResources();
		} catch (Exception _e) {
			Framework.logError("Unable to read Resources", _e);
		}
		return _r;
	}

	/**
	 * Reads a bundle's start level.
	 * 
	 * @param defaultLevel
	 *            level to use if no existing level.
	 * @return existing level or specified default level.
	 */
	public final int readStartLevel(int defaultLevel) {
		// The default is returned only when reading the archive throws, not when a stored level is
		// absent.
		int _l = defaultLevel;
		try {
			_l = archive.getStartLevel();
		} catch (Exception _e) {
			Framework.logError("Unable to read start level.", _e);
		}
		return _l;
	}

	/**
	 * Attempt to return an indexed activity.
	 * 
	 * @param index
	 *            index.
	 * @return activity reference, or null if not found.
	 */
	public final ActivityRef getActivity(int index) {
		ActivityRef ref = null;
		try {
			// An out-of-range index yields null instead of throwing. A wrong element type still
			// throws ClassCastException.
			ref = (ActivityRef) activities.get(index);
		} catch (IndexOutOfBoundsException _e) {
		}
		return ref;
	}

	/**
	 * Attempts to write a new start level to the archive.
	 * 
	 * @param level
	 *            level to set.
	 */
	public final void setStartLevel(int level) {
		try {
			archive.setStartLevel(level);
		} catch (Exception _e) {
			Framework.logError("Error writing to bundle archive.", _e);
		}
	}
}
