/*
 * Parses area XML with MapItem.parse and checks which points an area holds: an area with a rect
 * child uses that turned rect, one without uses its min and max box; Point.isInside tests a
 * polygon directly.
 */
package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldetec.library.extensions.geo.Point;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Area XML (Guias.area) and which points an area holds, axis-aligned or rotated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapItemTest {

    // A square turned 45 degrees (|x| + |y| <= 10), then a plain box.
    static final String AREAS = "<areas>"
            + "<area xmin=\"-10\" ymin=\"-10\" xmax=\"10\" ymax=\"10\" zmin=\"10\" zmax=\"12\">"
            + "<rect xtl=\"-10\" ytl=\"0\" xtr=\"0\" ytr=\"10\" xbr=\"10\" ybr=\"0\" xbl=\"0\" ybl=\"-10\"/></area>\n"
            + "<other/>"
            + "<area xmin=\"100\" ymin=\"100\" xmax=\"200\" ymax=\"200\" zmin=\"10\" zmax=\"12\"/>"
            + "</areas>";

    @Test
    public void areaWithRectDoesNotEndTheParse() {
        ArrayList<MapItem> items = MapItem.parse(AREAS, 1);
        // The other element is skipped and the rect child does not end the parse, so both areas
        // are read, the second keeping its zmin and zmax.
        assertEquals(2, items.size());
        assertEquals(10, items.get(1).getMinZoom());
        assertEquals(12, items.get(1).getMaxZoom());
    }

    @Test
    public void rotatedAreaHoldsThePointsOfItsRect() {
        MapItem diamond = MapItem.parse(AREAS, 1).get(0);
        // (3, 3) gives |x| + |y| = 6 and (8, 0) gives 8, both within 10; (6, 6) gives 12 and (-9,
        // -9) gives 18, outside the diamond though inside its xmin..xmax box.
        assertTrue(diamond.contains(new Point(3, 3)));
        assertTrue(diamond.contains(new Point(8, 0)));
        assertFalse(diamond.contains(new Point(6, 6)));
        assertFalse(diamond.contains(new Point(-9, -9)));

        MapItem box = MapItem.parse(AREAS, 1).get(1);
        assertTrue(box.contains(new Point(150, 199)));
        assertFalse(box.contains(new Point(99, 150)));
    }

    @Test
    public void pointInPolygon() {
        // An L shape: a 4-by-1 bar along the bottom and a 1-by-4 bar up the left; (3, 3) lies in
        // the empty corner between them, (-1, 0.5) left of both.
        Point[] l = {new Point(0, 0), new Point(4, 0), new Point(4, 1), new Point(1, 1), new Point(1, 4), new Point(0, 4)};
        assertTrue(new Point(0.5, 3).isInside(l));
        assertTrue(new Point(3, 0.5).isInside(l));
        assertFalse(new Point(3, 3).isInside(l));
        assertFalse(new Point(-1, 0.5).isInside(l));
    }
}
