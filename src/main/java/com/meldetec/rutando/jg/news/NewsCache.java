/*
 * Keeps an in-memory cache of news items and their package groupings, read from the main news
 * database or, when that is missing, from the bundled one. A construction or reload first applies
 * any pending update database, then deletes expired rows, reads metadata and languages, and
 * rebuilds the resource queries. It then reads the items and the package tables. refreshPriorities
 * enables and orders items from the purchases active in the current filter, and setFilter reruns
 * it when those purchases change. loadState records whether a load, file hand-off or update is in
 * progress.
 */
package com.meldetec.rutando.jg.news;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.background.BackgroundNews;
import com.meldetec.rutando.jg.user.PurchaseList;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class NewsCache {
    /**
     * Integer keys shared by the change sets that load, reload and performUpdate pass around, and
     * by the type column of the packages table.
     */
    public static final Integer NONE = -1;
    public static final Integer TYPE_PACKAGES = 0;
    public static final Integer TYPE_ITEMS = 1;

    /**
     * Rows of type 0 go into the package map that refreshPriorities reads; rows of type 1 are
     * stored under itemTypeKey but are only cleared and filled here.
     */
    private static final int packageTypeKey = TYPE_PACKAGES;
    private static final int itemTypeKey = TYPE_ITEMS;

    /**
     * Holds one of the LOAD_* values declared further down; 0 is LOAD_IDLE.
     */
    private int loadState = 0;
    /**
     * Set when the bundled database was used; expiry deletion and metadata reading are then
     * skipped.
     */
    private boolean bundled;

    /**
     * Keyed by BackgroundNews.getItem(), so a later row with the same id replaces an earlier one.
     */
    private SparseArray<BackgroundNews> items;
    private SparseArray<SparseArray<Package>> packagesByType;
    /**
     * Package code to package id, case-insensitive; it stays null when the package tables are
     * absent.
     */
    private CaseInsensitiveMap<Integer> codeToId;

    /**
     * The cached timestamp is kept only when the database's own version is at least this value.
     */
    private int newsVersion;
    /**
     * -1 means not yet known; it then comes from detectStyle and is written back to the metadata.
     */
    private int dbVersion;
    private String savedFields;
    private long timestamp;  // in milliseconds

    /**
     * A single list that buildQueries clears and refills, so every caller of buildQueries gets
     * this same instance.
     */
    private ArrayList<JGDatabase.ResourceSpec> queries;
    private PurchaseList filter;
    // active purchases the priorities were last computed from
    private ArrayList<PurchaseList.Purchase> filterActive;

    /**
     * packagesByType and queries must exist before load runs, because loadPackages clears both
     * package maps and buildQueries reuses queries.
     */
    public NewsCache() {
        items = new SparseArray<>();
        newsVersion = SettingsManager.getInstance().getInt("newsVersion", 0);
        dbVersion = -1;
        savedFields = JGTextManager.escapeHtml(SettingsManager.getInstance().getString("newsFields", ""));
        timestamp = 0;

        queries = new ArrayList<>(1);
        queries.add(BackgroundNews.imageSpec);
        filter = null;
        packagesByType = new SparseArray<>(2);
        packagesByType.put(packageTypeKey, new SparseArray<Package>());
        packagesByType.put(itemTypeKey, new SparseArray<Package>());

        // load data
        load(null);
        // image cache sized from the available memory
        BackgroundNews.cache = new BitmapManager.LruBitmapPool<>(
                MemoryManager.getInstance().allocatableBytes(0.35f, 60 * 1024 * 1024));
    }

    // utilities
    private int detectStyle(JGDatabase db) {
        // Picks the schema style from the columns of the fondo table: 2 if it has the bannerType
        // column for the primary language, 1 if it only has style, else 0. load sets the primary
        // language before calling this.
        if (db.hasColumn("fondo", "bannerType" + JGTextManager.getInstance().getPrimaryLanguage()))
            return 2;
        else if (db.hasColumn("fondo", "style"))
            return 1;
        else
            return 0;
    }

    /**
     * Builds the image spec first, then one on/off pair per language; for example ["es","en"]
     * gives five specs: image, on-es, off-es, on-en, off-en.
     */
    private ArrayList<JGDatabase.ResourceSpec> buildQueries(List<String> langs) {
        queries.clear();
        queries.add(BackgroundNews.imageSpec);
        for (String lang : langs) {
            queries.add(BackgroundNews.buttonOnSpec.renamed("%@", lang));
            queries.add(BackgroundNews.buttonOffSpec.renamed("%@", lang));
        }
        return queries;
    }

    private List<String> splitLanguages(String languages) {
        // For example "es-ES;en-US" splits into two entries. A null or empty string passes an
        // empty list to normalizeKeys.
        ArrayList<String> langList = new ArrayList<>();
        if (languages != null && languages.length() > 0)
            Collections.addAll(langList, languages.split(";"));
        return JGTextManager.getInstance().normalizeKeys(langList);
    }

    /**
     * Despite the name, this deletes expired rows in the main database, and only when packages are
     * being reloaded. Both bounds are passed as epoch seconds.
     */
    private void writeTimestamps(JGDatabase db, Set<Object> loadAction) {
        // drops expired news, against UTC and against local time
        if (!bundled) {
            Date nowGMT = new Date();
            Calendar cal = new GregorianCalendar();
            TimeZone tz = cal.getTimeZone();
            cal.setTime(nowGMT);
            if (loadAction == null || loadAction.contains(TYPE_PACKAGES)) {
                // The first delete compares against UTC now; the second shifts now by the local
                // offset in force at that moment. For example, with now at 1000 s and an offset of
                // +1 h, the bounds are 1000 and 4600.
                db.execute(BackgroundNews.buildDeleteSql(true), new Object[]{
                        0.001 * nowGMT.getTime()});
                db.execute(BackgroundNews.buildDeleteSql(false), new Object[]{
                        0.001 * (nowGMT.getTime() + tz.getOffset(cal.getTimeInMillis()))});
            }
        }
    }

    /**
     * Stores the metadata version, or -1 when there is none. The stored timestamp in seconds is
     * turned into milliseconds, so 1.5 becomes 1500, and it becomes 0 when the version is older
     * than newsVersion. If there is no metadata, both fields stay as they were.
     */
    private ParamMap readMetadata(JGDatabase db) {
        ParamMap metadata = db.loadMetadata();
        if (metadata != null) {
            dbVersion = metadata.getInt("version", -1);
            timestamp = dbVersion >= newsVersion  // if we have a valid version...
                    ? (long)(metadata.getDouble("timestamp", 0d) * 1000)
                    : 0;
        }
        return metadata;
    }

    /**
     * The languages come from a database's own metadata string instead of the current settings.
     */
    private ArrayList<JGDatabase.ResourceSpec> buildQueriesFor(String metaValue) {
        return buildQueries(splitLanguages(metaValue));
    }

    private void load(Set<Object> loadAction) {
        bundled = false;

        // apply a pending update database first
        if (DatabaseManager.getInstance().getDatabase(6).exists()) {
            if (loadAction != null) {
                // The changed types reported by the update are merged into the caller's set, so
                // reload knows whether items must be reread.
                loadAction.addAll(performUpdate());
            }
            else
                performUpdate();
        }

        JGDatabase db;  // our main database
        db = DatabaseManager.getInstance().getDatabase(5);

        // fall back to the bundled database
        if (db == null || !db.exists()) {
            bundled = true;
            db = DatabaseManager.getInstance().getDatabase(4);
            if (!db.exists())
                return;
        }

        // Falls back to "es-ES" when the setting is unset; a non-empty languages value in the main
        // database's metadata overrides it.
        String languages = SettingsManager.getInstance().getString("newsLanguages", "es-ES");
        if (db.open()) {
            writeTimestamps(db, loadAction);

            // calculate language
            if (!bundled) {
                ParamMap metadata = readMetadata(db);
                String value = (String)metadata.get("languages");
                if (value != null && value.length() > 0)
                    languages = value;
            }

            List<String> languageIds = splitLanguages(languages);
            // Must run before detectStyle and the button specs below, since both read the primary
            // language.
            JGTextManager.getInstance().setPrimaryLanguage(languageIds);
            buildQueries(languageIds);

            if (dbVersion == -1) {
                dbVersion = detectStyle(db);
                // Persisting the detected version means later loads read it from the metadata
                // instead of probing the columns again.
                db.putMetadata("version", Integer.toString(dbVersion));
            }

            // Items are rebuilt only on a full load (null set) or when packages changed; packages
            // are reloaded either way, further down.
            if (loadAction == null || loadAction.contains(TYPE_PACKAGES)) {
                JGDatabase.ResourceSpec buttonOn = BackgroundNews.buttonOnSpec.renamed("%@", JGTextManager.getInstance().getPrimaryLanguage());
                JGDatabase.ResourceSpec buttonOff = BackgroundNews.buttonOffSpec.renamed("%@", JGTextManager.getInstance().getPrimaryLanguage());

                // Cleared first so that rows removed from the database disappear from the cache.
                items.clear();
                // todo: load only some columns?
                CursorReader cursor = db.selectRaw(BackgroundNews.selectQuery(dbVersion));
                if (cursor.hasRows()) {
                    while (cursor.moveToNext()) {
                        BackgroundNews item = new BackgroundNews(cursor, 1,
                                bundled, dbVersion);
                        item.setSpecs(buttonOff, buttonOn);
                        items.put(item.getItem(), item);
                    }
                }
                cursor.close();
            }

            loadPackages(db);
            // Released only after loadPackages, which still reads from this database.
            db.release();
        }
    }

    /**
     * Resets codeToId and both package maps. If either package table is missing they stay empty
     * and refreshPriorities is not run from here.
     */
    private void loadPackages(JGDatabase db) {
        SparseIntArray priorities = null;

        codeToId = null;
        packagesByType.get(packageTypeKey).clear();
        packagesByType.get(itemTypeKey).clear();

        if (db.tableExists("paquetes_idx") && db.tableExists("paquetes")) {
            if (db.hasColumn("paquetes_idx", "prioridad"))
                priorities = new SparseIntArray();

            // The prioridad column is requested only when it exists, so column 2 is read only in
            // that case.
            String caseQuery = String.format("SELECT id_paquete, cod_paquete%s FROM paquetes_idx",
                    priorities != null? ", prioridad" : "");
            CursorReader cursor = db.selectRaw(caseQuery);
            codeToId = new CaseInsensitiveMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                codeToId.putIgnoreCase(cursor.getStringAt(1), Integer.valueOf(cursor.getIntAt(0)));
                if (priorities != null)
                    priorities.put(cursor.getIntAt(0), cursor.getIntAt(2));
            }
            cursor.close();

            cursor = db.selectRaw("SELECT type, id_paquete, id_item, activo FROM paquetes");
            while (cursor.moveToNext()) {
                // Rows whose type is neither 0 nor 1 find no map and are skipped.
                SparseArray<Package> packages = packagesByType.get(cursor.getIntAt(0));
                if (packages != null) {
                    Integer key = Integer.valueOf(cursor.getIntAt(1));
                    Package pkg = packages.get(key);
                    if (pkg == null) {
                        pkg = new Package();
                        // SparseIntArray.get returns 0 for ids missing from the index.
                        pkg.priority = (priorities != null? priorities.get(key) : 0);
                        packages.put(key, pkg);
                    }
                    // Keyed by item id, so a repeated item within one package keeps only its last
                    // state.
                    pkg.addItem(new PackageItem(cursor.getIntAt(2), cursor.getIntAt(3)));
                }
            }
            cursor.close();

            refreshPriorities();
        }
    }

    /**
     * Recomputes item state from scratch. First every item is enabled with order 0 and every
     * package is reset. Packages matched by the active purchases are marked active and stamped
     * with the purchase time. Then the packages are walked in sorted order. Items in an active
     * package get the package's 1-based position as their order and are enabled unless their state
     * is 0. Items in an inactive package get order 0 and are disabled when their state is 1. An
     * item in several packages ends with whatever the last package in sorted order set.
     */
    private void refreshPriorities() {
        // default state and order
        for (int i = 0; i < items.size(); ++i) {
            BackgroundNews item = items.valueAt(i);
            item.setEnabled(true);
            item.setOrder(0);
        }
        SparseArray<Package> packages = packagesByType.get(packageTypeKey);
        // reset all packages
        for (int i = 0; i < packages.size(); ++i) {
            packages.valueAt(i).active = false;
            packages.valueAt(i).priority = 0;
            packages.valueAt(i).timestamp = 0;
        }
        // find activated packages
        if (filter != null && !filter.isEmpty()) {
            for (PurchaseList.Purchase p : filter.getActivePurchases()) {
                // todo: assuming unique code->id mapping here!
                Integer id = codeToId.get(p.getGuideId());
                Package pkg = (id != null? packages.get(id) : null);
                if (pkg != null) {
                    pkg.active = true;
                    pkg.timestamp = p.getTimestamp();
                }
            }
        }
        // sort packages according to their priorities: lower priority number -> higher position
        ArrayList<Package> list = new ArrayList<>(packages.size());
        for (int i = 0; i < packages.size(); ++i)
            list.add(packages.valueAt(i));
        // Uses Package.comparePriority; inactive packages keep timestamp 0, so when priorities are
        // equal they sort before any stamped package.
        Collections.sort(list);
        int order = 1;
        // todo: disable empty packages!
        for (Package pkg : list) {
            for (PackageItem item : pkg.getItems()) {
                BackgroundNews news = items.get(item.itemId);
                if (news != null) {
                    if (pkg.active) {
                        news.setOrder(order);
                        news.setEnabled(item.state != 0);  // 0 is disabled ("negative"), others are possitive
                    }
                    else {
                        news.setOrder(0);
                        if (item.state == 1)
                            news.setEnabled(false);
                    }
                }
            }
            ++order;
        }
    }

    public int getNewsVersion() {
        return newsVersion;
    }

    /**
     * A fresh set for reload to fill with the types of data that changed.
     */
    public Set<Object> collectChanges() {
        // Capacity 2 covers both TYPE_PACKAGES and TYPE_ITEMS.
        return new HashSet<>(2);
    }

    // calls load(), so it can block for some significant time
    public void reload(Set<Object> loadAction) {
        load(loadAction);
        // Whatever state beginLoad, loadFile or beginFullUpdate set, a finished reload returns the
        // cache to LOAD_IDLE.
        loadState = 0;
    }

    public boolean setFilter(PurchaseList filter) {
        // The first call always applies, because this.filter is still null. Later calls recompute
        // only when the active purchases differ from the snapshot taken last time. The argument
        // must not be null.
        if (this.filter == null || !filter.sameActive(filterActive)) {
            this.filter = filter;
            filterActive = filter.getActivePurchases();
            refreshPriorities();
            return true;
        }
        return false;
    }

    public synchronized boolean importDatabase(File newsFile) {
        boolean imported = false;
        // The resource queries are built from the imported file's own languages metadata. The
        // cache itself is not reloaded here.
        JGDatabase userDbFile = new JGDatabase(newsFile);
        JGDatabase localDb = DatabaseManager.getInstance().getDatabase(5);
        if (localDb != null)
            imported = JGDatabase.importFromFile(newsFile, localDb, true,
                    buildQueriesFor(userDbFile.loadMetadata().getStringOr("languages", "")));
        return imported;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public synchronized boolean loadFile(File newsFile) {
        // Refused only during LOAD_INET, the one state above LOAD_UPDATED.
        if (loadState > LOAD_UPDATED)
            return false;

        JGDatabase userDb = DatabaseManager.getInstance().getDatabase(6);
        // Moving the file into the update database's place means the next load sees it and runs
        // performUpdate first.
        if (userDb != null && userDb.moveTo(newsFile)) {
            loadState = LOAD_UPDATED;
            return true;
        }
        else
            return false;
    }

    public String getSavedFields() {
        return savedFields;
    }

    public ArrayList<BackgroundNews> getVisibleItems() {
        ArrayList<BackgroundNews> visibleItems = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); ++i) {
            BackgroundNews item = items.valueAt(i);
            // Enabled state was last set by refreshPriorities; the result is sorted by
            // BackgroundNews's own ordering.
            if (item.getEnabled())
                visibleItems.add(item);
        }
        Collections.sort(visibleItems);
        return visibleItems;
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    private static final int LOAD_IDLE = 0;
    private static final int LOAD_BUSY = 1;
    private static final int LOAD_UPDATED = 2;
    private static final int LOAD_INET = 3;

    public boolean isBusy() {
        return loadState != LOAD_IDLE;
    }

    public void beginLoad() {
        loadState = LOAD_BUSY;
    }

    public void endLoad() {
        loadState = LOAD_IDLE;
    }

    public void beginFullUpdate() {
        loadState = LOAD_INET;
    }

    public boolean isBundled() {
        return bundled;
    }

    public int trimCache() {
        // Returns the drop in the cache's reported size after trimming everything.
        int oldSize = BackgroundNews.cache.getSize();
        BackgroundNews.cache.trimAll();
        return oldSize - BackgroundNews.cache.getSize();
    }

    public Set<Object> performUpdate() {
        loadState = LOAD_INET;

        JGDatabase userDb = DatabaseManager.getInstance().getDatabase(6);
        JGDatabase localDb = DatabaseManager.getInstance().getDatabase(5);

        Set<Object> loadAction = new HashSet<>(2);
        // The preference defaults to true, so a full import is done unless it was explicitly
        // cleared. A full import drops the update database's temp tables and flags both types as
        // changed.
        if (AppSettings.getPreferences().getBoolean("updateFullVersionNews", true)) {
            if (localDb != null) {
                userDb.dropTempTables();
                JGDatabase.importFromDatabase(userDb, localDb, true,
                        buildQueriesFor(userDb.loadMetadata().getStringOr("languages", "")));
            }
            loadAction.add(TYPE_PACKAGES);
            loadAction.add(TYPE_ITEMS);
        }
        else {
            // The partial path syncs with the queries built at the last load, hands loadAction to
            // synchronizeFrom, returns that same set, then deletes the update database.
            localDb.synchronizeFrom(userDb, true,
                    queries, loadAction, true, true);
            userDb.deleteDatabase();
        }
        // The preference is removed after either path, so later updates take the sync path until
        // it is set again.
        AppSettings.getPreferences().edit().remove("updateFullVersionNews").apply();

        loadState = LOAD_IDLE;
        return loadAction;
    }

    private class PackageItem {
        private int itemId;
        /**
         * Holds the activo column. 0 disables the item when its package is active, and 1 disables
         * it when its package is inactive.
         */
        private int state;

        PackageItem(int itemId, int state) {
            this.itemId = itemId;
            this.state = state;
        }
    }

    private class Package implements Comparable {
        SparseArray<PackageItem> items;
        private boolean active;
        private int priority;
        private long timestamp;

        Package() {
            items = new SparseArray<>();
            active = false;
            priority = 0;
        }

        @Override
        public int compareTo(Object object) {
            return comparePriority((Package)object);
        }

        /**
         * Lower priority sorts first; equal priorities sort by older timestamp first. For example,
         * timestamps 0, 100 and 200 at equal priority get positions 1, 2 and 3.
         */
        public int comparePriority(Package p) {
            if (priority == p.priority)
                return p.timestamp == timestamp ? 0 : timestamp > p.timestamp ? 1 : -1;
            return priority - p.priority;
        }

        List<PackageItem> getItems() {
            // SparseArray iterates in ascending key order, so items come back sorted by item id.
            ArrayList<PackageItem> list = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); ++i)
                list.add(items.valueAt(i));
            return list;
        }

        void addItem(PackageItem item) {
            items.put(item.itemId, item);
        }
    }
}
