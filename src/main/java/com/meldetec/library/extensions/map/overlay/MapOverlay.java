package com.meldetec.library.extensions.map.overlay;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.MapStateTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Represents any kind of element able to be shown in a map
 */
public class MapOverlay {
    protected boolean updated;
    protected boolean needsUpdate;
    protected boolean visible;
    protected boolean disabled;
    protected boolean hidden;
    protected Point geoCenter;
    protected OverlayListener listener;
    protected float cos, sin;
    protected double minZoom, maxZoom;
    protected boolean clickable;

    private ArrayList<OverlayLink> links;
    private Object tag;
    protected float rotation;
    /**
     * Shared by every overlay. ArrayDeque has no locking, so link lists should be obtained and
     * recycled from one thread only.
     */
    private static ArrayDeque<ArrayList<OverlayLink>> pool = new ArrayDeque<>();

    /**
     * Constructor based on minimum and maximum zoom at which the overlay is rendered and
     * map geographic center at (0.0N, 0.0E).
     */
    public MapOverlay(float minZoom, float maxZoom) {
        this(new Point(0.0, 0.0), minZoom, maxZoom);
    }

    /**
     * Base constructor
     *
     * @param geoCenter latitude and longitude of the overlay center
     * @param minZoom The minimum zoom at which the overlay can be shown
     * @param maxZoom The zoom level at which the overlay is removed from the map
     */
    public MapOverlay(Point geoCenter, float minZoom, float maxZoom) {
        super();
        this.geoCenter = geoCenter;
        tag = null;
        // Starting from -1 makes the following setRotation(0) count as a change, so cos becomes 1
        // and sin 0. Left at the default 0, no change would be seen and cos would stay 0.
        rotation = -1.0f;
        // A subclass override of setRotation runs here, before the subclass's own field
        // initializers.
        setRotation(0.0f);
        links = null; // Created on demand
        updated = false;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        disabled = false;
        hidden = false;
        clickable = false;
        needsUpdate = false;
    }

    /**
     * Empty constructor
     *
     * Map the overlay with minZoom minZoom = 0, and maxZoom = 28 and GeoCenter
     * at latitude 0 and longitude 0 (the gulf of Guinea)
     */
    public MapOverlay() {
        this(new Point(0.0, 0.0), 0f, 28f);
    }

    /**
     * Set the overlay listener.
     * Notice that MapOverlay won't feed the listener unless clickable == true
     *
     * @param listener
     */
    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    /**
     * Hit the listener with this overlay
     *
     * @param tracker State of the touchable status
     */
    public void notifyListener(MapStateTracker tracker) {
        if (clickable && listener != null) {
            listener.onOverlayEvent(this, tracker);
        }
    }

    /**
     * Set an user-defined data included in the MapOverlay
     *
     * @param object Some data
     */
    public void setTag(Object object) {
        tag = object;
    }

    /**
     * Cleared before pooling so a reused list never carries links from an earlier owner.
     */
    private static void recycleList(ArrayList<OverlayLink> list) {
        list.clear();
        pool.push(list);
    }
    private static ArrayList<OverlayLink> obtainList() {
        if (pool.size() > 0) {
            return pool.pop();
        }
        return new ArrayList<>();
    }
    /**
     * Add an overlay link starting on this sprite
     * @param link Overlay link
     */
    public void addLink(OverlayLink link) {
        if (links == null) {
            links = obtainList();
        }
        links.add(link);
    }
    /**
     * Remove an overlay link
     * @param link Overlay link
     */
    public void removeLink(OverlayLink link) {
        // When the last link goes, the list returns to the pool and links goes back to null, so a
        // later addLink takes a fresh list.
        if (links.remove(link) && links.size() == 0) {
            recycleList(links);
            links = null;
        }
    }

    /**
     * Verify if overlay has rotation
     *
     * @return true if rotation is not 0, false otherwise.
     */
    public boolean hasRotation() {
        // Exact comparison: any non-zero value, even 2π, counts as rotated.
        return rotation != 0.0f;
    }

    /**
     * Set overlay status to hidden or visible
     * @param state true if overlay will be hidden, no otherwise
     */
    public void setHidden(boolean state) {
        if (hidden != state) {
            hidden = state;
            // Unlike setDisabled, this only raises needsUpdate when updated is already true.
            needsUpdate |= updated;
        }
    }

    /**
     * Set overlay status to disabled
     * @param state true if overlay will be disabled
     */
    public void setDisabled(boolean state) {
        if (disabled != state) {
            disabled = state;
            needsUpdate = true;
        }
    }

    /**
     * Check if the overlay has been marked as hidden
     * @return true if overlay is hidden, false  otherwise
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Check if the overlay has been marked as disabled
     * @return true if overlay is disabled, false otherwise
     */
    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Set the overlay rotation in radians
     * @param radians The new angle that represent the rotation, in radians
     */
    public void setRotation(float radians) {
        rotate(radians);
    }

    /**
     * Center the overlay at a latitude/longitude
     * @param center The new center for the Overlay
     */
    public void setGeoCenter(Point center) {
        geoCenter = center;
        // geoCenter is assigned first because each link reads getGeoCenter() from this overlay in
        // onOverlayMoved.
        if (links != null) {
            for (OverlayLink overlayLink : links) {
                overlayLink.onOverlayMoved(this);
            }
        }
        needsUpdate = true;
    }

    /**
     * Rotate the overlay
     * @param angle rotation angle
     * @return true if properly set, false otherwise
     */
    protected boolean rotate(float angle) {
        // Exact float comparison. The return value tells callers whether cos and sin were
        // recomputed.
        boolean angleChanged = rotation != angle;
        if (angleChanged) {
            rotation = angle;

            // Precalculate cos and sin, used in frustrum tests and screen computations
            cos = hasRotation() ? (float) Math.cos(rotation) : 1.0f;
            sin = hasRotation() ? (float) Math.sin(rotation) : 0.0f;
        }
        return angleChanged;
    }

    /**
     * Check if overlay is shown at the current zoom
     * @param maprend Current map renderer
     * @return true if it is visible, false otherwise
     */
    public boolean computeVisible(MapRenderer maprend) {
        // hidden only counts once updated is set. The zoom range is half-open [minZoom, maxZoom):
        // with the defaults 0 and 28, zoom 28 is not visible.
        visible = !disabled && !(hidden && updated) &&
                     maprend.getMinZoom() >= minZoom &&
                     maprend.getMinZoom() < maxZoom;
        return visible;
    }

    /**
     * Obtain the rotation angle
     * @return The angle in radians
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Obtain the geographic center of the overlay
     * @return the geographic center of the overlay
     */
    public Point getGeoCenter() {
        return geoCenter;
    }

    /**
     * Obtain the cosine factor for the rotation
     * @return cosine
     */
    public float getCos() {
        return cos;
    }

    /**
     * Obtain the sine factor for the rotation
     * @return sine
     */
    public float getSin() {
        return sin;
    }

    /**
     * Obtain the minimum zoom level user to show the overlay in a map
     * @return minimum zoom
     */
    public double getMinZoom() {
        return minZoom;
    }

    /**
     * Obtain the maximum zoom level user to show the overlay in a map
     * @return maximum zoom
     */
    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * Obtain visibility status
     * @return true if the overlay is visible, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Obtain the user-defined data that the overlay can store
     * @return User defined data
     */
    public Object getTag() {
        return tag;
    }
}
