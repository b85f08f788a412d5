/*
 * Drives RouteDataManager over a catalog database that TestApp builds with timestamp 42, plus an
 * installed-guides database. The tests check route states, programs, areas, links, the favourites
 * area and a staged catalog replacement. setUp calls loadTextsIfNeeded before update(true), and
 * update must report success before any test reads the manager. Route states asserted here also
 * depend on Route.applySchedule, which the subscription test sets and then clears with null.
 */
package com.meldetec.rutando.jg.data.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.user.SubscriptionList;
import com.meldetec.rutando.visita_alcala.TestApp;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Catalog load from datosProyectos.db and the staged catalog update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteDataManagerTest {
    private Context ctx;
    private RouteDataManager data;

    @Before
    public void setUp() throws Exception {
        ctx = TestApp.init();
        // The catalog is created with timestamp 42, which loadsRoutesWithTheirInstalledStatus
        // reads back through getTimestamp.
        TestApp.catalog(TestApp.dataFile(ctx, "datosProyectos.db"), 42);
        TestApp.installed(TestApp.dataFile(ctx, "datosAplicacion.db"));
        data = new RouteDataManager();
        data.loadTextsIfNeeded();
        assertTrue(data.update(true));
    }

    @Test
    public void loadsRoutesWithTheirInstalledStatus() {
        assertEquals(42, data.getTimestamp());
        assertEquals(4, data.getRouteCount());
        // The expected states 4, 5 and 1 and the text "Cervantes" are the values the TestApp
        // fixtures lead to. Id 0 matches no route, so findRouteById returns null.
        assertEquals(4, data.findRouteById(10).getState());
        assertEquals(5, data.findRouteById(11).getState());
        assertEquals(1, data.findRouteById(12).getState());
        assertEquals("Cervantes", data.findRouteById(10).getText());
        assertNull(data.findRouteById(0));
        // The package's subscription covers area 1 only.
        assertTrue(data.findRouteById(13).hasPendingKeys());
        assertFalse(data.findRouteById(12).hasPendingKeys());
    }

    @Test
    public void userSubscriptionsSelectRoutesThroughTheCatalog() {
        // A subscription list holding area 1 moves route 13 to state 3, while routes 12 and 10
        // keep states 1 and 4.
        Route.applySchedule(new SubscriptionList("<s><i area='1'/></s>", false));
        assertEquals(3, data.findRouteById(13).getState());
        assertEquals(1, data.findRouteById(12).getState());
        assertEquals(4, data.findRouteById(10).getState());
        // Without subscriptions, the package covering area 1 leaves route 13 purchasable.
        Route.applySchedule(null);
        assertEquals(2, data.findRouteById(13).getState());
    }

    @Test
    public void loadsProgramsAreasAndLinks() {
        assertEquals(1, data.getProgramCount());
        Program root = data.findProgramById(0);
        assertEquals(Integer.valueOf(5), root.getItem());
        assertEquals(Integer.valueOf(7), data.getHeaderProgram().getItem());
        assertEquals(Integer.valueOf(8), data.getFooterProgram().getItem());
        // retainLevel(2) is called on the program before getEnabledSections and again on the area
        // before getLevels. The asserts expect the first enabled section to be "Centro" with three
        // levels, the first of them holding item 11.
        root.retainLevel(2);
        LevelGroup area = root.getEnabledSections().get(0);
        assertEquals("Centro", area.getText());
        area.retainLevel(2);
        assertEquals(Integer.valueOf(11), area.getLevels().get(0).getItem());
        assertEquals(3, area.getLevels().size());

        // Links of the "GUIAS" group come back in the order A, B. assertSame checks by identity
        // that B points at the same LevelGroup instance as the area above, while A has no group.
        List<LinkLevel> links = data.getLinks("GUIAS");
        assertEquals("A", links.get(0).getText());
        assertEquals("B", links.get(1).getText());
        assertSame(area, links.get(1).getGroup());
        assertNull(links.get(0).getGroup());
    }

    @Test
    public void areaMissingFromTheCacheIsReadFromTheAreaTable() {
        // With the cache on, getOrOpen still has to produce area 1 from database 1. The database
        // is opened before the call and released after it, and the returned area still answers
        // afterwards.
        LevelGroup.setCacheEnabled(true);
        JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        assertTrue(db.open());
        LevelGroup area = LevelGroup.getOrOpen(1, db);
        db.release();
        assertEquals("Centro", area.getText());
        assertTrue(area.hasLevels());
    }

    @Test
    public void favouritesFillTheFavouritesArea() {
        // After setFavOrder with route 12, area 2 has levels. touchFavArea(12) then leaves it
        // without levels.
        data.setFavOrder(new int[]{12});
        assertTrue(LevelGroup.get(2).hasLevels());
        data.touchFavArea(12);
        assertFalse(LevelGroup.get(2).hasLevels());
    }

    @Test
    public void stagedUpdateReplacesTheCatalog() {
        // The update copy has timestamp 43 and loses route 13, so a successful swap shows as
        // timestamp 43 and three routes instead of four.
        File update = TestApp.catalog(new File(ctx.getCacheDir(), "u.tmp"), 43);
        TestApp.sql(update, "DELETE FROM Senda WHERE id_senda = 13");
        data.markLoading();
        // After markLoading, stageUpdate accepts the file once and refuses the second call, and
        // the manager stays in state 2. update(true) then applies the file, resets the state to 0
        // and leaves database 2 nonexistent.
        assertTrue(data.stageUpdate(update));
        assertFalse(data.stageUpdate(update));
        assertEquals(2, data.getState());
        assertTrue(data.update(true));
        assertEquals(43, data.getTimestamp());
        assertEquals(3, data.getRouteCount());
        assertEquals(0, data.getState());
        assertFalse(DatabaseManager.getInstance().getDatabase(2).exists());
    }
}
