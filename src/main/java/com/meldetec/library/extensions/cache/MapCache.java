package com.meldetec.library.extensions.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map cache base class: This cache acts as a customized map and is meant
 * to be subclassed. It only provides a thread safe map with insertion and
 * eviction methods. Subclasses can add metadata per entry.
 */
public class MapCache<K, V> {
    /**
     * Every access to the map goes through this object's monitor.
     */
    private final HashMap<K, V> map;

    /**
     * @param initialCapacity Number of expected entries
     */
    public MapCache(int initialCapacity) {
        this.map= new HashMap<K, V>(initialCapacity, 0.75f);
    }

    /**
     * Returns the value for {@code key} if it exists in the cache or null
     */
    public final
    V get(K key) {
        if (key == null) {
            throw new
                NullPointerException("key == null");
        }

        synchronized (this) {
            return map.get(key);
        }
    }

    /**
     * Caches {@code value} for {@code key}.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final
    V put(K key, V value) {
        if (key == null || value == null) {
            throw new
                NullPointerException("key == null || value == null");
        }

        V previous;
        synchronized (this) {
            // The lock covers only the map update; entryRemoved runs after it is released.
            previous= map.put(key, value);
        }

        // Called on every put, with oldValue null when the key was new.
        entryRemoved(false, key, previous, value);

        return previous;
    }

    /**
     * Returns the map's view of the cached values
     */
    public synchronized
    Collection<V> values() {
        // The values are copied while the lock is held, so later puts and evictions do not
        // show through the returned collection.
        return new ArrayList<V>(map.values());
    }

    /**
     * Removes the evictable entries, or all of them
     *
     * @param evictableOnly If not true, only evictable entries are removed
     */
    public synchronized
    void evict(boolean evictableOnly) {
        // Removing through the iterator keeps the traversal valid. The callback runs while the
        // lock is held.
        Iterator<Map.Entry<K, V>> it= map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> entry= it.next();
            if (evictableOnly ||
                isEvictable(entry.getValue())) {
                it.remove();
                entryRemoved(true, entry.getKey(), entry.getValue(), null);
            }
        }
    }

    /**
     * Called for entries that have been evicted or put. This method is
     * invoked when a value is removed by a call to {@link #evict} or stored
     * by a call to {@link #put}.
     *
     * @param evicted true if the entry is being evicted, false
     *                when it is put.
     */
    protected
    void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}

    /**
     * Subclasses can override it to tell whether the cached entry can be evicted
     * in its current state.
     * @return True is entry can be evicted, false otherwise
     */
    protected boolean isEvictable(V value) {
        return true;
    }
}
