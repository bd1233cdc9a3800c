/*
 * Tries each held provider in list order: loadClass returns the first non-null class, while
 * getResource hands the request only to the first provider whose canHandle accepts the name.
 */
package org.zenlavia;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegates to a list of class providers in order.
 */
public final class ClassProviderChain implements ClassProvider {

	/**
	 * List order sets priority; with an empty list both lookups return null.
	 */
	List<ClassProvider> providers = new ArrayList<ClassProvider>();
	/**
	 * @see org.zenlavia.ClassProvider#loadClass(org.zenlavia.Module, java.lang.Class)
	 */
	@Override
	public final Class loadClass(Module module, Class intentClass) {
		for (int i=0; i< providers.size(); i++){
			ClassProvider cp = providers.get(i);
			Class c = cp.loadClass(module, intentClass);
			if (c!=null){
				return c;
			}
		}
		return null;
	}

	/**
	 * @see org.zenlavia.ClassProvider#getResource(org.zenlavia.Module, java.lang.String)
	 */
	@Override
	public final Object getResource(Module module, String name) {
		for (int i=0; i< providers.size(); i++){
			ClassProvider cp = providers.get(i);
			if (cp.canHandle(name)){
				// The result is returned even when null, so later providers are never asked.
				return cp.getResource(module, name);
			}
		}
		return null;
	}

	@Override
	public final boolean canHandle(String name) {
		return true;
	}
}
