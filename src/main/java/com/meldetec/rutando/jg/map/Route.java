/*
 * Keeps Route records, one per id, in a shared static cache and fills them from local databases in
 * three levels. Level bit 1 loads the route row, bit 2 loads the preview image either
 * synchronously or through a LoadTask, and bit 4 loads the audio, profile, description and image
 * resources; unloadLevel frees them in the reverse order. Every route derives a display state from
 * its stored status, subscription schedule, pending product keys, card info and any attached
 * GuideDownload. Each state change reaches registered PoiLoadListener objects on the main thread.
 * Static methods take the cache lock before they read or change cached entries.
 */
package com.meldetec.rutando.jg.map;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.jg.catalog.ProductPackage;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.resource.SegmentParser;
import com.meldetec.rutando.jg.resource.TextResource;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.download.GuideDownloadListener;
import com.meldetec.rutando.jg.user.SubscriptionList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener of at most one GuideDownload at a time, attached through setActiveRoute.
 */
public class Route extends RetainableItem<Integer> implements GuideDownloadListener {
    /**
     * The first column must stay id_guia, because reloadAll reads it with getIntAt(0);
     * buildGuideQuery appends a WHERE clause to this text.
     */
    private static String guideQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";
    /**
     * Bound to the main looper, so setState delivers listener callbacks on the UI thread whatever
     * thread changed the state.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    private String title;
    private boolean selected;
    private int compatibleVersion;
    /**
     * Set by applyMediaResources once the media resources are built; release2 frees the images
     * only while it is true.
     */
    private boolean loaded= false;
    /**
     * Stored status column of the Senda row; saveStatus writes it back, and updateState falls back
     * to it.
     */
    private int status;
    private String card;
    private int cardType;
    private int openType;
    /**
     * Derived state shown to listeners: 2 and 3 come from pending keys and the schedule, 5 marks a
     * newer cached version, 6, 7 and 9 come from the attached download, and 8 from markInstalled.
     */
    private int state;
    private Spannable descripText;
    private boolean hasExtraData;
    private int extraDataType;
    /**
     * Product ids added by applyChangeSet; while it is non-empty, updateState can report state 2.
     */
    private HashSet<String> loadingKeys;
    private boolean dirty;
    private int panoCount;
    private int defaultProgram;
    /**
     * Bit 1 is set once the preview is loaded, by loadPreviewResource or onTaskComplete;
     * finishPreview consumes it.
     */
    private int loadFlags;
    private String infoText;
    private TextResource description;
    private ImageTask[] images;
    /**
     * Load bits from loadPendingMedia: 1 for audio, 2 for description, 4 for profile; finishMedia
     * passes them on and resets them.
     */
    private int pendingBits;
    private AudioResource audio;
    private int descripKind;
    private ImageResource preview;
    private String areaText;
    private int audioCount;
    private SegmentParser profile;
    private int poisCount;
    private String summary;
    /**
     * True while an unlocked subscription that is active today covers this route, set through
     * setScheduleState(1).
     */
    private boolean inProgress;
    private String subtitle;
    private boolean hideIfExpired;
    /**
     * The running asynchronous preview load, or null; onTaskComplete ignores any task that is no
     * longer this one.
     */
    private LoadTask loader;
    private float minElevation;
    private float slope;
    private int textCount;
    private String text;
    private int imageCount;
    private float rating;
    private final ArrayList<PoiLoadListener> listeners = new ArrayList<>(1);
    /**
     * Read once from the text resource "guide_descrip_small"; it stays null when that value is not
     * positive, and then the next constructor tries again.
     */
    private static Integer smallDescripSize;
    private int dataVersion;
    private int previewState;
    /**
     * Shared by all static methods; each access to it is wrapped in synchronized (cache).
     */
    private static final RetainableItem.ItemCache<Integer, Route> cache = new RetainableItem.ItemCache<>(40);
    private int difficulty;
    private boolean showInfo;
    private int headerOrder;
    private int durationMin;
    private GuideDownload activeRoute = null;
    private int areaTextId;
    private String basePath = "";
    /**
     * Version from the guide card info; -1 means no card info is loaded, and comparisons against
     * dataVersion then give no new version.
     */
    private int cachedDataVersion = -1;
    private boolean removable;
    private float maxElevation;
    private float distanceKm;
    private boolean hidden;
    private long flags;
    private boolean hasPreview;

