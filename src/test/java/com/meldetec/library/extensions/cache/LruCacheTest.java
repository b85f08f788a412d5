/*
 * Drives LruCache through a subclass that weighs each entry by its integer value, refuses eviction
 * for pinned keys, and records evicted keys from entryRemoved. The tests cover eviction order
 * after get2 refreshes an entry, replacing a value, trimAll and evictAll with pinned entries, and
 * shrinking the limit with resize.
 */
package com.meldetec.library.extensions.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Size-weighted LRU eviction, entries that refuse eviction, and the eviction hook. */
public class LruCacheTest {

    /** Values are their own sizes; keys in "pinned" refuse eviction. */
    private static class SizedCache extends LruCache<String, Integer> {
        final Set<String> pinned = new HashSet<>();
        final List<String> evicted = new ArrayList<>();

        SizedCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Using the value as the size makes the cache's total the sum of stored values, so a limit
         * of 10 caps that sum.
         */
        @Override
        protected int sizeOf2(String key, Integer value) {
            return value;
        }

        @Override
        protected boolean isEvictable(String key, Integer value) {
            return !pinned.contains(key);
        }

        /**
         * Only evictions are recorded. Removals caused by replacement pass evicted as false and
         * are ignored, so replacing "a" leaves the list unchanged.
         */
        @Override
        protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
            if (evicted) {
                this.evicted.add(key);
            }
        }
    }

    @Test
    public void evictsLeastRecentlyUsedBySize() {
        SizedCache cache = new SizedCache(10);
        cache.put("a", 4);
        cache.put("b", 4);
        assertNotNull(cache.get2("a"));     // "b" is now the eldest
        // 4 + 4 + 4 = 12 exceeds 10. Dropping the eldest, "b", leaves 8, which is within the
        // limit.
        cache.put("c", 4);                  // 12 > 10: one entry must go

        assertEquals(List.of("b"), cache.evicted);
        assertNull(cache.get2("b"));
        assertEquals(8, cache.getSize());

        // Replacing 4 with 2 takes the total from 8 to 6 with no eviction.
        cache.put("a", 2);                  // replacing adjusts the size
        assertEquals(6, cache.getSize());
        assertEquals(List.of("b"), cache.evicted);
    }

    @Test
    public void entriesThatRefuseEvictionStay() {
        SizedCache cache = new SizedCache(10);
        cache.pinned.add("a");
        cache.put("a", 6);
        cache.put("b", 3);
        // 6 + 3 + 3 = 12. "a" is skipped because it is pinned, and dropping "b" brings the total
        // to 9.
        cache.put("c", 3);                  // "a" is the eldest but pinned, so "b" goes

        assertEquals(List.of("b"), cache.evicted);
        assertNotNull(cache.get2("a"));

        // trimAll returns the size it freed. Only "c" is evictable, so it returns 3 and "a" keeps
        // its 6.
        assertEquals(3, cache.trimAll());   // only "c" can go
        assertEquals(6, cache.getSize());
        assertNotNull(cache.get2("a"));

        cache.evictAll();                   // ignores isEvictable
        assertEquals(0, cache.getSize());
        assertNull(cache.get2("a"));
    }

    @Test
    public void shrinkingTrims() {
        SizedCache cache = new SizedCache(10);
        cache.put("a", 3);
        cache.put("b", 3);
        cache.put("c", 3);
        // The total of 9 is over the new limit of 5. The eldest entries go first, "a" then "b",
        // until 3 remains.
        cache.resize(5);
        assertEquals(List.of("a", "b"), cache.evicted);
        assertEquals(3, cache.getSize());
    }
}
