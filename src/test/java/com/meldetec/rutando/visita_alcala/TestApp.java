/*
 * Brings up the app's managers for tests without launching an activity, and writes small SQLite
 * fixture files. startMainApp runs the real MainApp.onCreate. init repeats its steps by hand but
 * stops before ProjectManager.init, so a test can place databases first. Both methods reset the
 * singletons through FreshProcess before anything else. sql, catalog and installed write fixture
 * rows, and dataFile gives the path under the app's data folder where those databases live.
 */
package com.meldetec.rutando.visita_alcala;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.FreshProcess;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.project.ProjectManager;

import java.io.File;
import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;

/**
 * Sets up the managers in MainApp.onCreate's order for a test. Robolectric gives every test a new
 * data folder, so the singletons of the previous test are dropped first.
 */
public final class TestApp {
    private TestApp() {
    }

    private static void clearSingletons() {
        new FreshProcess().onSetupApplicationState();
    }

    /** Runs MainApp.onCreate on the test's application context, as a process start does. */
    public static Context startMainApp() throws Exception {
        // Clearing first makes onCreate build fresh managers for this test's data folder.
        clearSingletons();
        MainApp app = new MainApp();
        // attachBaseContext is protected on ContextWrapper, so reflection is used to attach
        // Robolectric's application as the base context. Without a base context, any context call
        // MainApp makes in onCreate would fail.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        app.onCreate();
        return app.getApplicationContext();
    }

    /** MainApp's setup up to, not including, ProjectManager.init. */
    public static Context init() throws Exception {
        clearSingletons();
        Context ctx = RuntimeEnvironment.getApplication();
        MemoryManager.init();
        AppSettings.initialize(3, ctx);
        SettingsManager.loadAsset(ctx, "appData.plist");
        // This must follow loadAsset, because it reads the plist that was just loaded; the default
        // here is false.
        AppSettings.singleGuide = SettingsManager.getInstance().getBoolean("singleGuide", false);
        DatabaseManager.initialize(ctx);
        LogManager.init();
        BitmapManager.init(ctx);
        JGTextManager.init(ctx, R.string.class);
        return ctx;
    }

    /** Runs the statements on the database file, creating it. */
    public static File sql(File file, String... statements) {
        // Makes the missing parent folders so the database file can be created. The statements
        // then run one at a time in the order given.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : statements) {
            db.execSQL(s);
        }
        db.close();
        return file;
    }

    /**
     * A small datosProyectos.db: routes 10..13 (12 has a preview), area 1 = routes 11, 10 and 13,
     * favourites area 2, root program 5 (child 6, area 1), header 7, footer 8, two links of group
     * "guias" and a package whose subscription covers area 1.
     */
    public static File catalog(File file, int timestamp) {
        // The file is deleted first because the plain CREATE TABLE statements would fail on tables
        // left from an earlier call.
        file.delete();
        // Senda's dataVersion defaults to 3, which is the version installed() compares against.
        // The paquetes suscriptions column holds the same s and i XML that SubscriptionList
        // parses.
        return sql(file,
                "CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO metadata VALUES ('timestamp', '" + timestamp + "')",
                "CREATE TABLE Languages_v2 (code TEXT, onlyUI INT)",
                "INSERT INTO Languages_v2 VALUES ('es-ES', 0)",
                "CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, textES TEXT, status INT DEFAULT 0,"
                        + " hasPreview INT DEFAULT 0, dataVersion INT DEFAULT 3, extraData INT DEFAULT 1,"
                        + " extraDataType INT DEFAULT 0, id_header INT DEFAULT 0)",
                "INSERT INTO Senda (id_senda, textES) VALUES (10, 'Cervantes'), (11, 'Murallas'),"
                        + " (12, 'Catedral'), (13, 'Universidad')",
                "CREATE TABLE Senda_Preview (id_senda INTEGER)",
                "INSERT INTO Senda_Preview VALUES (12)",
                "CREATE TABLE Area (id_area INTEGER PRIMARY KEY, codArea TEXT, textES TEXT)",
                "INSERT INTO Area VALUES (1, 'centro', 'Centro'), (2, 'AD-FAV', 'Favoritas')",
                "CREATE TABLE Area_Senda (id_area INT, id_senda INT, orden INT)",
                "INSERT INTO Area_Senda VALUES (1, 11, 0), (1, 10, 1), (1, 13, 2)",
                "CREATE TABLE Program (id_program INTEGER PRIMARY KEY, id_parent INT, orden INT,"
                        + " textShortES TEXT, class TEXT)",
                "INSERT INTO Program VALUES (5, 0, 0, 'Visitas|Vis', 'prg_main'), (6, 5, 0, 'Sub', ''),"
                        + " (7, -2, 0, 'Cabecera', ''), (8, -3, 0, 'Pie', '')",
                "CREATE TABLE Program_Area (id_program INT, id_area INT, orden INT)",
                "INSERT INTO Program_Area VALUES (5, 1, 0)",
                "CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT, orden INT, textES TEXT,"
                        + " action TEXT)",
                "INSERT INTO links VALUES (1, 'guias', 2, 'B', 'showpackage://1'), (2, 'guias', 1, 'A', '')",
                "CREATE TABLE paquetes (paqueteId TEXT, titleES TEXT, productId TEXT, suscriptions TEXT)",
                "INSERT INTO paquetes VALUES ('PackA', 'Paquete', 'com.prod.a', '<s><i area=\"1\"/></s>')");
    }

    /** Installed guides in datosAplicacion.db: 10 at the catalog's version 3, 11 at an older 2. */
    public static void installed(File mainDb) {
        // Only rows are inserted here, so the guias table must already exist in mainDb.
        sql(mainDb, "INSERT INTO guias (id_guia, dataVersion, base, removable) VALUES (10, 3, '1.db', 1),"
                + " (11, 2, '2.db', 1)");
    }

    public static File dataFile(Context ctx, String name) {
        // This is the same dataDir/data folder that IntroJobsTest reads the app's databases from.
        return new File(ctx.getApplicationInfo().dataDir, "data/" + name);
    }
}
