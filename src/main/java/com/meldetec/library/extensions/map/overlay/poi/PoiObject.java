/*
 * Point-of-interest marker whose screen rectangle is built from an icon size, an anchor corner and
 * a rotation. Its placement can vary with zoom in two ways. The waypoint constructor moves the
 * geographic center along segments of "x|y|zoom" frames. The keyframe constructor keeps the center
 * and slides a pixel offset along the anchor's axis. computeVisible drives each frame: on a zoom
 * change it walks to the matching segment, then it applies rotation, projects the center, builds
 * screenRect and tests it against the view, and containsPoint and the center getters read what it
 * left.
 */
package com.meldetec.library.extensions.map.overlay.poi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.meldetec.library.extensions.atlas.AtlasEntry;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;

public class PoiObject extends MapOverlay {
    private static class Waypoint {
        public double x;
        public double y;
        public float  zoom;
        /**
         * Parses "x|y|zoom"; with fewer than three fields, all values stay 0.
         */
        public Waypoint(String data) {
            String values[] = data.split("\\|");
            if (values.length > 2) {
                x = Double.parseDouble(values[0]);
                y = Double.parseDouble(values[1]);
                zoom = Float.parseFloat(values[2]);
            }
        }
    }
    private static class Keyframe {
        public float zoom;
        public float position;
        public int index;
    }
    /**
     * Holds Waypoint objects when segmented is true and Keyframe objects from the keyframe
     * constructor; the casts below rely on that.
     */
    private Object segments[] = null;
    private int segmentIndex;
    private double deltaX;
    private double deltaY;
    private boolean segmented;
    private double zoomRatio;
    private boolean hasOffset;
    private boolean fixedRotation;
    private AtlasEntry icon;
    private RectF bounds;
    private RectF rotatedBounds;
    private RectF screenRect;
    private PointF screenPos;
    private PointF centerPos;
    private PointF offset;
    private PointF anchorPoint = new PointF(0.5f, 0.5f);
    private float rotationOffset = 0.0f;
    /**
     * Sentinel that makes the next non-fixed rotation compare unequal and rebuild the bounds.
     */
    private float lastRotation;
    private boolean inRange = false;
    /**
     * Starts at -1 so the first computeVisible runs the range check and segment walk for any
     * non-negative zoom.
     */
    private double currentZoom = -1.d;
    private boolean anchorToPosition = true;
    private int anchor;

    public PoiObject(Point geoCenter, float minZoom, float maxZoom) {
        super(geoCenter, minZoom, maxZoom);
        bounds = new RectF();
        rotatedBounds = new RectF();
        screenRect = new RectF();
        screenPos = new PointF();
        centerPos = new PointF();
        lastRotation = -100.0f;
        // computeVisible hides only when hidden and updated are both set, so this lets setHidden
        // take effect.
        updated = true;

        // rotation fixed by default
        fixedRotation = true;
        hasOffset = false;
    }

    public PoiObject(String zoomFrames, float minZoom, float maxZoom) {
        this(new Point(0.0, 0.0), minZoom, maxZoom);
        if (zoomFrames != null && zoomFrames.length() > 0) {
            String frames[] = zoomFrames.split(";");
            // Several frames form a track that starts on the first segment, with the upper
            // waypoint passed first; frames must be in ascending zoom order. A single frame only
            // sets the fixed center.
            if (frames.length != 1) {
                segmented = true;
                segmentIndex = 0;
                segments = new Waypoint[frames.length];
                for (int k = 0; k < segments.length; ++k)
                    segments[k] = new Waypoint(frames[k]);
                setSegmentRange((Waypoint) segments[segmentIndex + 1], (Waypoint) segments[segmentIndex]);
            } else {
                String params[] = frames[0].split("\\|");
                if (params.length > 1)
                    geoCenter.set(Double.parseDouble(params[0]), Double.parseDouble(params[1]));
            }
        } else {
            Log.e("PoiObject", "error loading intervals");
        }
    }

