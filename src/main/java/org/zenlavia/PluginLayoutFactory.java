/*
 * A LayoutInflater.Factory that instantiates only views defined by the bundle's own
 * PluginClassLoader, returning null for everything else so the inflater's normal path handles it.
 */
package org.zenlavia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Builds the custom views a bundle defines, so layouts find them through the bundle's loader.
 */
final class PluginLayoutFactory implements LayoutInflater.Factory {
	/** Context of the bundle whose loader defines the views. */
	private BundleContextWrapper wrapper = null;

	PluginLayoutFactory(BundleContextWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Builds a view class that the bundle's own loader defines with its (Context, AttributeSet)
	 * constructor.
	 * 
	 * @return the view, or null to let the inflater go on.
	 */
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		ClassLoader _loader = wrapper.getClassLoader();
		// Names without a dot are left to the inflater, which resolves them as platform widgets,
		// and so are contexts whose loader is not a PluginClassLoader.
		if (name.indexOf('.') < 0 || !(_loader instanceof PluginClassLoader)) {
			return null;
		}
		try {
			Class _c = _loader.loadClass(name);
			// A class supplied by the parent or a wired module is skipped, so only the bundle's
			// own views are built here.
			if (_c.getClassLoader() != _loader) {
				return null;
			}
			return (View) _c.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
		} catch (ClassNotFoundException _e) {
		} catch (Exception _e) {
			new ExceptionWrapper(_e);
		}
		return null;
	}
}
