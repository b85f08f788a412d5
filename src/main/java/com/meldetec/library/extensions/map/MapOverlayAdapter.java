package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.library.extensions.map.items.MapItem;

/**
 * No-op defaults, so subclasses override only the callbacks they need.
 */
public abstract class MapOverlayAdapter implements MapOverlay {

    @Override
    public int onItemTouch(JGMapView mapView, MapItem item) {
        return 0;
    }

    @Override
    public void onCenterChanged(Point newCenter) {

    }

    @Override
    public void onStateChanged(JGMapView mapView, MapStateTracker state) {

    }

    @Override
    public void onItemTap(JGMapView mapView, MapItem item) {

    }

    @Override
    public AnimatedOverlay getItemInfo(JGMapView mapView, MapItem item) {
        // Default means no info overlay for the item.
        return null;
    }
}
