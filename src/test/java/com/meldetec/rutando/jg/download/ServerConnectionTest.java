/*
 * Checks how ServerConnection turns the "server" dict of the app settings plist into its text and
 * binary service URLs, and how it resolves reply URLs that start with "~". Each test loads a fresh
 * plist into SettingsManager through connect and then reads the connection's URLs. The settings
 * are always loaded before the connection is built.
 */
package com.meldetec.rutando.jg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldetec.library.extensions.plist.SettingsManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Server URLs built from the appData.plist server dict, and "~" resolution of reply URLs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerConnectionTest {

    /**
     * Wraps the given key/string pairs as the dict under "server" in a one-entry plist, and builds
     * a connection named after that key.
     */
    private static ServerConnection connect(String dict) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>server</key><dict>"
                + dict + "</dict></dict></plist>";
        SettingsManager.init(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return new ServerConnection("server");
    }

    @Test
    public void hostAndRelativePathsGiveTextAndBinaryUrls() {
        ServerConnection c = connect("<key>idApp</key><string>A1</string><key>hostName</key><string>127.0.0.1</string>"
                + "<key>url</key><string>/rutando</string><key>text_url</key><string>servicio.php</string>"
                + "<key>bin_url</key><string>bin.php</string>");
        assertEquals("A1", c.getAppId());
        assertEquals("http://127.0.0.1/rutando/servicio.php", c.getUrl(0).toString());
        assertEquals("http://127.0.0.1/rutando/bin.php", c.getUrl(1).toString());
        // "~" stands for the url path plus a slash, with no host in front.
        assertEquals("/rutando/img/a.png", c.resolveUrl("~img/a.png"));
        assertEquals("http://127.0.0.1/t/$z", c.resolveUrl("http://127.0.0.1/t/$z"));
    }

    @Test
    public void absoluteUrlReplacesHostAndMissingDictGivesNoUrl() {
        ServerConnection c = connect("<key>url</key><string>http://127.0.0.1:8080/svc</string>"
                + "<key>text_url</key><string>s.php</string>");
        // A url with its own scheme and port takes the place of hostName.
        assertEquals("http://127.0.0.1:8080/svc/s.php", c.getUrl(0).toString());
        assertEquals("http://127.0.0.1:8080/svc/tiles/$z/$x/$y.png", c.resolveUrl("~tiles/$z/$x/$y.png"));
        // This plist has no "server_debug" dict, so that connection gives no URL.
        assertNull(new ServerConnection("server_debug").getUrl(0));
    }
}
