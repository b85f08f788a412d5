/*
 * Keeps a catalog program from the local database, loaded in three retain levels. Level 0 reads
 * its own record: texts, type codes, colours, image handles and the semicolon-joined ids of its
 * subprograms and areas. Level 1 turns those ids into subprogram Program and LevelGroup objects,
 * and level 2 loads the four images, either directly or through a LoadTask that reports back in
 * onTaskComplete. Instances are shared through a static cache with its own lock. Every load method
 * handles mask bits in the order 1, 2, 4, because levels 1 and 2 use the ids and handles set at
 * level 0, and unloadLevel walks them in reverse.
 */
package com.meldetec.rutando.jg.catalog;

import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class Program extends RetainableItem<Integer> {

    /**
     * Shared cache keyed by program id, created with capacity 20; every access below locks on this
     * object, so lookups and inserts from different threads cannot interleave.
     */
    private static final ItemCache<Integer, Program> cache = new ItemCache<>(20);
    /**
     * Chooses which schema the query builders use: true reads child ids from the SubProgram link
     * table, false reads them from the id_parent column of Program itself.
     */
    public static boolean useSubProgramSql = false;

    /**
     * @return true if this program is currently in cache
     */
    public static boolean isCached(int id) {
        // Unlike getById this only checks presence and does not retain level 0 on the cached
        // program.
        synchronized (cache) {
            return cache.get(id) != null;
        }
    }


    /**
     * @return cached program, or null if it is not in cache
     */
    public static Program getById(Integer idProgram) {
        synchronized (cache) {
            return touch(cache.get(idProgram));
        }
    }

    /**
     * get cached program or load it into the cache
     *
     * @param idProgram  id to search for or load
     * @param openedDb   open database to load program from
     * @return cached or newly loaded program
     */
    public static Program getOrLoad(Integer idProgram, JGDatabase openedDb) {
        synchronized (cache) {
            // getById retains level 0 on a hit. The nested lock on cache is the same monitor, and
            // Java monitors are reentrant, so this does not block.
            Program p = getById(idProgram);
            if (p == null) {
                //poor precondition
                if (openedDb == null) {
                    throw new NullPointerException("openedDb == null");
                }
                p = new Program(idProgram);
                // Loading happens while the cache lock is held, so loadChildren can call getOrLoad
                // recursively for subprograms on the same thread without a second thread racing to
                // insert the same id.
                p.loadDatabase(openedDb);
                cache.put(idProgram, p);
            }
            return p;
        }
    }

    public static Program getOrLoadFromRecord(Integer idProgram, CursorReader loadCurrentRecord) {
        synchronized (cache) {
            // Same flow as getOrLoad, but a miss is filled from the record the cursor is already
            // positioned on instead of running a new query.
            Program p = touch(cache.get(idProgram));
            if (p == null) {
                if (loadCurrentRecord == null) {
                    throw new NullPointerException("backedRs == null");
                }
                p = new Program(idProgram);
                p.loadCache(loadCurrentRecord);
                cache.put(idProgram, p);
            }
            return p;
        }
    }

    public static synchronized void setCacheEnabled(boolean enabled) {
        synchronized (cache) {
            cache.evict(enabled);
        }
    }

    /**
     * Maps the class column to a numeric type: prg_main, prg_letter and prg_turistico give 0, 1
     * and 2, and the head_ variants give the same value plus 100. Matching ignores case, so
     * "PRG_Letter" gives 1; an empty or unknown value gives -1.
     */
    private static int typeFromString(String sType) {
        switch (sType.toLowerCase()) {
            case "prg_main":
                return 0;
            case "head_main":
                return 100;
            case "prg_letter":
                return 1;
            case "head_letter":
                return 101;
            case "prg_turistico":
                return 2;
            case "head_turistico":
                return 102;
            default:
                return -1;
        }
    }

    /**
     * Retains level 0 on a cache hit so a program handed out by the lookups counts as in use; null
     * passes through unchanged.
     */
    private static Program touch(Program p) {
        if (p != null) {
            p.tryRetainLevel(0);
        }
        return p;
    }

    private String title;
    private String text;
    private String textShort;
    private int classType;
    private int classHeadType;
    private int color;
    private int textColor;
    private boolean inLinks;
    private boolean expanded;

    //ids parsed from the semicolon separated query columns
    private int[] subprogramIds;
    private int[] areaIds;
    /**
     * Built at level 1 in the order of subprogramIds, which the query sorted by orden.
     */
    private ArrayList<Program> subprograms;

    //level groups on this program
    private ArrayList<LevelGroup> sections;
    //level groups with levels
    private ArrayList<LevelGroup> enabledSections;


    private ImageResource icon;
    private ImageResource background;
    private ImageResource backOn;
    private ImageResource backOnAlt;

    //bits of the images loaded: icon 1, backOn 2, background 4, backOnAlt 8
    private int loadedMask;

    /**
     * Background image load started by retainLevel; non-null only while that load is running.
     */
    private LoadTask pendingLoad;

    public Program(Integer id) {
        super(id);
        loadedMask = 0;
    }

    private void parseSubprogramIds(String concatIds) {
        // Example: "3;7;12" becomes {3, 7, 12}. An empty string leaves the array null rather than
        // holding zero elements. A non-numeric piece makes Integer.valueOf throw
        // NumberFormatException.
        if (concatIds.length() > 0) {
            String[] tmp = concatIds.split(";");
            subprogramIds = new int[tmp.length];
            for (int i = 0; i < subprogramIds.length; i++) {
                subprogramIds[i] = Integer.valueOf(tmp[i]);
            }
        } else {
            subprogramIds = null;
        }
    }

    private void parseAreaIds(String concatIds) {
        if (concatIds.length() > 0) {
            String[] tmp = concatIds.split(";");
            areaIds = new int[tmp.length];
            for (int i = 0; i < areaIds.length; i++) {
                areaIds[i] = Integer.valueOf(tmp[i]);
            }
        } else {
            areaIds = null;
        }
    }

    private void loadSubprograms(JGDatabase openerDb) {
        // Each subprogram is fetched through the shared cache, so a program that appears under
        // several parents is one instance.
        if (subprogramIds != null) {
            subprograms = new ArrayList<>(subprogramIds.length);
            for (int subId : subprogramIds) {
                Program p = Program.getOrLoad(subId, openerDb);
                subprograms.add(p);
            }
        }
    }

    private void loadSections(JGDatabase openerDb) {
        if (areaIds != null) {
            sections = new ArrayList<>(areaIds.length);
            enabledSections = new ArrayList<>(areaIds.length);
            //ids are previously sorted on query
            for (int id : areaIds) {
                // Every group goes into sections, but enabledSections only keeps those for which
                // hasLevels() is true. For example, areas 4, 9 and 11 where only 9 has levels give
                // sections [4, 9, 11] and enabledSections [9].
                LevelGroup grp = LevelGroup.getOrOpen(id, openerDb);
                sections.add(grp);
                if (grp.hasLevels()) {
                    enabledSections.add(grp);
                }
            }
        }
    }


    /**
     * build query to retrieve all children programs of this one
     *
     * @param idProgram  id from parent program
     * @return query selecting the children programs with their subprograms and areas
     */
    public static String buildChildrenQuery(int idProgram) {
        String query;
        // Both variants select a subprograms column and an areas column, each built with
        // group_concat(..., ';') over rows ordered by orden. This produces the semicolon-joined
        // strings that parseSubprogramIds and parseAreaIds split.
        if (useSubProgramSql) {
            query = "SELECT program.*," +
                    " (SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms," +
                    " (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas," +
                    " subProgram.inLinks, subProgram.orden" +
                    " FROM program INNER JOIN subprogram ON program.id_program = subprogram.id_subprogram WHERE subProgram.id_program = %d" +
                    " ORDER BY subProgram.orden";
        } else {
            query = "SELECT *," +
                    " (SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms," +
                    " (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas" +
                    " FROM [Program] WHERE id_parent = %d" +
                    " ORDER BY orden";
        }
        // The id fills the single %d, so for 5 the non-link variant ends with "WHERE id_parent = 5
        // ORDER BY orden".
        return String.format(query, idProgram);
    }

    /**
     * query to retrieve this program with its concatenated subprogram and area ids
     *
     * @param idProgram  id to create query for
     * @return a query whose record can be read with readFromRecord
     */
    public static String buildSelfQuery(int idProgram) {
        String query;
        if (useSubProgramSql) {
            query = "SELECT *," +
                    " (SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms," +
                    " (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas" +
                    " FROM [Program] WHERE id_program = " + idProgram;
        } else {
            query = "SELECT *," +
                    " (SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms," +
                    " (SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas" +
                    " FROM [Program] WHERE id_program = " + idProgram;
        }
        return query;
    }

    @Override
    public synchronized void loadCache(CursorReader backedRs, int targetLevelMask) {
        //poor precondition
        if (backedRs == null) {
            throw new NullPointerException("rs == null");
        }

        // A level is only read when tryRetainLevel returns true, so a level that is already
        // retained is not read a second time.
        if ((targetLevelMask & 1) != 0) {
            if (tryRetainLevel(0)) {
                readFromRecord(backedRs);
            }
        }

        if ((targetLevelMask & 2) != 0) {
            if (tryRetainLevel(1)) {
                // Children and resources are read through the database the cursor came from, not
                // the default database.
                loadChildren(backedRs.getDatabase());
            }
        }

        if ((targetLevelMask & 4) != 0) {
            if (tryRetainLevel(2)) {
                loadResources(backedRs.getDatabase());
            }
        }
    }

    @Override
    public synchronized void loadDatabase(JGDatabase openedDb, int targetLevelMask) {
        //poor precondition
        if (openedDb == null) {
            throw new NullPointerException("db == null");
        }

        if ((targetLevelMask & 1) != 0) {
            if (tryRetainLevel(0)) {
                readFromDatabase(openedDb);
            }
        }

        if ((targetLevelMask & 2) != 0) {
            if (tryRetainLevel(1)) {
                loadChildren(openedDb);
            }
        }

        if ((targetLevelMask & 4) != 0) {
            if (tryRetainLevel(2)) {
                loadResources(openedDb);
            }
        }

    }

    //mask bit 1: base data (level 0), bit 2: children (level 1), bit 4: resources (level 2)
    @Override
    public synchronized void retainLevel(int targetLevelMask, RetainListener listener) {
        // Each level reports to the listener even when it was already retained. Level 0 and 1 work
        // runs synchronously on the calling thread.
        if ((targetLevelMask & 1) != 0) {
            if (tryRetainLevel(0)) {
                loadFromDefaultDb();
            }
            notifyRetained(listener, 0);
        }

        if ((targetLevelMask & 2) != 0) {
            if (tryRetainLevel(1)) {
                loadChildrenFromDefaultDb();
            }
            notifyRetained(listener, 1);
        }

        if ((targetLevelMask & 4) != 0) {
            if (tryRetainLevel(2)) {
                Log.d("BDProgram", "loading program " + item);
                // With a listener, images are loaded in the background. If startPendingLoad
                // started a task, this returns without notifying, and the listener gets
                // onRetain(this, 2) from onTaskComplete instead. Without a listener they load
                // synchronously.
                if (listener != null) {
                    if (startPendingLoad(listener)) {
                        return;
                    }
                } else {
                    loadResourcesFromDefaultDb();
                }
            } else if (pendingLoad != null) {
                if (listener != null) {
                    pendingLoad.getListeners().add(listener);
                    return;
                } else {
                    Log.e("SampleApp", this.getClass().getSimpleName() + " - " + String.valueOf(item) + " - Try to load level while program load pending");
                }
            }
            notifyRetained(listener, 2);

        }
    }

    protected boolean startPendingLoad(RetainListener l) {
        ArrayDeque<CachedResource> pending = new ArrayDeque<>();

        int lmask = 0;

        // queueIfNeeded returns the resource's bit, and the bits are combined into loadedMask:
        // icon 1, backOn 2, background 4, backOnAlt 8.
        lmask |= queueIfNeeded(icon, pending, 1);
        lmask |= queueIfNeeded(background, pending, 4);
        lmask |= queueIfNeeded(backOn, pending, 2);
        lmask |= queueIfNeeded(backOnAlt, pending, 8);
        loadedMask = lmask;

        // The task only starts when at least one image was queued; otherwise the caller notifies
        // level 2 at once.
        if (pending.size() > 0) {
            pendingLoad = new LoadTask(1, this, l);
            pendingLoad.start(pending);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void onTaskComplete(LoadTask t) {
        // A task that unloadLevel cancelled no longer matches pendingLoad, so a late completion
        // from it does not mark images loaded or notify anyone.
        if (t == pendingLoad) {
            // Setting all four bits tells unloadResources that every image may need releasing.
            loadedMask |= 0xf;
            for (RetainListener l : t.getListeners()) {
                l.onRetain(this, 2);
            }
            pendingLoad = null;
        }
    }

    @Override
    public synchronized void unloadLevel(int targetLevelMask, RetainListener listener) {
        // freeLevels decides which bits are processed. Release runs from level 2 down to 0, the
        // reverse of loading, so images and children go before the ids and handles they were built
        // from.
        int mask = freeLevels(targetLevelMask);

        if ((mask & 4) != 0) {
            if (tryReleaseLevel(2)) {
                // The running image load is cancelled and dropped before releasing, so its
                // completion cannot report resources that were just unloaded.
                if (pendingLoad != null) {
                    pendingLoad.cancelLoad();
                    pendingLoad = null;
                }
                unloadResources();
            } else if (pendingLoad != null && listener != null) {
                pendingLoad.getListeners().remove(listener);
            }
            notifyReleased(listener, 2);
        }

        if ((mask & 2) != 0) {
            if (tryReleaseLevel(1)) {
                releaseSubprograms();
            }
            notifyReleased(listener, 1);
        }

        if ((mask & 1) != 0) {
            if (tryReleaseLevel(0)) releaseResources();
            notifyReleased(listener, 0);
        }
    }

    protected void readFromDatabase(JGDatabase openedDb) {
        String query = buildSelfQuery(item);
        CursorReader rs = openedDb.selectRaw(query);
        // When no row matches the id, the fields keep their previous values; the cursor is closed
        // in both cases.
        if (rs.moveToNext()) {
            readFromRecord(rs);
        }
        rs.close();
    }

    protected void readFromRecord(CursorReader rs) {
        String sSplit;
        JGTextManager textManager = JGTextManager.getInstance();

        String base = "text";
        // Column names get the secondary-language suffix from JGTextManager, so the texts follow
        // the current language setting.
        text = rs.getStringOrEmpty(textManager.appendSecondaryLanguage(base));
        base = "textShort";
        sSplit = rs.getStringOrEmpty(textManager.appendSecondaryLanguage(base));

        //"title|short text", or a single value used for both
        if(sSplit.length()>0){
            // The pipe is escaped because split takes a regex. "Route|Short walk" gives title
            // "Route" and textShort "Short walk". "Route" alone fills both fields, and in "A|B|C"
            // everything after B is ignored.
            String[] tmpSplit = sSplit.split("\\|");
            if(tmpSplit.length > 1){
                title = tmpSplit[0];
                textShort = tmpSplit[1];
            }else{
                title = tmpSplit[0];
                textShort = title;
            }
        }else{
            title = "";
            textShort = "";
        }

        classType = typeFromString(rs.getStringOrEmpty("class"));
        classHeadType = typeFromString(rs.getStringOrEmpty("classHead"));
        color = rs.getInt("color");
        textColor = rs.getInt("textColor");
        // Falls back to true when the record gives no inLinks value, as with the non-link query,
        // which selects no inLinks column.
        inLinks = rs.getBooleanOrDefault("inLinks", true);

        // Handles are obtained at level 0 but the image data is only read at level 2;
        // releaseResources lets go of these handles when level 0 is released.
        icon = (ImageResource) CachedResource.obtain(rs.getLong("icon_res"), 0, 0, true);
        background = (ImageResource) CachedResource.obtain(rs.getLong("back_res"), 0, 0, true);
        backOn = (ImageResource) CachedResource.obtain(rs.getLong("backOn_res"), 0, 0, true);
        backOnAlt = (ImageResource) CachedResource.obtain(rs.getLong("backOn_res"), 0, 0, true);


        // The id strings are parsed at level 0 and only turned into objects at level 1.
        parseAreaIds(rs.getStringOrEmpty("areas"));
        parseSubprogramIds(rs.getStringOrEmpty("subprograms"));
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    protected void loadChildren(JGDatabase openedDb) {
        loadSubprograms(openedDb);
        loadSections(openedDb);
    }

    protected void loadResources(JGDatabase openedDb) {
        int lm = 0;
        // Same bit layout as startPendingLoad, but each image loads synchronously from the given
        // database and the result replaces loadedMask.
        lm |= loadIfNeeded(icon, openedDb, 1);
        lm |= loadIfNeeded(background, openedDb, 4);
        lm |= loadIfNeeded(backOn, openedDb, 2);
        lm |= loadIfNeeded(backOnAlt, openedDb, 8);

        loadedMask = lm;
    }

    @Override
    public int getLevelCount() {
        // Three levels give mask 7, which is bits 1, 2 and 4 together.
        return 3;
    }

    @Override
    public int getLevelMask() {
        return 7;
    }
    public ArrayList<LevelGroup> getEnabledSections() {
        return enabledSections;
    }

    protected void loadFromDefaultDb() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        // Database 1 is the default source. If it is missing or cannot be opened, nothing is read,
        // and the database is released only after a successful open.
        JGDatabase db = dbm.getDatabase(1);

        if (db != null && db.open()) {
            readFromDatabase(db);
            db.release();
        }
    }

    protected void loadChildrenFromDefaultDb() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        JGDatabase db = dbm.getDatabase(1);

        if (db != null && db.open()) {
            loadChildren(db);
            db.release();
        }
    }

    protected void loadResourcesFromDefaultDb() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        JGDatabase db = dbm.getDatabase(1);

        if (db != null && db.open()) {
            loadResources(db);
            db.release();
        }
    }

    protected void releaseResources() {
        // Undoes the CachedResource.obtain calls made in readFromRecord; the id arrays are cleared
        // so a later level 1 load finds nothing to build.
        releaseItem(icon, 1);
        releaseItem(background, 1);
        releaseItem(backOn, 1);
        releaseItem(backOnAlt, 1);


        subprogramIds = null;
        areaIds = null;
    }

    protected void releaseSubprograms() {
        if (subprograms != null) {
            // Releases level 1 on every subprogram and section this program obtained through the
            // shared caches before dropping the lists.
            releaseIterator(subprograms.iterator(), 1);
        }
        if (sections != null) {
            releaseIterator(sections.iterator(), 1);
        }
        sections = null;
        subprograms = null;
        enabledSections = null;
    }

    protected void unloadResources() {
        // Each call gets loadedMask and the image's bit, so only images marked as loaded are
        // released at level 2; the mask is then cleared.
        releaseItemIf(icon, 2, loadedMask, 1);
        releaseItemIf(background, 2, loadedMask, 4);
        releaseItemIf(backOn, 2, loadedMask, 2);
        releaseItemIf(backOnAlt, 2, loadedMask, 8);

        loadedMask = 0;
    }
}
