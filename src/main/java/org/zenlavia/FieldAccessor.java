/*
 * Reads a named field by reflection, starting at the target's runtime class and climbing through
 * its superclasses until a declared field matches the name.
 */
package org.zenlavia;

import java.lang.reflect.Field;

/**
 * Reads one field of an object by name, looking through the declared fields of its class and
 * its superclasses.
 */
final class FieldAccessor<T> {
	/** Object whose field is read. */
	private Object target = null;
	/** Field name; null is a name that is never found. */
	private String name = null;

	FieldAccessor(Object target, String name) {
		this.target = target;
		this.name = name;
	}

	/**
	 * Returns the field's value.
	 * 
	 * @return field value.
	 * @throws NoSuchFieldException
	 *             when the target or the name is null, or no class declares the field.
	 * @throws IllegalAccessException
	 *             when the field cannot be read.
	 */
	@SuppressWarnings("unchecked")
	final T get() throws NoSuchFieldException, IllegalAccessException {
		if (target != null && name != null) {
			// The most derived declaration wins, so a subclass field hides a superclass field of
			// the same name.
			for (Class _c = target.getClass(); _c != null; _c = _c.getSuperclass()) {
				Field[] _fields = _c.getDeclaredFields();
				for (int i = 0; i < _fields.length; i++) {
					if (name.equals(_fields[i].getName())) {
						// Lifts the access checks so that private fields can be read.
						_fields[i].setAccessible(true);
						return (T) _fields[i].get(target);
					}
				}
			}
		}
		// A null target or null name ends here too, so every miss gives the same exception type.
		throw new NoSuchFieldException(name);
	}
}
