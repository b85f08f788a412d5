/*
 * Keeps one map icon image, looked up by identifier, under the two-level retain scheme of
 * RetainableItem. Level 0 (mask bit 1) reads the icon's row from the iconos table and loads its
 * image. That row comes from the collection database picked by iconId, from a database passed in,
 * or from a cursor already on the row. Level 1 (mask bit 2) then works on the loaded image.
 * Unloading runs the levels in reverse, level 1 before level 0.
 */
package com.meldetec.rutando.jg.map;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

/**
 * A class that loads and manages icon drawables by identifier.
 */
public class PoiIconLoader extends RetainableItem<String> {

    /**
     * Stays null until a level 0 load finds a row with a loadable image; until then getDrawable
     * returns null and getResourceId returns 0.
     */
    private ImageResource icon;
    private int iconId;

    public PoiIconLoader(String id, int iconId) {
        super(id);
        this.iconId = iconId;
    }

    private void loadFromDatabase(JGDatabase database) {
        // item is the identifier given to the constructor; only the first matching row is read,
        // and the cursor is closed whether or not a row matched.
        CursorReader rs = database.select("SELECT * FROM iconos WHERE id = ?", new String[]{item});
        if (rs.moveToNext()) readIconRow(rs);
        rs.close();
    }

    private void readIconRow(CursorReader rs) {
        icon = (ImageResource) CachedResource.load(rs.getLong("image_res"), iconId, 0, true);
    }

    private void loadCached() {
        // The fixed key 7 plus iconId picks the database; if none is found or it fails to open,
        // nothing is loaded and icon keeps its earlier value.
        JGDatabase db = DatabaseManager.getInstance().getCollectionDatabase(7, iconId);
        if (db != null && db.open()) {
            loadFromDatabase(db);
            db.release();
        }
    }

    private void releaseIcon() {
        // The image is asked to retain its level mask 2 only when ensureLoaded returns false.
        if (icon != null && !icon.ensureLoaded()) icon.retainLevel(2);
    }

    private void notifyLoaded() {
        releaseItem(icon, 1);
    }

    private void notifyUnloaded() {
        releaseItem(icon, 2);
    }

    @Override
    public synchronized void retainLevel(int levels, RetainListener l) {
        // Level 0, then notify
        if ((levels & 1) != 0) {
            // retainLevelChecked gates only the load; the listener is notified either way.
            if (retainLevelChecked(0)) loadCached();
            notifyRetained(l, 0);
        }

        // Level 1, then notify
        if ((levels & 2) != 0) {
            if (retainLevelChecked(1)) releaseIcon();
            notifyRetained(l, 1);
        }
    }

    @Override
    public synchronized void loadDatabase(JGDatabase db, int levels) {
        if (db == null) throw new NullPointerException("db == null");
        if ((levels & 1) != 0 && retainLevelChecked(0)) {
            loadFromDatabase(db);
        }
        if ((levels & 2) != 0 && retainLevelChecked(1)) {
            releaseIcon();
        }
    }

    @Override
    public synchronized void loadCache(CursorReader rs, int levels) {
        if (rs == null) throw new NullPointerException("rs == null");
        if ((levels & 1) != 0 && retainLevelChecked(0)) {
            readIconRow(rs);
        }
        if ((levels & 2) != 0 && retainLevelChecked(1)) {
            releaseIcon();
        }
    }

    @Override
    public synchronized void unloadLevel(int levels, RetainListener l) {
        // Only the bits returned by freeLevels are handled, so a level that is not freed is
        // skipped.
        int freed = freeLevels(levels);

        // Level 1, then notify
        if ((freed & 2) != 0) {
            if (tryReleaseLevel(1)) notifyUnloaded();
            notifyReleased(l, 1);
        }

        // Level 0, then notify
        if ((freed & 1) != 0) {
            if (tryReleaseLevel(0)) notifyLoaded();
            notifyReleased(l, 0);
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public int getLevelMask() {
        // Bits 1 and 2 together, matching the two levels above.
        return 3;
    }

    /**
     * Gets an icon drawable resource.
     * @return poi icon
     */
    public BitmapDrawable getDrawable() {
        return icon != null ? icon.getDisplayDrawable() : null;
    }

    protected long getResourceId() {
        return icon != null ? icon.getItem().getId() : 0;
    }
}
