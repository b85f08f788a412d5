/*
 * Base class for map layers drawn by a MapRenderer. Subclasses supply the type, drawing, hit
 * testing and a hook that runs when the attached view changes, while this class holds the visible,
 * ready and dirty flags that they read while drawing.
 */
package com.meldetec.library.extensions.map.layers;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;

public abstract class Layer
{
    protected boolean visible;
    protected boolean ready;
    protected boolean dirty;
    protected MapRenderer mapView;

    public abstract int getType();

    public abstract boolean draw(int width);

    public abstract MapOverlay hitTest(Point point, MapRenderer mapView);

    public abstract void onActiveChanged(boolean value);

    public final synchronized void setMapView(MapRenderer mapView)
    {
        // Dirty marks a view swap; the subclasses' draw methods clear it again.
        dirty = this.mapView != mapView;
        if (dirty)
        {
            // The flag says whether a view was attached before the swap, because the field is
            // replaced only afterwards.
            onActiveChanged(this.mapView != null);
            this.mapView = mapView;
        }
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isReady()
    {
        return ready;
    }

}
