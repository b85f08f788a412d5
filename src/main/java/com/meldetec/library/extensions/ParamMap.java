/*
 * Case-insensitive string map used as a parameter bag: built from a URI's query or from a flat
 * key/value array, read back with typed getters that fall back to a default when the key is
 * absent, and flattened again by toArray.
 */
package com.meldetec.library.extensions;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ParamMap extends CaseInsensitiveMap<String> {

	public ParamMap() {
		super();
	}

	public ParamMap(int initialCapacity) {
		super(initialCapacity);
	}

	public ParamMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	static public ParamMap fromUri(Uri uri) {
		Set<String> keys = uri.getQueryParameterNames();
		ParamMap params = new ParamMap();

		// Each name gets the first value that getQueryParameter returns for it; names differing
		// only in case collapse, the last iterated winning.
		for (String key : keys) {
			params.putIgnoreCase(key, uri.getQueryParameter(key));
		}
		return params;
	}

	static public ParamMap fromArray(String[] array) {
		ParamMap params = new ParamMap();
		String key, value;
		int i;

		i = 0;
		// Expects alternating key, value entries, e.g. {"a","1","b","2"}; with an odd length the
		// final value read runs past the end and throws.
		while (i < array.length) {
			key = array[i++];
			value = array[i++];
			params.putIgnoreCase(key, value);
		}

		return params;
	}

	public double getDouble(String key, double defaultValue) {
		String value = get(key);

		// Only a missing key uses the default; a present but non-numeric value throws
		// NumberFormatException, as in the other numeric getters.
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	public float getFloat(String key, float defaultValue) {
		String value = get(key);

		return value == null ? defaultValue : Float.parseFloat(value);
	}

	public int getInt(String key, int defaultValue) {
		String value = get(key);

		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public long getLong(String key, long defaultValue) {
		String value = get(key);

		return value == null ? defaultValue : Long.parseLong(value);
	}

	public String getString(String key) {
		return get(key);
	}

	/**
	 * Stores the default when the key is missing.
	 */
	public String getStringOr(String key, String defaultValue) {
		String value = get(key);

		// Unlike the other getters this writes the default into the map, so later reads see it.
		if (value == null) {
			putIgnoreCase(key, defaultValue);
			value = defaultValue;
		}
		return value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = get(key);
		boolean result = defaultValue;

		if (value != null) {
			// Parsed as an integer: "0" is false, any other number is true, and text such as
			// "true" throws NumberFormatException.
			result = Integer.parseInt(value) != 0;
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	public String[] toArray() {
		// Mirrors fromArray's layout, with lowercase keys in HashMap iteration order.
		String[] result = new String[size() * 2];
		Iterator<Map.Entry<String, String>> it = entrySet().iterator();
		int i;

		i = 0;
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();

			result[i++] = entry.getKey();
			result[i++] = entry.getValue();
		}

		return result;
	}

	public int getIntOrZero(String key) {
		return getInt(key, 0);
	}

	public boolean getBooleanOrFalse(String key) {
		return getBoolean(key, false);
	}
}
