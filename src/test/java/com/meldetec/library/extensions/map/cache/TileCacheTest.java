/*
 * Tests TileCache's byte cap and freed texture ids: setting data on a new entry evicts the oldest
 * entries while the total exceeds the cap, emptying them and dropping them from lookup.
 */
package com.meldetec.library.extensions.map.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meldetec.library.extensions.geo.TileKey;

import org.junit.Test;

/** The tile cache's byte cap across evictions, and the texture ids that evicted tiles give back. */
public class TileCacheTest {

    private static TileCache.CachedTile tile(TileCache cache, int x, int bytes) {
        TileCache.CachedTile t = cache.createEntry(new TileKey(x, 0, 5));
        cache.add(t);
        t.setData(new byte[bytes]);
        return t;
    }

    @Test
    public void byteCapHoldsAfterEvictions() {
        // A cap of 100 bytes: two 60-byte tiles make 120, so the first must go.
        TileCache cache = new TileCache(100, 10);
        TileCache.CachedTile a = tile(cache, 1, 60);
        TileCache.CachedTile b = tile(cache, 2, 60);
        // Over the cap: the oldest is emptied and leaves the cache.
        assertNull(a.getData());
        assertNull(cache.get(a.getKey()));
        assertNotNull(b.getData());

        TileCache.CachedTile c = tile(cache, 3, 60);
        assertNull(b.getData());
        assertNotNull(c.getData());
        // c's 60 plus 30 makes 90, within 100, so c stays.
        tile(cache, 4, 30);
        assertNotNull(c.getData());
    }

    @Test
    public void evictedLoadingTileGivesItsTextureIdBack() {
        TileCache cache = new TileCache(100, 10);
        TileCache.CachedTile a = tile(cache, 1, 60);
        a.setLoadToken(7);
        // takeFreeId gives 0 while no id has been freed.
        assertEquals(0, cache.takeFreeId());

        tile(cache, 2, 60);
        assertNull(a.getData());
        assertEquals(0, a.getLoadToken());
        // Eviction cleared a's token and gave 7 back once; the next take finds none and returns 0.
        assertEquals(7, cache.takeFreeId());
        assertEquals(0, cache.takeFreeId());
    }
}
