/*
 * Checks ParamMap lookups where the key's case does not matter, the typed getters, the
 * default-storing getStringOr, and building maps from a flat array of pairs, from
 * JGTextManager.buildMap and from a Uri query. Each test builds its own map, so no state carries
 * from one test to the next.
 */
package com.meldetec.library.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Case-insensitive keys, typed getters, getStringOr storing its default, and fromUri. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParamMapTest {

    @Test
    public void typedGettersParseAndFallBack() {
        // The array alternates key then value. getBoolean reads the value as an integer, so "2"
        // gives true, "0" gives false, and a missing key returns the given default.
        ParamMap p = ParamMap.fromArray(new String[] { "Zoom", "12", "Lat", "40.48", "On", "2", "Off", "0" });
        assertEquals(12, p.getInt("ZOOM", 0));
        assertEquals(40.48, p.getDouble("lat", 0), 1e-9);
        assertEquals(7L, p.getLong("missing", 7L));
        assertTrue(p.getBoolean("on", false));
        assertFalse(p.getBoolean("off", true));
        assertTrue(p.getBoolean("missing", true));
        assertNull(p.getString("missing"));
    }

    /**
     * A value that is not an integer, such as "true", throws instead of falling back to the
     * default.
     */
    @Test(expected = NumberFormatException.class)
    public void booleansMustBeIntegers() {
        ParamMap p = new ParamMap();
        p.put("flag", "true");
        p.getBoolean("flag", false);
    }

    @Test
    public void getStringOrStoresTheDefaultOnlyWhenMissing() {
        ParamMap p = new ParamMap();
        p.put("IdInstall", "42");
        assertEquals("42", p.getStringOr("idinstall", "0"));
        assertEquals("42", p.getString("idInstall"));

        // A missing key gets the default stored under it. A later lookup in another case then
        // finds "5", and the size grows to 2.
        assertEquals("5", p.getStringOr("openType", "5"));
        assertEquals("5", p.getString("OPENTYPE"));
        assertEquals(2, p.size());
    }

    @Test
    public void buildMapKeepsEveryPair() {
        ParamMap p = JGTextManager.buildMap(new String[] { "url", "video.mp4", "type", "1" });
        assertEquals("video.mp4", p.getString("URL"));
        assertEquals(1, p.getInt("type", 0));
        // An array with an odd number of elements gives null rather than a map with an unpaired
        // key.
        assertNull(JGTextManager.buildMap(new String[] { "odd" }));
    }

    @Test
    public void fromUriTakesQueryParameters() {
        // idGuia appears twice, but only one entry is kept and the first value, 7, is the one
        // read. "%20" is decoded to a space, so the map holds 2 keys.
        ParamMap p = ParamMap.fromUri(Uri.parse("app://guide/open?idGuia=7&Card=poi%201&idGuia=9"));
        assertEquals(7, p.getInt("idguia", 0));
        assertEquals("poi 1", p.getString("card"));
        assertEquals(2, p.size());
    }
}
