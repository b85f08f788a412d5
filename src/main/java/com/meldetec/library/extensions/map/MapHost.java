/*
 * Contract for a map view: report coordinates, take state, size and interactivity changes, and
 * handle item clicks.
 */
package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.overlay.MapOverlay;

public interface MapHost {

    MapCoords getCoords();
    void updateState(MapStateTracker state);
    void onSizeChanged(float width, float height);
    boolean onItemClick(MapOverlay item);
    void setInteractive(boolean interactive);
}
