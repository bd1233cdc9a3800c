/*
 * Checked exception for a failed resolve, keeping the wire key and value. The module and
 * propagation-conflict arguments are accepted but not stored.
 */
package org.zenlavia;

/**
 * 自定义的可解析的异常
 * 
 * */
public final class ResolveException extends Exception {
	private Object key = null;
	private Object value = null;

	public ResolveException(String message, Module module, Object key,
			Object value, boolean propagationConflict) {
		super(message);
		this.key = key;
		this.value = value;
	}

	public final Object getKey() {
		return key;
	}

	public final Object getValue() {
		return value;
	}
}
