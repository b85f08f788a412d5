/*
 * Keeps a string-keyed HashMap whose overridden put, get, containsKey, remove, getOrDefault and
 * putAll lowercase the key first, so "Id" and "ID" address one entry and stored keys come back
 * lowercase when iterated.
 */
package com.meldetec.library.extensions;

import java.util.HashMap;
import java.util.Map;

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
		// The cast means a non-String key throws ClassCastException and a null key throws
		// NullPointerException instead of returning null; the same holds for containsKey, remove
		// and getOrDefault.
		return super.get(((String)key).toLowerCase());
	}

	@Override public T put(String key, T value) {
		return putIgnoreCase(key, value);
	}

	@Override public boolean containsKey(Object key) {
		return super.containsKey(((String)key).toLowerCase());
	}

	@Override public T remove(Object key) {
		return super.remove(((String)key).toLowerCase());
	}

	@Override public T getOrDefault(Object key, T defaultValue) {
		return super.getOrDefault(((String)key).toLowerCase(), defaultValue);
	}

	/**
	 * Each entry goes through putIgnoreCase, so source keys that differ only in case collapse to
	 * one entry, the last one iterated winning.
	 */
	@Override public void putAll(Map<? extends String, ? extends T> m) {
		for (Map.Entry<? extends String, ? extends T> e : m.entrySet())
			putIgnoreCase(e.getKey(), e.getValue());
	}
}
