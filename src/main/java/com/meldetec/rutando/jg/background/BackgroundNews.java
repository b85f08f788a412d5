/*
 * Represents one row of the Fondo table as a retainable item with two levels. Level 0 holds the
 * row's text, category, dates, priority and optional link. Level 1 holds the background image and,
 * when the link has a layout, two button images. retainLevel, loadDatabase and loadCache fill
 * levels and unloadLevel empties them. Images are measured, then decoded through the shared static
 * cache under keys derived from the row id. With a listener, level 1 loads on an AsyncTask whose
 * result returns through onImagesLoaded, which also wakes the waiting listeners.
 */
package com.meldetec.rutando.jg.background;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.Global.JGUrlLink;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

public class BackgroundNews extends RetainableItem<Integer> implements Comparable
{
    /**
     * Background and button image specs, all naming the Fondo table and its id_fondo key; streams
     * are opened with the item id as a string.
     */
    final static public JGDatabase.ResourceSpec imageSpec = new JGDatabase.ResourceSpec("Fondo","image","id_fondo","f_%s");
    final static public JGDatabase.ResourceSpec buttonOnSpec = new JGDatabase.ResourceSpec("Fondo","imageBtn%@","id_fondo","b_%s_%@_on");
    final static public JGDatabase.ResourceSpec buttonOffSpec = new JGDatabase.ResourceSpec("Fondo","imageBtnOn%@","id_fondo","b_%s_%@_off");
    /**
     * Shared by every item and must be assigned before any level 1 load, since loadImages and the
     * load task call it directly; background images use the plain row id as key.
     */
    static public BitmapManager.LruBitmapPool<Long> cache;

    // Button images share the cache with the background images, so their keys are offset past the int range.
    static private Long buttonKey(int id) {
        // For id 5 the button key is 4294967301 and the alternate button key below is 8589934597,
        // so neither meets a background key.
        return 4294967296L + id;
    }
    static private Long altButtonKey(int id) {
        return 8589934592L + id;
    }

    static private Random random = new Random();

    /**
     * Loads the images flagged by its three Integer arguments (background, button, alternate
     * button; nonzero means load) off the calling thread and hands them to onImagesLoaded.
     */
    private class BackgroundLoadTask extends AsyncTask<Integer,Void,BitmapManager.PooledDrawable[]> {
        /**
         * RetainListeners waiting for level 1: retainLevel adds, unloadLevel removes, and
         * onImagesLoaded calls each when the images arrive.
         */
        private final ArrayDeque<RetainListener> pending = new ArrayDeque<>(1);

        @Override
        protected BitmapManager.PooledDrawable[] doInBackground(Integer... k) {
            return loadInBackground(k);
        }

        @Override
        protected void onCancelled(BitmapManager.PooledDrawable[] retain) {
            // A cancelled task reports null, which onImagesLoaded only uses to drop the task.
            deliverCancel(retain);
        }

        @Override
        protected void onPostExecute(BitmapManager.PooledDrawable[] retain) {
            deliverResult(retain);
        }

        protected void deliverResult(BitmapManager.PooledDrawable[] retain) {
            onImagesLoaded(retain,this);
        }

        protected void deliverCancel(BitmapManager.PooledDrawable[] retain) {
            onImagesLoaded(null,this);
        }

