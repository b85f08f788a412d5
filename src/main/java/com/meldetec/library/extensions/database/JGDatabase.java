package com.meldetec.library.extensions.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.meldetec.library.extensions.MiscUtils;
import com.meldetec.library.extensions.ParamMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JGDatabase {

    private static final long EXTERNAL_BLOB_SIZE_THRESHOLD = 1024 * 512;
    private static final long FILE_BLOB_SIZE_THRESHOLD = 1024 * 32;
    private static final int RESOURCE_EXTRACTION_TYPE = 1;
    private static final String RESOURCES_TABLE = "resources";
    private static final String RESOURCES_TABLE_EXT = "resources_ext";
    private static final String METADATA_WRITE_TABLE = "metadata";
    private static final String IMPORT_DATA_TABLE = "import_data";
    private static final String TAG = "JGDatabase";
    private static final String RESOURCES_NO_DELETION_TABLE = "nDel_resources";
    private static final String PACKAGES_TABLE = "paquetes";
    private static final String PACKAGES_INDEX_TABLE = "paquetes_idx";
    private static final String EXPORTED_FLAG_ID = "exported";
    private static final String EXPORTED_FLAG_VALUE = "1";
    private final Object lock = new Object();
    private final File databaseFile;
    private String assetResourceDir;
    private final File resourceDir;
    private final File journalFile;
    private int openCount = 0;
    private int transactionDepth = 0;
    private SQLiteDatabase sqliteDatabase = null;
    private AssetManager assetManager = null;
    private String assetName = null;
    private boolean onExternalStorage;
    private boolean pendingRollback;

    /** Constructor
     *
     * @param context Context
     * @param databaseName Database file name
     * @param databaseOnExternal Stored in external
     * @param assetName Asset name
     * @param assetResourcesAreDirectory If true resources are read from the assets
     */
    public JGDatabase(Context context, String databaseName, boolean databaseOnExternal,
                      String assetName, boolean assetResourcesAreDirectory) {
        this.assetName = assetName;
        pendingRollback = false;
        onExternalStorage = databaseOnExternal;
        File databaseDirectory;

        if (databaseOnExternal) {
            databaseDirectory = context.getExternalFilesDir(null);
        } else {
            databaseDirectory = new File(context.getApplicationInfo().dataDir);
        }

        databaseFile = new File(databaseDirectory, databaseName);
        journalFile = new File(databaseDirectory, databaseName + "-journal");
        if (assetResourcesAreDirectory) {
            resourceDir = null;
            assetResourceDir = MiscUtils.stripExtension(assetName).toLowerCase() + "_res/";
        } else {
            resourceDir = new File(databaseDirectory, MiscUtils.stripExtension(databaseName) + "_res");
            assetResourceDir = null;
        }

        if ((this.assetName != null) || (assetResourceDir != null)) {
            assetManager = context.getAssets();
        }
        if (this.assetName != null && !databaseFile.exists()
                && (!databaseOnExternal
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            copyAssetToFile();
        }
    }

    public JGDatabase(File databaseName) {
        this(databaseName, isInExternalFilesDir(databaseName, null));
    }

    private JGDatabase(File databaseFile, boolean external) {
        String dbName = databaseFile.getAbsolutePath();
        this.databaseFile = databaseFile;
        journalFile = new File(dbName + "-journal");
        resourceDir = new File(MiscUtils.stripExtension(dbName) + "_res");
        assetResourceDir = null;
        pendingRollback = false;
        onExternalStorage = external;
    }

    public JGDatabase(String databaseName, File sourceDirectory, boolean external) {
        this(new File(sourceDirectory, databaseName), external);
    }

    private static boolean isInExternalFilesDir(File file, Context context) {
        if (context == null) return false;

        File dir = context.getExternalFilesDir(null);
        return (dir != null
                && file.getAbsolutePath().toLowerCase()
                        .startsWith(dir.getAbsolutePath().toLowerCase()));
    }

    public Object getLock() {
        return lock;
    }

    /** Attaches a database file
     *
     * @param file Attached database file
     * @param alias Database alias
     */
    private boolean attachFile(File file, String alias) {
        return (file != null)
                && execute("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS " + alias);
    }

    /** Opens database
     *
     * @param readable If true, or if there is no asset, the file is created if necessary
     * @return Returns true if database was opened
     */
    private synchronized boolean open(boolean readable) {
        if (openCount == 0) {
            boolean locked = true;
            int nTries = 5;
            do {
                try {
                    sqliteDatabase = ((readable) || (assetName == null))
                            ? SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                                                          SQLiteDatabase.CREATE_IF_NECESSARY
                                                                  | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                            : SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                                                          SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    locked = false;
                } catch (SQLiteDatabaseLockedException ex) {
                    nTries -= 1;
                    if (nTries < 0) return false;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "database locked " + databaseFile.getName());
                    }
                } catch (SQLiteException ex) {
                    return false;
                }
            } while (locked);
        }
        openCount += 1;

        return true;
    }

    private class TableSpec {
        private String tableName;
        private String keyColumns;
        private String valueColumns;
        private String[] columnCache = null;

        TableSpec(String tableName, String keyColumns, String valueColumns) {
            this.tableName = tableName;
            this.keyColumns = keyColumns.trim();
            this.valueColumns = valueColumns.trim();
        }

        String[] getColumns() {
            if (columnCache == null) {
                columnCache = keyColumns.split(",");
                if (columnCache.length > 1) {
                    for (int i = 0; i < columnCache.length; i++) {
                        columnCache[i] = columnCache[i].trim();
                    }
                }
            }
            return columnCache;
        }
    }

    public static class ResourceSpec {
        private String tableName;
        private String blobColumn;
        private String idColumn;
        private String pathFormat;

        public ResourceSpec(String tableName, String blobColumn, String idColumn,
                            String pathFormat) {
            this.tableName = tableName;
            this.blobColumn = blobColumn;
            this.idColumn = idColumn;
            this.pathFormat = pathFormat;
        }

        public ResourceSpec renamed(String from, String to) {
            return new ResourceSpec(tableName.replace(from, to),
                                    blobColumn.replace(from, to),
                                    idColumn.replace(from, to),
                                    (pathFormat != null) ? pathFormat.replace(from, to) : null);
        }

        String resolvePath(String resId) {
            return (pathFormat != null) ? String.format(pathFormat, resId) : resId;
        }
    }

    public static class JGDatabaseParcelable implements Parcelable {

        public static final Parcelable.Creator<JGDatabaseParcelable> CREATOR = new
                Parcelable.Creator<JGDatabaseParcelable>() {
                    @Override
                    public JGDatabaseParcelable createFromParcel(Parcel in) {
                        return new JGDatabaseParcelable(in);
                    }

                    @Override
                    public JGDatabaseParcelable[] newArray(int size) {
                        return new JGDatabaseParcelable[size];
                    }
                };

        private String path;

        public JGDatabaseParcelable(JGDatabase database) {
            path = database.databaseFile.getAbsolutePath();
        }

        // Parcelable section ------------------------------
        JGDatabaseParcelable(Parcel in) {
            path = (String) in.readValue(String.class.getClassLoader());
        }

        public JGDatabase createDatabase() {
            return (path != null) ? new JGDatabase(new File(path)) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeValue(path);
        }
    }

    private static ArrayList<ResourceSpec> withSchemaPrefix(ArrayList<ResourceSpec> specs,
                                                            String schema) {
        ArrayList<ResourceSpec> prefixedSpecs = new ArrayList<>(specs.size());
        for (ResourceSpec spec : specs) {
            prefixedSpecs.add(new ResourceSpec(schema + "." + spec.tableName, spec.blobColumn, spec.idColumn, spec.pathFormat));
        }
        return prefixedSpecs;
    }

    /** Imports a database file into a new database
     *
     * @param source    Source file
     * @param target    Target database file
     * @param preferBlobs If true downloadable resources are exported too and stored as not downloadable
     * @param resourceSpecs Nullable array of resource specs, omitted if null
     * @return Returns the target database or null if it was not imported
     */
    public static JGDatabase openAndImport(File source, File target, boolean preferBlobs,
                                           ArrayList<ResourceSpec> resourceSpecs) {
        JGDatabase newDb = new JGDatabase(target);
        return (importDatabase(source, newDb, preferBlobs, resourceSpecs)) ? newDb : null;
    }

    /** Imports a database file into another database, copying tables that don't exist in it
     *
     * @param source    Source file, deleted after the import
     * @param target    Database
     * @param preferBlobs If true downloadable resources are exported too and stored as not downloadable
     * @param resourceSpecs Nullable array of resource specs, omitted if null
     * @return Returns true if database imported
     */
    public static boolean importDatabase(File source, JGDatabase target, boolean preferBlobs,
                                         ArrayList<ResourceSpec> resourceSpecs) {
        if (target.open(true)) {
            if (!source.exists()) {
                target.release();
                return false;
            }
            if (!target.attachFile(source, "db1")) {
                target.release();
                return false;
            }
            target.migrateResources(
                    "db1.resources", false, preferBlobs,
                    (resourceSpecs != null) ? withSchemaPrefix(resourceSpecs, "db1") : null);
            CursorReader cursor
                    = target.selectRaw("SELECT tbl_name, sql FROM db1.sqlite_master where type = 'table'");
            if (target.beginTransaction()) {
                while (cursor.moveToNext()) {
                    String tableName = cursor.getStringAt(0);
                    if (!target.tableExists(tableName)) {
                        target.execute(cursor.getStringAt(1));
                        target.execute(
                                String.format("INSERT INTO %s SELECT * FROM db1.%s",
                                              tableName, tableName));
                    }
                }
                target.commitTransaction();
            }
            cursor.close();
            target.putMetadata(EXPORTED_FLAG_ID, EXPORTED_FLAG_VALUE);
            target.detachDatabase("db1");
            target.release();
            if (!source.delete()) {
                Log.e(TAG, "cannot delete temp file " + source.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

    /** Replaces target database with an import of a database file
     *
     * @param source    Source file
     * @param target    Database
     * @param preferBlobs If true downloadable resources are exported too and stored as not downloadable
     * @param resourceSpecs Nullable array of resource specs, omitted if null
     * @return Returns true if database imported
     */
    public static boolean importFromFile(File source, JGDatabase target, boolean preferBlobs,
                                         ArrayList<ResourceSpec> resourceSpecs) {
        if (target.exists()) target.deleteDatabase();
        return importDatabase(source, target, preferBlobs, resourceSpecs);
    }

    /** Replaces target database with an import of another database
     *
     * @param source    Source database
     * @param target    Database
     * @param preferBlobs If true downloadable resources are exported too and stored as not downloadable
     * @param resourceSpecs Nullable array of resource specs, omitted if null
     * @return Returns true if database imported
     */
    public static boolean importFromDatabase(JGDatabase source, JGDatabase target,
                                             boolean preferBlobs,
                                             ArrayList<ResourceSpec> resourceSpecs) {
        if (target.exists()) target.deleteDatabase();
        return importDatabase(source.databaseFile, target, preferBlobs, resourceSpecs);
    }

    /** Builds Exist query clause
     *
     * @param whereColumns Where column names
     * @param tableName Table name
     * @param attachedTableName Attached table name
     * @return Returns clause
     */
    private String buildExistsClause(String[] whereColumns, String tableName,
                                            String attachedTableName) {
        StringBuilder clause = new StringBuilder();
        clause.append("EXISTS (SELECT 1 FROM ");
        clause.append(attachedTableName);
        clause.append(" tb WHERE tb.[");
        clause.append(whereColumns[0]);
        clause.append("] = [");
        clause.append(tableName);
        clause.append("].[");
        clause.append(whereColumns[0]);
        clause.append("]");
        for (int i = 1; i < whereColumns.length; i++) {
            clause.append(" AND tb.[");
            clause.append(whereColumns[i]);
            clause.append("] = [");
            clause.append(tableName);
            clause.append("].[");
            clause.append(whereColumns[i]);
            clause.append("]");
        }
        clause.append(")");

        return clause.toString();
    }

    /** Copies asset database to the database file
     *
     * @return Returns true if asset was copied
     */
    private boolean copyAssetToFile() {
        if (assetName != null) {
            try {
                File targetDir = databaseFile.getParentFile();
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    Log.e("jgDatabase",
                          "impossible to create path " + targetDir.getAbsolutePath());
                }
                InputStream in = assetManager.open(assetName);
                try {
                    OutputStream out = new FileOutputStream(databaseFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

                return true;
            } catch (IOException e) {
                Log.w("jgDatabase", "impossible to recreate database");
            }
        }

        return false;
    }

    /** Simple update of SQLite database
     *
     * @param table     Table name
     * @param values    Column values are values are binded to parameters as String
     * @param whereClause Statement Where clause with args indicated by ? character
     * @return Returns number of changed rows
     */
    public int update(String table, ContentValues values, String whereClause) {
        int nChanged;
        try {
            nChanged = sqliteDatabase.update(table, values, whereClause, null);
        } catch (Exception ex) {
            nChanged = 0;
            Log.e(TAG, String.format("execUpdate: %s \nWhere: %s \nError:%s",
                                     table, whereClause, ex.getMessage()));
        }

        return nChanged;
    }

    /** Simple update of SQLite database
     *
     * @param table     Table name
     * @param values    Column values are values are binded to parameters as String
     * @param whereClause Statement Where clause with args indicated by ? character
     * @param whereArgs Where clause arguments
     * @return Returns number of changed rows
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        int nChanged;
        try {
            nChanged = sqliteDatabase.update(table, values, whereClause, whereArgs);
        } catch (Exception ex) {
            nChanged = 0;
            Log.e(TAG, String.format("execUpdate: %s \nWhere: %s \nError:%s",
                                     table, whereClause, ex.getMessage()));
        }

        return nChanged;
    }

    /** Simple deletion on SQLite database
     *
     * @param table     Table name
     * @param whereClause Statement Where clause with args indicated by ? character
     * @param whereArgs Where clause arguments
     * @return Returns number of deleted rows
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return sqliteDatabase.delete(table, whereClause, whereArgs);
    }

    /** Insert or replace row on SQLite database
     *
     * @param table     Table name
     * @param values    Column values are values are binded to parameters as String
     * @return Returns row id of the row or -1 on error
     */
    public long replace(String table, ContentValues values) {
        return sqliteDatabase.replace(table, null, values);
    }

    /** Selects from database
     *
     * @param commandText SQL select statement with parameter placholders
     * @param params Parameter list
     * @return Returns cursor with select result
     */
    public CursorReader select(String commandText, String[] params) {
        CursorReader cursor;
        try {
            cursor = new CursorReader(sqliteDatabase.rawQuery(commandText, params), this);
        } catch (Exception ex) {
            Log.e(TAG, String.format("execSelect with args: %s \n Error:%s",
                                     commandText, ex.getMessage()));
            cursor = new CursorReader(null, this);
        }

        return cursor;
    }

    /** Deletes old resource file
     *
     * @param resourceId The resource id
     */
    private void deleteResourceFile(Long resourceId) {
        deleteOldFile(new File(resourceDir, String.valueOf(resourceId)));
    }

    /** Write sequential reads of blob content based on a select identified by resId
     *
     * @param resId The resourceId
     * @param size  The resource size
     */
    private void writeBlobChunks(String resId, long size, ResourceSpec resSpec) {
        File resourceFile = getResourceFile(resId, resSpec);
        if (resourceFile == null) {
            Log.e(TAG, "Invalid resource name " + resId);
            return;
        }
        long currIndex = 1;
        long sizeRead;
        String sql = "SELECT SubStr([" + resSpec.blobColumn + "], %d, %d) FROM "
                + resSpec.tableName + " WHERE " + resSpec.idColumn + " = ?";

        deleteOldFile(resourceFile);
        try {
            OutputStream out = new FileOutputStream(resourceFile);
            String[] params = new String[1];
            params[0] = resId;
            try {
                while (currIndex <= size) {
                    sizeRead = JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD;
                    if (currIndex + sizeRead - 1 > size) sizeRead = size - currIndex + 1;

                    CursorReader cursor = select(String.format(sql, currIndex, sizeRead), params);
                    if (cursor.moveToNext()) {
                        out.write(cursor.getBlobAt(0));
                    }
                    cursor.close();

                    currIndex += sizeRead;
                }
                out.flush();
                out.close();
            } catch (IOException ex) {
                Log.e(TAG, "Can't write to resource file " + resourceFile.getAbsolutePath());
                try {
                    out.close();
                } catch (IOException closeEx) {
                    Log.e(TAG, "Can't close resource file " + resourceFile.getAbsolutePath());
                }
                deleteOldFile(resourceFile);
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Can't create resource file " + resourceFile.getAbsolutePath());
        }
    }

    private boolean exportBlobs(CursorReader cursor, ResourceSpec blobSpec) {
        if (!cursor.hasRows()) {
            cursor.close();
            return false;
        }
        ArrayList<String> blobIds = new ArrayList<>(cursor.getCount());
        while(cursor.moveToNext())
            blobIds.add(cursor.getStringAt(0));
        cursor.close();

        String[] resId = new String[1];
        String query = String.format("SELECT [%s] FROM %s WHERE %s = ?",
                blobSpec.blobColumn, blobSpec.tableName, blobSpec.idColumn);
        boolean success = true;
        for(String id : blobIds) {
            cursor = select(query, resId = new String[]{ id });
            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlobAt(0);
                writeResourceBytes(id, data, blobSpec);
                success &= isResourceWritten(id, data, blobSpec);
            }
            cursor.close();
        }

        return success;
    }

    private boolean isResourceWritten(String resId, byte[] data, ResourceSpec resSpec) {
        File resourceFile = getResourceFile(resId, resSpec);
        return resourceFile != null && resourceFile.length() == data.length;
    }

    private boolean exportLargeResources(CursorReader cursor, ResourceSpec largeBlobSpec) {
        if (!cursor.hasRows()) {
            cursor.close();
            return false;
        }

        ArrayList<Pair<String, Integer>> ids = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            ids.add(new Pair<String, Integer>(cursor.getStringAt(0), cursor.getIntAt(1)));
        }
        cursor.close();

        for (Pair<String, Integer> entry : ids) {
            writeBlobChunks(entry.first, entry.second, largeBlobSpec);
        }

        return true;
    }

    /** Deletes any old, existing file with the same name, prints an error if the deleting wasn't successful
     *
     * @param fileToDelete The file to delete
     * @return True for successfully deleted the old file
     */
    private boolean deleteOldFile(File fileToDelete) {
        if (fileToDelete.exists() && !fileToDelete.delete()) {
            Log.e(TAG, "Can't delete old resource file " + fileToDelete.getAbsolutePath());
            return false;
        }
        return true;
    }

    public void saveMetadata(ParamMap metadata) {
        saveMetadata(metadata, "metadata");
    }

    public void saveMetadata(ParamMap metadata, String table) {
        if (metadata.size() > 0 && open()) {
            String[] key = new String[1];
            ContentValues cv = new ContentValues(1);
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                key[0] = entry.getKey().toLowerCase();
                cv.put("value", entry.getValue());
                if (update(table, cv, "lower(id) = ?", key) < 1) {
                    cv.put("id", key[0]);
                    insert(table, cv);
                    cv.remove("id");
                }
            }
            release();
        }
    }

    public boolean exists() {
        return databaseFile.exists();
    }

    public boolean attachOther(JGDatabase other, String alias) {
        return attachFile(other.databaseFile, alias);
    }

    /** Copies table rows from attached database
     *
     * @param spec Table definition in destination
     * @param attachedTableName Attached database alias
     * @return Returns true if terminated OK
     */
    private boolean copyTableFromAttached(TableSpec spec, String attachedTableName) {
        boolean success;

        if (tableExists(spec.tableName)) {
            success = deleteRows(spec.tableName, attachedTableName + ".[" + spec.tableName + "]",
                                 spec.getColumns())
                    && execute(
                    String.format("INSERT INTO [%s](%s) SELECT %s FROM [%s].[%s]",
                                  spec.tableName, spec.valueColumns, spec.valueColumns,
                                  attachedTableName, spec.tableName));
        } else {
            success = execute(
                    String.format("CREATE TABLE [%s] AS SELECT %s FROM %s.[%s]",
                                  spec.tableName, spec.valueColumns, attachedTableName,
                                  spec.tableName));
        }

        return success;
    }

    /** Synchronizes database with another one
     *
     * @param other Other database
     * @param preferBlobs If true downloadable resources are exported too and stored as not downloadable
     * @param autoReleaseKeys Receives the types or names of the imported tables, cleared on failure
     */
    public boolean synchronizeFrom(JGDatabase other, boolean preferBlobs,
                                   ArrayList<ResourceSpec> resourceSpecs,
                                   Set<Object> autoReleaseKeys,
                                   boolean packagesHaveId,
                                   boolean syncPackages) {
        boolean success = true;

        if (open()) {
            if (attachOther(other, "db1")) {
                boolean hasExtendedImportData = hasColumnInSchema("import_data", "type", "db1");
                boolean syncPackageSchema = hasExtendedImportData && syncPackages
                        && hasTableInSchema(PACKAGES_TABLE, "db1");
                if (beginTransaction()) {
                    if (resourceSpecs != null) {
                        clearOversizedBlobs(withSchemaPrefix(resourceSpecs, "db1"));
                    }

                    CursorReader cursor = selectRaw(
                            String.format(
                                    "SELECT lower([table]) as [tableName], [pk], [fields] %s" +
                                            " FROM db1.import_data" +
                                            " WHERE tableName <> 'resources'",
                                    hasExtendedImportData ? ", [type]" : ""));

                    if (cursor.getCount() > 0) {
                        ArrayList<TableSpec> toDelete = new ArrayList<>(cursor.getCount());
                        ArrayList<TableSpec> toUpdate = new ArrayList<>(cursor.getCount());
                        SparseArray<TableSpec> packageTypes = syncPackageSchema
                                ? new SparseArray<TableSpec>(cursor.getCount())
                                : null;
                        TableSpec spec;
                        while (cursor.moveToNext()) {
                            boolean tableExists = false;
                            spec = new TableSpec(cursor.getStringAt(0),
                                                         cursor.getStringAt(1),
                                                         cursor.getStringAt(2));
                            if (hasTableInSchema(spec.tableName, "db1")) {
                                toUpdate.add(spec);
                                tableExists = hasExtendedImportData;
                            }

                            if (hasTableInSchema("del_" + spec.tableName, "db1")) {
                                toDelete.add(spec);
                                tableExists = hasExtendedImportData;
                            }

                            if (tableExists) {
                                if (autoReleaseKeys != null) {
                                    autoReleaseKeys.add(packagesHaveId
                                                                ? cursor.getIntAt(3) : spec.tableName);
                                }
                                if (packageTypes != null) {
                                    packageTypes.put(cursor.getIntAt(3), spec);
                                }
                            }
                        }
                        cursor.close();

                        for (TableSpec deleteSpec : toDelete) {
                            if (!applyDeletions(deleteSpec, "db1")) {
                                success = false;
                                break;
                            }
                        }
                        for (TableSpec updateSpec : toUpdate) {
                            if (!copyTableFromAttached(updateSpec, "db1")) {
                                success = false;
                                break;
                            }
                        }
                        if (packageTypes != null) {
                            for (int i = 0; i < packageTypes.size(); i++) {
                                TableSpec tablepSpec = packageTypes.valueAt(i);
                                if (tablepSpec.getColumns().length == 1) {
                                    if (hasTableInSchema("del_" + tablepSpec.tableName, "db1")) {
                                        execute(String.format(
                                                Locale.ENGLISH,
                                                "DELETE FROM %s WHERE type = %d AND id_item IN (SELECT %s FROM db1.[del_%s])",
                                                PACKAGES_TABLE, packageTypes.keyAt(i), tablepSpec.keyColumns,
                                                tablepSpec.tableName
                                        ));
                                    }
                                    execute(String.format(
                                            Locale.ENGLISH,
                                            "DELETE FROM %s WHERE type = %d AND id_item IN (SELECT %s FROM db1.[%s])",
                                            PACKAGES_TABLE, packageTypes.keyAt(i), tablepSpec.keyColumns,
                                            tablepSpec.tableName
                                    ));
                                    execute(
                                            String.format(
                                                    Locale.ENGLISH,
                                                    "INSERT INTO %s (id_item, id_paquete, activo, type)" +
                                                            " SELECT id_item, id_paquete, activo, type" +
                                                            " FROM db1.%s WHERE type = %d",
                                                    PACKAGES_TABLE,
                                                    PACKAGES_TABLE,
                                                    packageTypes.keyAt(i)
                                            )
                                    );
                                }
                            }

                            if (tableExists(PACKAGES_INDEX_TABLE)
                                    && hasTableInSchema(PACKAGES_INDEX_TABLE, "db1")) {
                                execute(String.format(
                                        "INSERT OR IGNORE INTO %s(id_paquete, cod_paquete)" +
                                                " SELECT id_paquete, cod_paquete FROM db1.%s",
                                        PACKAGES_INDEX_TABLE,
                                        PACKAGES_INDEX_TABLE));
                            }
                        }
                    } else {
                        cursor.close();
                    }

                    if (success) {
                        if (resourceDir != null) {
                            if (hasTableInSchema(RESOURCES_NO_DELETION_TABLE, "db1")) {
                                cursor = selectRaw(
                                        "SELECT id_resource FROM " + RESOURCES_TABLE_EXT
                                        + " WHERE NOT EXISTS (SELECT 1 FROM db1."
                                                + RESOURCES_NO_DELETION_TABLE
                                                + " where db1." + RESOURCES_NO_DELETION_TABLE +
                                                ".id_resource = " + RESOURCES_TABLE_EXT
                                                + ".id_resource )");
                                while (cursor.moveToNext()) {
                                    deleteResourceFile(cursor.getLongAt(0));
                                }
                                cursor.close();
                            }
                            if (hasTableInSchema(RESOURCES_TABLE, "db1")) {
                                migrateResources("db1." + RESOURCES_TABLE, false, preferBlobs,
                                                 null);
                            }
                        }
                        copyTableFromAttached(
                                new TableSpec(METADATA_WRITE_TABLE, "id", "id,value"), "db1");
                        commitTransaction();
                    } else {
                        if (autoReleaseKeys != null) {
                            autoReleaseKeys.clear();
                        }
                        rollbackTransaction();
                    }
                }
                detachDatabase("db1");
            }
            release();
        }

        return success;
    }

    public boolean moveTo(File newFile) {
        if (exists()) this.deleteDatabase();

        return newFile.renameTo(databaseFile);
    }

    /** Writes metadata value on specific table
     *
     * <p>Value is updated if already exists or writing if new
     *
     * @param key Value identifier
     * @param value String Value
     */
    public void putMetadataInTable(String key, String value, String tableName) {
        ContentValues values = new ContentValues(1);
        key = key.toLowerCase();

        values.put("value", value);
        if (update(tableName, values, "lower(id) = ?", new String[]{key}) < 1) {
            values.put("id", key);
            insert(tableName, values);
        }
    }

    /** Reads dictionary of key values fetching them as string
     *
     * @param tableName A table with "id", "value" schema. Typically metadata.
     * @return Returns read values
     */
    public ParamMap readKeyValues(String tableName) {
        ParamMap inputData = null;
        if (open()) {
            CursorReader cursor = selectRaw(
                    String.format("SELECT id,value FROM [%s]", tableName));
            inputData = new ParamMap(cursor.getCount(), 1.0f);

            while (cursor.moveToNext()) {
                inputData.getStringOr(cursor.getStringAt(0), cursor.getStringAt(1));
            }
            cursor.close();
            release();
        }

        return inputData;
    }

    /** Drops the temporary import tables
     */
    public void dropTempTables() {
        if (open()) {
            execute("DROP TABLE IF EXISTS " + RESOURCES_NO_DELETION_TABLE);
            execute("DROP TABLE IF EXISTS " + IMPORT_DATA_TABLE);
            release();
        }
    }

    public boolean tableExists(String table) {
        Cursor cursor = sqliteDatabase.rawQuery(
                "SELECT DISTINCT tbl_name FROM sqlite_master WHERE lower(tbl_name) = ?",
                new String[]{table.toLowerCase()});
        boolean success = false;
        if (cursor != null) {
            success = cursor.getCount() > 0;
            cursor.close();
        }

        return success;
    }

    /** Checks a table, taking the schema from the name when extractSchema is true
     *
     * @param tableName Table name, optionally prefixed by schema
     * @param extractSchema If true the schema is read from the table name
     * @return Returns true if the table exists
     */
    private boolean tableExistsInSchema(String tableName, boolean extractSchema) {
        if (extractSchema) {
            int schemaNameIndex = tableName.lastIndexOf(".");
            if (schemaNameIndex > 0) {
                return hasTableInSchema(tableName.substring(schemaNameIndex + 1),
                                        tableName.substring(0, schemaNameIndex));
            }
        }

        return tableExists(tableName);
    }

    public boolean hasTableInSchema(String tableName, String schema) {
        Cursor cursor = sqliteDatabase.rawQuery(
                "SELECT DISTINCT tbl_name FROM " + schema + ".sqlite_master WHERE lower(tbl_name) = ?",
                new String[]{tableName.toLowerCase()});
        boolean success = false;
        if (cursor != null) {
            success = cursor.getCount() > 0;
            cursor.close();
        }

        return success;
    }

    public boolean hasColumn(String tableName, String columnName) {
        return hasColumnInSchema(tableName, columnName, (String) null);
    }

    public boolean hasColumnInSchema(String tableName, String columnName,
                                            boolean extractSchema) {
        if (extractSchema) {
            int schemaNameIndex = tableName.lastIndexOf(".");
            if (schemaNameIndex > 0) {
                String schema = tableName.substring(0, schemaNameIndex);
                tableName = tableName.substring(schemaNameIndex + 1);
                return hasColumnInSchema(tableName, columnName, schema);
            }
        }

        return hasColumn(tableName, columnName);
    }

    public boolean hasColumnInSchema(String tableName, String columnName, String schemaName) {
        Cursor cursor = sqliteDatabase.rawQuery(
                "PRAGMA " + (schemaName != null ? schemaName + "." : "") + "table_info('" + tableName + "')",
                null);
        boolean success = false;
        if (cursor != null) {
            columnName = columnName.toLowerCase();
            final int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (columnName.equals(cursor.getString(nameIndex).toLowerCase())) {
                    success = true;
                    break;
                }
            }
            cursor.close();
        }

        return success;
    }

    /** Executes non queries
     *
     * @param commandText SQL statement
     * @param params query params
     * @return Returns true if executed without error
     */
    public boolean execute(String commandText, Object[] params) {
        try {
            sqliteDatabase.execSQL(commandText, params);
        } catch (Exception ex) {
            Log.e(TAG,
                  String.format("execCommand: %s \n Error:%s", commandText, ex.getMessage()));
            return false;
        }

        return true;
    }

    public long insert(String tableName, ContentValues values) {
        return sqliteDatabase.insert(tableName, null, values);
    }

    public File getDirectory() {
        return databaseFile.getParentFile();
    }

    public InputStream openResourceStream(String resourceId, ResourceSpec blobSpec) {
        if (blobSpec == null) {
            return null;
        }
        try {
            if (assetResourceDir != null) {
                return assetManager.open(assetResourceDir + blobSpec.resolvePath(resourceId));
            }
            File resourceFile = getResourceFile(resourceId, blobSpec);
            return (resourceFile != null) ? new FileInputStream(resourceFile) : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     *  Externalize one resource if available.
     *
     *  @param resourceId The resource id.
     */
    public void externalizeResource(long resourceId) {
        if (open()) {
            String resId = String.valueOf(resourceId);
            CursorReader cursor
                    = selectRaw("SELECT data FROM " + JGDatabase.RESOURCES_TABLE_EXT
                                        + " WHERE id_resource = " + resId);
            // It leaves resource in external storage
            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlobAt(0);
                ResourceSpec resSpec = new ResourceSpec(RESOURCES_TABLE_EXT, "data", "id_resource", null);
                writeResourceBytes(resId, data, resSpec);
                cursor.close();
                if (isResourceWritten(resId, data, resSpec)) {
                    execute("UPDATE " + JGDatabase.RESOURCES_TABLE_EXT +
                                    " SET data = NULL, external = 1 WHERE id_resource = " + resId);
                }
            } else {
                cursor.close();
            }

            release();
        }
    }

    /** Migrates resources to new format storing it on a separate directory if required
     *
     * @param resourceTableName Table that provides resources to be migrated
     * @param append        If true existing rows are kept and the source table is not dropped
     * @param preferBlobs   If true downloadable resources are exported too and stored as not downloadable
     * @param resourceSpecs Nullable array of resource specs, omitted if null
     */
    private void migrateResources(String resourceTableName, boolean append, boolean preferBlobs,
                                  ArrayList<ResourceSpec> resourceSpecs) {
        if (resourceDir == null) return;

        if (!resourceDir.exists() && !resourceDir.mkdirs()) {
            Log.e(TAG, "Can't create resource folder " + resourceDir.getAbsolutePath());
            return;
        }

        if (tableExistsInSchema(resourceTableName, true)) {
            ResourceSpec resTable = new ResourceSpec(resourceTableName, "data", "id_resource", null);

            String extensionTableSql;
            if (!tableExists(RESOURCES_TABLE_EXT)) {
                extensionTableSql = "CREATE TABLE " + RESOURCES_TABLE_EXT
                        + " (id_resource INTEGER PRIMARY KEY NOT NULL," +
                        " type INTEGER," +
                        " dataSize INTEGER," +
                        " scale REAL," +
                        " downloadable BOOL," +
                        " external BOOL," +
                        " [data] BLOB)";
                execute(extensionTableSql);
            } else {
                if (!append) {
                    extensionTableSql = String.format(
                            "DELETE FROM %s WHERE [%s] IN (SELECT id_resource FROM %s)",
                            resTable.tableName,
                            resTable.idColumn,
                            RESOURCES_TABLE_EXT);
                    execute(extensionTableSql);
                }
            }
            String migrationSql = String.format(Locale.ENGLISH,
                    "INSERT INTO %s (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d",
                    RESOURCES_TABLE_EXT,
                    resTable.idColumn,
                    preferBlobs ? "0 as downloable" : "downloable",
                    resTable.tableName, JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD);

            extensionTableSql = String.format(Locale.ENGLISH,
                    "SELECT id_resource, dataSize FROM %s WHERE dataSize > %d%s",
                    resTable.tableName, JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD,
                    preferBlobs ? "" : " AND downloable = 0");
            if (exportLargeResources(selectRaw(extensionTableSql), resTable)) {
                if (beginTransaction()) {
                    execute(migrationSql);
                    execute(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d",
                                          resTable.tableName, JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD));
                    commitTransaction();
                }
            }

            migrationSql = String.format(Locale.ENGLISH,
                    "INSERT INTO %s (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d OR type = %d",
                    RESOURCES_TABLE_EXT,
                    resTable.idColumn,
                    preferBlobs ? "0 as downloable" : "downloable",
                    resTable.tableName, JGDatabase.FILE_BLOB_SIZE_THRESHOLD, RESOURCE_EXTRACTION_TYPE);
            extensionTableSql = String.format(Locale.ENGLISH,
                    "SELECT [%s] FROM %s WHERE (dataSize > %d OR type = %d)%s",
                    resTable.idColumn, resTable.tableName, JGDatabase.FILE_BLOB_SIZE_THRESHOLD,
                    RESOURCE_EXTRACTION_TYPE,
                    preferBlobs ? "" : " AND downloable = 0");
            if (exportBlobs(selectRaw(extensionTableSql), resTable)) {
                if (beginTransaction()) {
                    execute(migrationSql);
                    execute(String.format(Locale.ENGLISH,
                                          "DELETE FROM %s WHERE dataSize > %d OR type = %d",
                                          resTable.tableName, JGDatabase.FILE_BLOB_SIZE_THRESHOLD,
                                          RESOURCE_EXTRACTION_TYPE));
                    commitTransaction();
                }
            }

            String migrationFromResourceSql = String.format(
                    "INSERT INTO %s (id_resource, type, dataSize, scale, downloadable, external, data) SELECT [%s], type, dataSize, scale, %s, 0 as external, [%s] FROM %s",
                    RESOURCES_TABLE_EXT,
                    resTable.idColumn,
                    preferBlobs ? "0 as downloable" : "downloable",
                    resTable.blobColumn, resTable.tableName);

            if (append) {
                execute(migrationFromResourceSql);
            } else {
                if (beginTransaction()) {
                    execute(migrationFromResourceSql);

                    execute("DROP TABLE IF EXISTS " + resTable.tableName);
                    commitTransaction();
                }
            }
        }

        clearOversizedBlobs(resourceSpecs);
    }

    /** Moves blobs to resource files and clears them in their tables
     *
     * @param blobSpecs Blob specs that will be checked
     */
    private void clearOversizedBlobs(ArrayList<ResourceSpec> blobSpecs) {
        if (blobSpecs != null) {
            for (ResourceSpec spec : blobSpecs) {
                if (tableExistsInSchema(spec.tableName, true)
                        && hasColumnInSchema(spec.tableName, spec.idColumn, true)) {
                    String extensionTableSql = String.format(Locale.ENGLISH,
                            "SELECT [%s], length([%s]) AS dataSize FROM %s WHERE dataSize > %d",
                            spec.idColumn, spec.blobColumn, spec.tableName,
                            JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD);
                    boolean success = exportLargeResources(selectRaw(extensionTableSql), spec);
                    if (success) {
                        execute(String.format(Locale.ENGLISH,
                                              "UPDATE %s SET [%s] = NULL WHERE length([%s]) > %d",
                                              spec.tableName, spec.blobColumn, spec.blobColumn,
                                              JGDatabase.EXTERNAL_BLOB_SIZE_THRESHOLD));
                    }

                    extensionTableSql = String.format(
                            "SELECT [%s] FROM %s WHERE [%s] IS NOT NULL",
                            spec.idColumn, spec.tableName, spec.blobColumn);
                    success = exportBlobs(selectRaw(extensionTableSql), spec);
                    if (success) {
                        execute(String.format("UPDATE %s SET [%s] = NULL",
                                              spec.tableName, spec.blobColumn));
                    }
                }
            }
        }
    }

    /** Writes byte array on resource path
     *
     * @param resId Resource identifier
     * @param data  The data to write
     * @param resSpec Resource spec from which resource name is derived
     */
    private void writeResourceBytes(String resId, byte[] data, ResourceSpec resSpec) {
        File resourceFile = getResourceFile(resId, resSpec);
        if (resourceFile == null) {
            Log.e(TAG, "Invalid resource name " + resId);
            return;
        }
        deleteOldFile(resourceFile);

        try {
            OutputStream out = new FileOutputStream(resourceFile);
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Can't write to resource file " + resourceFile.getAbsolutePath());
        }
    }

    /**
     * Returns resource file from local resource directory
     *
     * @param resId The resource id
     * @return Returns resource file
     */
    public File getResourceFile(long resId) {
        return (resourceDir != null) ? new File(resourceDir, String.valueOf(resId)) : null;
    }

    /**
     * Returns resource file from local resource directory
     *
     * @param resId The resource id
     * @return Returns resource file
     */
    public File getResourceFile(String resId) {
        return (resourceDir != null) ? resolveInResourceDir(resId) : null;
    }

    /** Resolves a name inside the resource directory
     *
     * @param name Relative resource name
     * @return Returns the file, or null if it lies outside the resource directory
     */
    private File resolveInResourceDir(String name) {
        File file = new File(resourceDir, name);
        try {
            String base = resourceDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IOException ex) {
            return null;
        }
    }

    /** Returns resource file from local resource directory
     *
     * @param fileName Unique part of resource name
     * @param resSpec Resource spec from which resource name is derived
     * @return null if resource directory is not defined or the name lies outside it, or returns resource file
     */
    public File getResourceFile(String fileName, ResourceSpec resSpec) {
        return (resourceDir != null) ? resolveInResourceDir(resSpec.resolvePath(fileName)) : null;
    }

    /** Put metadata value in a table
     *
     * @param key   Value key
     * @param value Metadata value
     */
    public void putMetadata(String key, String value) {
        putMetadataInTable(key, value, METADATA_WRITE_TABLE);
    }

    public boolean deleteDatabase() {
        if (resourceDir != null && resourceDir.exists()) {
            for (String s : resourceDir.list()) {
                if (!new File(resourceDir, s).delete()) {
                    Log.w(TAG, "Can't delete resource file " + s);
                }
            }
            if (!resourceDir.delete()) {
                Log.w(TAG, "Can't delete resource folder " + resourceDir.getAbsolutePath());
            }
        }

        if (journalFile.exists() && !journalFile.delete()) {
            Log.w(TAG, "Can't delete journal file " + journalFile.getName());
        }
        return databaseFile.delete();
    }

    /** Restores original database from the assets
     *
     * @return True if restore ended in success
     */
    public boolean restoreFromAsset() {
        if (assetName != null) {
            if (databaseFile.exists() && !databaseFile.delete()) {
                return false;
            }

            if (!onExternalStorage ||
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return copyAssetToFile();
            }
        }

        return false;
    }

    /** Executes non queries
     *
     * @param commandText SQL statement
     * @return Returns true if executed without error
     */
    public boolean execute(String commandText) {
        try {
            sqliteDatabase.execSQL(commandText);
        } catch (Exception ex) {
            Log.e(TAG,
                  String.format("execCommand w/o args: %s \n Error:%s", commandText,
                                ex.getMessage()));
            return false;
        }

        return true;
    }

    /**
     * Opens database in read / write mode for use
     *
     * @return Database is opened.
     */
    public synchronized boolean open() {
        return open(false);
    }

    public boolean detachDatabase(String alias) {
        return execute("DETACH DATABASE " + alias);
    }

    /** Reads metadata table into a parameter dictionary
     *
     * @return Returns dicionary
     */
    public ParamMap loadMetadata() {
        return readKeyValues(METADATA_WRITE_TABLE);
    }

    synchronized public void release() {
        if (openCount > 0) {
            openCount -= 1;
            if (openCount == 0) {
                sqliteDatabase.close();
                sqliteDatabase = null;
            }
        }
    }

    synchronized public boolean beginTransaction() {
        if (openCount > 0) {
            if (transactionDepth == 0) {
                sqliteDatabase.beginTransaction();
            }
            transactionDepth += 1;

            return true;
        }

        return false;
    }

    synchronized public boolean commitTransaction() {
        if (openCount > 0) {
            boolean success = true;
            transactionDepth -= 1;
            if (transactionDepth == 0) {
                try {
                    if (!pendingRollback) {
                        sqliteDatabase.setTransactionSuccessful();
                    }
                } catch (Exception ex) {
                    success = false;
                } finally {
                    sqliteDatabase.endTransaction();
                }
                pendingRollback = false;
            }

            return success;
        }

        return false;
    }

    synchronized public boolean rollbackTransaction() {
        if (openCount > 0) {
            transactionDepth -= 1;
            if (transactionDepth == 0) {
                sqliteDatabase.endTransaction();
                pendingRollback = false;
            } else pendingRollback = true;

            return true;
        }

        return false;
    }

    /** Selects from database without arguments
     *
     * @param commandText SQL select statement with parameter placholders
     * @return Returns cursor with select result
     */
    public CursorReader selectRaw(String commandText) {
        CursorReader cursor;
        try {
            cursor = new CursorReader(sqliteDatabase.rawQuery(commandText, null), this);
        } catch (Exception ex) {
            Log.e(TAG, String.format("execSelect %s \n Error:%s", commandText, ex.getMessage()));
            cursor = new CursorReader(null, this);
        }

        return cursor;
    }

    /** Deletes value from input table
     *
     * @param tableName         Source table
     * @param attachedTablePath Table path in attached database
     * @param whereColumns      Where columns for mapping database implementation
     * @return Returns true if deletions ends without failure
     */
    private boolean deleteRows(String tableName, String attachedTablePath,
                                      String[] whereColumns) {
        return execute(
                (whereColumns.length > 1)
                        ? "DELETE FROM [" + tableName + "] WHERE "
                                + buildExistsClause(whereColumns, tableName, attachedTablePath)
                        : String.format("DELETE FROM [%s] WHERE [%s] IN (SELECT [%s] FROM %s)",
                                        tableName,
                                        whereColumns[0], whereColumns[0], attachedTablePath));
    }

    /** Applies the del_ table of the attached schema upon current table
     *
     * @param tableSpec Target table spec
     * @param attachedTableSchema      Attached table
     * @return Returns true if deletions ends without failure
     */
    private boolean applyDeletions(TableSpec tableSpec, String attachedTableSchema) {
        boolean hasTable = true;
        String attachedTableName = "del_" + tableSpec.tableName;
        if (hasTableInSchema(attachedTableName, attachedTableSchema)) {
            hasTable = deleteRows(tableSpec.tableName,
                                  attachedTableSchema + ".[" + attachedTableName + "]",
                                  tableSpec.getColumns());
        }

        return hasTable;
    }
}
