/*
 * Callback that MapOverlay.notifyListener invokes only for clickable overlays with a listener set.
 */
package com.meldetec.library.extensions.map.overlay;

import com.meldetec.library.extensions.map.MapStateTracker;

public interface OverlayListener {
    public void onOverlayEvent(MapOverlay overlay, MapStateTracker mouseStatus);
}
