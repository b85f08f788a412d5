/*
 * Runs JGDatabase against small SQLite files built in a temporary folder. It covers metadata
 * storage, synchronizeFrom applying an update database, and importFromFile replacing a database
 * with a downloaded one. target() makes the database to change, and update() makes a source whose
 * import_data table lists the tables and fields to copy. The rows helper opens the database, reads
 * one column and releases it, so every query pairs open with release.
 */
package com.meldetec.library.extensions.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.meldetec.library.extensions.ParamMap;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Metadata, incremental sync from a downloaded database, and whole-database import. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates or opens the file, runs each statement in order and closes it, so the file is
     * complete before JGDatabase opens it.
     */
    private File makeDb(String name, String... sql) {
        File file = new File(tmp.getRoot(), name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
        return file;
    }

    /** The single column of a query's rows as "a;b". */
    private static String rows(JGDatabase db, String sql) {
        // Rows are joined with ';' and no leading separator, so a query with no rows gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        assertTrue(db.open());
        CursorReader c = db.selectRaw(sql);
        while (c.moveToNext()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(c.getStringAt(0));
        }
        c.close();
        db.release();
        return sb.toString();
    }

    private JGDatabase target() {
        // Version 1 with three poi rows is the starting state that the sync tests either change or
        // must leave untouched.
        return new JGDatabase(makeDb("guide.db",
                "CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO metadata VALUES ('version', '1')",
                "CREATE TABLE poi (id INTEGER PRIMARY KEY, name TEXT)",
                "INSERT INTO poi VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
    }

    @Test
    public void metadataIsStoredByLowerCaseKeyAndLoaded() {
        JGDatabase db = target();
        assertTrue(db.open());
        // Keys are stored in lower case, so "VERSION" overwrites the existing 'version' row
        // instead of adding a second one.
        db.putMetadata("IdInstall", "42");
        db.putMetadata("VERSION", "6");
        db.release();
        ParamMap more = new ParamMap();
        more.put("idUser", "9");
        // saveMetadata runs after release and still stores idUser, giving three keys in total with
        // the two set above.
        db.saveMetadata(more);

        ParamMap m = db.loadMetadata();
        assertEquals(3, m.size());
        assertEquals("42", m.getString("idinstall"));
        assertEquals(6, m.getInt("version", 0));
        assertEquals(9, m.getInt("IDUSER", 0));
    }

    /**
     * Each import_data row names a table, its key column, the fields to copy and a type: 'POI'
     * uses the given fields with type 5, and 'route' uses type 6. del_poi lists poi ids to delete,
     * and the upper-case 'POI' still reaches the poi table.
     */
    private File update(String poiFields) {
        return makeDb("update.db",
                "CREATE TABLE import_data ([table] TEXT, pk TEXT, fields TEXT, type INTEGER)",
                "INSERT INTO import_data VALUES ('POI', 'id', '" + poiFields + "', 5), ('route', 'id', 'id,title', 6)",
                "CREATE TABLE poi (id INTEGER PRIMARY KEY, name TEXT)",
                "INSERT INTO poi VALUES (2, 'B2'), (4, 'd')",
                "CREATE TABLE del_poi (id INTEGER)",
                "INSERT INTO del_poi VALUES (3)",
                "CREATE TABLE route (id INTEGER, title TEXT)",
                "INSERT INTO route VALUES (1, 'r')",
                "CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO metadata VALUES ('version', '2')");
    }

    @Test
    public void synchronizeFromAppliesDeletionsUpsertsAndMetadata() {
        JGDatabase db = target();
        Set<Object> keys = new HashSet<>();

        // The key set receives the type of each applied import_data row, which is why it ends up
        // as {5, 6}.
        assertTrue(db.synchronizeFrom(new JGDatabase(update("id,name")), false, null, keys, true, false));

        // Row 3 is deleted, 2 is overwritten with 'B2', 4 is inserted and 1 is untouched. route is
        // copied over and version moves to 2.
        assertEquals("1|a;2|B2;4|d", rows(db, "SELECT id || '|' || name FROM poi ORDER BY id"));
        assertEquals("1|r", rows(db, "SELECT id || '|' || title FROM route"));
        assertEquals("2", db.loadMetadata().getString("version"));
        assertEquals(Set.of(5, 6), keys);
    }

    @Test
    public void failedSynchronizeRollsBackEverything() {
        JGDatabase db = target();
        Set<Object> keys = new HashSet<>();

        // Naming a column that does not exist makes the poi step fail. The whole sync is undone,
        // so poi, version and the key set all stay as before.
        assertFalse(db.synchronizeFrom(new JGDatabase(update("id,nosuch")), false, null, keys, true, false));

        assertEquals("1|a;2|b;3|c", rows(db, "SELECT id || '|' || name FROM poi ORDER BY id"));
        assertEquals("1", db.loadMetadata().getString("version"));
        assertTrue(keys.isEmpty());
    }

    @Test
    public void importFromFileReplacesTargetAndMovesResources() {
        JGDatabase db = target();
        File source = makeDb("download.db",
                "CREATE TABLE route (id INTEGER, title TEXT)",
                "INSERT INTO route VALUES (7, 'x')",
                "CREATE TABLE metadata (id TEXT PRIMARY KEY, value TEXT)",
                "CREATE TABLE resources (id_resource INTEGER, type INTEGER, dataSize INTEGER, scale REAL,"
                        + " downloable INTEGER, data BLOB)",
                "INSERT INTO resources VALUES (1, 0, 3, 1.0, 0, x'010203'), (2, 1, 3, 1.0, 0, x'040506')");

        assertTrue(JGDatabase.importFromFile(source, db, false, null));

        // The downloaded file is consumed, and the target keeps only what the import produced.
        assertFalse(source.exists());
        assertEquals("7|x", rows(db, "SELECT id || '|' || title FROM route"));
        // poi, which the source lacks, is gone, and the original resources table is replaced by
        // resources_ext.
        assertEquals("", rows(db, "SELECT name FROM sqlite_master WHERE name IN ('poi', 'resources')"));
        assertEquals("1", db.loadMetadata().getString("exported"));
        // Small blobs stay in the table; type 1 goes to a file in <db>_res.
        assertEquals("1|0|1;2|1|0", rows(db,
                "SELECT id_resource || '|' || external || '|' || (data IS NOT NULL) FROM resources_ext ORDER BY id_resource"));
        // Resource 2 is written to a file named by its id in guide_res, beside guide.db, and holds
        // its 3 bytes.
        File res = new File(tmp.getRoot(), "guide_res/2");
        assertEquals(3, res.length());
    }
}