        /**
         * Each image takes two passes: one stream is read for bounds, kept in the item so later
         * loads skip that pass, and a second is decoded into the cache. isCancelled is checked
         * before each pass; skipped slots stay null.
         */
        protected BitmapManager.PooledDrawable[] loadInBackground(Integer[] level) {
            JGDatabase database = getDatabase();
            BitmapManager.PooledDrawable[] retain = { null, null, null };
            if ( database != null && ! isCancelled() ) {
                InputStream in;
                if (level[0] != 0) {
                    BitmapManager.ImageSize bitmap = imageBitmap;
                    if (bitmap == null) {
                        in = database.openResourceStream(String.valueOf(item), imageSpec);
                        bitmap = loadBitmap(in);
                        if (bitmap != null) {
                            // Only the background gets a screen sample size; the button images are
                            // decoded without one.
                            BitmapManager.getInstance().computeScreenSampleSize(bitmap,1.0f,1.0f,true);
                            // Published under the item's lock, the same one retainLevel and
                            // unloadLevel hold.
                            synchronized (BackgroundNews.this) {
                                imageBitmap = bitmap;
                            }
                        }
                    }
                    if ( bitmap != null && ! isCancelled() ) {
                        in = database.openResourceStream(String.valueOf(item), imageSpec);
                        retain[0] = cache.loadStream(Long.valueOf((int) item), in, bitmap);
                        closeQuietly(in);
                    }
                }
                if ( level[1] != 0 && ! isCancelled() ) {
                    BitmapManager.ImageSize bitmap = buttonBitmap;
                    if (bitmap == null) {
                        in = database.openResourceStream(String.valueOf(item), buttonSpec);
                        bitmap = loadBitmap(in);
                        synchronized (BackgroundNews.this) {
                            buttonBitmap = bitmap;
                        }
                    }
                    if ( ! isCancelled() && bitmap != null ) {
                        in = database.openResourceStream(String.valueOf(item), buttonSpec);
                        retain[1] = cache.loadStream(buttonKey((int) item), in, bitmap);
                        closeQuietly(in);
                    }
                }
                if ( level[2] != 0 && ! isCancelled() ) {
                    BitmapManager.ImageSize bitmap = altButtonBitmap;
                    if (bitmap == null) {
                        in = database.openResourceStream(String.valueOf(item), altButtonSpec);
                        bitmap = loadBitmap(in);
                        synchronized (BackgroundNews.this) {
                            altButtonBitmap = bitmap;
                        }
                    }
                    if ( ! isCancelled() && bitmap != null) {
                        in = database.openResourceStream(String.valueOf(item), altButtonSpec);
                        retain[2] = cache.loadStream(altButtonKey((int) item), in, bitmap);
                        closeQuietly(in);
                    }
                }
            }
            return retain;
        }
    }

