/*
 * Follows a GuideDownload through create, the server reply, each downloaded mark and cancel. After
 * each step it reloads the row from the download table of database 0 to check what was persisted.
 * setUp rebuilds datosAplicacion.db from the schema script by stripping comment lines and running
 * each statement, then loads user 0 as the downloads' owner.
 */
package com.meldetec.rutando.jg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.map.GuideFixture;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.user.User;
import com.meldetec.rutando.jg.user.UserRepository;
import com.meldetec.rutando.visita_alcala.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A guide download and its row in the shipped `download` table through the steps of the pipeline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuideDownloadTest {

    private User user;

    @Before
    public void setUp() throws Exception {
        // The (?m) flag makes ^ and $ match per line, so each -- comment line is blanked before
        // the script is split on semicolons. A semicolon inside a comment therefore cannot cut a
        // statement in two.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/datosAplicacion.db.sql")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^--.*$", "");
        File app = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "data/datosAplicacion.db");
        // Deleting the file first makes each test start from a database built only by the script.
        app.delete();
        for (String s : schema.split(";"))
            if (s.trim().length() > 0) TestApp.sql(app, s);
        GuideFixture.setUp();
        UserRepository users = new UserRepository();
        assertTrue(users.loadUser(DatabaseManager.getInstance().getDatabase(0), 0));
        user = users.getUser();
    }

    /**
     * Builds a new GuideDownload from the stored row with that id, or returns null when the row is
     * gone. The asserts therefore read persisted values rather than the live object.
     */
    private static GuideDownload reload(GuideDownload d) {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
        assertTrue(db.open());
        CursorReader r = db.selectRaw("SELECT * FROM download WHERE id = " + d.getId());
        GuideDownload back = r.moveToNext() ? new GuideDownload(r) : null;
        r.close();
        db.release();
        return back;
    }

    @Test
    public void eachStepIsKeptInTheRowAcrossReloads() throws Exception {
        Route route = new Route(101);
        // create makes the download the route's active route and stores a row with result code 0
        // and connection 3.
        GuideDownload d = GuideDownload.create(route, user, 3);
        assertSame(d, route.getActiveRoute());
        assertEquals(0, reload(d).getResultCode());
        assertEquals(3, reload(d).getConnection());

        d.updateFromResponse(HttpResponseTest.text("<respuesta value=\"1\"><param id=\"codDescarga\" value=\"c1\"/>"
                + "<param id=\"tamDescarga\" value=\"1000\"/><param id=\"tamDescargaExtra\" value=\"400\"/>"
                + "<param id=\"tamDescargaCompras\" value=\"10\"/></respuesta>"));
        assertEquals(3, d.getResultCode());
        GuideDownload info = reload(d);
        assertEquals(3, info.getResultCode());
        // The total 1610 is tamDescarga 1000 plus tamDescargaExtra 400 plus tamDescargaCompras 10.
        // An extra size of 400 makes hasExtra true, while -1 in the cancel test makes it false.
        assertEquals(1610, info.getTotalSize());
        assertTrue(info.isFullVersion());
        assertTrue(info.hasExtra());

        // The three marks step the stored code from 3 to 4, 5 and 6, and the last one also sets
        // the extra-downloaded flag.
        d.markDownloaded();
        assertEquals(4, reload(d).getResultCode());
        d.markPurchasesDownloaded();
        assertEquals(5, reload(d).getResultCode());
        d.markExtraDownloaded();
        GuideDownload done = reload(d);
        assertEquals(6, done.getResultCode());
        assertTrue(done.isExtraDownloaded());
    }

    @Test
    public void cancelKeepsAFlaggedRowOnlyOnceTheServerGaveACode() throws Exception {
        // Cancelling before any server reply sets code -1 and deletes the row, so reload returns
        // null.
        GuideDownload fresh = GuideDownload.create(new Route(102), user, 1);
        fresh.cancel();
        assertEquals(-1, fresh.getResultCode());
        assertNull(reload(fresh));

        GuideDownload coded = GuideDownload.create(new Route(103), user, 1);
        coded.updateFromResponse(HttpResponseTest.text("<respuesta value=\"1\"><param id=\"codDescarga\" value=\"c2\"/>"
                + "<param id=\"tamDescargaExtra\" value=\"-1\"/></respuesta>"));
        assertFalse(coded.hasExtra());
        // Once a reply has given a download code, cancel deletes the attached temp file but keeps
        // the row, now with code -1.
        File file = File.createTempFile("guide", ".tmp");
        coded.setFile(file);
        coded.cancel();
        assertFalse(file.exists());
        assertEquals(-1, reload(coded).getResultCode());
    }
}