    public Route(Integer id) {
        super(id);
        if (smallDescripSize == null) {
            int i = JGTextManager.getInstance().getIntResource("guide_descrip_small", 0);
            if (i > 0)
                smallDescripSize = i;
        }
    }

    /**
     * Picks the state by priority. An attached download always wins. Otherwise a status below 4
     * with visible extra data gives 3 when a subscription is in progress, 2 when product keys are
     * pending, or else the status. Status 4 gives 5 when the card version is known and differs.
     * Example: status 4, dataVersion 7, cachedDataVersion 6 gives 5; with cachedDataVersion -1 it
     * stays 4.
     */
    private void updateState() {
        int newState;
        if (activeRoute != null)
            newState = mapActiveState(activeRoute.getResultCode());
        else if (status < 4 && isExtraDataVisible()) newState = inProgress
                ? 3
                : hasPendingKeys()
                ? 2
                : status;
        else if (status == 4 && cachedDataVersion != dataVersion && cachedDataVersion != -1)
            newState = 5;
        else
            newState = status;

        setState(newState);
    }

    /**
     * Persists the status to database 1 by route id; if that database is missing or fails to open,
     * nothing is written and no error is raised.
     */
    private void saveStatus() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            db.execute("UPDATE Senda SET status = " + status + " WHERE id_senda = " + item);
            db.release();
        }
    }

    /**
     * refreshDetails, refreshPreview and refreshMedia each open database 1 around one loader and
     * release it afterwards, so callers need no open database.
     */
    private void refreshDetails() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadRouteRow(db);
            db.release();
        }
    }

    private void refreshPreview() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadPreviewResource(db);
            db.release();
        }
    }

    private void refreshMedia() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
        if (db != null && db.open()) {
            loadMediaRows(db);
            db.release();
        }
    }

    /**
     * Frees everything held for level 0. Clearing the active route also detaches this object as
     * the download listener and recomputes the state.
     */
    private void release2() {
        setActiveRoute(null);
        descripText = null;
        if (loadingKeys != null) {
            loadingKeys.clear();
            loadingKeys = null;
        }

        releaseItem(preview, 1);
        releaseItem(audio, 1);
        releaseItem(profile, 1);
        releaseItem(description, 1);
        // The image tasks exist only after applyMediaResources has run, hence the check on loaded.
        if (loaded && images != null) {
            for (ImageTask x : images) {
                x.release();
            }
            images = null;
        }
        loaded = false;
    }

    /**
     * Passes the preview load bit from loadFlags to the release, then clears the bits so the next
     * retain starts fresh.
     */
    private void finishPreview() {
        releaseItemIf(preview, 2, loadFlags, 1);
        loadFlags = 0;
    }

    /**
     * Same as finishPreview, using the per-resource bits 1, 4 and 2 that loadPendingMedia
     * recorded.
     */
    private void finishMedia() {
        releaseItemIf(audio, 2, pendingBits, 1);
        releaseItemIf(profile, 2, pendingBits, 4);
        releaseItemIf(description, 2, pendingBits, 2);
        pendingBits = 0;
    }

    /**
     * Returns null on a cache miss; on a hit, prepareForUse first retains level 0.
     */
    public static Route get(Integer id) {
        synchronized (cache) {
            return prepareForUse(cache.get(id));
        }
    }

    /**
     * The database is needed only on a miss: a hit returns the cached route, but a miss with a
     * null database throws. A new route loads from the open database and is then cached.
     */
    public static Route getOrCreate(Integer id, JGDatabase openedDb) {
        synchronized (cache) {
            Route r = prepareForUse(cache.get(id));
            if (r == null) {
                if (openedDb == null) {
                    throw new NullPointerException("openedDb == null");
                } else {
                    r = new Route(id);
                    r.loadDatabase(openedDb);
                }
                cache.put(id, r);
            }
            return r;
        }
    }

    /**
     * Same as getOrCreate, but a new route is filled from a cursor already positioned on its row.
     */
    public static Route getOrCreateFromCursor(Integer id, CursorReader backedRs) {
        synchronized (cache) {
            Route r = prepareForUse(cache.get(id));
            if (r == null) {
                if (backedRs == null) {
                    throw new NullPointerException("backedRs == null");
                } else {
                    r = new Route(id);
                    r.loadCache(backedRs);
                }
                cache.put(id, r);
            }
            return r;
        }
    }

    /**
     * Gives queue positions 1, 2, 3 and so on, in array order, to downloads whose route is cached,
     * and cancels the others. Example: with three downloads whose second route is not cached, the
     * first gets 1, the third gets 2, the second is cancelled and two routes are returned.
     */
    public static ArrayList<Route> attachRoutes(GuideDownload[] arr) {
        ArrayList<Route> alpois = new ArrayList<>(arr.length);
        Route r;
        int state = 1;
        synchronized (cache) {
            for (GuideDownload current1 : arr) {
                    r = cache.get(current1.getItemId());
                    if (r != null) {
                        current1.setStatus(state);
                        r.setActiveRoute(current1);
                        alpois.add(r);
                        state++;
                    } else {
                        current1.cancel();
                    }
            }
        }
        return alpois;
    }

    /**
     * Marks routes affected by a product package as pending with the package id. An all-programs
     * subscription marks every cached route. Any other subscription runs its filter query on
     * basePoiDb, which must already be open, and takes the route id from column 0. Routes that are
     * not cached are skipped.
     */
    public static void applyChangeSet(ProductPackage pkg,
                                           JGDatabase basePoiDb) {
        String productId = pkg.getItem();
        SubscriptionList schedule = pkg.getSubscriptions();
        ArrayList<SubscriptionList.Subscription> checks = schedule != null
                ? schedule.getSubscriptions()
                : null;

        if (checks != null) {
            SubscriptionList.Subscription c;
            CursorReader rs;
            Route r;

            for (SubscriptionList.Subscription subscription : checks) {
                c = subscription;
                if (c.isAllPrograms()) {
                    synchronized (cache) {
                        for (Route r1:cache.values()) {
                            r1.addPending(productId);
                        }
                    }
                } else {
                    //select only the elements affected by the change
                    rs = basePoiDb.selectRaw(c.getFilterQuery());
                    synchronized (cache) {
                        while (rs.moveToNext()) {
                            r = cache.get(Integer.valueOf(rs.getIntAt(0)));
                            if (r != null) {
                                r.addPending(productId);
                            }
                        }
                    }
                    rs.close();
                }
            }
        }
    }

    /**
     * Scans from the end for the last global subscription that is active today. Only the
     * subscriptions after it are then applied, and every cached route is first reset to the global
     * result. Each later active subscription overwrites the routes it matches, so the last match
     * wins. Example: [A, G active unlocked, B active locked] sets every route to 1, then routes
     * matching B to 2. With forceReload set, every route gets 0.
     */
    public static void applySchedule(SubscriptionList schedule) {
        List<SubscriptionList.Subscription> checks = schedule != null
                ? schedule.getSubscriptions()
                : null;
        List<SubscriptionList.Subscription> selected = checks;
        // Schedule encoding passed to setScheduleState: 0 for none, 1 for active, 2 for locked.
        int locked = 0;
        long today = new Date().getTime();
        if (!AppSettings.forceReload && checks != null) {
            //check if it contains a global subscription system
            SubscriptionList.Subscription c;
            for (int i1 = checks.size() - 1; i1 >= 0; i1--) {
                c = checks.get(i1);
                if (c.isAllPrograms() && c.isActiveAt(today)) {
                    selected = checks.subList(i1 + 1, checks.size());
                    locked = c.isLocked() ? 2 : 1;
                    break;
                }
            }
        }

        Route r;
        synchronized (cache) {
            for (Route r1: cache.values()) {
                r1.setScheduleState(locked);
            }
        }

        if (!AppSettings.forceReload && selected != null && selected.size() > 0) {
            JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
            if (db != null && db.exists() && db.open()) {
                //filter active subscriptions
                CursorReader rs;
                for (SubscriptionList.Subscription c : selected) {
                    if (c.isActiveAt(today)) {
                        locked = c.isLocked() ? 2 : 1;
                        rs = db.selectRaw(c.getFilterQuery());
                        synchronized (cache) {
                            while (rs.moveToNext()) {
                                r = cache.get(rs.getIntAt(0));
                                if (r != null) {
                                    r.setScheduleState(locked);
                                }
                            }
                        }
                        rs.close();
                    }
                }
                db.release();
            }
        }
    }

    /**
     * Duplicate ids collapse in the set; the state is recomputed after each add.
     */
    private void addPending(String productId) {
        if (loadingKeys == null) {
            loadingKeys = new HashSet<>(1);
        }
        loadingKeys.add(productId);
        updateState();
    }

    /**
     * Takes both the class lock and the cache lock before passing the flag to the cache's evict.
     */
    public static synchronized void setCacheEnabled(boolean value) {
        synchronized (cache) {
            cache.evict(value);
        }
    }

    /**
     * Clears the selection on every cached route, then sets it only on cached routes whose ids are
     * listed; unknown ids are ignored.
     */
    public static void markSelected(int[] keys) {
        synchronized (cache) {
            for (Route r1: cache.values()) {
                r1.selected = false;
            }
            Route r;
            for (int i : keys) {
                r = cache.get(i);
                if (r != null) {
                    r.selected = true;
                }
            }
        }
    }

    /**
     * Queues the preview only if it still needs loading and records the bits in loadFlags. It
     * returns true when an asynchronous load has started, so retainLevel defers the notification
     * to onTaskComplete.
     */
    private boolean startLoader(RetainListener listener) {
        ArrayDeque<CachedResource> load = new ArrayDeque<CachedResource>();
        loadFlags = queueIfNeeded(preview, load, 1);

        if (load.size() > 0) {
            loader = new LoadTask(1, this, listener);
            loader.start(load);
        }
        return load.size() > 0;
    }

    /**
     * Handles level bits 1, 2 and 4 as levels 0, 1 and 2, from the lowest up. For the preview
     * level, no listener means a synchronous database load. A listener means an asynchronous load,
     * or joining a load that is still running; the method then returns without notifying now. That
     * return also skips level 2 in the same call.
     */
    @Override
    public void retainLevel(int level, RetainListener listener) {
        if ((level & 1) != 0) {
            if (retainLevelChecked(0)) {
                refreshDetails();
            }
            notifyRetained(listener, 0);
        }
        if ((level & 2) != 0) {
            if (retainLevelChecked(1)) {
                if (listener == null) {
                    refreshPreview();
                } else if (startLoader(listener)) {
                    return;
                }
            } else if (loader != null) {
                // a preview load is still running: the listener is told when it ends
                if (listener != null) {
                    loader.getListeners().add(listener);
                    return;
                }
                Log.e("GuideApp",
                        getClass().getSimpleName() + " - " + String.valueOf(item)
                        + " - Try to load level while miniCard load pending");
            }
            notifyRetained(listener, 1);
        }
        if ((level & 4) != 0) {
            if (retainLevelChecked(2)) {
                refreshMedia();
            }
            notifyRetained(listener, 2);
        }
    }

    /**
     * Only the row and media levels load here; the preview level (bit 2) is left to retainLevel.
     */
    @Override
    public void loadDatabase(JGDatabase openedDb, int levelFlags) {
        if (((levelFlags & 1) != 0) && retainLevelChecked(0))
            loadRouteRow(openedDb);
        if (((levelFlags & 4) != 0) && retainLevelChecked(2))
            loadMediaRows(openedDb);
    }

    /**
     * Both loaders read columns from the same cursor, so it must carry the route and preview
     * columns together.
     */
    @Override
    public void loadCache(CursorReader backedRs, int levelFlags) {
        if (((levelFlags & 1) != 0) && retainLevelChecked(0))
            applyRouteRow(backedRs);
        if (((levelFlags & 4) != 0) && retainLevelChecked(2))
            applyMediaResources(backedRs);
    }

    /**
     * Ignores a listener that is already registered.
     */
    public void addListener(PoiLoadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * A stale task, replaced or cancelled by unloadLevel, is ignored. Otherwise the preview bit is
     * recorded and every waiting listener is told that level 1 is retained.
     */
    @Override
    public synchronized void onTaskComplete(LoadTask task) {
        if (task == loader) {
            loadFlags |= 1;
            for (RetainListener listener : task.getListeners()) {
                listener.onRetain(this, 1);
            }
            loader = null;
        }
    }

    /**
     * Each cache hit retains level 0 before it is handed out.
     */
    private static Route prepareForUse(Route r) {
        if (r != null) {
            r.tryRetainLevel(0);
        }
        return r;
    }

    /**
     * Unhooks the previous download so only the current one reports to this route, then recomputes
     * the state from it.
     */
    public void setActiveRoute(GuideDownload d) {
        if (activeRoute != null) {
            activeRoute.setListener(null);
        }
        activeRoute = d;
        if (d != null) {
            d.setListener(this);
        }
        updateState();
    }

    /**
     * Recomputes the state before listeners are told, so they see the new state. A result of -1
     * detaches the download afterwards.
     */
    @Override
    public void onFinished(GuideDownload d, int resultCode) {
        updateState();
        synchronized (listeners) {
            for (PoiLoadListener listener : listeners) {
                listener.onDownloadStatus(this, d, resultCode);
            }
        }
        if (resultCode == -1) {
            setActiveRoute(null);
        }
    }

    /**
     * Releases from the highest level down, in the reverse order of retainLevel. For the preview
     * level, a real release cancels any running loader. Otherwise only this listener is removed
     * from the loader's waiting list.
     */
    @Override
    public void unloadLevel(int level, RetainListener listener) {
        level = freeLevels(level);
        if ((level & 4) != 0) {
            if (tryReleaseLevel(2)) {
                finishMedia();
            }
            notifyReleased(listener, 2);
        }
        if ((level & 2) != 0) {
            if (tryReleaseLevel(1)) {
                if (loader != null) {
                    loader.cancelLoad();
                    loader = null;
                }
                finishPreview();
            } else if (loader != null && listener != null) {
                loader.getListeners().remove(listener);
            }
            notifyReleased(listener, 1);
        }
        if ((level & 1) != 0) {
            if (tryReleaseLevel(0)) {
                release2();
            }
            notifyReleased(listener, 0);
        }
    }

    public void removeListener(PoiLoadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onProgressChanged(GuideDownload d) {
        synchronized (listeners) {
            for (PoiLoadListener listener : listeners) {
                listener.onDownloadProgress(this, d, d.getDownloadedBytes(), d.getTotalSize());
            }
        }
    }

    @Override
    public void onStatusChanged(GuideDownload d, int status) {
        synchronized (listeners) {
            for (PoiLoadListener listener : listeners) {
                listener.onQueuePosition(this, d, status);
            }
        }
    }

    /**
     * Only a real change posts a callback. The field updates at once, so getState is already new
     * before the listeners run. The old and new values are copied into finals because the runnable
     * runs later.
     */
    private void setState(int newState) {
        if (newState != state) {
            final int f= state;
            state = newState;
            final int newState2 = newState;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PoiLoadListener listener:listeners) {
                            listener.onStateChanged(Route.this, newState2, f);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps the download result code: 0 gives 6, 6 gives 9, and any other code gives 7.
     */
    private int mapActiveState(int status) {
        switch (status) {
            case 0:
                return 6;
            case 6:
                return 9;
            default:
                return 7;
        }
    }

    public void setHighlighted(boolean selected) {
        this.selected = selected;
    }

    /**
     * Value 2 sets hideIfExpired and 1 sets inProgress; 0 clears both. The state is recomputed
     * only when inProgress changes.
     */
    private void setScheduleState(int state) {
        hideIfExpired = state == 2;
        boolean active = state == 1;

        if (inProgress != active) {
            inProgress = active;
            updateState();
        }
    }

    /**
     * Sets state 8 without saving the status, so a later updateState replaces it.
     */
    public void markInstalled() {
        setState(8);
    }

    @Override
    public int getLevelCount() {
        return 3;
    }

    @Override
    public int getLevelMask() {
        return 7;
    }

    public boolean hasNewVersion() {
        return cachedDataVersion!= -1 && cachedDataVersion!=dataVersion;
    }

    /**
     * Falls back to 1 when the route has a preview and 0 otherwise, persists that status and
     * recomputes the state.
     */
    public void resetStatus() {
        status = hasPreview ? 1 : 0;
        saveStatus();
        updateState();
    }

    public String getText() {
        return text;
    }

    /**
     * When the row had no area text, fills it once from the LevelGroup with areaTextId and
     * releases the group after reading.
     */
    public String getAreaText() {
        if (areaText.length() == 0 && areaTextId > 0) {
            LevelGroup g = LevelGroup.get(areaTextId);
            if (g != null) {
                areaText = g.getText();
                g.release();
            }
        }
        return areaText;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Restores the no-card defaults, with -2 as the invalid open type, without recomputing the
     * state.
     */
    public void clearCardInfo() {
        cachedDataVersion = -1;
        removable = false;
        basePath = "";
        card = "";
        cardType = 0;
        openType = -2;
    }

    public int getOpenType() {
        return openType;
    }

    public String getCard() {
        return card;
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * True for extra-data types up to 1, including negative ones.
     */
    public boolean isExtraDataVisible() {
        return hasExtraData  && extraDataType <= 1;
    }

    public int getState() {
        return state;
    }

    public int getPoisCount() {
        return poisCount;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public int getPanoCount() {
        return panoCount;
    }

    public BitmapDrawable getPreviewDrawable() {
        return preview!=null ? preview.getDisplayDrawable() : null;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * A hidden route is never reported as removable.
     */
    public boolean isRemovable() {
        return removable && !hidden;
    }

    /**
     * Returns the card version, -1 when none is loaded; getCompatibleVersion returns the row's
     * dataVersion.
     */
    public int getDataVersion() {
        return cachedDataVersion;
    }

    public int getCompatibleVersion() {
        return dataVersion;
    }

    public boolean hasPendingKeys() {
        return loadingKeys!=null && loadingKeys.size() > 0;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Runs only with an attached download. Status becomes 4 when the download's target version
     * reaches dataVersion, else 5; for example, dataVersion 3 with target 3 gives 4. The status is
     * saved, card info is reloaded from database 0 and the download is detached.
     */
    public void refreshStatus() {
        if (activeRoute!=null) {
            status = dataVersion<=activeRoute.getToVersion() ? 4 : 5;
            saveStatus();
            JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
            if (db!=null && db.open()) {
                CursorReader rs = db.selectRaw(buildGuideQuery(item));
                if (rs.moveToNext()) {
                    applyCardInfo(rs);
                }
                rs.close();
                db.release();
            }
            setActiveRoute(null);
        }
    }

    public GuideDownload getActiveRoute() {
        return activeRoute;
    }

    public int getDefaultProgram() {
        return defaultProgram;
    }

    /**
     * Chooses the description kind from the classThumb suffix. When classThumb is empty, it uses
     * the resource id and text instead. Examples: "" with resource 0 gives 0, "" with a resource
     * and empty text gives 1, and "big_text" gives 2. Any nonzero kind obtains the preview image.
     * Kind 2 shrinks the size='16' markup to smallDescripSize before parsing the HTML.
     */
    private void setDescription(String classStr, long descripRes, String descripStr) {
        if (classStr.length()==0) {
            if (descripRes==0) {
                descripKind = 0;
            } else if (descripStr.length()!=0) {
                descripKind = 2;
            } else  {
                descripKind = 1;
            }
        } else {
            if (classStr.endsWith("text")) {
                descripKind = 2;
            } else if (classStr.endsWith("info")) {
                descripKind = 1;
            } else  {
                descripKind = 0;
            }
        }
        if (descripKind!=0) {
            preview = (ImageResource) CachedResource.obtain(descripRes, 0, 0, true);
            if (descripKind==2) {
                descripStr = smallDescripSize==null
                        ? descripStr
                        : descripStr.replace("size='16'", "size='" + smallDescripSize.toString() + "'");
                descripText = JGTextManager.fromHtml(descripStr);
            }

        }
    }

    /**
     * Only the first row is applied; a missing row leaves the fields unchanged.
     */
    private void loadRouteRow(JGDatabase db) {
        CursorReader rs = db.selectRaw(buildRouteQuery(item));
        if (rs.moveToNext()) {
            applyRouteRow(rs);
        }
        rs.close();
    }

    /**
     * Reads the language-specific columns through appendSecondaryLanguage. The title falls back to
     * the text. The rating is divided by 5, so 4 becomes 0.8. headerOrder defaults to 9999 when
     * the route has no header row. The flags for schedule, selection and dirtiness are reset
     * before the state is recomputed.
     */
    private void applyRouteRow(CursorReader rs) {
        JGTextManager tm = JGTextManager.getInstance();
        text = rs.getStringOrEmpty(tm.appendSecondaryLanguage("text"));
        title = rs.getStringOrEmpty(tm.appendSecondaryLanguage("title"));
        areaText = rs.getStringOrEmpty(tm.appendSecondaryLanguage("areaText"));
        if (title.length()==0) {
            title = text;
        }
        areaTextId = rs.getInt("id_areaText");
        defaultProgram = rs.getInt("defaultProgram");
        flags = rs.getLong("flags");
        rating = ((float) rs.getFloat("valoracion"))/5;
        difficulty = rs.getInt("dificultad");
        distanceKm = rs.getFloat("recorridoKm");
        durationMin = rs.getInt("recorridoMin");
        slope = rs.getFloat("pendiente");
        minElevation = rs.getFloat("cotaMinima");
        maxElevation = rs.getFloat("cotaMaxima");
        headerOrder = rs.getIntOrDefault("headerOrder", 9999);
        poisCount = rs.getInt("pois_count");
        textCount = rs.getInt("text_count");
        audioCount = rs.getInt("audio_count");
        imageCount = rs.getInt("image_count");
        panoCount = rs.getInt("pano_count");
        status = rs.getInt("status");
        hasExtraData = rs.getBoolean("extraData");
        extraDataType = rs.getInt("extraDataType");
        hideIfExpired = rs.getBoolean("esconderSiCaduca");
        dataVersion = rs.getInt("dataVersion");
        compatibleVersion = rs.getInt("compatibleVersion");

        hasPreview = rs.getBoolean("hasPreview");
        previewState = -1;
        if (hasPreview) {
            applyPreviewLevel(rs.getStringOrEmpty("preview"));
        }

        setDescription(
                rs.getStringOrEmpty("classThumb").toLowerCase(),
                rs.getLong("imagen_res"),
                rs.getStringOrEmpty(tm.appendSecondaryLanguage("descrip")));

        inProgress = false;
        selected = false;
        dirty = false;
        updateState();
        summary = tm.formatTrackInfo(distanceKm, durationMin);
    }

    /**
     * An empty value or one starting with "preview_level" (any case) keeps the preview. Anything
     * else disables it and sets status and state to 0 directly, without telling listeners.
     */
    private void applyPreviewLevel(String preview) {
        if (preview.length() == 0 || preview.toLowerCase().startsWith("preview_level"))
            previewState = 0;
        else {
            hasPreview = false;
            state = status = 0;
        }
    }

    private void loadPreviewResource(JGDatabase db) {
        loadFlags = loadIfNeeded(preview, db, 1);
    }

    /**
     * Does nothing without a preview. The relevant bitmask defaults to 255, which enables
     * everything: 1 is the profile (also needs showPerfil), 2 the info text, 4 the description, 8
     * the audio, and 16 the images. Example: 12 keeps only audio and description. Resources are
     * built once per load, but pending media are loaded on every call.
     */
    private void applyMediaResources(CursorReader rs) {
        if (!hasPreview)
            return;

        if (!loaded) {
            JGTextManager tm = JGTextManager.getInstance();
            int relevant = rs.getIntOrDefault(tm.appendSecondaryLanguage("relevant"), 255);

            profile = ((relevant & 1) != 0 && rs.getBoolean("showPerfil"))
                    ? (SegmentParser) CachedResource.obtain(
                    rs.getLong("perfil_res"), 0, 7, true) : null;

            audio = (relevant & 8) != 0
                    ? (AudioResource) CachedResource.obtain(
                    rs.getLong(tm.appendSecondaryLanguageRes("audio")),
                    0, 1, false) : null;

            description = (relevant & 4) != 0
                    ? (TextResource) CachedResource.obtain(
                    rs.getLong(tm.appendSecondaryLanguageRes("descrip")), 0, 2, true)
                    : null;
            if (description != null) {
                description.setTextFormat(2);
                subtitle = rs.getStringOrEmpty(tm.appendSecondaryLanguage("title"));
            }

            if ((relevant & 16) != 0) {
                loadImages(rs.getDatabase());
            } else {
                images = null;
            }

            showInfo = (relevant & 2) != 0 && rs.getBoolean("showInfo");

            if (showInfo) {
                infoText = rs.getStringOrEmpty(tm.appendSecondaryLanguage("info"));
                if (infoText.length() == 0)
                    infoText = tm.getString("preview_info_title");
            }

            loaded = true;
        }
        loadPendingMedia(rs.getDatabase());
    }

    /**
     * Queries the preview row only before the first build; afterwards only the pending resources
     * are loaded.
     */
    private void loadMediaRows(JGDatabase db) {
        CursorReader rs;
        if (!loaded) {
            rs = db.selectRaw(buildPreviewQuery(item));
            if (rs.moveToNext()) {
                applyMediaResources(rs);
            }
            rs.close();
        } else {
            loadPendingMedia(db);
        }
    }

    /**
     * An open type of -1 resolves from the card: 0 when it is empty, 1 otherwise. Values outside
     * -1 to 1 become -2; for example, 7 gives -2.
     */
    private void applyCardInfo(CursorReader rs) {
        cachedDataVersion = rs.getInt("dataVersion");
        removable = rs.getBoolean("removable");
        basePath = rs.getStringOrEmpty("base");
        card = rs.getStringOrEmpty("card");
        cardType = rs.getInt("cardType");
        int openType = rs.getInt("openType");
        if (Route.isValidOpenType(openType)) {
            if (openType == -1) {
                openType = card.isEmpty() ? 0 : 1;
            }
        } else {
            openType = -2;
        }
        this.openType = openType;

        updateState();
    }

    /**
     * Sizes the array from the row count and builds one ImageTask per row in orden order.
     */
    private void loadImages(JGDatabase db) {
        CursorReader rs = db.selectRaw(buildImagesQuery(item));
        int count = rs.getCount();
        if (count > 0) {

            images = new ImageTask[count];
            int i = 0;
            while (rs.moveToNext()) {
                images[i++] = new ImageTask(rs);
            }

        } else {
            images = null;
        }
        rs.close();
    }

    /**
     * Merges the audio (1), profile (4) and description (2) load bits into pendingBits.
     */
    private void loadPendingMedia(JGDatabase db) {
        int r = loadIfNeeded(audio, db, 1) | loadIfNeeded(profile, db, 4);
        pendingBits = loadIfNeeded(description, db, 2) | r;
    }

    @Override
    public String toString() {
        return areaText.length() > 0
                ? areaText + " - " + text
                : text;
    }

    /**
     * Applies each guide row from database 0 to the matching cached route; rows for routes that
     * are not cached are skipped.
     */
    public static void reloadAll() {
        JGDatabase basePoiDb = DatabaseManager.getInstance().getDatabase(0);
        if (basePoiDb != null && basePoiDb.open()) {
            CursorReader rs = basePoiDb.selectRaw(guideQuery);
            synchronized (cache) {
                while (rs.moveToNext()) {
                    Route r = cache.get(Integer.valueOf(rs.getIntAt(0)));
                    if (r != null) {
                        r.applyCardInfo(rs);
                    }
                }
            }
            rs.close();
            basePoiDb.release();
        }
    }

    public static boolean isValidOpenType(int value) {
        return value >= -1 && value<=1;
    }

    /**
     * Reads the entry without prepareForUse, so no level is retained here.
     */
    public static int getAccessLevel(int routeId) {
        synchronized (cache) {
            Route r = cache.get(routeId);
            if (r == null)
                return 0;
            // 0 means the route is not cached. 2 means state 4, or state 5 in a single-guide app.
            // Everything else gives 1.
            return r.state != 4 && (!AppSettings.singleGuide || r.state != 5)
                    ? 1
                    : 2;
        }
    }

    /**
     * Locale.ENGLISH keeps the formatted id in ASCII digits.
     */
    private static String buildGuideQuery(int poiId) {
        return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", guideQuery, poiId);
    }

    /**
     * Adds the semicolon-joined area ids and the header order as subqueries; the order is null
     * when no header matches.
     */
    private static String buildRouteQuery(int poiId) {
        return "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda WHERE id_senda = " + poiId;
    }

    private static String buildPreviewQuery(int poiId) {
        return "SELECT * FROM Senda_Preview WHERE id_senda = " + poiId;
    }

    private static String buildImagesQuery(int poiId) {
        return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", poiId);
    }
}
