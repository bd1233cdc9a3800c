/*
 * Adapts a BundleInstance to the OSGi Bundle interface, reading id, state and package info from it
 * on every call rather than keeping copies; getInstance and getBundleInstance return the same
 * object.
 */
package org.zenlavia;

import android.content.pm.PackageInfo;

import org.osgi.framework.Bundle;

/**
 * The framework's bundle: a view of one bundle instance.
 */
public final class PluginBundle implements Bundle {
	/** Stateful bundle information. */
	private BundleInstance instance = null;

	/**
	 * Constructor for a bundle.
	 * 
	 * @param instance
	 *            bundle information to wrap.
	 */
	PluginBundle(BundleInstance instance) {
		this.instance = instance;
	}

	/**
	 * Returns the wrapped bundle information.
	 * 
	 * @return bundle instance.
	 */
	public BundleInstance getInstance() {
		return instance;
	}

	/**
	 * Returns the wrapped bundle information.
	 * 
	 * @return bundle instance.
	 */
	public BundleInstance getBundleInstance() {
		return instance;
	}

	@Override
	public long getBundleId() {
		return instance.getBundleId();
	}

	@Override
	public int getState() {
		return instance.state;
	}

	/**
	 * Returns the name of the first activity in the bundle's package info.
	 * 
	 * @return activity class name, or null when the bundle declares none.
	 */
	@Override
	public String getBundleActivity() {
		PackageInfo _p = instance.getPackageInfo();
		// No package info, a null activities array or an empty one all give null instead of an
		// exception; otherwise the first declared activity wins.
		if (_p == null || _p.activities == null || _p.activities.length == 0) {
			return null;
		}
		return _p.activities[0].name;
	}
}
