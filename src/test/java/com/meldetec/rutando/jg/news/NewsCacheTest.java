/*
 * Seeds the news database with five Fondo rows under a fixed GMT+02:00 default zone, then checks
 * what NewsCache shows. Rows 1 and 2 use GMT times (isGMT 1), while rows 3 and 4 use local times
 * written 7200 s ahead. Rows 2 and 4 have already ended and rows 1 and 3 are current. Row 5 is
 * tied to package PACK through paquetes and paquetes_idx, so it is shown only after a purchase.
 * The default zone is kept in a field and restored after each test.
 */
package com.meldetec.rutando.jg.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.rutando.jg.background.BackgroundNews;
import com.meldetec.rutando.jg.user.PurchaseList;
import com.meldetec.rutando.jg.user.Purchases;
import com.meldetec.rutando.visita_alcala.TestApp;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** News expiry on load, local-time dates, and the purchase filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NewsCacheTest {
    /**
     * Captured when the instance is built, before setUp changes it, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private NewsCache news;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Context ctx = TestApp.init();
        // now is in epoch seconds, and local adds two hours to match the GMT+02:00 zone. For
        // example, row 3 runs from local-1800 to local+1800, thirty minutes either side of the
        // current local time.
        long now = System.currentTimeMillis() / 1000;
        long local = now + 7200;
        TestApp.sql(new File(ctx.getExternalFilesDir(null), "data/datosActualidad.db"),
                "CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO metadata VALUES ('timestamp', '100.5'), ('languages', 'es-ES'), ('version', '0')",
                "CREATE TABLE Fondo (id_fondo INTEGER PRIMARY KEY, inicio REAL, fin REAL, isGMT INT,"
                        + " textES TEXT, catES TEXT, prioridad INT)",
                "INSERT INTO Fondo VALUES (1, " + (now - 3600) + ", " + (now + 3600) + ", 1, 'a', 'c', 0),"
                        + " (2, 0, " + (now - 60) + ", 1, 'b', 'c', 0),"
                        + " (3, " + (local - 1800) + ", " + (local + 1800) + ", 0, 'c', 'c', 0),"
                        + " (4, 0, " + (local - 60) + ", 0, 'd', 'c', 0),"
                        + " (5, 0, " + (now + 3600) + ", 1, 'e', 'c', 0)",
                "CREATE TABLE paquetes (type INT, id_paquete INT, id_item INT, activo INT)",
                "INSERT INTO paquetes VALUES (0, 1, 5, 1)",
                "CREATE TABLE paquetes_idx (id_paquete INT, cod_paquete TEXT)",
                "INSERT INTO paquetes_idx VALUES (1, 'PACK')");
        // Built after the database is filled, so the first read already has to drop the expired
        // rows 2 and 4.
        news = new NewsCache();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Joins the item ids in display order, such as "13" or "513"; the assertions rely on every id
     * being a single digit.
     */
    private String visible() {
        StringBuilder sb = new StringBuilder();
        for (BackgroundNews item : news.getVisibleItems()) {
            sb.append(item.getItem());
        }
        return sb.toString();
    }

    @Test
    public void expiredNewsAreDroppedAndLocalTimesShifted() {
        // The metadata timestamp '100.5' is stored in seconds and is expected back as 100500
        // milliseconds.
        assertEquals(100500, news.getTimestamp());
        assertEquals(2, news.getVisibleItems().size());
        for (BackgroundNews item : news.getVisibleItems()) {
            assertTrue("item " + item.getItem(), item.isActive(new Date()));
        }
    }

    @Test
    public void purchasedPackagesShowAndOrderTheirNews() {
        // Splitting into single characters and sorting them checks the set {1, 3} without
        // depending on order.
        String[] order = visible().split("");
        java.util.Arrays.sort(order);
        assertEquals("13", String.join("", order));

        PurchaseList purchases = Purchases.of("<p><i id='pack' desde='0'/></p>");
        // setFilter returns true when the purchases change the list. Applying the same list again
        // returns false.
        assertTrue(news.setFilter(purchases));
        // The purchased package's item 5 is placed first, ahead of 1 and 3.
        assertEquals('5', visible().charAt(0));
        assertEquals(3, visible().length());
        assertFalse(news.setFilter(purchases));

        // The user's list is re-parsed in place when purchases change.
        Purchases.reparse(purchases, "");
        // After re-parsing with an empty string, the package is no longer bought, so item 5 drops
        // out and two items remain.
        assertTrue(news.setFilter(purchases));
        assertEquals(2, visible().length());
    }
}
