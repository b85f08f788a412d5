package com.meldetec.library.extensions;

import java.util.HashMap;

/**
 * Keys are lower-cased on both put and get. They must be Strings, and a null key throws
 * NullPointerException.
 */
public class CaseInsensitiveMap<T> extends HashMap {
	public CaseInsensitiveMap() {
		super();
	}

	public CaseInsensitiveMap(int initialCapacity) {
		super(initialCapacity);
	}

	public CaseInsensitiveMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@SuppressWarnings("unchecked")
	public T putIgnoreCase(String key, T value) {
		return (T)super.put(key.toLowerCase(), value);
	}

	@SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
	@Override public T get(Object key) {
		return (T)super.get(((String)key).toLowerCase());
	}

	@SuppressWarnings("unchecked")
	@Override public Object put(Object key, Object value) {
		return putIgnoreCase((String) key, (T) value);
	}
}
