/*
 * Runs the started app's guide download queue against a ContentServer on its default port. The
 * tests script the server with dropped connections, HTTP failures and forgotten sessions, then
 * query it for requests, resumes, acknowledgements and users. setUp blocks until ProjectManager
 * publishes count state 3 with three routes loaded, so each test starts from a loaded catalog.
 * Results are read back from the app's database 0, from the guide and tile files under the
 * external files dir, and from the user messages the manager saves into a Bundle.
 */
package com.meldetec.rutando.jg.download;

import static com.meldetec.rutando.AppHarness.runUntil;
import static com.meldetec.rutando.jg.project.AppDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.jg.map.ListenerAdapter;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.MapEventAdapter;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.stub.server.ContentServer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The guide download queue as the started app runs it (MainApp from the manifest) against the
 * content server stand-in: download, resume, tiles, install, messages, cancel, delete, and the
 * server's HTTP errors and refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideQueueTest {
    private ContentServer server;
    private ProjectManager pm;
    private File guides;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        pm = ProjectManager.getInstance();
        guides = new File(AppHarness.context().getExternalFilesDir(null), "guide");
        // The first start takes the catalog once the guest is logged in, then publishes state 3.
        int[] state = new int[1];
        pm.addListener(new MapEventAdapter() {
            @Override
            public void onCountChanged(ProjectManager manager, int count) {
                state[0] = count;
            }
        });
        assertTrue(runUntil(() -> state[0] == 3 && pm.getProjectData().getRouteCount() == 3, 20000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Route route(int id) {
        return pm.getProjectData().findRouteById(id);
    }

    /** The queued user messages, "what:guideId:errorType", as the manager saves them. */
    private String messages() {
        // Each saved message is re-parcelled and read back field by field. The first int is the
        // what value, and the next int says whether a Bundle follows. guideId and errorType are
        // read from that Bundle and come out as 0 when it is absent.
        Bundle state = new Bundle();
        pm.saveState(state);
        StringBuilder sb = new StringBuilder();
        for (Parcelable message : state.getParcelableArray("messages")) {
            Parcel p = Parcel.obtain();
            message.writeToParcel(p, 0);
            p.setDataPosition(0);
            sb.append(p.readInt()).append(':');
            Bundle data = p.readInt() != 0 ? p.readBundle(getClass().getClassLoader()) : new Bundle();
            sb.append(data.getInt("guideId")).append(':').append(data.getInt("errorType")).append(' ');
            p.recycle();
        }
        return sb.toString();
    }

    @Test
    public void guidesDownloadResumeAndInstallWithTilesAndIcons() throws Exception {
        Route map = route(1), plain = route(2);
        // seen collects the queue position reported for the second guide. It also gets a single
        // mark for the first guide's first progress event strictly between 0 and max.
        StringBuilder seen = new StringBuilder();
        plain.addListener(new ListenerAdapter() {
            @Override
            public void onQueuePosition(Route route, GuideDownload download, int position) {
                seen.append(" queued").append(position);
            }
        });
        map.addListener(new ListenerAdapter() {
            @Override
            public void onDownloadProgress(Route route, GuideDownload download, int progress, int max) {
                if (progress > 0 && progress < max && seen.indexOf(" progress") < 0) {
                    seen.append(" progress");
                }
            }
        });
        // The guide file's connection drops after 3000 bytes; the retry asks for the rest.
        server.dropNext("downloadGuide", 3000);
        // Both enqueues must succeed. The wait ends only once both routes reach state 4, and by
        // then the server must have seen exactly one resume of downloadGuide, from byte 3000.
        assertTrue(pm.enqueueDownload(map));
        assertTrue(pm.enqueueDownload(plain));
        assertTrue(runUntil(() -> map.getState() == 4 && plain.getState() == 4, 60000));
        assertEquals(Collections.singletonList("downloadGuide 3000"), server.getResumes());
        assertTrue(seen.toString(), seen.toString().contains(" queued1") && seen.toString().contains(" progress"));
        String acks = server.getAcknowledgements().toString();
        // The acknowledgements must contain the guide, purchases and extra steps for g1v3 in that
        // order.
        assertTrue(acks, acks.contains("downloadedGuide g1v3, downloadedPurchasesGuide g1v3, downloadedExtraGuide g1v3"));

        // The installed map guide's base file is found through its guias row, and its metadata
        // must name guide 1. The poimap and panomap atlases must sit in the matching _res folder.
        String base = value(0, "SELECT base FROM guias WHERE id_guia = 1 AND map = 1 AND tipo = 1");
        assertEquals("1", value(new File(guides, base), "SELECT value FROM metadata WHERE id = 'idguia'"));
        for (String atlas : new String[]{"poimap", "panomap"}) {
            assertTrue(atlas, new File(guides, base.replace(".db", "_res/" + atlas)).isFile());
        }
        File tiles = new File(guides.getParentFile(), "map/datosCarto1.db");
        // Every tile the server served must be stored as a non-empty row in datosCarto1.db. After
        // both installs the download table is empty, and the messages read 0:1:0 0:2:0.
        assertEquals(String.valueOf(Collections.frequency(server.getRequests(), "tile")),
                value(tiles, "SELECT count(*) FROM tilesInfo WHERE NOT isNullData"));
        assertEquals("0", value(0, "SELECT count(*) FROM download"));
        assertTrue(runUntil(() -> messages().equals("0:1:0 0:2:0 "), 1000));
    }

    @Test
    public void cancelQueuedAndRunningDownloadsThenDeleteAnInstalledGuide() throws Exception {
        Route running = route(1), queued = route(2);
        // The queued route's state is saved before enqueuing so the test can check that deleting
        // the installed guide brings it back there.
        int notInstalled = queued.getState();
        assertTrue(pm.enqueueDownload(running));
        assertTrue(pm.enqueueDownload(queued));
        // The second guide is cancelled while still queued behind the first, and the server ends
        // up seeing getDownloadInfoGuide only once.
        pm.cancelDownload(queued);
        // Waiting for result code 4 or more ensures the .tmp file named after the download code
        // exists before the running download is cancelled.
        assertTrue(runUntil(() -> running.getActiveRoute() != null && running.getActiveRoute().getResultCode() >= 4, 20000));
        File temp = new File(guides, running.getActiveRoute().getCodDownload() + ".tmp");
        assertTrue(temp.isFile());
        pm.cancelDownload(running);
        assertTrue(runUntil(() -> running.getActiveRoute() == null, 5000));
        // Half a second of extra looper time runs before the temp file and the download and guias
        // rows are checked.
        AppHarness.run(500);
        assertFalse(temp.exists());
        assertEquals("0", value(0, "SELECT count(*) FROM download"));
        assertEquals("0", value(0, "SELECT count(*) FROM guias"));
        assertEquals(1, Collections.frequency(server.getRequests(), "getDownloadInfoGuide"));

        // The guide cancelled earlier can be enqueued again and installed. cancelGuideDownload on
        // the installed guide then deletes its file and its guias row and restores the state saved
        // before.
        assertTrue(pm.enqueueDownload(queued));
        assertTrue(runUntil(() -> queued.getState() == 4, 20000));
        File installed = new File(guides, value(0, "SELECT base FROM guias WHERE id_guia = 2"));
        assertTrue(installed.isFile());
        pm.cancelGuideDownload(queued);
        assertTrue(runUntil(() -> !installed.exists(), 5000));
        assertEquals("0", value(0, "SELECT count(*) FROM guias"));
        assertEquals(notInstalled, queued.getState());
    }

    @Test
    public void httpErrorsAreRetriedAndATileOutsideTheServerIsStoredEmpty() throws Exception {
        // One 503 on the info request, then a 404 and a 500 on tiles, are queued on the server
        // before the download starts.
        server.failNext("getDownloadInfoGuide", 503);
        server.failNext("tile", 404);
        server.failNext("tile", 500);
        Route map = route(1);
        assertTrue(pm.enqueueDownload(map));
        assertTrue(runUntil(() -> server.getRequests().contains("getDownloadInfoGuide"), 20000));
        AppHarness.run(500);
        // The step is sent again a minute later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(runUntil(() -> map.getState() == 4, 30000));
        File tiles = new File(guides.getParentFile(), "map/datosCarto1.db");
        // One of the failed tiles ends up as a single row marked isNullData. The non-empty count
        // equals the tile requests minus the two failures.
        assertEquals("1", value(tiles, "SELECT count(*) FROM tilesInfo WHERE isNullData"));
        assertEquals(String.valueOf(Collections.frequency(server.getRequests(), "tile") - 2),
                value(tiles, "SELECT count(*) FROM tilesInfo WHERE NOT isNullData"));
    }

    @Test
    public void refusalsLogInAgainOrCancelWithTheServersCode() throws Exception {
        // The server forgets the session (code 15: log in again), then refuses the paid guide 3
        // (code 21) while guide 2 goes through.
        server.forgetInstallCodes();
        Route paid = route(3), free = route(2);
        assertTrue(pm.enqueueDownload(paid));
        assertTrue(pm.enqueueDownload(free));
        assertTrue(runUntil(() -> free.getState() == 4, 30000));
        assertEquals(1, server.getUsers().size());
        assertEquals(3, Collections.frequency(server.getRequests(), "getDownloadInfoGuide"));
        assertEquals(2, paid.getState());
        assertTrue(runUntil(() -> messages().equals("1:3:21 0:2:0 "), 1000));
        assertEquals("0", value(0, "SELECT count(*) FROM download"));
    }
}
