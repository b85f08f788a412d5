/*
 * Drives the guide map screen end to end: each test calls open() to enter the main screen, install
 * guide 1 and open it, then gives the map a surface and a run of frames so its layers hold
 * something to check. Touches are built as raw MotionEvents and dispatched straight to the map or
 * a panel view, and gestures are followed by frames() so the renderer and the clock both move on.
 * Panels are pushed by their buttons and found again by fragment tag; list rows are read through
 * the adapter, or laid out first when they must be clicked. The main activity and map view set by
 * open() are the shared state, so every helper that reads them needs open() to have run.
 */
package com.meldetec.rutando.help.JGView_04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapFrames;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.map.overlay.poi.PoiObject;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.PhoneBackShadow;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGView_00.PoiMinicardView;
import com.meldetec.rutando.help.JGView_05.CardFragment;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_04.MapRefSwitchFragment;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The guide map screen, each job from the app's start: intro, Enter, project home, guide 1 installed
 * from the content server and opened with showGuide://1. Under Robolectric the GLSurfaceView never
 * gets a surface, so the tests call the renderer's own onSurfaceCreated/Changed/onDrawFrame
 * (MapFrames) where a job needs a frame; the GL calls do nothing, and what a frame drew is read
 * from its layers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneBackShadow.class)
public class MapScreenJobsTest extends ContentServerJobs {
    /**
     * Set by open(); each test gets a fresh instance, so a test that skips open() sees null here
     * and its helpers fail.
     */
    private JGMainActivity main;
    /**
     * The generic findViewById in open() casts to JGMapView, so a different view under that id
     * fails there rather than later in a frame.
     */
    private JGMapView map;

    /**
     * Runs before each test; the provider answers every data source alike, so no source has to be
     * registered by name.
     */
    @Before
    public void host() {
        // Cards play their audio; the media player of the host gets a length for every source.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void open() {
        main = (JGMainActivity) AppHarness.enterMain();
        AppHarness.installGuide(1);
        assertTrue(main.openUrl(new JGUrl("showGuide://1"), null));
        assertTrue("guide loaded", AppHarness.runUntil(() -> main.findViewById(R.id.btnMapRef) != null
                && main.findViewById(R.id.btnMapRef).getVisibility() == View.VISIBLE, 20000));
        map = main.findViewById(R.id.contentView);
        // The 300 ms run lets posted work finish before the surface is made; the frames after it
        // fill the layers that labels() and the tile checks read.
        AppHarness.run(300);
        MapFrames.surface(map);
        frames(200);
    }

    /** Draws frames while the clock runs, as the GL thread does while the map moves. */
    private void frames(long ms) {
        // One frame per 50 ms step, both ends included: frames(200) draws at 0, 50, 100, 150 and
        // 200, so five frames and 250 ms of clock; frames(0) still draws one.
        for (long t = 0; t <= ms; t += 50) {
            MapFrames.frame(map);
            AppHarness.run(50);
        }
    }

    /** Saves the screen when -Dmap.shots names a folder. */
    private void shot(String name) throws Exception {
        // Nothing is written unless the property is set, so any test may call this in a normal
        // run.
        if (System.getProperty("map.shots") != null) {
            AppHarness.screenshot(main, new File(System.getProperty("map.shots"), name + ".png"));
        }
    }

