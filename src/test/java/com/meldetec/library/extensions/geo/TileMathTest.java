/*
 * Checks WebMercator's resolution table and how TileKey packs x, y and zoom into one long,
 * including what happens when a key's zoom changes.
 */
package com.meldetec.library.extensions.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Web-Mercator resolutions and tile keys, the arithmetic the map's tiles rest on. */
public class TileMathTest {

    @Test
    public void resolutionsDoubleEachZoom() {
        assertEquals(28, WebMercator.resolutions.length);
        // Zoom 0 is one over the equator's length in metres, and each further level doubles it.
        assertEquals(1 / 40075016.68557849, WebMercator.resolutions[0], 1e-18);
        assertEquals(WebMercator.resolutions[10] * 2, WebMercator.resolutions[11], 1e-15);
    }

    @Test
    public void packKeepsFieldsApart() {
        // Zoom sits in the bits from 56 up, y from bit 28, and x in the low 28 bits, so even the
        // largest x and y never overlap the zoom.
        assertEquals((3L << 56) | (1L << 28) | 2L, TileKey.pack(1, 2, 3));
        long max = TileKey.pack((1 << 28) - 1, (1 << 28) - 1, 27);
        assertEquals(27, max >>> 56);
        assertEquals((1 << 28) - 1, (max >>> 28) & ((1 << 28) - 1));
    }

    @Test
    public void setZoomScalesDownAndUp() {
        TileKey key = new TileKey(5, 7, 3);
        // Going down two levels divides by 4, so 5 and 7 become 1. Going back up multiplies by 4,
        // giving 4 and 4 rather than the original values.
        key.setZoom(1);
        assertEquals(1, key.x);
        assertEquals(1, key.y);
        key.setZoom(3);
        assertEquals(4, key.x);
        assertEquals(4, key.y);
        assertEquals(TileKey.pack(4, 4, 3), key.packed());
    }
}