    public PoiObject(String zoomFrames, Point geoCenter, float minZoom, float maxZoom) {
        this(geoCenter, minZoom, maxZoom);
        if (zoomFrames != null && zoomFrames.length() > 0) {
            String frames[] = zoomFrames.split(";");
            // Each frame reads as "offset|anchor|zoom": x is the offset distance, and y is
            // truncated to the anchor index.
            offset = new PointF(0.0f, 0.0f);
            hasOffset = true;
            segmented = false;
            segmentIndex = 0;
            segments = new Keyframe[frames.length];
            for (int k = 0; k < segments.length; ++k) {
                final Waypoint frame = new Waypoint(frames[k]);
                final Keyframe key = new Keyframe();
                key.position = (float) frame.x;
                key.index = (int) frame.y;
                key.zoom = frame.zoom;
                segments[k] = key;
            }
            if (segments.length > 1)
                setKeyframeRange((Keyframe) segments[segmentIndex + 1], (Keyframe) segments[segmentIndex]);
            else
                setAnchor(((Keyframe) segments[segmentIndex]).index);
            applyAnchor(anchor, ((Keyframe) segments[segmentIndex]).position);
        }
    }

    // Offset along the horizontal axis for anchors 0..3 and along the vertical axis otherwise
    private void applyAnchor(int anchor, float position) {
        // Example: position 10 with anchor 1 gives (-10, 0), with anchor 4 gives (0, -10), and
        // with anchor 5 gives (0, 10).
        final float ox = anchor > 3 ? 0.0f : (anchor & 1) != 0 ? -position : position;
        final float oy = anchor < 4 ? 0.0f : (anchor & 1) != 0 ? position : -position;
        offset.set(ox, oy);
    }

    private void setCornerFlags(PointF pt, int anchor) {
        // Anchor 0 gives (0,1), 1 gives (1,1), 2 gives (0,0) and 3 gives (1,0); higher anchors
        // reuse the low two bits.
        pt.x = (anchor & 1) != 0 ? 1.0f : 0.0f;
        pt.y = (anchor & 2) != 0 ? 0.0f : 1.0f;
    }

    private void setSegmentRange(Waypoint a, Waypoint b) {
        // Example: b at zoom 10 and a at zoom 12 give 2^2-1 = 3, so advanceSegment at zoom 11
        // moves (2^1-1)/3 = 1/3 of the way, following map scale rather than zoom.
        zoomRatio = Math.pow(2.0, a.zoom - b.zoom) - 1.0;
        deltaX = a.x - b.x;
        deltaY = a.y - b.y;
    }

    private void setKeyframeRange(Keyframe a, Keyframe b) {
        // Here zoomRatio is the full scale factor; only the offset delta is set, and the anchor
        // switches to the lower keyframe's index.
        zoomRatio = Math.pow(2.0, a.zoom - b.zoom);
        deltaX = a.position - b.position;
        setAnchor(b.index);
    }

    private void rotateBounds(float angle) {
        // Uses the cached cos and sin, so rotation must already be set through rotate; angle only
        // detects the zero case, where bounds are copied.
        if (angle == 0.0f)
            rotatedBounds.set(bounds);
        else {
            // Each sign pair selects the corners that give the extremes of x·cos−y·sin and
            // x·sin+y·cos, yielding the axis-aligned box around the rotated rectangle.
            if (sin < 0.0f) {
                if (cos < 0.0f) {
                    rotatedBounds.left = bounds.right * cos - bounds.top * sin;
                    rotatedBounds.right = bounds.left * cos - bounds.bottom * sin;
                    rotatedBounds.top = bounds.right * sin + bounds.bottom * cos;
                    rotatedBounds.bottom = bounds.left * sin + bounds.top * cos;
                } else {
                    rotatedBounds.left = bounds.left * cos - bounds.top * sin;
                    rotatedBounds.right = bounds.right * cos - bounds.bottom * sin;
                    rotatedBounds.top = bounds.right * sin + bounds.top * cos;
                    rotatedBounds.bottom = bounds.left * sin + bounds.bottom * cos;
                }
            } else {
                if (cos < 0.0f) {
                    rotatedBounds.left = bounds.right * cos - bounds.bottom * sin;
                    rotatedBounds.right = bounds.left * cos - bounds.top * sin;
                    rotatedBounds.top = bounds.left * sin + bounds.bottom * cos;
                    rotatedBounds.bottom = bounds.right * sin + bounds.top * cos;
                } else {
                    rotatedBounds.left = bounds.left * cos - bounds.bottom * sin;
                    rotatedBounds.right = bounds.right * cos - bounds.top * sin;
                    rotatedBounds.top = bounds.left * sin + bounds.top * cos;
                    rotatedBounds.bottom = bounds.right * sin + bounds.bottom * cos;
                }
            }
        }
    }

