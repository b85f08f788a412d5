/*
 * Records numbered app events with a timestamp and optional data and error text in a "log" table,
 * and tracks how long the app has been running in total. logEvent does nothing until init has run,
 * and an insert does nothing if the table could not be opened or created. Inserts run in order on
 * a background serial executor, and they share a lock on the database with export and delete.
 * acquire and release nest, and only the outermost pair opens and closes a timed session, whose
 * duration is added to runningTime and saved in preferences. exportLogsXml returns the text along
 * with the last exported id, which deleteUpTo takes to remove the exported rows.
 */
package com.meldetec.rutando.help.JGUtilManager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Pair;

import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.AppSettings;

import java.util.Date;
import java.util.Locale;

public class LogManager {

    private SerialExecutor writer;
    private Date sessionStart;
    private long runningTime;
    /**
     * Nesting count of acquire calls still open.
     */
    private int depth;
    private final JGDatabase database;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                          SINGLETON PATTERN //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static LogManager instance;

    public static LogManager getInstance() {
        return instance;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                       HELPERS ESTATICOS  ///
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void logEvent(int id) {
        if (instance != null)
            instance.insertEvent(id);
    }
    public static void logEvent(int id, String data) {
        if (instance != null)
            instance.insertEvent(id, data);
    }

    public static void logEvent(int id, String data, String error) {
        if (instance != null)
            instance.insertEvent(id, data, error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                             CONSTRUCCION  //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public LogManager() {
        writer = new SerialExecutor("logManager");
        // Restores the total saved by earlier sessions, starting at 0 when nothing is stored.
        runningTime = AppSettings.getPreferences().getLong("runningTime", 0);
        depth = 0;

        // Opens the database only long enough to make sure the table exists, then releases it;
        // each later operation opens it again.
        JGDatabase logDatabase = DatabaseManager.getInstance().getDatabase(3);
        boolean result = logDatabase.open();
        if (result) {
            if (!logDatabase.tableExists("log")) {
                result = logDatabase.execute("CREATE TABLE log (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , type INTEGER NOT NULL , data TEXT, date REAL, error TEXT)");
            }
            logDatabase.release();
        }

        // Null when opening or table creation failed, which turns every insert and export into a
        // no-op.
        database = (result ? logDatabase : null);

        // The clock starts at construction, but a first acquire at depth 0 restarts it, so time
        // before that acquire is not counted.
        markSessionStart();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                   PRIVADO //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void insertRecord(final ContentValues values) {
        // The values are written later on the executor thread; the serial executor keeps rows in
        // call order.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    if (database.open()) {
                        database.insert("log", values);
                        database.release();
                    }
                }
            }
        });
    }

    private void accumulateRunningTime(boolean rebase) {
        if (sessionStart!=null) {
            Date now = new Date();
            // Example: a session started at 10:00:00 and ending at 10:05:00 adds 300,000 ms.
            runningTime += (now.getTime()-sessionStart.getTime());
            // With sessionStart cleared, a later call without a new acquire adds nothing, so time
            // is never counted twice.
            sessionStart = (rebase ? now : null);
            // Actualizacion directa de las preferencias
            if (AppSettings.getPreferences() != null) {
                SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
                editor.putLong("runningTime", runningTime);
                editor.apply();
            }
        }
    }

    public static void init() {
        if (instance == null)
            instance = new LogManager();
    }

    private void insertEvent(int id) {
        if (database != null) {
            ContentValues record = new ContentValues(2);
            record.put("type", id);
            // Stores seconds with a fractional part: 1,500 ms since the epoch becomes 1.5.
            record.put("date", 0.001*(new Date().getTime()));
            insertRecord(record);
        }
    }

    private void insertEvent(int id, String data) {
        if (database != null) {
            ContentValues record = new ContentValues(3);
            record.put("type", id);
            record.put("date", 0.001*(new Date().getTime()));
            // Null text is stored as an empty string.
            record.put("data", data==null ? "" : data);
            insertRecord(record);
        }
    }

    private void insertEvent(int id, String data, String error) {
        if (database != null) {
            ContentValues record = new ContentValues(4);
            record.put("type", id);
            record.put("date", 0.001*(new Date().getTime()));
            record.put("data", data==null ? "" : data);
            record.put("error", error==null ? "" : error);
            insertRecord(record);
        }
    }

    private void markSessionStart() {
        sessionStart = new Date();
    }

    // Attribute values are escaped twice: once for the log element, once more because the whole
    // element is sent escaped, as the &lt; and &quot; around it are.
    private static String escapeXml(String s) {
        // & must be replaced first, or the entities added by the later replacements would be
        // escaped again. Applied twice, "a<b" becomes "a&lt;b" and then "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                    PUBLIC //
    ///////////////////////////////////////////////////////////////////////////////////////////////    
    
    public void deleteUpTo(long id) {
        if (database != null) {
            synchronized (database) {
                if (database.open()) {
                    // Ids up to and including the given one are removed; pass the id returned by
                    // exportLogsXml to drop exactly the rows that were exported.
                    database.execute("DELETE FROM log WHERE id <= ?", new Long[]{id});
                    database.release();
                }
            }
        }
    }

    public long getRunningTime() {
        return runningTime;
    }

    public synchronized void acquire() {
        // Only the outermost acquire starts a session.
        if (depth==0)
            markSessionStart();
        depth++;
    }

    public synchronized void release() {
        depth--;
        // Only the release that closes the outermost acquire adds the session time.
        if (depth==0) {
            accumulateRunningTime(false);
        }
    }

    public Pair<Long, String> exportLogsXml() {
        long lastId = -1;
        StringBuilder result = null;
        // With no database the result is -1 with null text, the same as an empty table.
        if (database == null)
            return new Pair<Long, String>(lastId, null);
        synchronized (database) {
            if (database.open()) {
                CursorReader reader = database.selectRaw("SELECT id, type, data, date, error FROM log ORDER BY id");
                if (reader.hasRows()) {
                    result = new StringBuilder("&lt;data&gt;");
                    while (reader.moveToNext()) {
                        lastId = reader.getLongAt(0);
                        // ENGLISH locale keeps a dot as the decimal separator; %f writes the time
                        // with six decimals.
                        result.append(String.format(Locale.ENGLISH, "&lt;log id=&quot;%d&quot; t=&quot;%d&quot; tm=&quot;%f&quot; ", lastId, reader.getIntAt(1), reader.getDoubleAt(3)));
                        // Data and error attributes are left out when the reader reports the
                        // column empty.
                        if (!reader.isEmptyAt(2))
                            result.append(String.format("d=&quot;%s&quot; ", escapeXml(escapeXml(reader.getStringAt(2)))));
                        if (!reader.isEmptyAt(4))
                            result.append(String.format("e=&quot;%s&quot; ", escapeXml(escapeXml(reader.getStringAt(4)))));
                        result.append("/&gt;");
                    }
                    result.append("&lt;/data&gt;");
                }
                reader.close();
                database.release();
            }
        }
        // lastId is the highest id exported, because rows are read in id order.
        return new Pair<>(lastId, (result!=null ? result.toString() : null));
    }
}
