/*
 * Runs the app's startup sync jobs against a local ContentServer, then checks the app databases,
 * preferences and intro views. Most tests start the server with serve() before anything else.
 * catalogArrivesWhenTheServerComesBack starts it only after launching, to test a missing server.
 * Conditions are polled with runUntil up to a deadline, and stored values are read through
 * AppDb.value. nextCheck moves the main looper clock past sessionTimeoutMs, so another server
 * check runs; this is how a later catalog or news publication reaches the app. tearDown stops any
 * server that was started.
 */
package com.meldetec.rutando.jg.project;

import static com.meldetec.rutando.AppHarness.runUntil;
import static com.meldetec.rutando.jg.project.AppDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.background.BackgroundNews;
import com.meldetec.rutando.jg.data.route.RouteDataManager;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.TestApp;
import com.meldetec.stub.server.ContentServer;

import java.time.Duration;
import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync jobs from the app's start (MainApp from the manifest, the launcher where the job shows
 * on the intro) against the content server stand-in: install, login and log upload, the catalog
 * and the news, a server that is not there at first, favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ProjectManagerTest {
    /**
     * Stays null in a test that never calls serve(), which is why tearDown checks for null.
     */
    private ContentServer server;

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void serve() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** The next periodic server check, due sessionTimeoutMs after the current cycle ends. */
    private static void nextCheck() {
        // Waits up to 20 s for the checkServerData preference to be removed, the sign that the
        // current cycle is done, then runs 200 ms more before the clock jump.
        assertTrue(runUntil(() -> !AppSettings.getPreferences().contains("checkServerData"), 20000));
        AppHarness.run(200);
        // idleFor advances Robolectric's main looper clock, running tasks due within
        // sessionTimeoutMs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.sessionTimeoutMs));
    }

    private static boolean shown(Activity activity, int id) {
        // findViewById returns null for an id missing from the layout, and getVisibility on it
        // then throws NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startRegistersTheInstallLogsTheGuestInAndUploadsTheLog() throws Exception {
        serve();
        // The start event MainApp logs is uploaded; the rows the server took are deleted.
        assertTrue(runUntil(() -> !server.getReceivedLogs().isEmpty()
                && !AppSettings.getPreferences().contains("checkServerData"), 20000));
        // The uploaded log is XML-escaped, so the attribute t="0" appears with &quot; entities.
        assertTrue(server.getReceivedLogs().get(0).contains("t=&quot;0&quot;"));
        // Type 0 rows are expected to be deleted within 2 s of the upload, leaving the count at
        // "0".
        assertTrue(runUntil(() -> "0".equals(value(3, "SELECT count(*) FROM log WHERE type = 0")), 2000));
        String install = value(0, "SELECT value FROM metadata WHERE id = 'idinstall'");
        assertNotEquals("0", install);
        // The stored user id must equal the first user the server created.
        assertEquals(String.valueOf(server.getUsers().get(0)), value(0, "SELECT value FROM metadata WHERE id = 'iduser'"));

        // The next start keeps the install id and logs the same user in with its code. It comes
        // after the first start has stored the news, the last step of its cycle.
        assertTrue(runUntil(() -> server.getRequests().contains("downloadOkNews"), 20000));
        // Gives the first cycle 2 s beyond its news request before MainApp is started again.
        AppHarness.run(2000);
        TestApp.startMainApp();
        // A second checkServerData request shows the second start ran its cycle. The unchanged
        // install id and a single server user then show the user was logged in again, not
        // registered anew.
        assertTrue(runUntil(() -> Collections.frequency(server.getRequests(), "checkServerData") == 2, 20000));
        assertEquals(install, value(0, "SELECT value FROM metadata WHERE id = 'idinstall'"));
        assertEquals(1, server.getUsers().size());
    }

    @Test
    public void firstStartShowsTheServedCatalogAndALaterOneIsStagedThenApplied() throws Exception {
        serve();
        Activity intro = AppHarness.launch();
        RouteDataManager data = ProjectManager.getInstance().getProjectData();
        // viewEnter becoming visible is the signal that the served catalog has been loaded.
        assertTrue(runUntil(() -> shown(intro, R.id.viewEnter), 20000));
        assertEquals(server.getCatalogVersion(), data.getTimestamp());
        assertEquals(3, data.getRouteCount());
        assertEquals(1, data.getProgramCount());
        Route route = data.findRouteById(1);
        assertEquals("Alcalá histórica", route.getText());

        // publishCatalog returns the new catalog version, and only route 1's Spanish text changes.
        int next = server.publishCatalog("UPDATE Senda SET textES = 'Alcalá monumental' WHERE id_senda = 1");
        nextCheck();
        // State 2 means the new catalog has been fetched but not yet applied, so the route text
        // stays as it was.
        assertTrue(runUntil(() -> data.getState() == 2, 20000));
        assertEquals("Alcalá histórica", route.getText());
        // Staged while the app is in use; applied when the intro comes to the front again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the intro brings it to the front again, which applies the
        // staged catalog. The timestamp becoming next confirms this.
        instrumentation.callActivityOnPause(intro);
        instrumentation.callActivityOnResume(intro);
        assertTrue(runUntil(() -> data.getTimestamp() == next, 20000));
        assertEquals("Alcalá monumental", data.findRouteById(1).getText());
        assertEquals(3, data.getRouteCount());
    }

    @Test
    public void catalogArrivesWhenTheServerComesBack() throws Exception {
        Activity intro = AppHarness.launch();
        // With no server, 3 s of running leaves the enter view hidden and the catalog empty.
        AppHarness.run(3000);
        assertFalse(shown(intro, R.id.viewEnter));
        assertEquals(0, ProjectManager.getInstance().getProjectData().getRouteCount());

        serve();
        assertTrue(runUntil(() -> shown(intro, R.id.viewEnter), 20000));
        // Once the catalog is in, both the unavailable and downloading frames must be hidden
        // within 2 s.
        assertTrue(runUntil(() -> !shown(intro, R.id.serverUnavailableFrame) && !shown(intro, R.id.downloadingFrame), 2000));
        assertEquals(3, ProjectManager.getInstance().getProjectData().getRouteCount());
    }

    @Test
    public void newsPublishedLaterJoinTheIntroGallery() throws Exception {
        serve();
        Activity intro = AppHarness.launch();
        JGGalleryView gallery = intro.findViewById(R.id.backgroundGallery);
        // Waits until the gallery holds the two news items served at startup.
        assertTrue(runUntil(() -> gallery.getAdapter().getCount() == 2, 20000));

        // publishNews returns the new news timestamp in seconds. The store reports milliseconds,
        // hence the factor of 1000 in the next check.
        long timestamp = server.publishNews("INSERT INTO Fondo (id_fondo, inicio, fin, isGMT, textES, catES, prioridad, image)"
                + " VALUES (3, 0, 4102444800, 1, '<b>Festival de Teatro</b>', 'Cultura', 0, 'file:res/news/fondo_1.png')");
        nextCheck();
        assertTrue(runUntil(() -> gallery.getAdapter().getCount() == 3, 20000));
        assertEquals(timestamp * 1000, ProjectManager.getInstance().getNewsStore().getTimestamp());
        GalleryAdapter items = gallery.getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            texts.append(((BackgroundNews) items.getItem(i)).getText()).append('|');
        }
        assertTrue(texts.toString(), texts.toString().contains("Festival de Teatro|"));
        // The second acknowledgement must end with the previous and new timestamps joined by an
        // underscore, timestamp-1 then timestamp.
        assertTrue(server.getAcknowledgements().toString(),
                server.getAcknowledgements().get(1).endsWith((timestamp - 1) + "_" + timestamp));
    }

    @Test
    public void favouritesAreStoredAndRemoved() throws Exception {
        serve();
        ProjectManager pm = ProjectManager.getInstance();
        // Favourites need the catalog's routes, so the test waits for all three before using route
        // 1.
        assertTrue(runUntil(() -> pm.getProjectData().getRouteCount() == 3, 20000));
        Route route = pm.getProjectData().findRouteById(1);
        // addFavorite marks the route selected and writes a favorites row under the server's first
        // user id. removeFavorite undoes both, which leaves the table empty.
        pm.addFavorite(route);
        assertTrue(route.isSelected());
        assertEquals("1", value(0, "SELECT id_guia FROM favorites WHERE id_user = " + server.getUsers().get(0)));
        pm.removeFavorite(route);
        assertFalse(route.isSelected());
        assertEquals("0", value(0, "SELECT count(*) FROM favorites"));
    }
}
