/*
 * Feeds HttpResponse replies through a fake HttpURLConnection. It checks how mode 0 parses XML
 * text bodies and how mode 1 reads header-driven binary bodies, including appending to a file.
 * Each reply follows the same order: readResponse takes the status and headers, writeData receives
 * the body bytes, and parseResponse settles success and error.
 */
package com.meldetec.rutando.jg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The <respuesta> text reply and the cr-response-* headers of binary replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpResponseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A connection that never opens a socket. It reports the given status code, answers header
     * lookups from the name-value pairs it was given, and reports an unknown content length of -1.
     */
    static class FakeConnection extends HttpURLConnection {
        final Map<String, String> headers = new HashMap<>();

        FakeConnection(int code, String... pairs) throws IOException {
            super(new URL("http://127.0.0.1/"));
            responseCode = code;
            // Pairs are read two at a time as name, value, so callers pass an even count.
            for (int i = 0; i < pairs.length; i += 2) headers.put(pairs[i], pairs[i + 1]);
        }

        @Override public int getResponseCode() { return responseCode; }
        @Override public String getHeaderField(String name) { return headers.get(name); }
        @Override public int getContentLength() { return -1; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    private static HttpResponse receive(int mode, File file, String body, String... headers) throws IOException {
        HttpResponse r = new HttpResponse(mode, file);
        r.readResponse(new FakeConnection(200, headers));
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // An empty body skips writeData, so header-only replies go straight to parsing.
        if (b.length > 0) assertTrue(r.writeData(b, b.length));
        r.parseResponse();
        return r;
    }

    /**
     * Package-level so GuideDownloadTest can build server replies. It prepends an XML declaration
     * and uses mode 0 with no file.
     */
    static HttpResponse text(String body) throws IOException {
        return receive(0, null, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    @Test
    public void successReplyKeepsOnlyDirectParamsUnderCaseInsensitiveIds() throws IOException {
        // Only param elements directly under respuesta are kept, and their ids match regardless of
        // case. The param inside x and the one without an id are ignored, so "inner" falls back to
        // its default.
        HttpResponse r = text("<respuesta value=\"1\"><param id=\"codDescarga\" value=\"abc\"/>"
                + "<x><param id=\"inner\" value=\"1\"/></x><param value=\"noid\"/>"
                + "<param id=\"tamDescarga\" value=\"123\"/></respuesta>");
        assertTrue(r.isSuccess());
        assertEquals(0, r.getError());
        assertEquals("abc", r.getString("CODDESCARGA", ""));
        assertEquals(123, r.getInt("tamdescarga", 0));
        assertEquals("d", r.getString("inner", "d"));
    }

    @Test
    public void failureReplyGivesServerCodeOrMinusOne() throws IOException {
        // A value of 0 means failure, and the cod param gives the error, or -1 when it is absent.
        // A root other than respuesta, or truncated XML, does not count as success.
        HttpResponse coded = text("<respuesta value=\"0\"><param id=\"cod\" value=\"21\"/></respuesta>");
        assertFalse(coded.isSuccess());
        assertEquals(21, coded.getError());
        assertEquals(-1, text("<respuesta value=\"0\"/>").getError());
        assertFalse(text("<reply value=\"1\"/>").isSuccess());
        assertFalse(text("<respuesta value=\"1\"><param").isSuccess());
    }

    @Test
    public void binaryHeadersFlagErrorsAndGiveProgress() throws IOException {
        // cr-response-error sets the error code, while cr-response-valid of 0 fails with -1.
        HttpResponse error = receive(1, null, "", "cr-response-error", "7");
        assertFalse(error.isSuccess());
        assertEquals(7, error.getError());
        HttpResponse invalid = receive(1, null, "", "cr-response-valid", "0");
        assertFalse(invalid.isSuccess());
        assertEquals(-1, invalid.getError());

        HttpResponse r = new HttpResponse(1, null);
        // Offset 3000 plus size 1000 gives a total of 4000. Progress reaches 1 once the 1000 bytes
        // are written, and with no file the body is returned by getBody with all 1000 bytes.
        r.readResponse(new FakeConnection(200, "cr-response-offset", "3000", "cr-response-size", "1000"));
        assertEquals(4000, r.getTotalSize());
        assertTrue(r.writeData(new byte[1000], 1000));
        assertEquals(1f, r.getProgress(), 1e-6);
        r.parseResponse();
        assertTrue(r.isSuccess());
        assertEquals(1000, r.getBody().length);
    }

    @Test
    public void fileReplyIsAppendedAndDisposeDeletesIt() throws IOException {
        File file = tmp.newFile("g.tmp");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // With a file, offset 3 matches the three bytes already on disk, and the new body is
        // appended after them. dispose then deletes the file.
        HttpResponse r = receive(1, file, "def", "cr-response-offset", "3");
        assertTrue(r.isSuccess());
        assertEquals("abcdef", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        r.dispose();
        assertFalse(file.exists());
    }
}