    /**
     * Deletes rows of one isGMT kind whose fin is at or before the bound value; for true the
     * clause ends with isGMT = 1.
     */
    static public String buildDeleteSql(boolean isGMT) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM Fondo WHERE fin <= ? AND isGMT = ").append(isGMT ? "1" : "0");
        return sql.toString();
    }

    /**
     * The running image load or null; onImagesLoaded ignores any task not matching this field.
     */
    private BackgroundLoadTask loadTask;
    /**
     * Selects optional columns for readRow: 1 or more adds link columns, 2 or more also the icon
     * name.
     */
    private int mode;
    /**
     * Index handed to DatabaseManager: 4 for GMT items, 5 otherwise.
     */
    private int databaseIndex;

    private Spannable text;
    private String category;
    /**
     * Measured image sizes, kept so repeat loads only decode; clear drops them.
     */
    private BitmapManager.ImageSize imageBitmap;
    private BitmapManager.ImageSize buttonBitmap;
    private BitmapManager.ImageSize altButtonBitmap;
    private JGUrlLink link;
    /**
     * True only when readRow found a link with a layout; it decides whether button images load at
     * all.
     */
    private Boolean hasLink;
    private int priority;
    private int order;
    private int sortKey;
    private String iconName;
    private int bannerType;

    private Boolean enabled;
    private Date startDate;
    private Date endDate;

    private BitmapManager.PooledDrawable imageDrawable;
    private BitmapManager.PooledDrawable buttonImage;
    private BitmapManager.PooledDrawable altButtonImage;

    /**
     * Only setSpecs assigns these, and the button loads open their streams through them.
     */
    private JGDatabase.ResourceSpec buttonSpec;
    private JGDatabase.ResourceSpec altButtonSpec;

    private BackgroundListener listener;

    /**
     * Takes the id from column 0, then fills the requested levels from the same row, which must
     * carry the columns selectQuery gives for this mode.
     */
    public BackgroundNews(CursorReader reader, int levels, boolean isGMT, int mode ) {
        super(reader.getIntAt(0));
        this.mode = mode;
        this.databaseIndex = (isGMT ? 4 : 5);
        loadCache(reader, levels );
    }

    /**
     * Drops level 0 data and measured sizes; held drawables are released separately by
     * releaseImages.
     */
    protected void clear() {
        text = null;
        category = null;
        startDate = null;
        endDate = null;
        imageBitmap = null;
        buttonBitmap = null;
        altButtonBitmap = null;
        link = null;
    }

    private JGDatabase getDatabase() {
        return DatabaseManager.getInstance().getDatabase(databaseIndex);
    }

    /**
     * Does nothing when the database is missing or fails to open; release follows only a
     * successful open.
     */
    private void refreshFromDatabase() {
        JGDatabase db = getDatabase();
        if ( db != null && db.open() ) {
            loadFromDatabase(db);
            db.release();
        }
    }

    public void computeSortKey() {
        // Priority dominates; the random part only reorders equal priorities: priority 3 gives
        // 3072 to 4095, priority 2 gives 2048 to 3071.
        sortKey = (priority<<10) + random.nextInt(1024);
    }

    /**
     * The column set follows the news store's database version while readRow indexes by this.mode,
     * so both must match; with no row the fields stay unchanged.
     */
    private void loadFromDatabase(JGDatabase db) {
        CursorReader reader = db.select(
                selectByIdQuery(ProjectManager.getInstance().getNewsStore().getDbVersion()),
                new String[]{String.valueOf(item)});
        if ( reader.moveToNext() ) { readRow(reader); }
        reader.close();
    }

    // Picks up the images still held by the cache; true when nothing has to be loaded.
    private boolean isCached() {
        // Without a link only the background must be found (0 to -1); with one all three must be
        // (2 to -1), so two hits leave 0 and give false. Misses set fields to null so loading
        // fetches only those.
        int loading = (hasLink ? 2 : 0);
        if ( cache != null ) {
            imageDrawable = cache.get2(Long.valueOf((int) item));
            if (imageDrawable != null) {
                imageDrawable.setRecycled(false);
                --loading;
            }
            if (hasLink) {
                buttonImage = cache.get2(buttonKey((int) item));
                if (buttonImage != null) {
                    buttonImage.setRecycled(false);
                    --loading;
                }
                altButtonImage = cache.get2(altButtonKey((int) item));
                if (altButtonImage != null) {
                    altButtonImage.setRecycled(false);
                    --loading;
                }
            }
        }
        return ( loading < 0 );
    }

    /**
     * Synchronous counterpart of the load task for callers without a listener, skipping drawables
     * isCached already picked up.
     */
    private void loadImages() {
        JGDatabase database = getDatabase();
        if ( database == null ) { return; }

        InputStream in;
        if ( imageDrawable == null ) {
            if (imageBitmap == null) {
                in = database.openResourceStream(String.valueOf(item), imageSpec);
                imageBitmap = loadBitmap(in);
                if (imageBitmap != null) {
                    BitmapManager.getInstance().computeScreenSampleSize(imageBitmap,1.0f,1.0f,true);
                }
            }
            if (imageBitmap != null) {
                in = database.openResourceStream(String.valueOf(item), imageSpec);
                imageDrawable = cache.loadStream(Long.valueOf((int) item), in, imageBitmap);
                closeQuietly(in);
            }
        }
        if ( hasLink && buttonImage == null ) {
            if ( buttonBitmap == null ) {
                in = database.openResourceStream(String.valueOf(item), buttonSpec);
                buttonBitmap = loadBitmap(in);
            }
            if ( buttonBitmap != null ) {
                in = database.openResourceStream(String.valueOf(item), buttonSpec);
                buttonImage = cache.loadStream(buttonKey((int) item), in, buttonBitmap);
                closeQuietly(in);
            }
        }
        if ( hasLink && altButtonImage == null ) {
            if ( altButtonBitmap == null ) {
                in = database.openResourceStream(String.valueOf(item), altButtonSpec);
                altButtonBitmap = loadBitmap(in);
            }
            if ( altButtonBitmap != null ) {
                in = database.openResourceStream(String.valueOf(item), altButtonSpec);
                altButtonImage = cache.loadStream(altButtonKey((int) item), in, altButtonBitmap);
                closeQuietly(in);
            }
        }
    }

    /**
     * isCached clears the recycled mark again if it finds the same drawable in the cache.
     */
    private void releaseImages() {
        if ( imageDrawable != null ) {
            imageDrawable.setRecycled(true);
            imageDrawable = null;
        }
        if ( buttonImage != null ) {
            buttonImage.setRecycled(true);
            buttonImage = null;
        }
        if ( altButtonImage != null ) {
            altButtonImage.setRecycled(true);
            altButtonImage = null;
        }
    }

    /**
     * The stream is closed even if reading throws; a null stream gives null, which callers treat
     * as no image.
     */
    private BitmapManager.ImageSize loadBitmap(InputStream in) {
        BitmapManager.ImageSize bitmap = null;
        try {
            if ( in != null ) { bitmap = BitmapManager.getInstance().readBounds(in); }
        }
        finally {
            closeQuietly(in);
        }
        return bitmap;
    }

    /**
     * The second argument becomes the button spec, the first the alternate button spec.
     */
    public void setSpecs(JGDatabase.ResourceSpec spec1, JGDatabase.ResourceSpec spec2) {
        buttonSpec = spec2;
        altButtonSpec = spec1;
    }

    /**
     * Close failures are only logged, so they never abort a load.
     */
    private void closeQuietly(InputStream in) {
        if (in != null) {
            try { in.close(); }
            catch (IOException exp) { Log.e("BDBackgroundNews","error closing file"); }
        }
    }

    /**
     * Columns: 1 start, 2 end, 3 isGMT, 4 HTML text, 5 category, 6 priority; mode 1 or more adds 7
     * url, 8 info, 9 button, 10 style; mode 2 or more adds 11 icon name.
     */
    private void readRow(CursorReader reader) {
        boolean isGmt = reader.getBooleanAt(3);
        startDate = reader.getDateAt(1, CursorReader.EPOCH_DATE);
        endDate = reader.getDateAt(2, CursorReader.MAX_DATE);
        // Both dates of a local-time row are stored as local wall-clock time and are shifted back
        // by the zone offset, e.g. at UTC+2 a stored 10:00 becomes 08:00 UTC.
        if ( ! isGmt ) {
            Calendar cal = new GregorianCalendar();
            TimeZone tz = cal.getTimeZone();
            cal.setTime(startDate);
            startDate = new Date(cal.getTimeInMillis() - tz.getOffset(cal.getTimeInMillis()));
            cal.setTime(endDate);
            endDate = new Date(cal.getTimeInMillis() - tz.getOffset(cal.getTimeInMillis()));
        }

        text = JGTextManager.fromHtml(reader.getStringAt(4));
        category = reader.getStringAt(5);
        priority = reader.getIntAt(6);
        // Every read re-enables the item and resets its manual order to 0.
        enabled = true;
        order = 0;

        // Text after the first %$ is the banner code: a category ending %$100 gives type 1, %$7
        // gives 2, no marker 0.
        int idx = category.indexOf("%$");
        if ( idx == -1 ) { bannerType = 0; }
        else {
            String type = category.substring(idx+2);
            if ( type.equals("100") ) { bannerType = 1; }
            else { bannerType = 2; }
        }

        if ( mode >= 1 ) {
            String url = reader.getStringAt(7);
            // An empty url leaves link null, so hasLink is false and no button images load.
            if (!JGTextManager.isNullOrEmpty(url)) {
                link = new JGUrlLink(url, reader.getStringAt(8), reader.getStringAt(9), reader.getIntAt(10));
            }
        }
        hasLink = ( link != null && link.hasLayout() );

        iconName = ( mode >= 2 ? reader.getStringAt(11) : "" );
        // A new random key is drawn on each read, so equal-priority items may reorder after a
        // reload.
        computeSortKey();
    }

    /**
     * Columns come in readRow's order; mode 0 stops at priority, mode 1 adds link columns, any
     * other mode adds the icon column. Every %@ becomes the primary language code.
     */
    static public String selectQuery(int mode) {
        StringBuilder sql = new StringBuilder("SELECT id_fondo, inicio, fin,isGMT,text%@, cat%@, prioridad");
        switch ( mode ) {
            case 0:
                break;
            case 1:
                sql.append(", url%@, info%@, btn%@, style");
                break;
            default:
                sql.append(", url%@, info%@, btn%@, style, bannerType%@");
                break;
        }
        sql.append(" FROM Fondo");
        return sql.toString().replace("%@",JGTextManager.getInstance().getPrimaryLanguage());
    }

    static public String selectByIdQuery(int mode) {
        StringBuilder sql = new StringBuilder("SELECT id_fondo,inicio,fin,isGMT,text%@, cat%@, prioridad");
        switch ( mode ) {
            case 0:
                break;
            case 1:
                sql.append(", url%@, info%@, btn%@, style");
                break;
            default:
                sql.append(", url%@, info%@, btn%@, style, bannerType%@");
                break;
        }
        sql.append(" FROM Fondo WHERE id_fondo = ?");

        return sql.toString().replace("%@",JGTextManager.getInstance().getPrimaryLanguage());
    }

    /**
     * Bit flags: NEWS_LEVEL maps to level 0 (row data), BOOK_LEVEL to level 1 (images).
     */
    final static public int NEWS_LEVEL = 1 << 0;
    final static public int BOOK_LEVEL = 1 << 1;

    @Override
    public synchronized void retainLevel(int tolevel, RetainListener listener) {
        if ( ( tolevel & NEWS_LEVEL ) != 0 ) {
            if (retainLevelChecked(0)) {
                refreshFromDatabase();
            }
            notifyRetained(listener,0);
        }
        if ( ( tolevel & BOOK_LEVEL ) != 0 ) {
            if ( retainLevelChecked(1) ) {
                if (!isCached()) {
                    // With a listener the task loads only images isCached missed and this returns
                    // early; the listener hears via onImagesLoaded, not notifyRetained.
                    if (listener != null) {
                        loadTask = new BackgroundLoadTask();
                        loadTask.pending.add(listener);
                        loadTask.execute(imageDrawable == null ? 1 : 0, hasLink && buttonImage == null ? 1 : 0, hasLink && altButtonImage == null ? 1 : 0);
                        return;
                    } else {
                        loadImages();
                    }
                }
            } else {
                // If the level was not newly taken but a task is loading, a listener joins its
                // queue; a caller without one gets a log entry and the notification below.
                if (loadTask != null) {
                    if (listener != null) {
                        loadTask.pending.add(listener);
                        return;
                    } else {
                        Log.e("VAlcala",getClass().getSimpleName() + " - " + String.valueOf(item) + " - Try to load level while background load pending");
                    }
                }
            }
            notifyRetained(listener,1);
        }
    }

    @Override
    public synchronized void loadDatabase(JGDatabase db, int toLevels) {
        // Synchronous and without notifications, against a database the caller supplies.
        if ( ( toLevels & NEWS_LEVEL ) != 0 && retainLevelChecked(0) ) { loadFromDatabase(db); }
        if ( ( toLevels & BOOK_LEVEL ) != 0 && retainLevelChecked(1) && ! isCached() ) { loadImages(); }
    }

    @Override
    public synchronized void loadCache(CursorReader reader, int toLevels) {
        // Fills level 0 from the caller's current row instead of querying by id.
        if ( ( toLevels & NEWS_LEVEL ) != 0 && retainLevelChecked(0) ) { readRow(reader); }
        if ( ( toLevels & BOOK_LEVEL ) != 0 && retainLevelChecked(1) && ! isCached() ) { loadImages(); }
    }

    /**
     * Keeps a single listener, replacing any earlier one; told now when no button images are
     * needed or level 1 is set, otherwise later by onImagesLoaded.
     */
    public synchronized void addListener(BackgroundListener listener) {
        this.listener = listener;

        if ( this.listener != null ) {
            if ( link == null || ! link.hasLayout() || isLevelSet(1) ) {
                this.listener.onBackgroundReady(this);
            }
        }
    }
    private synchronized void onImagesLoaded(BitmapManager.PooledDrawable[] retain, BackgroundLoadTask task) {
        // Drops results of a cancelled or superseded task, since unloadLevel clears loadTask when
        // it cancels.
        if ( task != loadTask ) { return; }

        if ( retain != null ) {
            // Only non-null slots replace held drawables, keeping those isCached already found.
            if ( retain[0] != null ) { imageDrawable = retain[0]; }
            if ( retain[1] != null ) { buttonImage = retain[1]; }
            if ( retain[2] != null ) { altButtonImage = retain[2]; }

            for (RetainListener retainListener : loadTask.pending) { retainListener.onRetain(this, 1); }
            // The BackgroundListener is woken here only for items with button images; addListener
            // already told the others.
            if ( listener != null && link != null && link.hasLayout() ) {
                listener.onBackgroundReady(BackgroundNews.this);
            }
        }
        loadTask = null;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Active after the start and up to the end inclusive: ref equal to start is inactive, equal to
     * end active.
     */
    public boolean isActive( Date ref ) {
        return ( ! ref.after(endDate) && ref.after(startDate) );
    }

    @Override
    public synchronized void unloadLevel(int level,RetainListener listener) {
        int fromLevels = freeLevels(level);
        if ( ( fromLevels & BOOK_LEVEL ) != 0 ) {
            // The task is cancelled without interruption and forgotten, so its late result is
            // ignored.
            if ( tryReleaseLevel(1) ) {
                if (loadTask != null) {
                    loadTask.cancel(false);
                    loadTask = null;
                }
                releaseImages();
            } else {
                // Otherwise only this caller stops waiting, leaving the task running for others.
                if ( loadTask != null && listener != null ) {
                    loadTask.pending.remove(listener);
                }
            }
            notifyReleased(listener,1);
        }
        if ( ( fromLevels & NEWS_LEVEL ) != 0 ) {
            if ( tryReleaseLevel(0) ) { clear(); }
            notifyReleased(listener,0);
        }
    }

    @Override
    public int compareTo(Object another) {
        return compareOrder((BackgroundNews)another);
    }
    public int compareOrder(BackgroundNews another) {
        // Higher order first, then higher sort key: order 2 precedes order 1; with equal order,
        // key 3100 precedes 2100.
        return ( another.order != order ? another.order - order : another.sortKey - sortKey );
    }

    @Override
    public int getLevelCount() {
        return 2;
    }
    @Override
    public int getLevelMask() {
        // Two levels give 3, the union of NEWS_LEVEL and BOOK_LEVEL.
        return ( 1 << getLevelCount() ) - 1;
    }

    public Spannable getText() {
        return text;
    }
    public String getCategory() {
        return category;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public BitmapDrawable getImage() {
        return imageDrawable;
    }
    public BitmapDrawable getAltButtonImage() {
        return altButtonImage;
    }
    public BitmapDrawable getButtonImage() {
        return buttonImage;
    }

    public JGUrlLink getLink() {
        return link;
    }
    /**
     * Unlike the hasLink field, this is true for a link without a layout.
     */
    public boolean hasLink() {
        return link != null;
    }
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * An empty name gives 0; otherwise the name is looked up among drawable resources, where
     * Android returns 0 for an unknown name.
     */
    private int getIconResId(Context context) {
        return ( iconName.length() > 0 ?
                context.getResources().getIdentifier(iconName,"drawable",context.getPackageName()) :
                0 );
    }

    public Drawable getDrawable(Context context) {
        int resId = getIconResId(context);
        return ViewUtils.getDrawableCompat(context, resId);
    }
}
