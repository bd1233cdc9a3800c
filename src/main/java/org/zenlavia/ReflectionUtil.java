/*
 * Static helpers that resolve a class by name with Class.forName, take a field it declares itself,
 * make it accessible, and then read or write it; getStaticField passes errors to the caller, while
 * setField logs and drops them.
 */
package org.zenlavia;

import java.lang.reflect.Field;

/**
 * Reads and writes fields declared by a class given by name.
 */
final class ReflectionUtil {
	private ReflectionUtil() {
	}

	// the field the class declares; a null name is not found
	private static Field declaredField(String className, String field)
			throws ClassNotFoundException, NoSuchFieldException {
		// A null field name becomes a NoSuchFieldException naming className.null, so callers
		// handle it like any other missing field.
		if (field == null) {
			throw new NoSuchFieldException(className + ".null");
		}
		// Only the named class's own fields are searched, not inherited ones.
		Field _f = Class.forName(className).getDeclaredField(field);
		_f.setAccessible(true);
		return _f;
	}

	/**
	 * Reads a static field.
	 * 
	 * @param className
	 *            declaring class.
	 * @param field
	 *            field name.
	 * @return field value.
	 */
	static Object getStaticField(String className, String field)
			throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		return declaredField(className, field).get(null);
	}

	/**
	 * Sets a field on the target; any failure is logged and skipped.
	 * 
	 * @param className
	 *            declaring class.
	 * @param field
	 *            field name.
	 * @param target
	 *            object whose field is set.
	 * @param value
	 *            new value.
	 */
	static void setField(String className, String field, Object target, Object value) {
		try {
			declaredField(className, field).set(target, value);
		} catch (Exception _e) {
			new ExceptionWrapper(_e);
		}
	}
}
