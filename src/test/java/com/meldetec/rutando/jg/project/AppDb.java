package com.meldetec.rutando.jg.project;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;

import java.io.File;

/** One value read from the running app's databases, for the sync and download tests. */
public final class AppDb {
    private AppDb() {
    }

    /** The first column of the first row (or null) from DatabaseManager's database of that type. */
    public static String value(int type, String sql) {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(type);
        assertTrue(db.open());
        CursorReader c = db.selectRaw(sql);
        String v = c.moveToNext() ? c.getStringAt(0) : null;
        c.close();
        db.release();
        return v;
    }

    /** The same from a database file (a guide or a map). */
    public static String value(File file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
