package com.meldetec.library.extensions;

import java.util.HashMap;

/**
 * Keys are lower-cased on both put and get. They must be Strings, and a null key throws
 * NullPointerException.
 */
public class CaseInsensitiveMap<T> extends HashMap<String, T> {
	public CaseInsensitiveMap() {
		super();
	}

	public CaseInsensitiveMap(int initialCapacity) {
		super(initialCapacity);
	}

	public CaseInsensitiveMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public T putIgnoreCase(String key, T value) {
		return super.put(key.toLowerCase(), value);
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	@Override public T get(Object key) {
		return super.get(((String)key).toLowerCase());
	}

	@Override public T put(String key, T value) {
		return putIgnoreCase(key, value);
	}
}
