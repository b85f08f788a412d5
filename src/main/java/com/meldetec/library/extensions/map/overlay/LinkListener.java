package com.meldetec.library.extensions.map.overlay;

/**
 * Called after the link's length and angle have been recomputed.
 */
public interface LinkListener {
    /**
     * Notify the listener when a link with this listener has changed its position
     */
    public void onLinkChanged(OverlayLink overlayLink);
}
