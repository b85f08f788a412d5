package com.meldetec.rutando.jg.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.user.User;
import com.meldetec.rutando.visita_alcala.TestApp;
import com.meldetec.stub.server.ContentServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The manager as MainApp starts it, against the content server stand-in: first-run sync of user,
 * catalog and news, the guide download queue, favourites and guide removal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectManagerTest {
    private ContentServer server;
    private ProjectManager pm;
    private volatile User user;
    private final StringBuilder events = new StringBuilder();

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static String value(String sql) {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
        db.open();
        CursorReader c = db.selectRaw(sql);
        String v = c.moveToNext() ? c.getStringAt(0) : null;
        c.close();
        db.release();
        return v;
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        TestApp.startMainApp();
        pm = ProjectManager.getInstance();
        pm.addListener(new MapEventAdapter() {
            @Override
            public void onStatusChanged(ProjectManager manager, User sender) {
                user = sender;
            }

            @Override
            public void onSetChanged(ProjectManager manager, int state, Set<Object> data) {
                events.append("news").append(state);
            }

            @Override
            public void onRemoved(ProjectManager manager, int id) {
                events.append("removed").append(id);
            }
        });
        // The check cycle after login stages the server's catalog and takes its news.
        await(() -> user != null && pm.getProjectData().getState() == 2
                && !AppSettings.getPreferences().contains("checkServerData"));
        assertTrue(pm.tryStartDataUpdate(true));
        await(() -> pm.getProjectData().getTimestamp() == server.getCatalogVersion()
                && pm.getProjectData().getRouteCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunRegistersTheUserAndSyncsNews() throws Exception {
        assertEquals(server.getUsers().get(0).longValue(), user.getIdUser());
        assertTrue(user.getInstallCode() != null);
        // The next start loads this user.
        assertEquals(String.valueOf(user.getIdUser()), value("SELECT value FROM metadata WHERE id = 'iduser'"));
        assertTrue(pm.getNewsStore().getTimestamp() > 0);
        assertTrue(events.toString().contains("news3news1"));
        assertFalse(AppSettings.getPreferences().contains("newsDataVersion"));
        assertTrue(server.getAcknowledgements().toString().contains("downloadOkNews"));
    }

    @Test
    public void guideDownloadResumesAfterReloginAndInstalls() throws Exception {
        Route route = pm.getProjectData().findRouteById(2);
        // The server forgets the install code, so the first guide request asks for a new login.
        Field codes = ContentServer.class.getDeclaredField("installCodes");
        codes.setAccessible(true);
        ((Map<?, ?>) codes.get(server)).clear();
        assertTrue(pm.enqueueDownload(route));
        await(() -> route.getState() == 4);
        assertEquals(1, server.getUsers().size());
        assertEquals("1", value("SELECT count(*) FROM guias WHERE id_guia = 2"));
        assertEquals("0", value("SELECT count(*) FROM download"));

        pm.cancelGuideDownload(route);
        await(() -> events.toString().contains("removed2"));
        assertEquals("0", value("SELECT count(*) FROM guias WHERE id_guia = 2"));
    }

    @Test
    public void favouritesAreStoredAndRemoved() {
        Route route = pm.getProjectData().findRouteById(1);
        pm.addFavorite(route);
        assertTrue(route.isSelected());
        assertEquals("1", value("SELECT id_guia FROM favorites WHERE id_user = " + user.getIdUser()));
        pm.removeFavorite(route);
        assertFalse(route.isSelected());
        assertEquals("0", value("SELECT count(*) FROM favorites"));
    }
}
