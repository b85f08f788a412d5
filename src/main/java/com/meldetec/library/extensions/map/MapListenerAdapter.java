/*
 * Implements every MapListener callback with an empty body so a subclass overrides only what it
 * needs. onItemTouch answers 0, getItemInfo answers null, and the other three do nothing.
 */
package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.library.extensions.map.overlay.MapOverlay;

public abstract class MapListenerAdapter implements MapListener {

    @Override
    public int onItemTouch(JGMapView mapView, MapOverlay item) {
        return 0;
    }

    @Override
    public void onCenterChanged(Point newCenter) {

    }

    @Override
    public void onStateChanged(JGMapView mapView, MapStateTracker state) {

    }

    @Override
    public void onItemTap(JGMapView mapView, MapOverlay item) {

    }

    @Override
    public AnimatedOverlay getItemInfo(JGMapView mapView, MapOverlay item) {
        return null;
    }
}
