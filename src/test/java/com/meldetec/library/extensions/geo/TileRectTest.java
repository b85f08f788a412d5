/*
 * Checks TileRect's inclusive tile ranges: a Mercator box maps to the tiles it touches, through
 * the static factory and through setFromMercator on a BoundingBox alike, and changeZoom scales a
 * range to a deeper zoom and back.
 */
package com.meldetec.library.extensions.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Inclusive tile ranges: from Mercator boxes (download areas) and across zoom levels. */
public class TileRectTest {

    @Test
    public void fromMercatorEndsOnTheLastTileTouched() {
        // Inside tile (1, 1) of zoom 2, which spans x -10018754..0 and y 0..10018754.
        TileRect r = TileRect.fromMercator(-9e6, 1e6, -1e6, 9e6, 2);
        assertEquals(1, r.left);
        assertEquals(1, r.top);
        assertEquals(1, r.right);
        assertEquals(1, r.bottom);
        // Left equals right and top equals bottom, so the inclusive range holds exactly one tile.
        assertEquals(1, r.getTileCount());

        TileRect same = new TileRect();
        same.setFromMercator(new BoundingBox(-9e6, 1e6, -1e6, 9e6), 2);
        assertEquals(same, r);
    }

    @Test
    public void changeZoomCoversAllSubTilesAndGoesBack() {
        TileRect r = new TileRect(3, 2, 5, 2, 3);
        r.changeZoom(5);
        // From zoom 3 to 5 each tile splits into 4 by 4: left 3 becomes 12 and right 5 ends on its
        // last sub-tile, 5 * 4 + 3 = 23; top and bottom 2 become 8 and 11.
        assertEquals(12, r.left);
        assertEquals(8, r.top);
        assertEquals(23, r.right);
        assertEquals(11, r.bottom);
        assertEquals(3 * 4 * 4, r.getTileCount());

        r.changeZoom(3);
        assertEquals(new TileRect(3, 2, 5, 2, 3), r);
    }
}
