/*
 * Sets up the shared state the guide tests read from. setUp must run first, because it sets ctx,
 * which appDb and guideDb use to build paths under the app's data dir and external files dir. It
 * creates the Guias table in the app database, then initialises the database, text and settings
 * singletons. The settings come from an inline plist that maps the vistaficha360 card key to
 * PanoScreen. l3 appends the text manager's tertiary language to a key, so tests can name
 * localized columns the way the reader expects.
 */
package com.meldetec.rutando.jg.map;

import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.TestApp;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The singletons and database files guide data is read from, laid out in Robolectric's data dirs. */
public final class GuideFixture {
    public static Context ctx;

    public static void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // IF NOT EXISTS lets setUp run again on a database file that already has the table, since
        // each test calls setUp.
        TestApp.sql(appDb(), "CREATE TABLE IF NOT EXISTS Guias (id_guia INTEGER, tipo INTEGER, map INTEGER, base TEXT,"
                + " zMin REAL, zMax REAL, xOrig REAL, yOrig REAL, zOrig REAL, area TEXT, lastAccess REAL,"
                + " dataVersion INTEGER, removable INTEGER, card TEXT, cardType INTEGER, openType INTEGER)");
        DatabaseManager.initialize(ctx);
        JGTextManager.init(ctx, R.string.class);
        SettingsManager.init(new ByteArrayInputStream(("<plist><dict><key>cardViewControllers</key><dict>"
                + "<key>vistaficha360</key><string>PanoScreen</string></dict></dict></plist>").getBytes()));
    }

    public static File appDb() {
        return new File(ctx.getApplicationInfo().dataDir, "data/datosAplicacion.db");
    }

    public static File guideDb(String base) {
        return new File(ctx.getExternalFilesDir(null), "guide/" + base);
    }

    /** Localized column or attribute name, as the guide data is read. */
    public static String l3(String key) {
        return JGTextManager.getInstance().appendTertiaryLanguage(key);
    }
}