    /**
     * Returns null when no fragment has the tag; callers either check for null or fail with a
     * NullPointerException.
     */
    private Fragment top(String tag) {
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if root has
     * no view with that id.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The POI labels the last frame drew, as the label layer keeps them for taps. */
    private List<PoiObject> labels() {
        // The field named hits is read by name from the first layer of group 2, so renaming it
        // breaks every label lookup.
        return MapFrames.field(MapFrames.layers(map, 2).get(0), "hits");
    }

    /**
     * Linear search by POI id through each drawn label's tag, which must be a Poi; a POI not drawn
     * in the last frame throws an AssertionError naming it, failing the test at the lookup.
     */
    private PoiObject label(String poiId) {
        for (PoiObject label : labels()) {
            if (((Poi) label.getTag()).getId().equals(poiId)) {
                return label;
            }
        }
        throw new AssertionError(poiId + " not drawn");
    }

    /**
     * Builds one event from flat x,y pairs: n = xy.length / 2 pointers with ids 0 to n-1, so four
     * floats give two pointers and an odd trailing value is dropped. Meta and button state are 0,
     * precision 1, and device, edge flags, source and flags 0; the event goes straight to
     * dispatchTouchEvent.
     */
    private static void touch(View v, int action, long down, long at, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A 40 ms press with no movement; the 400 ms run lets anything posted on the up run before the
     * caller checks.
     */
    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
        touch(v, MotionEvent.ACTION_UP, t, t + 40, x, y);
        AppHarness.run(400);
    }

    /**
     * Converts the label's geo centre to pixels with the renderer's current view, so a frame must
     * have been drawn at that view; 600 ms of frames then follow the selection.
     */
    private void tapLabel(String poiId) {
        PointF at = MapFrames.renderer(map).toScreen(label(poiId).getGeoCenter());
        tap(map, at.x, at.y);
        frames(600);
    }

    /**
     * A down, four evenly spaced moves and an up, the last move and the up both at t + ms. For
     * example, from x 200 to 120 over 400 ms the moves reach 180, 160, 140 and 120 at 100, 200,
     * 300 and 400 ms; the same distance over 60 ms makes a fast lift.
     */
    private void drag(View v, float x0, float y0, float x1, float y1, long ms) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, t, t, x0, y0);
        for (int i = 1; i <= 4; i++) {
            touch(v, MotionEvent.ACTION_MOVE, t, t + ms * i / 4, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(v, MotionEvent.ACTION_UP, t, t + ms, x1, y1);
    }

    /**
     * Two fingers on the horizontal line through the view centre. Pointer index 1 is shifted into
     * the action bits so the second finger's down and up refer to it. For example, pinch(200, 500)
     * starts at cx - 100 and cx + 100, steps the span through 250, 300, 350, 400, 450 and 500, 20
     * ms apart, and lifts at cx - 250 and cx + 250.
     */
    private void pinch(float fromSpan, float toSpan) {
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, t, cx - fromSpan / 2, cy);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 10, cx - fromSpan / 2, cy, cx + fromSpan / 2, cy);
        for (int i = 1; i <= 6; i++) {
            float s = fromSpan + (toSpan - fromSpan) * i / 6;
            touch(map, MotionEvent.ACTION_MOVE, t, t + 10 + 20 * i, cx - s / 2, cy, cx + s / 2, cy);
        }
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 150, cx - toSpan / 2, cy, cx + toSpan / 2, cy);
        touch(map, MotionEvent.ACTION_UP, t, t + 160, cx - toSpan / 2, cy);
        frames(100);
    }

    /**
     * Waits up to 5000 ms for the fragment with that tag to be resumed, then 600 ms more before
     * rows are read.
     */
    private void pushPanel(int button, String tag) {
        main.findViewById(button).performClick();
        assertTrue(tag, AppHarness.runUntil(() -> top(tag) != null && top(tag).isResumed(), 5000));
        AppHarness.run(600);
    }

    /** A row of a panel's list, laid out as on screen. */
    private View row(String tag, int position) {
        // The list is measured and laid out at its current size so its children exist; position
        // becomes a child index by subtracting the first visible position, so a row off screen
        // gives null.
        ListView list = top(tag).getView().findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Builds every row from the adapter, visible or not, with no recycled view. A row with
     * indexLabel gets it as a prefix, as in "1 Plaza de Cervantes"; a row without descripTitle
     * adds an empty string.
     */
    private List<String> rowTitles(String tag) {
        ListView list = top(tag).getView().findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            String index = r.findViewById(R.id.indexLabel) != null ? text(r, R.id.indexLabel) + " " : "";
            titles.add(r.findViewById(R.id.descripTitle) != null ? index + text(r, R.id.descripTitle) : "");
        }
        return titles;
    }

    private Poi minicardPoi() {
        return ((PoiMinicardView) main.findViewById(R.id.minicardView)).getPoi();
    }

    @Test
    public void mapShowsGuideAreaTilesLabelsRoutesAndFollowsGestures() throws Exception {
        open();
        assertTrue(top("GuideFragment") instanceof MapRefSwitchFragment);
        // The guide's zoom limits and origin (Guias zMin 13, zMax 19, zOrig 16).
        assertEquals(13, map.getZoomMin(), 0);
        assertEquals(19, map.getZoomMax(), 0);
        assertEquals(16, map.getZoom(), 0.01);
        assertEquals(-374534.4, map.getCenter().x, 1);
        // Tiles at zoom 16 decoded from the map database; the labels of the POIs; the route.
        List<Tile> tiles = MapFrames.field(MapFrames.layers(map, 0).get(0), "drawList");
        assertTrue(tiles.size() >= 4);
        for (Tile t : tiles) {
            assertEquals(16, t.getLevel());
            assertTrue(t.getLoadToken() != 0);
        }
        assertNotNull(label("p_catedral").getIcon());
        // Exactly the guide's four POIs, so none is hidden or doubled at zoom 16.
        assertEquals(4, labels().size());
        Object route = ((List<?>) MapFrames.field(MapFrames.layers(map, 1).get(0), "items")).get(0);
        assertFalse(((List<?>) MapFrames.field(route, "visibleTiles")).isEmpty());
        // Kept to compare with the scale bar after the pinch.
        String scale = text(main.findViewById(R.id.scaleView), R.id.scaleText_1);
        shot("map");

        // Drag to the left: the map moves east, as far as the guide's area reaches.
        Point before = new Point(map.getCenter());
        drag(map, 200, 200, 120, 200, 400);
        frames(100);
        // An 80 px drag must move the centre more than 40 map units east.
        assertTrue(map.getCenter().x > before.x + 40);
        // Fling to the right: the map goes on moving west after the finger lifts.
        drag(map, 120, 200, 200, 200, 60);
        Point lifted = new Point(map.getCenter());
        frames(600);
        assertTrue(map.getCenter().x < lifted.x - 10);
        // Pinch out: closer in, as far as the area's own zmax 17; the scale bar follows.
        pinch(200, 500);
        assertTrue(map.getZoom() > 16.5);
        assertNotEquals(scale, text(main.findViewById(R.id.scaleView), R.id.scaleText_1));
        // A span from 200 to 800 would pass 17 if nothing capped it, so the zoom being 17 shows
        // the area's limit.
        pinch(200, 800);
        assertEquals(17, map.getZoom(), 0.01);
        // Pinch in: out until the guide's area fills the view, and no further.
        pinch(800, 200);
        pinch(800, 200);
        // The bounds allow 1452 by 1322 units, and one side must exceed 1440 or 1310, within 12 of
        // full, so the view stays inside the area yet covers it in at least one direction.
        BoundingBox shown = map.getDrawableArea().getBounds();
        assertTrue(map.getZoom() < 16);
        assertTrue(shown.minX >= -375261 && shown.maxX <= -373809 && shown.minY >= 4935574 && shown.maxY <= 4936896);
        assertTrue(shown.maxX - shown.minX > 1440 || shown.maxY - shown.minY > 1310);
        shot("map-zoomed-out");
    }

    @Test
    public void tapPoiShowsMinicardThenItsCardAndPrevNextGoThroughTheList() throws Exception {
        open();
        View card = main.findViewById(R.id.minicardView);
        // Either GONE or INVISIBLE passes.
        assertNotEquals(View.VISIBLE, card.getVisibility());
        tapLabel("p_catedral");
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Catedral Magistral", text(card, R.id.descripTitle));
        assertNotNull(((android.widget.ImageView) card.findViewById(R.id.imgMinicard)).getDrawable());
        // The list goes by group: Monumentos (Catedral, Colegio, Plaza), Museos (Cervantes).
        assertEquals("1 / 4", text(card, R.id.navigationProgress));
        assertEquals("Puntos de interés: Monumentos", text(card, R.id.navigationTitle));
        shot("minicard");
        card.findViewById(R.id.btnNavNext).performClick();
        frames(600);
        assertEquals("Colegio Mayor de San Ildefonso", text(card, R.id.descripTitle));
        // Two steps back from the second POI pass the first and wrap to the last, hence 4 / 4.
        card.findViewById(R.id.btnNavPrevious).performClick();
        card.findViewById(R.id.btnNavPrevious).performClick();
        frames(600);
        assertEquals("Museo Casa Natal de Cervantes", text(card, R.id.descripTitle));
        assertEquals("4 / 4", text(card, R.id.navigationProgress));
        // Next from the last wraps back to 1 / 4.
        card.findViewById(R.id.btnNavNext).performClick();
        frames(600);
        assertEquals("1 / 4", text(card, R.id.navigationProgress));
        // The pin of the selected POI opens its card.
        main.findViewById(R.id.btnIcon).performClick();
        assertTrue(AppHarness.runUntil(() -> top("CardFragment") instanceof CardFragment && top("CardFragment").isResumed(), 5000));
        assertEquals("Catedral Magistral", text(top("CardFragment").getView(), R.id.descripTitle));
        shot("card");
    }

    @Test
    public void poiListSearchesWithAccentsAndWordsAndPickSelectsOnMap() throws Exception {
        open();
        pushPanel(R.id.btnPoiList, "POIListFragment");
        // The panel hides while the list is open and shows again once a row is picked.
        assertEquals(View.GONE, main.findViewById(R.id.panelView).getVisibility());
        assertEquals(List.of("Monumentos", "Catedral Magistral", "Colegio Mayor de San Ildefonso", "Plaza de Cervantes", "Museos",
                "Museo Casa Natal de Cervantes"), rowTitles("POIListFragment"));
        shot("poilist");
        SearchView search = top("POIListFragment").getView().findViewById(R.id.searchView);
        // Upper case, an accent and two words in any order still match, yet the museum, which
        // lacks "plaza", drops out, so every word must match; group headers drop out too.
        search.setQuery("CERVÁNTES plaza", false);
        AppHarness.run(300);
        assertEquals(List.of("Plaza de Cervantes"), rowTitles("POIListFragment"));
        search.setQuery("cervantes", false);
        AppHarness.run(300);
        assertEquals(List.of("Plaza de Cervantes", "Museo Casa Natal de Cervantes"), rowTitles("POIListFragment"));
        // Position 1 in the filtered two-row list is the museum.
        row("POIListFragment", 1).performClick();
        AppHarness.run(1000);
        frames(600);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelView).getVisibility());
        assertEquals("Museo Casa Natal de Cervantes", minicardPoi().getDescription());
        // The map moved to bring the picked POI into view.
        PointF at = MapFrames.renderer(map).toScreen(minicardPoi().getPosition());
        // Strictly inside the view; the point's text is the failure message.
        assertTrue(at.toString(), at.x > 0 && at.x < map.getWidth() && at.y > 0 && at.y < map.getHeight());
        shot("poilist-picked");
    }

    @Test
    public void filteredListNumbersTheRouteStopsAndPickSelectsOnMap() throws Exception {
        open();
        pushPanel(R.id.btnFilteredList, "FilteredPOIListFragment");
        // Numbers follow the route's stop order rather than the title order, and stay on their
        // rows under the group headers.
        assertEquals(List.of("Monumentos", "1 Plaza de Cervantes", "2 Colegio Mayor de San Ildefonso", "3 Catedral Magistral", "Museos",
                "4 Museo Casa Natal de Cervantes"), rowTitles("FilteredPOIListFragment"));
        shot("filtered");
        // The first header takes position 0, so row 2 is "2 Colegio Mayor de San Ildefonso", whose
        // POI is p_universidad.
        row("FilteredPOIListFragment", 2).performClick();
        AppHarness.run(1000);
        frames(600);
        assertEquals("p_universidad", minicardPoi().getId());
    }

    @Test
    public void linksListOpensTheAccessCard() throws Exception {
        open();
        pushPanel(R.id.btnLinks, "LinkListFragment");
        assertEquals(List.of("Entrada por la Catedral Magistral", "Entrada por la Plaza de Cervantes"), rowTitles("LinkListFragment"));
        shot("links");
        row("LinkListFragment", 0).performClick();
        assertTrue(AppHarness.runUntil(() -> top("CardFragment") != null && top("CardFragment").isResumed(), 5000));
        assertEquals("Catedral Magistral", text(top("CardFragment").getView(), R.id.descripTitle));
    }

    @Test
    public void gpsMenuPicksTheLocationModeForTheMap() throws Exception {
        // Granted before open() so the screen starts with the permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        pushPanel(R.id.btnGps, "GPSFragment");
        View panel = top("GPSFragment").getView();
        assertEquals("Modo GPS", text(panel, R.id.frameTitle));
        assertEquals("Activado", text(row("GPSFragment", 0), R.id.statusLabel));
        assertEquals("Seguir mi posición", text(row("GPSFragment", 1), R.id.titleLabel));
        shot("gps");
        row("GPSFragment", 1).performClick();
        AppHarness.run(1000);
        // A pick closes the menu, so the tag lookup returns null.
        assertEquals(null, top("GPSFragment"));
        // Row 1 stores mode 1 under locationMode in the VAlcala preferences; the 0 passed is only
        // the default when the key is absent.
        assertEquals(1, main.getSharedPreferences("VAlcala", Context.MODE_PRIVATE).getInt("locationMode", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.panelView).getVisibility());
        pushPanel(R.id.btnGps, "GPSFragment");
        // Reopened, row 1 now shows the active status.
        assertEquals("Activado", text(row("GPSFragment", 1), R.id.statusLabel));
    }

    @Test
    public void mapRefDragOfTheRectangleMovesTheMap() throws Exception {
        open();
        pushPanel(R.id.btnMapRef, "MapRefFragment");
        View ref = top("MapRefFragment").getView().findViewById(R.id.mapRefView);
        View rect = ref.findViewById(R.id.boundsRect);
        assertEquals(View.VISIBLE, rect.getVisibility());
        shot("mapref");
        // The rectangle is the map's visible area at the reference image's scale (image pixels over
        // the reference's bounds, 1450 x 1320 m).
        BoundingBox shown = map.getDrawableArea().getBounds();
        // Map units per rectangle pixel on each axis; their ratio must match 1450 / 1320, about
        // 1.098, within 0.05.
        double mx = (shown.maxX - shown.minX) / rect.getWidth(), my = (shown.maxY - shown.minY) / rect.getHeight();
        assertEquals(1450 / 1320.0, mx / my, 0.05);
        // The rectangle's centre in the reference view, from its translation plus half its size.
        float x = rect.getTranslationX() + rect.getWidth() / 2f, y = rect.getTranslationY() + rect.getHeight() / 2f;
        // Dropped where it was, the map stays; dragged, the map moves as far at that scale.
        Point before = new Point(map.getCenter());
        // A drag that ends where it began; the centre may move at most one pixel's worth, mx.
        drag(ref, x, y, x, y, 100);
        frames(600);
        assertEquals(before.x, map.getCenter().x, mx);
        // 40 px left and 20 px down: x must fall by 40 * mx and y by 20 * my, each within two
        // pixels' worth.
        drag(ref, x, y, x - 40, y + 20, 200);
        frames(600);
        assertEquals(before.x - 40 * mx, map.getCenter().x, 2 * mx);
        assertEquals(before.y - 20 * my, map.getCenter().y, 2 * my);
        // The rectangle follows the map.
        assertEquals(x - 40, rect.getTranslationX() + rect.getWidth() / 2f, 2);
        shot("mapref-moved");
    }

    @Test
    public void poiListSortsByDistanceOnlyWhileTracking() {
        open();
        // Built straight from the drawn labels' POIs and sorted by id, so the starting order is
        // known and separate from the screen's own list.
        List<Poi> pois = new ArrayList<>();
        for (PoiObject label : labels()) {
            pois.add((Poi) label.getTag());
        }
        pois.sort((a, b) -> a.getId().compareTo(b.getId()));
        PoiListAdapter adapter = new PoiListAdapter(pois, main);
        // At the Casa Natal: the museum, then the square (280 m), the cathedral, the university.
        adapter.setSortByDistance(true);
        // Longitude comes first, as with Point.fromLatLng below.
        adapter.setUserLocation(new LatLng(-3.3672, 40.4819));
        // The reorder is waited for with runUntil, since it may land after the call returns.
        assertTrue(AppHarness.runUntil(() -> adapter.getItem(0) instanceof PoiListAdapter.PoiRow
                && ((PoiListAdapter.PoiRow) adapter.getItem(0)).getPoi().getId().equals("p_cervantes"), 3000));
        assertEquals(List.of("p_cervantes", "p_plaza", "p_catedral", "p_universidad"), ids(adapter.getPoiItems()));
        // Group headers have no distance and go last.
        assertTrue(adapter.getItem(adapter.getCount() - 1) instanceof PoiListAdapter.GroupRow);
        // With sorting off, headers lead again and the POIs are back in id order, the order they
        // were passed in.
        adapter.setSortByDistance(false);
        assertTrue(AppHarness.runUntil(() -> adapter.getItem(0) instanceof PoiListAdapter.GroupRow, 3000));
        assertEquals(List.of("p_catedral", "p_cervantes", "p_plaza", "p_universidad"), ids(adapter.getPoiItems()));
    }

    /**
     * Keeps the list's order, so the assertions compare sequences.
     */
    private static List<String> ids(List<Poi> pois) {
        List<String> ids = new ArrayList<>();
        for (Poi poi : pois) {
            ids.add(poi.getId());
        }
        return ids;
    }

    @Test
    public void gpsOptionWithLocationOffOpensTheSettingsAndKeepsTheMenu() {
        open();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off, so the device has no location source.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        pushPanel(R.id.btnGps, "GPSFragment");
        row("GPSFragment", 1).performClick();
        AppHarness.run(1000);
        // Picking follow starts the system location settings instead of changing mode; the menu
        // stays resumed and the guide's location mode stays 0.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(top("GPSFragment").isResumed());
        assertEquals(0, main.findNavigationItem("GuideFragment").getLocation());
        // Location off needs no location: it closes the menu.
        row("GPSFragment", 0).performClick();
        AppHarness.run(1000);
        assertEquals(null, top("GPSFragment"));
    }

    @Test
    public void gpsModeFollowsTheDeviceFixes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Follow mode is stored before open() so the map starts in it; commit writes it
        // synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("VAlcala", Context.MODE_PRIVATE).edit().putInt("locationMode", 1).commit();
        open();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // About 120 m north of the Catedral Magistral.
        fix.setLongitude(-3.36419);
        fix.setLatitude(40.48176);
        fix.setAccuracy(5);
        // Stamped with the current time so the fix counts as current.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        frames(600);
        // Converted with the same Point.fromLatLng, so the centre must sit within 2 map units of
        // it.
        Point at = Point.fromLatLng(-3.36419, 40.48176);
        assertEquals(at.x, map.getCenter().x, 2);
        assertEquals(at.y, map.getCenter().y, 2);
        tapLabel("p_catedral");
        View card = main.findViewById(R.id.minicardView);
        // Whole metres only; the text itself is the failure message.
        assertTrue(text(card, R.id.distanceLabel), text(card, R.id.distanceLabel).matches("Distancia: \\d+ m"));
        shot("gps-follow");
    }
}