    /**
     * Center the bounds based on an anchor position
     */
    private void centerBounds() {
        // Keeps the size and moves the rectangle so the anchor fraction sits at the origin, e.g.
        // anchorPoint (1,1) places the whole icon left of and above the position.
        final float width = bounds.width(), height = bounds.height();
        if (anchorPoint != null) {
            bounds.left = -anchorPoint.x * width;
            bounds.top = -anchorPoint.y * height;
        } else {
            bounds.left = -0.5f * width;
            bounds.top = -0.5f * height;
        }
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
    }

    private void refresh() {
        // With fixed rotation the box is rebuilt now; otherwise resetting lastRotation makes
        // computeVisible rebuild it.
        if (fixedRotation)
            rotateBounds(rotation);
        else
            lastRotation = -100.0f;
    }

    private void advanceSegment() {
        Waypoint start = (Waypoint) segments[segmentIndex];

        // Check segment validity
        if (segmentIndex > 0 && start.zoom >= currentZoom) {
            do {
                --segmentIndex;
            } while (segmentIndex > 0 && ((Waypoint) segments[segmentIndex]).zoom >= currentZoom);
            start = (Waypoint) segments[segmentIndex];
            setSegmentRange((Waypoint) segments[segmentIndex + 1], start);
        } else if (segmentIndex < segments.length - 1 && ((Waypoint) segments[segmentIndex + 1]).zoom < currentZoom) {
            do
                ++segmentIndex;
            while (segmentIndex < segments.length - 1 && ((Waypoint) segments[segmentIndex + 1]).zoom < currentZoom);
            start = (Waypoint) segments[segmentIndex];
            // The last waypoint has no successor to span, so the range is left unchanged.
            if (segmentIndex < segments.length - 1)
                setSegmentRange((Waypoint) segments[segmentIndex + 1], start);
        }

        // At or below the first waypoint, or beyond the last, the center snaps to that waypoint;
        // otherwise it moves toward the next one by the scale factor.
        if (segmentIndex == segments.length - 1 || ((segmentIndex == 0) && (start.zoom >= currentZoom)))
            geoCenter.set(start.x, start.y);
        else {
            final double scale = (Math.pow(2.0, currentZoom - start.zoom) - 1.0) / zoomRatio;
            geoCenter.set(start.x + deltaX * scale, start.y + deltaY * scale);
        }
    }

    private void interpolateSegment() {
        boolean initial = true;

        // Check segment validity
        if (segmentIndex > 0 && ((Keyframe) segments[segmentIndex]).zoom >= currentZoom) {
            do {
                --segmentIndex;
            } while (segmentIndex > 0 && ((Keyframe) segments[segmentIndex]).zoom >= currentZoom);
        } else if (segmentIndex < segments.length - 1 && ((Keyframe) segments[segmentIndex + 1]).zoom < currentZoom) {
            do ++segmentIndex;
            while (segmentIndex < segments.length - 1 && ((Keyframe) segments[segmentIndex + 1]).zoom < currentZoom);
        }

        final Keyframe segment;
        // On the last keyframe its anchor is taken and initial stays true, so its position is used
        // unchanged.
        if (segmentIndex < segments.length - 1) {
            segment = (Keyframe) segments[segmentIndex];
            setKeyframeRange((Keyframe) segments[segmentIndex + 1], segment);
            initial = (segmentIndex == 0) && (segment.zoom >= currentZoom);
        } else {
            segment = (Keyframe) segments[segments.length - 1];
            setAnchor(segment.index);
        }

        // Calculate offset
        if (initial)
            applyAnchor(anchor, segment.position);
        else {
            // Example: keyframes at zoom 10 (position 0) and 11 (position 8) give zoomRatio 2 and
            // deltaX 8, so at zoom 10.5 the offset is 8·(2^0.5−1)/2 ≈ 1.66.
            final double offset = segment.position + deltaX * (Math.pow(2.0, currentZoom - segment.zoom) - 1.0) / zoomRatio;
            applyAnchor(anchor, (float) offset);
        }
    }

