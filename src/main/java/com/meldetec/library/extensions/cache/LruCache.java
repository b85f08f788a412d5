package com.meldetec.library.extensions.cache;

import java.util.HashMap;
import java.util.Locale;

/**
 * Least recently used cache:
 *  - "trimAll" evicts every entry that "isEvictable" allows.
 *  - "evictToSize" reduces the cached size by a given amount.
 *  - "sizeOf2" gives the size of an entry in user-defined units, so that
 *    subclasses can build the cache size from the entries themselves.
 */
public class LruCache<K, V> {
    /**
     * Maps each key to its chain entry, so a lookup finds the entry to reorder without walking the
     * chain.
     */
    private final HashMap<K, Entry<K, V>> map;
    private int maxSize;
    /**
     * The sum of sizeOf2 over the cached entries. It equals the entry count only while sizeOf2
     * returns 1.
     */
    private int size;
    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * Ends of the access order chain
     */
    private Entry<K, V> head;
    /**
     * The head is the most recently used entry and the tail the least. "newer" links point toward
     * the tail and "older" links toward the head. Both ends are null when the cache is empty.
     */
    private Entry<K, V> tail;


    /**
     * @param maxSize for entries. Must be > 0. Size is cumulative
     */
    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        this.map = new HashMap<K, Entry<K, V>>(0, 0.75f);
        head= null;
        tail= null;
    }

    /**
     * Moves entry to the beginning of access order
     * @param entry
     */
    private void touch(Entry<K, V> entry) {
        // The head is already in place, so it skips an unlink and relink of the same entry.
        if (entry == head) {
            return;
        }
        unlink(entry);
        addToHead(entry);
    }

    /**
     * Adds the entry to the head of the order chain
     */
    private void addToHead(Entry<K, V> entry) {
        // Link the previous head to the new entry, if present
        Entry<K, V> oldHead= head;
        if (oldHead != null) {
            oldHead.older= entry;
        } else {
            // An empty chain takes the entry as both head and tail.
            tail= entry;
        }
        entry.newer= head;
        entry.older= null;
        head= entry;
    }

    /**
     * Unlinks the entry from the order chain
     */
    private void unlink(Entry<K, V> entry) {
        // A null "older" link means the entry is the head, so the head moves on. A null "newer"
        // link likewise means it is the tail.
        if (entry.older != null) {
            entry.older.newer= entry.newer;
        } else {
            head= entry.newer;
        }
        if (entry.newer != null) {
            entry.newer.older= entry.older;
        } else {
            tail= entry.older;
        }
        // Clear the entry's own links
        entry.newer= entry.older= null;
    }

    /**
     * Evicts every entry that can be evicted
     * @return The size evicted
     */
    public synchronized final
    int trimAll() {
        // A target of -1 is below any valid size, so every entry that isEvictable accepts is
        // removed.
        int size= this.size;
        trimToSize(-1, false);
        return size - this.size;
    }

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value
     * was returned, it is moved to the head of the queue. This returns null if
     * a value is not cached.
     */
    public final
    V get2(K key) {
        // Null keys are rejected before the lock is taken.
        if (key == null) {
            throw new
                NullPointerException("key == null");
        }

        synchronized (this) {
            Entry<K, V> mapValue= map.get(key);
            if (mapValue != null) {
                touch(mapValue);
                hitCount++;
                return mapValue.value;
            }
            missCount++;
        }

        return null;
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final
    V put(K key, V value) {
        if (key == null || value == null) {
            throw new
                NullPointerException("key == null || value == null");
        }

        Entry<K, V> entry= new Entry<K, V>(key, value);
        Entry<K, V> previous;
        synchronized (this) {
            putCount++;
            // The new size is added before the old one is subtracted. sizeOf2 must therefore give
            // the same result for a value now as when it was stored.
            size+= sizeOf2(key, value);
            previous= map.put(key, entry);
            if (previous != null) {
                unlink(previous);
                size-= sizeOf2(key, previous.value);
            }
            addToHead(entry);
        }

        if (previous != null) {
            // Runs outside the lock, while eviction callbacks run inside the synchronized
            // trimToSize.
            entryRemoved(false, key, previous.value, value);
        }

        // A replacement can also raise the size, so every put is followed by a trim.
        trimToSize(this.maxSize, false);

        return previous != null ? previous.value : null;
    }

    /**
     * Sets the size of the cache.
     *
     * @param maxSize The new maximum size.
     */
    public void resize(int maxSize) {
        if (maxSize <= 0) {
            throw new
                IllegalArgumentException("maxSize <= 0");
        }

        boolean shrinking;
        synchronized (this) {
            // Only shrinking calls for a trim; growing just raises the limit.
            shrinking= maxSize < this.maxSize;
            this.maxSize= maxSize;
        }

        if (shrinking) {
            trimToSize(maxSize, false);
        }
    }

    /**
     * Remove the eldest entries until the total of remaining entries is at or
     * below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning.
     *
     * @param forceAll If set to true also clears entries that are not evictable
     */
    protected
    synchronized void
    trimToSize(int maxSize, boolean forceAll) {
        // Eviction walks from the tail, the least recently used entry, toward the head.
        Entry<K, V> toEvict= tail;
        if (tail == null) {
            return;
        }
        while (size > maxSize) {
            // The next candidate is read first because unlink clears the links of toEvict.
            Entry<K, V> eldest= toEvict.older;

            // Non-evictable entries are skipped and left in place. The walk can reach the head
            // with size still above maxSize.
            boolean evict= forceAll ||
                isEvictable(toEvict.key, toEvict.value);

            if (evict) {
                map.remove(toEvict.key);
                unlink(toEvict);

                size-= sizeOf2(toEvict.key, toEvict.value);
                evictionCount++;

                entryRemoved(true, toEvict.key, toEvict.value, null);
            }

            if (eldest != null) {
                toEvict= eldest;
            } else {
                // The head has been examined, so there is nothing left to try.
                break;
            }
        }

        // A negative size, or a nonzero size with no entries, means sizeOf2 gave different results
        // on insert and on removal.
        if (size < 0 || (map.isEmpty() && size != 0)) {
            throw new
                IllegalStateException(getClass().getName() +
                                      ".sizeOf() is reporting inconsistent results!");
        }
    }

    /**
     * Called for entries that have been evicted or replaced. This method is
     * invoked when a value is evicted to make space or replaced by a call
     * to {@link #put}.
     *
     * @param evicted true if the entry is being removed to make space, false
     *                when the value is replaced.
     */
    protected
    void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}

    /**
     * Evicts approximately "size" units (as reported by "sizeOf2") from the cache,
     * calling "entryRemoved" on every evicted entry.
     *
     * @return The size actually evicted
     */
    public synchronized
    int evictToSize(int size) {
        // Initial size
        int lsize= this.size;
        // The target is the current size minus the amount. With a size of 10 and entries of size
        // 2, evicting 3 trims to 7. That removes two entries, so 4 is returned.
        trimToSize(lsize - size, false);
        return (lsize - this.size);
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined units.  The default implementation returns 1 so that size
     * is the number of entries and max size is the maximum number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    protected
    int sizeOf2(K key, V value) {
        return 1;
    }

    /**
     * Clear all the cache. No exception to eviction rules is made
     */
    public final
    void evictAll() {
        // forceAll ignores isEvictable, so the cache always ends empty with size zero.
        trimToSize(-1, true);
    }

    /**
     * For caches that do not override {@link #sizeOf2}, this returns the number
     * of entries in the cache. For all other caches, this returns the sum of
     * the sizes of the entries in this cache.
     */
    public synchronized final
    int getSize() {
        return size;
    }

    /**
     * Subclasses can override it to tell whether the cached entry can be evicted
     * in its current state.
     * @return True is entry can be evicted, false otherwise
     */
    protected boolean isEvictable(K key, V value) {
        return true;
    }

    /**
     * For caches that do not override {@link #sizeOf2}, this returns the maximum
     * number of entries in the cache. For all other caches, this returns the
     * maximum sum of the sizes of the entries in this cache.
     */
    public synchronized final
    int getMaxSize() {
        return maxSize;
    }

    @Override
    public synchronized final String toString() {
        int accesses= hitCount + missCount;
        // The percentage is truncated: 1 hit and 2 misses give 33. With no accesses it is 0 rather
        // than a division by zero.
        int hitPercent= accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format(Locale.ENGLISH, "LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                             maxSize, hitCount, missCount, hitPercent);
    }

    /**
     * Cache entry linked into the access order chain
     */
    protected static
    class Entry<K, V> {
        private K key;
        private V value;
        Entry<K, V> newer;
        Entry<K, V> older;

        public Entry(K key, V value) {
            this.value= value;
            this.key= key;
        }

        @Override
        public boolean equals(Object o) {
            return value != null && value.equals(o);
        }

        @Override
        public int hashCode() {
            return this.value.hashCode();
        }
    }
}
