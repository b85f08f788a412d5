package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.library.extensions.map.overlay.MapOverlay;

public interface MapListener {

    /**
     * The adapter returns 0 as the default result.
     */
    int onItemTouch(JGMapView mapView, MapOverlay item);

    /**
     * Ha cambiado el centro del mapa
     */
    void onCenterChanged(Point newCenter);

    /**
     * Ha cambiado el estado del mapa (escala o zoom)
     */
    void onStateChanged(JGMapView mapView, MapStateTracker state);

    void onItemTap(JGMapView mapView, MapOverlay item);
    /**
     * May return null, which the adapter does by default.
     */
    AnimatedOverlay getItemInfo(JGMapView mapView, MapOverlay item);
}
