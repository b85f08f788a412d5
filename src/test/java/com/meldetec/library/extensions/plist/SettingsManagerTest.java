/*
 * Tests SettingsManager on plist XML built by parse, which wraps the given keys in a plist dict
 * and reads them from a UTF-8 stream; each lookup takes a default that comes back when a key is
 * missing or unusable.
 */
package com.meldetec.library.extensions.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plist reader behind appData.plist: types, nested dicts, case-insensitive keys, defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsManagerTest {

    private static SettingsManager parse(String body) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + body + "</dict></plist>";
        return new SettingsManager(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTypedValuesAndNestedDicts() {
        SettingsManager s = parse("<key>singleGuide</key><true/><key>dataVersion</key><string>7</string>"
                + "<key>newsVersion</key><integer>3</integer><key>skipped</key><array><string>x</string></array>"
                + "<key>server</key><dict><key>url</key><string>http://127.0.0.1:8080/svc</string></dict>");
        // Key lookup ignores case: SINGLEGUIDE finds singleGuide, and URL finds url in the nested
        // dict.
        assertTrue(s.getBoolean("SINGLEGUIDE", false));
        // The string 7 is read as an int just as the integer element is.
        assertEquals(7, s.getInt("dataVersion", 0));
        assertEquals(3, s.getInt("newsVersion", 0));
        assertEquals("http://127.0.0.1:8080/svc", s.getDict("server").getString("URL", ""));
        // An array value is not kept, so the lookup falls back to its default.
        assertEquals("def", s.getString("skipped", "def"));
    }

    @Test
    public void brokenOrMissingInputGivesDefaults() {
        // Truncated XML and a null stream both leave a manager that answers with defaults, and
        // null for a dict.
        SettingsManager broken = new SettingsManager(new ByteArrayInputStream("<plist><dict><key>a".getBytes()));
        assertFalse(broken.getBoolean("a", false));
        SettingsManager none = new SettingsManager(null);
        assertEquals(5, none.getInt("x", 5));
        assertNull(none.getDict("server"));
    }
}
