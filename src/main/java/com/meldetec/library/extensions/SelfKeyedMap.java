/*
 * HashMap mapping each value to itself; add returns the equal value it replaced, or null.
 */
package com.meldetec.library.extensions;

import java.util.HashMap;

public class SelfKeyedMap<T> extends HashMap<T, T> {

    public SelfKeyedMap() {
        super();
    }

    public SelfKeyedMap(int capacity) {
        super(capacity);
    }

    public T add(T value) {
        return super.put(value, value);
    }
}
