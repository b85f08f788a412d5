/*
 * Holds a tile position as x, y and zoom; setZoom rescales it between zoom levels by bit shifts,
 * and pack folds it into one long key.
 */
package com.meldetec.library.extensions.geo;

public class TileKey {
    public int x, y, zoom;

    /**
     * Just set coordinates
     */
    public TileKey(int x, int y, int zoom) {
        this.x= x;
        this.y= y;
        this.zoom= zoom;
    }

    /**
     * Cloning constructor
     */
    public TileKey(TileKey aKey) {
        this(aKey.x, aKey.y, aKey.zoom);
    }

    /**
     * Zoom setting clone
     */
    public TileKey(TileKey aKey, int zoom) {
        this(aKey.x, aKey.y, aKey.zoom);
        // The copy starts at the source zoom so setZoom can rescale x and y from it.
        setZoom(zoom);
    }

    /**
     * Static packer
     */
    public static long pack(int x, int y, int zoom) {
        return ((long)zoom) << 56 |
            ((long)x) << 28 |
            y;
    }

    /**
     * Instance packer
     */
    public long packed() {
        return pack(x, y, zoom);
    }

    /**
     * Rescales the tile coordinates to another zoom, up or down
     */
    public
    void setZoom(int zoom) {
        if (zoom == this.zoom) {
            return;
        }

        int sx, sy;
        // Coarser zoom halves per level (x 5 from zoom 3 to 1 gives 5>>>2 = 1); finer zoom
        // doubles, giving the top-left descendant (x 5 to zoom 5 gives 20).
        if (this.zoom > zoom) {
            int lshift= this.zoom - zoom;
            sx= x >>> lshift;
            sy= y >>> lshift;
        } else {
            int lshift= zoom - this.zoom;
            sx= x << lshift;
            sy= y << lshift;
        }

        x= sx;
        y= sy;
        this.zoom= zoom;
    }
}
