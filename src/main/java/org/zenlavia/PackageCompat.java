/*
 * Uses reflection to reach the platform package object behind a context and change what it
 * reports. install points it at a bundle's Application, ApplicationInfo, Resources and class
 * loader, and attachClassLoader changes only the loader, falling back to the host loader captured
 * at construction. getLoadedApk reads the object through two fields and attachLoadedApk writes it
 * back; the findMethod helpers search up the superclass chain.
 */
package org.zenlavia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import java.lang.reflect.Method;

import org.zenlavia.app.FrameworkFactory;

/**
 * Reaches the platform's package object (LoadedApk) of a context and points it at a bundle's
 * application, resources and class loader, or back at the host's.
 */
final class PackageCompat {
	/** The host's own class loader, put back for a null loader. */
	private ClassLoader hostClassLoader = null;

	PackageCompat(Context host) {
		this.hostClassLoader = host.getClassLoader();
	}

	/**
	 * Finds a method declared by the class or one of its superclasses.
	 * 
	 * @return method, or null when none (or the name is null).
	 */
	static Method findMethod(Class c, String name, Class[] parameterTypes) {
		if (name == null) {
			return null;
		}
		// Returns the first declared match from the class up to Object, so private superclass
		// methods are found where getMethod would miss them; interfaces are not searched.
		for (Class _c = c; _c != null; _c = _c.getSuperclass()) {
			try {
				return _c.getDeclaredMethod(name, parameterTypes);
			} catch (NoSuchMethodException _e) {
			}
		}
		return null;
	}

	/**
	 * Finds a method of the target's class or one of its superclasses.
	 * 
	 * @return method, or null when none (or the name is null).
	 */
	static Method findMethod(Object target, String name, Class... parameterTypes) {
		return findMethod(target.getClass(), name, parameterTypes);
	}

	/**
	 * Returns the package object behind the context: its base context's package-info field.
	 * 
	 * @return package object, or null when a field is not found.
	 */
	static Object getLoadedApk(Context context) {
		try {
			// Field names come from FrameworkFactory.FromJNI; the first read takes a Context out
			// of the given context, and the second reads the package object from that.
			Context _impl = new FieldAccessor<Context>(context, FrameworkFactory.FromJNI(2)).get();
			return new FieldAccessor<Object>(_impl, FrameworkFactory.FromJNI(3)).get();
		} catch (NoSuchFieldException _e) {
			// Failures go to ExceptionWrapper and the method returns null, which install and
			// attachClassLoader treat as nothing to do.
			new ExceptionWrapper(_e);
		} catch (IllegalAccessException _e) {
			new ExceptionWrapper(_e);
		}
		return null;
	}

	/**
	 * Puts the package object into the base context's package-info field.
	 */
	static void attachLoadedApk(Context base, Object loadedApk) {
		ReflectionUtil.setField(base.getClass().getName(), FrameworkFactory.FromJNI(3), base, loadedApk);
	}

	/**
	 * Points the package object at an application, its info, resources and class loader; a null
	 * loadedApk does nothing.
	 */
	final void install(Object loadedApk, Application application, ApplicationInfo info,
			Resources resources, ClassLoader loader) {
		if (loadedApk == null) {
			return;
		}
		String _class = loadedApk.getClass().getName();
		// Each field is set on its own and setField swallows failures, so one missing field still
		// leaves the others changed.
		ReflectionUtil.setField(_class, "mApplication", loadedApk, application);
		ReflectionUtil.setField(_class, "mApplicationInfo", loadedApk, info);
		ReflectionUtil.setField(_class, "mResources", loadedApk, resources);
		attachClassLoader(loadedApk, loader);
	}

	/**
	 * Sets the package object's class loader; null puts back the host's. A null loadedApk does
	 * nothing.
	 */
	final void attachClassLoader(Object loadedApk, ClassLoader loader) {
		if (loadedApk == null) {
			return;
		}
		ReflectionUtil.setField(loadedApk.getClass().getName(), "mClassLoader", loadedApk,
				loader == null ? hostClassLoader : loader);
	}
}
