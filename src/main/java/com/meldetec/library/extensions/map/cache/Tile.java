/*
 * Holds one map tile's bytes and load token, plus a state derived from them: loading while a
 * nonzero token is set, otherwise downloaded if data is present, otherwise empty. setData and
 * setLoadToken make each change through setState, which TileCache's subclass overrides so it hears
 * of the change while the old state and token can still be read. Equality and hashing use only the
 * packed key.
 */
package com.meldetec.library.extensions.map.cache;

import com.meldetec.library.extensions.geo.TileKey;

/**
 * <p>Tile entry. Used by {@link TileCache} to storage TileKey and data</p>
 */
public class Tile
{
    /**
     * The values are ordered empty < downloaded < loading, and TileCache relies on that order when
     * it compares states with < and >=.
     */
    public final static int STATE_EMPTY = 0;
    public final static int STATE_DOWNLOADED = 2;
    public final static int STATE_LOADING = 4;

    //---------------------------------------------------------
    // Campos de tile
    //---------------------------------------------------------

    private TileKey source;
    /**
     * The packed form of source is computed once, and equals and hashCode use only this value.
     */
    protected  long key;
    protected int state;
    private boolean dirty, evictable;
    private byte[] data;
    private int loadToken;
    private int priority;

    public Tile(TileKey source)
    {
        this.source = source;
        this.key = source.packed();
        this.state = Tile.STATE_EMPTY;
        this.data = null;
        this.loadToken = 0;
        this.priority = 0;
    }

    protected void setState(int state)
    {
        if (this.state != state)
            this.state = state;
    }

    public void setData(byte[] data) {
        if (data != null) {
            this.data = data;
            this.setState(Tile.STATE_DOWNLOADED);
        } else {
            // The state is cleared before the token and the data are dropped, so the cache can
            // still read the old token and size.
            this.setState(Tile.STATE_EMPTY);
            if (this.loadToken != 0)
                this.loadToken = 0;
            this.data = null;
        }
    }

    public int dataSize()
    {
        return this.data != null ? this.data.length : 0;
    }

    public void setLoadToken(int value) {
        // The state changes before the new token is stored, so anything notified of the state
        // change still sees the token being replaced.
        this.setState(value != 0? Tile.STATE_LOADING : this.data != null ? Tile.STATE_DOWNLOADED : Tile.STATE_EMPTY);
        this.loadToken = value;
    }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public void setPriority(int priority) { this.priority = priority; }

    public void setEvictable(boolean canEvict) { this.evictable = canEvict; }

    public byte[] getData() { return this.data; }

    public int getLoadToken() { return this.loadToken; }

    public TileKey getSource() { return this.source; }

    @Override
    public boolean equals(Object obj) { return obj instanceof Tile && this.key == ((Tile)obj).key; }

    public int getWidth() { return this.source.x; }

    public int getHeight() { return this.source.y; }

    public int getLevel() { return this.source.zoom; }

    /**
     * Folds the high 32 bits into the low 32 bits, so keys that differ only in their upper half
     * still hash apart.
     */
    @Override
    public int hashCode() { return (int)(this.key ^ (this.key >>> 32)); }

    public long getKey() { return this.key; }

    public int getState() { return this.state; }

    public boolean isDirty() { return this.dirty; }

    public boolean isEvictable() { return this.evictable; }

    public int getPriority() { return this.priority; }

    public void releaseLoad() {
        if (this.loadToken != 0) {
            this.loadToken = 0;
            // Writes the field directly instead of calling setState, so an overriding setState is
            // not told of this change.
            this.state = this.data != null ? Tile.STATE_DOWNLOADED : Tile.STATE_EMPTY;
        }
    }

}
