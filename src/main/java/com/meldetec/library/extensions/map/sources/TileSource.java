/*
 * Contract for tile providers: open, fetch into a Tile, close; the priority defaults to zero.
 */
package com.meldetec.library.extensions.map.sources;

import com.meldetec.library.extensions.map.cache.Tile;

public abstract class TileSource
{
    public abstract boolean open();
    public abstract boolean fetchTile(Tile tile, int n);
    public abstract void close();
    public int getPriority(Tile tile)
    {
        return 0;
    }
}
