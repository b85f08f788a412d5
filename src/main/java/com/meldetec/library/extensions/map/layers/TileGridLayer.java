/*
 * Sorts points of interest into one PoiCollection per whole column between the floored bounds. On
 * each draw it picks the single column that matches the view's floored minimum zoom, collects that
 * column's visible items into a hit list and draws them as labels. The image surface is loaded
 * once per activation, onLoaded asks the view to refresh, and hitTest reuses the list filled by
 * the last draw.
 */
package com.meldetec.library.extensions.map.layers;

import android.graphics.PointF;

import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.overlay.poi.PoiCollection;
import com.meldetec.library.extensions.map.overlay.poi.PoiObject;

import java.util.ArrayList;
import java.util.ListIterator;

public class TileGridLayer extends Layer implements ImageListGL.OnLoadedListener
{
    private PoiCollection[] tiles;
    private ImageListGL surface;
    private int minTileX;
    private int maxTileX;
    private int tileCount;
    private ArrayList<PoiObject> hits;
    private boolean pending;
    private boolean initialized = false;
    private float strokeWidth;

    public TileGridLayer(ImageListGL surface, double minTileX, double maxTileX, int tileCount, float strokeWidth)
    {
        this.surface = surface;
        this.minTileX = (int)Math.floor(minTileX);
        this.maxTileX = (int)Math.floor(maxTileX);
        // Bounds of 2.5 and 5.2 floor to 2 and 5, which gives four columns.
        this.tileCount = this.maxTileX - this.minTileX + 1;
        tiles = new PoiCollection[this.tileCount];
        hits = new ArrayList<PoiObject>();
        pending = false;
        this.strokeWidth = strokeWidth;
        for (int i = 0; i < this.tileCount; i++) tiles[i] = new PoiCollection(this.minTileX + i);
    }


    @Override
    public int getType()
    {
        return 2;
    }

    public void addTile(PoiObject poi)
    {
        // A POI spans the columns from floor(minZoom) up to but not including ceil(maxZoom),
        // clamped to the array; with minTileX 2, zooms 3.2 to 4.7 fill indices 1 and 2.
        int minX = Math.max((int)Math.floor(poi.getMinZoom()) - minTileX, 0);
        int maxX = Math.min((int)Math.ceil(poi.getMaxZoom()) - minTileX , tileCount);
        for (int i = minX; i < maxX; i++) tiles[i].addItem(poi);
    }

    @Override
    public void onLoaded(ImageListGL images)
    {
        images.setListener(null);
        pending = false;
        if (mapView != null) mapView.notifyInteractive();
    }

    @Override
    public MapOverlay hitTest(Point point, MapRenderer mapView)
    {
        if (isVisible())
        {
            if (hits.size() == 0) return null;
            PointF screenPoint = mapView.toScreen2(point);
            // Walks backwards so the item collected last is tested first.
            ListIterator iterator = hits.listIterator(hits.size());
            PoiObject hit;
            while (iterator.hasPrevious())
            {
                hit = (PoiObject)iterator.previous();
                if (hit.containsPoint(screenPoint)) return hit;
            }
        }
        return null;
    }

    public synchronized boolean draw(int width)
    {
        if (isReady() || mapView == null || !isVisible()) return true;
        if (dirty) dirty = false;
        if (!initialized)
        {
            pending = true;
            surface.setListener(this);
            surface.load(mapView.getSurfaceView());
            initialized = true;
        }
        int col = (int)Math.floor(mapView.getMinZoom()) - minTileX;
        // Columns outside the grid clamp to the first or last bucket.
        int i = col >= 0 ? (col < tiles.length ? col : tiles.length - 1) : 0;
        hits.clear();
        tiles[i].collectVisible(mapView, hits);
        if (hits.size() > 0) mapView.drawLabels(hits, strokeWidth);
        return true;
    }

    public void onActiveChanged(boolean active)
    {
        // Makes the next draw attach the listener again and reload the surface for the new view.
        initialized = false;
    }
}
