/*
 * Builds a tiny guide on disk and drives MapLoader through a full load under Robolectric. A Guias
 * row with id 7 points at g7.db, which holds three POIs and their card rows, and an empty icon
 * atlas is written beside it. The test then polls the main looper until the recorder logs
 * "loaded". It checks the order of the listener callbacks, which POIs survive, that a listener
 * added later is replayed every stage, and that lastAccess was stamped in the app database. The
 * static switches on MapLoader and AppSettings are set before the loader is built, and
 * cleanupEnabled is restored at the end.
 */
package com.meldetec.rutando.jg.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.map.layers.OverlayLayer;
import com.meldetec.library.extensions.map.layers.TileGridLayer;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.visita_alcala.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opening a small guide: the Guias row, the POIs, and the load stages reported to listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapLoaderTest {

    /**
     * Records each callback as a short label, so the order of calls can be compared as one list.
     * The labels are stage names, not method names: for example onDetached records "accesses" and
     * onIconLayerReady records "pois".
     */
    static class Recorder extends MapListenerAdapter {
        final List<String> stages = new ArrayList<>();
        @Override public void onMapLoaded(MapLoader m) { stages.add("loaded"); }
        @Override public void onDetached(MapLoader m) { stages.add("accesses"); }
        @Override public void onPoiLayerReady(MapLoader m, OverlayLayer l) { stages.add("routes"); }
        @Override public void onIconLayerReady(MapLoader m, TileGridLayer l) { stages.add("pois"); }
        @Override public void onMapRefReady(MapLoader m, RouteMarker r) { stages.add("mapRef"); }
        @Override public void onLabelLayerReady(MapLoader m, TileGridLayer l) { stages.add("objects"); }
        @Override public void onPanoMapReady(MapLoader m, ImageListGL p) { stages.add("pano"); }
    }

    @Test
    public void loadsGuideAndReportsStagesInOrder() throws Exception {
        GuideFixture.setUp();
        TestApp.sql(GuideFixture.appDb(), "INSERT INTO Guias (id_guia, tipo, map, base, zMin, zMax, xOrig, yOrig)"
                + " VALUES (7, 0, -1, 'g7.db', 10, 18, 1.5, 2.5)");
        File guide = GuideFixture.guideDb("g7.db");
        // The description column is named through l3, so it matches the localized name the POI
        // reader asks for.
        TestApp.sql(guide,
                "CREATE TABLE languages (code TEXT, id_lang TEXT)",
                "CREATE TABLE iconos (id TEXT, image_res INTEGER)",
                "CREATE TABLE pois (id TEXT, [" + GuideFixture.l3("descrip") + "] TEXT, icono TEXT, ficha TEXT,"
                        + " showFicha INTEGER, xp REAL, yp REAL)",
                "CREATE TABLE pois_fichas (id TEXT, ficha TEXT)",
                "INSERT INTO pois VALUES ('p1', 'Tower', 'i1', 'c1', 1, 10, 20)",
                "INSERT INTO pois VALUES ('p2', 'Square', 'i1', NULL, 0, 30, 40)",
                // Without panoramas, POIs of 360-degree cards are left out.
                "INSERT INTO pois VALUES ('p3', 'View', 'i1', 'c3', 1, 50, 60)",
                "INSERT INTO pois_fichas VALUES ('c1', 'ficha')",
                "INSERT INTO pois_fichas VALUES ('c3', 'VistaFicha360')");
        // An empty but complete atlas, so no icon bitmaps have to be rendered.
        File atlas = new File(guide.getAbsolutePath().replace(".db", "_res"), "poimap");
        // The atlas lives in a directory derived from the guide path, g7_res beside g7.db, which
        // must exist before the file is opened for writing.
        atlas.getParentFile().mkdirs();
        // try-with-resources closes the stream, so both ints are on disk before the loader reads
        // the atlas.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(atlas))) {
            out.writeInt(1);
            out.writeInt(0);
        }
        // These statics are set before new MapLoader(7), so the loader sees them from its first
        // read.
        MapLoader.baseScale = MapLoader.scaleDivisor = 1;
        AppSettings.cleanupEnabled = false;

        // The constructor already reads the Guias row: zMin 10 becomes the minimum zoom and xOrig
        // 1.5 the origin x, before startLoading is called.
        MapLoader loader = new MapLoader(7);
        assertEquals(10, loader.getMinZoom(), 0);
        assertEquals(1.5, loader.getOrigin().x, 0);
        Recorder early = new Recorder();
        loader.addListener(early);
        loader.startLoading();
        // Polls at most 200 times at 25 ms, about 5 s in all. Each round sleeps so background work
        // can progress, then runs the tasks posted to the main looper, where the listener
        // callbacks are delivered.
        for (int i = 0; i < 200 && !early.stages.contains("loaded"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This is the exact callback order; onPanoMapReady is never reached, so "pano" must not
        // appear.
        assertEquals(Arrays.asList("pois", "mapRef", "accesses", "routes", "objects", "loaded"), early.stages);

        assertEquals("Tower", loader.getPoi("p1").getDescription());
        assertEquals(0, loader.getPoi("p1").getFichaType());
        assertNotNull(loader.getPoi("p2"));
        // p3 is dropped because its card c3 is of type VistaFicha360 and no panoramas exist. p2,
        // which has no card, is kept, so findPois(null) returns two POIs.
        assertNull(loader.getPoi("p3"));
        assertEquals(2, loader.findPois(null).size());

        // A listener added later gets every stage reached, with onMapLoaded last.
        Recorder late = new Recorder();
        loader.addListener(late);
        // The replay happens inside addListener, with no looper idle in between, so all six labels
        // are present right away.
        assertEquals(6, late.stages.size());
        assertEquals("loaded", late.stages.get(5));

        // Flags 0 opens the file read-write; it is only read here, to check that loading wrote a
        // positive lastAccess for guide 7.
        SQLiteDatabase app = SQLiteDatabase.openDatabase(GuideFixture.appDb().getPath(), null, 0);
        android.database.Cursor c = app.rawQuery("SELECT lastAccess FROM Guias WHERE id_guia = 7", null);
        assertTrue(c.moveToNext() && c.getDouble(0) > 0);
        c.close();
        app.close();
        loader.release();
        // Restores the global switch so later tests run with cleanup enabled.
        AppSettings.cleanupEnabled = true;
    }
}
