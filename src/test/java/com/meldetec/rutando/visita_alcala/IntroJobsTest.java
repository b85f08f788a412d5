/*
 * Each test launches the app through AppHarness against a local ContentServer on port 18765,
 * started and stopped around the test. It then polls the intro activity's views while the main
 * looper runs. The tests cover the managers MainApp sets up, whose results are read back from the
 * app's SQLite files, and the reaction to connectivity changes. They also cover the news gallery
 * with and without the server, the catalog download frames, the help and enter buttons, and the
 * back-press confirmation. Network loss is simulated by clearing the shadow ConnectivityManager's
 * active network and broadcasting CONNECTIVITY_ACTION.
 */
package com.meldetec.rutando.visita_alcala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.stub.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (MainApp from the manifest, then the launcher) and the jobs of the intro screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class IntroJobsTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(18765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static JGGalleryView gallery(Activity intro) {
        return (JGGalleryView) intro.findViewById(R.id.backgroundGallery);
    }

    private static String title(Activity intro) {
        return ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString();
    }

    private static String firstValue(Context ctx, String db, String sql) {
        // Opens one of the app's own databases read-only under dataDir/data. It returns the first
        // column of the first row as text, or null when the query finds no row.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(ctx.getApplicationInfo().dataDir + "/data/" + db, null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, null)) {
            // try-with-resources closes the cursor before the finally block closes the database.
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }

    private static AlertDialog pressBack(Activity intro) {
        // Runs the looper for 100 ms so the dialog can show. The helper checks that the dialog
        // carries the close-app message before handing it back for a button test.
        intro.onBackPressed();
        AppHarness.run(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(intro.getString(R.string.main_alert_close_app_message),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void mainAppSetsUpTheManagersAndWatchesTheNetwork() {
        AppHarness.launch();
        Context ctx = AppHarness.context();
        // The context is a MainApp instance, which shows that the manifest's application class
        // ran.
        assertTrue(ctx instanceof MainApp);
        assertNotNull(MemoryManager.getInstance());
        assertEquals("server", AppSettings.serverName);
        // The default passed here is true, so false proves that appData.plist sets singleGuide,
        // not that the key is missing.
        assertFalse(SettingsManager.getInstance().getBoolean("singleGuide", true));
        assertNotNull(DatabaseManager.getInstance());
        assertNotNull(BitmapManager.getInstance());
        // JGTextManager serves the app's string resources by name, here the Spanish "Sí".
        assertEquals("Sí", JGTextManager.getInstance().getString("main_alert_close_app_yes"));
        // The delta of 0 demands exact equality, both here and on the next line.
        assertEquals(ctx.getResources().getDimension(R.dimen.map_scale), MapLoader.baseScale, 0f);
        assertEquals(BitmapManager.getInstance().getDensity(), MapLoader.scaleDivisor, 0f);
        // The log was ready for the start event, and ProjectManager got the server scale read before it.
        assertTrue(AppHarness.runUntil(() -> LogManager.getInstance() != null
                && "0".equals(firstValue(ctx, "datosLog.db", "SELECT type FROM log ORDER BY id")), 3000));
        // The server scale is stored as text in the metadata row with id 'scale' of
        // datosAplicacion.db, so it is parsed before comparing.
        assertEquals(ctx.getResources().getDimension(R.dimen.server_scale),
                Float.parseFloat(firstValue(ctx, "datosAplicacion.db", "SELECT value FROM metadata WHERE id = 'scale'")), 0f);

        // The connectivity monitor is running: the manager follows the network.
        ProjectManager pm = ProjectManager.getInstance();
        // The test waits until the manager first reports a connection, so the later drop is a real
        // change.
        assertTrue(AppHarness.runUntil(pm::isConnected, 3000));
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then broadcasting lets the app's receiver see the loss;
        // afterwards the request queue's connectivity reads 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.run(100);
        assertFalse(pm.isConnected());
        assertEquals(0, pm.getRequestQueue().getConnectivity());
    }

    @Test
    public void unreachableServerLeavesTheShippedNews() throws Exception {
        // With the server unreachable, only the news database shipped with the app is left.
        server.setReachable(false);
        Activity intro = AppHarness.launch();
        // The 2 s run gives the app time to attempt the server before the gallery is checked.
        AppHarness.run(2000);
        // The shipped news database has one item, so neither arrow has anywhere to go.
        assertEquals(1, gallery(intro).getAdapter().getCount());
        assertEquals("Bienvenido a Alcalá de Henares", title(intro));
        assertEquals(View.GONE, visibility(intro, R.id.btnPrevious));
        assertEquals(View.GONE, visibility(intro, R.id.btnNext));
    }

    @Test
    public void catalogDownloadShowsTheDownloadingFrameThenTheEntry() {
        Activity intro = AppHarness.launch();
        // Two stages, each polled for up to 20 s: the downloading frame must first appear, then
        // give way to viewEnter. Afterwards the catalog timestamp must equal the server's catalog
        // version.
        assertTrue(AppHarness.runUntil(() -> visibility(intro, R.id.downloadingFrame) == View.VISIBLE, 20000));
        assertTrue(AppHarness.runUntil(() -> visibility(intro, R.id.downloadingFrame) == View.GONE
                && visibility(intro, R.id.viewEnter) == View.VISIBLE, 20000));
        assertEquals(server.getCatalogVersion(), ProjectManager.getInstance().getProjectData().getTimestamp());
    }

    @Test
    public void noNetworkShowsTheServerUnavailableFrameUntilItReturns() {
        Context ctx = AppHarness.context();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is removed before launch, so the intro starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity intro = AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> visibility(intro, R.id.serverUnavailableFrame) == View.VISIBLE, 5000));
        // viewEnter is hidden as INVISIBLE, not GONE, while the server is unavailable.
        assertEquals(View.INVISIBLE, visibility(intro, R.id.viewEnter));

        // Restoring the network and broadcasting again must, within 30 s, hide the frame and show
        // the entry.
        shadowOf(cm).setActiveNetworkInfo(network);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHarness.runUntil(() -> visibility(intro, R.id.serverUnavailableFrame) == View.GONE
                && visibility(intro, R.id.viewEnter) == View.VISIBLE, 30000));
    }

    @Test
    public void serverNewsJoinTheGalleryAndTheArrowsPageThroughThem() {
        Activity intro = AppHarness.launch();
        // Two items means the shipped item plus the server's.
        assertTrue(AppHarness.runUntil(() -> gallery(intro).getAdapter().getCount() == 2, 20000));
        AppHarness.run(100);
        // The server item "Semana Cervantina" comes first. Next moves to the shipped welcome item,
        // which is last, so only the previous arrow remains. Titles carry a second line after a
        // newline.
        intro.findViewById(R.id.btnNext).performClick();
        AppHarness.run(1000);
        assertTrue(title(intro).startsWith("Bienvenido a Alcalá de Henares\nCiudad"));
        assertEquals(View.GONE, visibility(intro, R.id.btnNext));
        assertEquals(View.VISIBLE, visibility(intro, R.id.btnPrevious));

        intro.findViewById(R.id.btnPrevious).performClick();
        AppHarness.run(1000);
        assertTrue(title(intro).startsWith("Semana Cervantina"));
        assertEquals(View.VISIBLE, visibility(intro, R.id.btnNext));
        assertEquals(View.GONE, visibility(intro, R.id.btnPrevious));
    }

    @Test
    public void audioToggleIsHiddenWithoutIntroAudio() {
        Activity intro = AppHarness.launch();
        // getIdentifier returns 0, so the app has no raw resource named intro.
        assertEquals(0, intro.getResources().getIdentifier("intro", "raw", intro.getPackageName()));
        assertEquals(View.INVISIBLE, visibility(intro, R.id.btnAudio));
    }

    @Test
    public void helpOpensTheHelpScreenAtItsFirstPage() {
        Activity intro = AppHarness.launch();
        intro.findViewById(R.id.btnHelp).performClick();
        // peekNextStartedActivity reads the queued intent without starting it. The -1 fallback
        // makes a missing page extra fail the check that the first page, 0, is requested.
        Intent next = shadowOf(intro).peekNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("com.meldetec.rutando.JGHelpActivity.default", -1));
        assertTrue(AppHarness.startNext() instanceof SKHelpActivity);
    }

    @Test
    public void enterOpensTheMainScreen() {
        Activity intro = AppHarness.launch();
        // Enter is only clicked once viewEnter is visible, that is, once the catalog is ready.
        assertTrue(AppHarness.runUntil(() -> visibility(intro, R.id.viewEnter) == View.VISIBLE, 20000));
        intro.findViewById(R.id.btnEnterApp).performClick();
        Intent next = shadowOf(intro).peekNextStartedActivity();
        assertEquals(SKMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBundleExtra("bundle").containsKey("com.meldetec.rutando.JGMainActivity.showItem"));
    }

    @Test
    public void backAnsweredYesClosesTheApp() {
        Activity intro = AppHarness.launch();
        // The positive answer finishes the intro.
        pressBack(intro).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void backAnsweredNoKeepsTheIntro() {
        Activity intro = AppHarness.launch();
        AlertDialog dialog = pressBack(intro);
        // The negative answer closes the dialog and leaves the intro running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.run(100);
        assertFalse(dialog.isShowing());
        assertFalse(intro.isFinishing());
    }
}
