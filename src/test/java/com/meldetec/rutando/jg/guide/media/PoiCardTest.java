/*
 * Builds a guide 3 database holding one card, c1, whose pano and imagenes columns contain XML. The
 * tests check what PoiCard reads from it: title, location, videos, images, card type and
 * panoramas. setUp runs before each test: it registers g3.db as guide 3's base in the app
 * database, then creates the card, image, pano and pano level tables. Title and description column
 * and attribute names come from GuideFixture.l3. The tests also show that ids match regardless of
 * case: "C1" finds c1, pano "P1" finds row p1, and getPoi("a") finds poi "A".
 */
package com.meldetec.rutando.jg.guide.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldetec.rutando.jg.map.GuideFixture;
import com.meldetec.rutando.visita_alcala.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** A POI card read from its guide database: fields, images and the panoramas of its pano XML. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PoiCardTest {
    /**
     * Converts degrees to radians: 60 * DEG is about 1.0472.
     */
    private static final float DEG = (float) (Math.PI / 180);

    @Before
    public void setUp() throws Exception {
        GuideFixture.setUp();
        TestApp.sql(GuideFixture.appDb(), "INSERT INTO Guias (id_guia, base) VALUES (3, 'g3.db')");
        String t = GuideFixture.l3("titulo"), d = GuideFixture.l3("descrip");
        // Pano P1 gives its values in degrees, and "nodb" has no pano row, so it is left out. p2
        // keeps its row's fovMin, and its fovmax of -1 is the case checked below.
        String pano = "<panoramicas " + t + "=\"Walk\"><pano id=\"P1\" " + d + "=\"Own\" fov=\"60\" fovmin=\"30\" fovmax=\"90\""
                + " hangle=\"90\"><poi id=\"A\" offsetx=\"2\"/></pano><pano id=\"nodb\"/>"
                + "<pano id=\"p2\" fovmax=\"-1\"/></panoramicas>";
        // Image "gone" has no pois_imagenes row and is left out, so two images remain.
        String images = "<imagenes " + t + "=\"All\"><img id_imagen=\"im1\" " + d + "=\"First\"/>"
                + "<img id_imagen=\"gone\"/><img id_imagen=\"im2\" " + t + "=\"Own\"/></imagenes>";
        // An altura of -9999 at 0, 0 gives no location, and an empty videos column gives null
        // videos.
        TestApp.sql(GuideFixture.guideDb("g3.db"),
                "CREATE TABLE pois_fichas (id TEXT, ficha TEXT, altura REAL, longitud REAL, latitud REAL,"
                        + "[" + t + "] TEXT, pano TEXT, imagenes TEXT, videos TEXT)",
                "INSERT INTO pois_fichas VALUES ('c1', 'vistaficha360', -9999, 0, 0, 'Tower', '" + pano + "', '" + images + "', '')",
                "CREATE TABLE pois_imagenes (id TEXT, image_res INTEGER, [" + t + "] TEXT)",
                "INSERT INTO pois_imagenes VALUES ('im1', 0, 'Db title')",
                "INSERT INTO pois_imagenes VALUES ('im2', 0, 'Db title')",
                "CREATE TABLE pano (id_pano TEXT, fovMin REAL, fovMax REAL, [" + t + "] TEXT)",
                "CREATE TABLE pano_levels (id_pano TEXT, level INTEGER, front_res INTEGER, right_res INTEGER,"
                        + " left_res INTEGER, back_res INTEGER, top_res INTEGER, bottom_res INTEGER)",
                "INSERT INTO pano VALUES ('p1', 0.1, 0.2, 'Db')",
                "INSERT INTO pano VALUES ('p2', 0.1, 0.2, 'Db')",
                "INSERT INTO pano_levels (id_pano, level) VALUES ('p1', 0)",
                "INSERT INTO pano_levels (id_pano, level) VALUES ('p2', 0)");
    }

    @Test
    public void readsCardFieldsAndImages() {
        PoiCard card = new PoiCard(GuideFixture.ctx, 3, "C1", null);
        assertEquals("Tower", card.getTitle());
        assertNull(card.getLocation());
        assertTrue(card.getVideos() == null);
        ArrayList<PoiImage> images = card.getImages();
        assertEquals(2, images.size());
        // An image's own title wins over its pois_imagenes row.
        assertEquals("Db title", images.get(0).getTitle());
        assertEquals("Own", images.get(1).getTitle());
        // Card c1, whose ficha column holds vistaficha360, gives type 1. An http URL gives 255 and
        // an unknown id gives -1.
        assertEquals(1, PoiCard.fichaType("c1", 3));
        assertEquals(255, PoiCard.fichaType("http://127.0.0.1/x", 3));
        assertEquals(-1, PoiCard.fichaType("none", 3));
    }

    @Test
    public void readsPanoramasWithAnglesInRadians() {
        ArrayList<Panorama> panos = PoiCard.loadPanos("c1", 3);
        assertEquals(2, panos.size());
        Panorama p = panos.get(0);
        // XML angles are converted to radians: fov 60 becomes 60 * DEG.
        assertEquals(60 * DEG, p.getFov(), 1e-5);
        assertEquals(30 * DEG, p.getFovMin(), 1e-5);
        assertEquals(90 * DEG, p.getFovMax(), 1e-5);
        assertEquals(90 * DEG, p.getHAngle(), 1e-5);
        assertEquals("Own", p.getDescription());
        assertEquals(2f, p.getPoi("a").offsetX(), 0);
        // Database values are already in radians; a negative limit means the default 120 degrees.
        assertEquals(0.1f, panos.get(1).getFovMin(), 1e-6);
        assertEquals(120 * DEG, panos.get(1).getFovMax(), 1e-5);
        // An unknown card gives null rather than an empty list.
        assertNull(PoiCard.loadPanos("missing", 3));
    }
}
