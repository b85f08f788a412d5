/*
 * Tests MapCoords, the map camera: setZoom clamps to the min and max limits, and with an area item
 * set and interactive on, center and zoom are corrected so the view stays inside the area;
 * simulate reports where a requested move would settle.
 */
package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera's clamping: zoom limits, and item mode keeping the view inside the area. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapCoordsTest {

    /**
     * BASE / 2^zoom is used below as map units per dp, so at zoom 10 the 400 dp view spans 400 *
     * BASE / 1024 units.
     */
    private static final double BASE = 4.007501668557849E07 / 256;

    /** A 400 x 400 dp view in item mode on a 100 km square area. */
    private static MapCoords inArea() {
        MapCoords c = new MapCoords();
        c.setViewSize(400, 400);
        c.setItems(MapItem.parse("<a><area xmin=\"0\" ymin=\"0\" xmax=\"100000\" ymax=\"100000\" zmin=\"0\" zmax=\"20\"/></a>", 1));
        c.setInteractive(true);
        return c;
    }

    private static void assertInside(MapCoords c) {
        BoundingBox b = c.getState().getBounds();
        assertTrue(b.minX > -1e-6 && b.minY > -1e-6 && b.maxX < 100000 + 1e-6 && b.maxY < 100000 + 1e-6);
    }

    @Test
    public void zoomIsHeldWithinTheLimits() {
        MapCoords c = new MapCoords();
        c.setViewSize(400, 400);
        c.setMaxZoomLimit(15);
        c.setMinZoomLimit(3);
        c.setZoom(18);
        assertEquals(15, c.getZoom(), 1e-9);
        c.setZoom(1);
        assertEquals(3, c.getZoom(), 1e-9);
    }

    @Test
    public void itemModeMovesTheViewBackIntoTheArea() {
        MapCoords c = inArea();
        c.setZoom(10);
        c.setCenter(new Point(0, 0));
        // A center on the area's south-west corner is pushed in by half the view, 200 dp each way
        // at zoom 10.
        double half = 200 * BASE / 1024;
        assertEquals(half, c.getCenter().x, 1e-6);
        assertEquals(half, c.getCenter().y, 1e-6);
        assertInside(c);

        // Zooming out stops where the area fills the view.
        c.setZoom(5);
        // Zooming out stops where 400 dp cover the 100000-unit area: 400 * BASE / 2^z = 100000
        // gives 2^z = BASE / 250.
        assertEquals(Math.log(BASE / 250) / Math.log(2), c.getZoom(), 1e-9);
        assertInside(c);

        // Zoom 12 lies within the area's zmin 0 and zmax 20 and is kept, while the center at x
        // -50000 is moved back east into the area.
        Pair<Point, Double> sim = c.simulate(new Point(-50000, 50000), 12);
        assertEquals(12, sim.second, 1e-9);
        assertTrue(sim.first.x > 0);
    }

    @Test
    public void trackingNearTheEdgeZoomsInAroundTheFixedCenter() {
        MapCoords c = inArea();
        c.setZoom(10);
        c.setRememberCenter(true);
        c.setCenter(new Point(10000, 50000));
        assertEquals(10000, c.getCenter().x, 1e-6);
        // The view is narrowed to twice the distance to the west edge.
        assertEquals(20000, c.getState().getBounds().getWidth(), 1e-3);
        // Solving 400 * BASE / 2^z = 20000 gives z = 10 + log2(400 * BASE / 1024 / 20000): the
        // zoom rises until the fixed center sits half a view from the west edge.
        assertEquals(10 + Math.log(400 * BASE / 1024 / 20000) / Math.log(2), c.getZoom(), 1e-9);
        assertInside(c);
    }
}
