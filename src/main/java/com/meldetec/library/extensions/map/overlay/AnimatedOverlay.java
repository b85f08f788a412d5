package com.meldetec.library.extensions.map.overlay;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.meldetec.library.extensions.geo.Point;

/**
 * This class represents any kind of overlay that can be animated.
 */
public interface AnimatedOverlay {
    /**
     * Set the overlay position on the map
     * @param position Position for the overlay
     */
    public void setPosition(PointF position);

    /**
     * Attach the overlay to a container (e.g. a view)
     * @param container The container for the animation (e.g. a view)
     */
    public void attachTo(ViewGroup container);

    /**
     * Set the animation status to active or inactive
     * @param animated true if animation is active, no otherwise
     */
    public void setAnimated(boolean animated);

    /**
     * Set a final position for the animation
     * @param container Container for the animation
     * @param duration duration of the animation
     * @param end A transition between the current position and the 'end' position
     */
    public void animateTo(ViewGroup container, int duration, Runnable end);

    /**
     * Map position in pixels
     * @param pos Pixel position
     * @return The position in map coordinates
     */
    public RectF boundsAt(PointF pos);
    /**
     * Map position in geographic coordinates
     * @return Geographic coordinates of the marker
     */
    public Point getGeoCenter();
}
