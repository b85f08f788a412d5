/*
 * Serves tile images from a JGDatabase. Open and close are kept as a reference count, so nested
 * users share one connection and the database is released only when the last close balances the
 * opens. Each read takes the database lock, opens, queries by tile key and closes again.
 */
package com.meldetec.library.extensions.map.sources;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.map.cache.Tile;

public class DatabaseTileSource extends TileSource
{
    private final JGDatabase database;
    // number of open() calls not yet balanced by close()
    private int openCount;

    public DatabaseTileSource(JGDatabase database)
    {
        super();
        this.database = database;
        this.openCount = 0;
    }

    @Override
    public int getPriority(Tile tile)
    {
        return 1;
    }

    @Override
    public boolean open()
    {
        synchronized (this)
        {
            // A repeat open only raises the count. The database is opened only when the count is
            // zero, and a failed open leaves the count at zero, so false is returned.
            if (openCount > 0 || database != null && database.open())
            {
                openCount++;
            }
            return openCount > 0;
        }
    }

    @Override
    public boolean fetchTile(Tile tile, int n)
    {
        byte[] image = readTileImage(tile.getKey(), n);
        // The tile's data is set even when no row was found, which leaves it null.
        tile.setData(image);
        return image != null;
    }

    public byte[] readTileImage(long tileKey, int n)
    {
        // Without a database nothing opens, as in open().
        if (database == null) return null;
        synchronized (database.getLock())
        {
            boolean open = open();
            if (!open) {
                Log.e("MapSourceDB", "can getData because connection is closed");
                return null;
            }
            byte[] result = null;
            // The query runs only when n is below 2; higher values return null.
            if (n < 2)
            {
                CursorReader cursor = database.selectRaw("SELECT image FROM tiles WHERE tileKey =" + tileKey);
                if (cursor.moveToNext()) {
                    result = cursor.getBlobAt(0);
                }
                cursor.close();
            }
            close();
            return result;
        }
    }

    @Override
    public void close()
    {
        synchronized (this)
        {
            if (openCount == 0)
            {
                Log.e("MapSourceDB", "Try to close an closed connection");
            }
            else
            {
                openCount--;
                if (openCount == 0)
                {
                    database.release();
                }
            }
        }
    }
}
