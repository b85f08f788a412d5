/*
 * Draws an ordered list of ZoomLayer items with blending on. All items share one texture cache and
 * one PathRenderer sized from that cache. Each frame works out the rounded zoom and tells the
 * items whether tiles must be rebuilt, which happens after a view change or a step to another
 * whole zoom level.
 */
package com.meldetec.library.extensions.map.layers;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.polyline.PathRenderer;
import com.meldetec.library.extensions.map.polyline.TextureCache;
import com.meldetec.library.extensions.map.polyline.ZoomLayer;

import java.util.ArrayList;

public class OverlayLayer extends Layer
{
    private TextureCache tileSet;
    private PathRenderer tileIterator;
    private ArrayList<ZoomLayer> items = new ArrayList<ZoomLayer>();
    private int zoom;

    public OverlayLayer(TextureCache tileSet)
    {
        setTileSet(tileSet);
    }

    private void setTileSet(TextureCache tileSet)
    {
        // A null cache is replaced by a fresh one, and zoom -1 makes the first draw report new
        // tiles.
        this.tileSet = tileSet != null ? tileSet : new TextureCache();
        this.zoom = -1;
        this.tileIterator = new PathRenderer(this.tileSet.getMaxSize2());
    }

    @Override
    public MapOverlay hitTest(Point point, MapRenderer mapView)
    {
        return null;
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public void addItem(ZoomLayer item)
    {
        addItem(item, items.size());
    }

    public void addItem(ZoomLayer item, int position)
    {
        // Duplicates are ignored and out-of-range positions are clamped, so -3 inserts at the
        // front and any index past the end appends.
        if (items.contains(item)) return;
        if (position < 0) position = 0;
        else if (position > items.size()) position = items.size();
        items.add(position, item);
    }

    public synchronized boolean draw(int width)
    {
        if (isReady() || mapView == null) return true;
        boolean newTiles = dirty;
        double z = mapView.getZoomLevel();
        // A zoom level of 3.6 rounds to 4, so items rebuild only when the nearest whole level
        // changes.
        int zoom = (int)Math.round(z);
        if (this.zoom != zoom)
        {
            this.zoom = zoom;
            newTiles = true;
        }
        // Textures of groups evicted since the last frame are deleted here, on the GL thread.
        tileSet.deletePendingTextures();
        mapView.setBlending(true);
        for (ZoomLayer item : items)
        {
            item.draw(mapView, tileSet, tileIterator, zoom, newTiles);
        }
        mapView.setBlending(false);
        if (dirty) dirty = false;
        return true;
    }

    public void onActiveChanged(boolean active)
    {
        tileSet.evictAll(active);
    }

}
