package com.meldetec.rutando.jg.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.visita_alcala.R;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

/** The singletons and database files guide data is read from, laid out in Robolectric's data dirs. */
public final class GuideFixture {
    public static Context ctx;

    /** Each test gets new data dirs, so the DatabaseManager of an earlier test is dropped. */
    public static void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        sql(appDb(), "CREATE TABLE IF NOT EXISTS Guias (id_guia INTEGER, tipo INTEGER, map INTEGER, base TEXT,"
                + " zMin REAL, zMax REAL, xOrig REAL, yOrig REAL, zOrig REAL, area TEXT, lastAccess REAL,"
                + " dataVersion INTEGER, removable INTEGER, card TEXT, cardType INTEGER, openType INTEGER)");
        Field f = DatabaseManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        DatabaseManager.initialize(ctx);
        JGTextManager.init(ctx, R.string.class);
        SettingsManager.init(new ByteArrayInputStream(("<plist><dict><key>cardViewControllers</key><dict>"
                + "<key>vistaficha360</key><string>PanoScreen</string></dict></dict></plist>").getBytes()));
    }

    public static void sql(File file, String... statements) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : statements) db.execSQL(s);
        db.close();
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