    public void setSize(float width, float height) {
        bounds.left = -anchorPoint.x * width;
        bounds.top = -anchorPoint.y * height;
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
        refresh();
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        setCornerFlags(anchorPoint, anchor);
        centerBounds();
        refresh();
    }

    public void setIcon(AtlasEntry icon) {
        this.icon = icon;
        // A null icon keeps the previous size.
        if (this.icon != null)
            setSize(this.icon.getLogicalWidth(), this.icon.getLogicalHeight());
    }

    public boolean containsPoint(PointF touchPos) {
        final boolean under = screenRect.contains(touchPos.x, touchPos.y);
        // screenRect is only a coarse test; for a rotated marker the touch is turned back around
        // screenPos and checked against the unrotated bounds.
        if (under && hasRotation()) {
            final float dx = touchPos.x - screenPos.x, dy = touchPos.y - screenPos.y;
            final float rx = dx * cos + dy * sin, ry = dy * cos - dx * sin;
            return bounds.contains(rx, ry);
        }
        return under;
    }

    @Override
    public boolean computeVisible(MapRenderer maprend) {
        if (disabled || hidden && updated) {
            visible = false;
            return false;
        }

        // getMinZoom serves as the current zoom; segments are walked only when it changes and lies
        // in [minZoom, maxZoom).
        if (currentZoom != maprend.getMinZoom()) {
            currentZoom = maprend.getMinZoom();
            inRange = currentZoom >= minZoom && currentZoom < maxZoom;

            // Walk across the tracks
            if (segments != null && inRange) {
                if (segmented)
                    advanceSegment();
                else if (segments.length > 1)
                    interpolateSegment();
            }
        }

        // Check if it is in the valid zoom range
        if (inRange) {
            // Apply rotation
            if (!fixedRotation) {
                final float angle = maprend.getRotation() + rotationOffset;
                if (angle != lastRotation) {
                    lastRotation = angle;
                    // Calls the base setRotation to update rotation, cos and sin without
                    // overwriting rotationOffset, as this class's override would.
                    super.setRotation(angle);
                    rotateBounds(angle);
                }
            }

            // Calculate position
            maprend.toScreen2(geoCenter, screenPos);
            screenRect.set(rotatedBounds);
            if (hasOffset)
                screenRect.offset(screenPos.x + offset.x, screenPos.y + offset.y);
            else
                screenRect.offset(screenPos.x, screenPos.y);

            if (anchorToPosition)
                centerPos.set(screenPos);
            else
                centerPos.set(screenRect.centerX(), screenRect.centerY());

            // Check against frustum
            visible = maprend.intersectsView(screenRect);
        } else
            visible = false;

        return visible;
    }

    @Override
    public void setRotation(float angle) {
        // Also runs from MapOverlay's constructor before this class's fields are set;
        // fixedRotation is still false then, so refresh only resets lastRotation and touches no
        // RectF.
        super.setRotation(angle);
        rotationOffset = angle;
        refresh();
    }

    public AtlasEntry getIcon() {
        return icon;
    }

    public float getWidth() {
        return bounds.width();
    }

    public float getHeight() {
        return bounds.height();
    }

    /**
     * Returns the center left by the last in-range computeVisible.
     */
    public float getCenterX() {
        return centerPos.x;
    }

    public float getCenterY() {
        return centerPos.y;
    }
}
