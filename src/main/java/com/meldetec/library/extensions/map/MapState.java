/*
 * Holds a map viewport's geometry: center in map units, rotation in radians, the zoom and its
 * derived units-per-pixel scale, and the axis-aligned box the view covers. Each setter marks zoom
 * or bounds dirty. While updates are enabled the derived values are recomputed at once; otherwise
 * they wait for flushUpdates or enableUpdates, so callers can batch several changes. The requested
 * zoom is kept apart from the applied zoom, so the limits can be re-applied when minZoom or
 * maxZoom change. The conversion methods turn map points into screen pixels and back, with screen
 * y growing downward and map y upward.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.WebMercator;

public class MapState {

    private boolean enabled;
    private Point center = new Point(0,0);
    private float rotation;
    private double cosRotation;
    private double sinRotation;
    private BoundingBox bounds = new BoundingBox();
    /**
     * Map-space corners of the rotated view, in screen order top-left, top-right, bottom-right,
     * bottom-left; only kept current while rotated.
     */
    private Point corners[] = new Point[4];
    private float viewWidth;
    private float viewHeight;
    /**
     * zoom is the applied value after limits; targetZoom is the last one requested.
     */
    private double zoom, targetZoom;
    private double scale;
    private double invScale;
    private double minZoom, maxZoom;
    private boolean softLimits;
    private boolean linearZoom;
    private double worldSize;
    private double mapWidth, mapHeight;
    private boolean softClamped;
    private boolean boundsDirty, zoomDirty;
    private boolean rotated;


    /**
     * Leaves updates disabled and worldSize, scale and view size at zero; a usable state comes
     * from the other constructors or copyFrom.
     */
    public MapState() {
        for (int i=0;i<4;i++) corners[i] = new Point(0,0);
    }

    public MapState(Point center, float viewWidth, float viewHeight, double zoom, int tileSize, float rotation) {
        this();
        this.enabled = true;
        this.center.x = center.x;
        this.center.y = center.y;
        // Equatorial circumference of the Earth in metres
        this.worldSize = 4.007501668557849E07/tileSize;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.zoom = zoom;
        this.targetZoom = zoom;
        // scale is map units per pixel; e.g. tileSize 256 gives a worldSize of about 156543, so
        // zoom 1 gives a scale of about 78271.5.
        this.scale = worldSize/Math.pow(2.0,this.zoom);
        this.invScale = 1/scale;
        this.rotation = rotation;
        this.rotated = this.rotation!=0;
        updateRotationTrig();
        this.minZoom = 0;
        this.maxZoom = 28;
        this.softLimits = false;
        this.linearZoom = false;
        // enabled is already true, so mapWidth, mapHeight and bounds are computed here.
        markBoundsDirty();
    }


    /**
     * copyFrom does not carry targetZoom, so it is set here; softLimits and linearZoom keep their
     * default false.
     */
    public MapState(MapState other) {
        this();
        copyFrom(other);
        this.targetZoom = other.targetZoom;
    }


    /**
     * Same formula the scale field uses, so resolutionForZoom(getZoom()) equals getScale().
     */
    public double resolutionForZoom(double zoom) {
        return worldSize/Math.pow(2.0,zoom);
    }

    public double zoomForResolution(double resolution) {
        return Math.log(worldSize/resolution)*WebMercator.invLn2;
    }


    /**
     * Returns the live field, which lags behind pending changes while updates are disabled.
     */
    public BoundingBox getBounds() {
        return bounds;
    }

    /**
     * mapWidth and mapHeight are the view size times scale, ignoring rotation; e.g. 1000 px at
     * scale 2 gives 2000 units.
     */
    public double getMapWidth() {
        return mapWidth;
    }

    public double getMapHeight() {
        return mapHeight;
    }

    public float getRotation() {
        return rotation;
    }

    public double getZoom() {
        return zoom;
    }

    public double getScale() {
        return scale;
    }

    public Point getCenter() {
        return center;
    }

    /**
     * Width of the enclosing box, which can exceed getMapWidth when the map is rotated.
     */
    public double getBoundsWidth() {
        return bounds.getWidth();
    }

    public double getBoundsHeight() {
        return bounds.getHeight();
    }

    public boolean isRotated() {
        return rotated;
    }

    public double getCosRotation() {
        return cosRotation;
    }

    public double getSinRotation() {
        return sinRotation;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public boolean isSoftLimits() {
        return softLimits;
    }


    /**
     * Copies the coordinates, so the caller's Point is not kept.
     */
    public void setCenter(Point center) {
        this.center.x = center.x;
        this.center.y = center.y;
        markBoundsDirty();
    }

    /**
     * Moves by map units, not pixels; offsetByPixels converts a pixel drag first.
     */
    public void moveCenterBy(double dx, double dy) {
        center.translate(dx,dy);
        markBoundsDirty();
    }

    /**
     * Angle in radians, as fed to Math.cos and Math.sin; 0 switches every method back to the
     * unrotated paths.
     */
    public void setRotation(float rotation) {
        if (this.rotation==rotation) return;
        this.rotation = rotation;
        this.rotated = this.rotation!=0;
        updateRotationTrig();
    }


    /**
     * targetZoom is re-applied if it sat at or below the old minimum, so a zoom pinned there
     * follows the new limit, or if it falls below the new one. Example: min 2 to 4 with target 3
     * clamps zoom to 4 under hard limits.
     */
    public void setMinZoom(double minZoom) {
        if (this.minZoom==minZoom) return;
        boolean wasAtMinimum = (targetZoom<=this.minZoom);
        this.minZoom = minZoom;
        if (wasAtMinimum || targetZoom<this.minZoom) setZoom(targetZoom);
    }


    /**
     * Re-applies targetZoom only when it was at or above the old maximum; e.g. max 18 to 20 with
     * target 19 lets zoom rise from 18 to 19.
     */
    public void setMaxZoom(double maxZoom) {
        if (this.maxZoom==maxZoom) return;
        boolean maximum = (targetZoom>=this.maxZoom);
        this.maxZoom = maxZoom;
        if (maximum) setZoom(targetZoom);
    }


    /**
     * getZoom changes only once applyZoomLimits runs, at once while enabled or later on
     * flushUpdates.
     */
    public void setZoom(double targetZoom) {
        this.targetZoom = targetZoom;
        markZoomDirty();
    }



    /**
     * Factor 2 doubles the units per pixel and lowers zoom by 1. A factor below 1e-7, including
     * zero or negative, jumps to maxZoom. Zoom limits are not applied here. The new zoom becomes
     * the target, and the bounds follow it.
     */
    public void scaleBy(double scaleFactor) {
        // A zero factor would make scale 0 and the log infinite, and a negative one would give
        // NaN.
        if (scaleFactor<0.0000001) {
            zoom = maxZoom;
            scale = worldSize/Math.pow(2.0,zoom);
            invScale = 1/scale;
        } else {
            scale *= scaleFactor;
            zoom = Math.log(worldSize/scale) * WebMercator.invLn2;
            invScale = 1/scale;
        }
        targetZoom = zoom;
        markBoundsDirty();
    }

    /**
     * Allocates a new PointF on each call.
     */
    public PointF mapToScreen(Point point, float cx, float cy, float mapToScreenFactor) {
        return mapToScreen(point,cx,cy,new PointF(),mapToScreenFactor);
    }


    /**
     * (cx, cy) is the screen pixel of the center, and the map y difference is negated because
     * screen y grows downward. mapToScreenFactor multiplies the pixel distance. Example,
     * unrotated: a point 100 units east of center at scale 10 and factor 1 lands at cx + 10.
     */
    public PointF mapToScreen(Point point, float cx, float cy, PointF result, float mapToScreenFactor) {
        float x, y;
        // Rotates the pixel offset about (cx, cy); screenToMap undoes this when the factor is 1.
        if (rotated) {
            double tx = (point.x - center.x) * invScale * mapToScreenFactor;
            double ty = (center.y - point.y) * invScale * mapToScreenFactor;
            x = cx + (float)(tx*cosRotation + ty*sinRotation);
            y = cy + (float)(ty*cosRotation - tx*sinRotation);
        } else {
            x = cx + (float) ((point.x - center.x) * invScale * mapToScreenFactor);
            y = cy + (float) ((center.y - point.y) * invScale * mapToScreenFactor);
        }
        result.set(x,y);
        return result;
    }


    public PointF mapToScreenOffset(Point point) {
        return mapToScreenOffset(point,new PointF());
    }

    /**
     * Gives the same offset as mapToScreen from (cx, cy) at factor 1, but with y not negated, so
     * positive y points up the map.
     */
    public PointF mapToScreenOffset(Point point, PointF result) {
        if (rotated) {
            double rotX = (point.x - center.x) * invScale;
            double rotY = (point.y - center.y) * invScale;
            result.set((float) (rotX * cosRotation - rotY * sinRotation),
                    (float) (rotX * sinRotation + rotY * cosRotation));

        } else {
            result.set((float) ((point.x - center.x) * invScale),
                    (float) ((point.y - center.y) * invScale));
        }
        return result;
    }


    /**
     * Ignores rotation even while the map is rotated.
     */
    public PointF mapToScreenOffsetUnrotated(Point point, PointF result) {
        result.set((float) ((point.x - center.x) * invScale),
                (float) ((point.y - center.y) * invScale));
        return result;
    }


    public Point screenToMap(PointF point, float cx, float cy) {
        return screenToMap(point,cx,cy,new Point(0,0));
    }

    /**
     * Inverse of mapToScreen with mapToScreenFactor 1. Example, unrotated: a pixel 10 right of cx
     * at scale 10 gives center.x + 100.
     */
    public Point screenToMap(PointF point, float cx, float cy, Point result) {
        double x, y;

        if (rotated) {
            x = center.x + (point.x - cx) * scale * cosRotation + (cy - point.y) * scale * sinRotation;
            y = center.y - (point.x - cx) * scale * sinRotation + (cy - point.y) * scale * cosRotation;
        } else {
            x = center.x + (point.x - cx) * scale;
            y = center.y + (cy - point.y) * scale;
        }
        result.set(x,y);
        return result;
    }


    /**
     * Calls the center-based overload, so the result is the map point at pixel offset (ox, oy)
     * from the view center, not a bare distance.
     */
    public Point pixelOffsetToMap(float ox, float oy) {
        return offsetByPixels(new Point(0,0), ox, oy);
    }

    public Point offsetByPixels2(Point origin, float ox, float oy) {
        return offsetByPixels(origin, ox, oy,new Point(0,0));
    }

    /**
     * Treats (ox, oy) as a screen pixel offset, y downward, with the same rotation as screenToMap.
     * With the center as origin, the result equals screenToMap of the pixel (cx + ox, cy + oy).
     */
    public Point offsetByPixels(Point origin, float ox, float oy, Point result) {
        if (rotated) {
            result.set(
                origin.x + ox * scale * cosRotation - oy * scale * sinRotation,
                origin.y -  ox * scale * sinRotation - oy * scale * cosRotation
            );
        } else {
            result.set(origin.x + ox * scale,
            origin.y - oy * scale);
        }
        return result;
    }


    /**
     * The first argument is only written: the offset is measured from the view center, not from
     * result's old value.
     */
    public Point offsetByPixels(Point result, float ox, float oy) {
        if (rotated) {
            result.set(
            this.center.x + ox * scale * cosRotation - oy * scale * sinRotation,
            this.center.y -  oy * scale * cosRotation - ox * scale * sinRotation
            );
        } else {
            result.set(this.center.x + ox * scale,
            this.center.y - oy * scale);
        }
        return result;
    }

    /**
     * Map extent is view size times scale, so a zoom or view-size change also counts as a
     * different view; rotation is not compared.
     */
    public boolean isSameView(MapState other) {
        return mapWidth==other.mapWidth && mapHeight==other.mapHeight && center.equals(other.center);
    }


    public boolean hasSameZoom(MapState other) {
        return zoom==other.zoom;
    }

    public boolean hasSameRotation(MapState other) {
        return rotation==other.rotation;
    }



    /**
     * Leaves targetZoom, zoomDirty, softClamped, softLimits and linearZoom untouched and
     * recomputes nothing; boundsDirty is carried over with the values. corners are copied only
     * when rotated, since they are only read then.
     */
    public void copyFrom(MapState other) {
        enabled = other.enabled;
        center.x = other.center.x;
        center.y = other.center.y;
        rotation = other.rotation;
        cosRotation = other.cosRotation;
        sinRotation = other.sinRotation;
        bounds.copyFrom(other.bounds);
        viewWidth = other.viewWidth;
        viewHeight = other.viewHeight;
        zoom = other.zoom;
        scale = other.scale;
        invScale = other.invScale;
        minZoom = other.minZoom;
        maxZoom = other.maxZoom;
        worldSize = other.worldSize;
        mapWidth = other.mapWidth;
        mapHeight = other.mapHeight;
        boundsDirty = other.boundsDirty;
        rotated = other.rotated;
        if (rotated) for (int i=0; i<4; i++) {
            corners[i].x = other.corners[i].x;
            corners[i].y = other.corners[i].y;
        }
    }


    /**
     * Rotates the view's map-space corners about (0,0), not about the center, by the angle whose
     * cosine and sine are given (a MapItem's, to compare the view with it in its own frame), then
     * takes their enclosing box. Allocates a new array on each call.
     */
    public BoundingBox rotatedBounds(BoundingBox result, double cos, double sin) {
        // Corners are only kept while the map is rotated; otherwise the bounds are the view.
        Point view[] = this.rotated ? corners : new Point[] {
            new Point(bounds.minX, bounds.maxY), new Point(bounds.maxX, bounds.maxY),
            new Point(bounds.maxX, bounds.minY), new Point(bounds.minX, bounds.minY)};
        Point rotated[] = new Point[4];
        for (int i=0; i<4; i++) {
            rotated[i] = new Point(
              view[i].x*cos - view[i].y*sin,
              view[i].x*sin + view[i].y*cos
            );
        }
        result.setFromPoints(rotated);
        return result;
    }


    /**
     * Returns early when the size is unchanged, skipping a bounds recompute.
     */
    public void setViewSize(float width, float height) {
        if (viewHeight==height && viewWidth==width) return;
        viewHeight = height;
        viewWidth = width;
        markBoundsDirty();
    }


    /**
     * rotated must already match rotation, as both callers set it first; bounds depend on cos and
     * sin, so they are marked dirty.
     */
    private void updateRotationTrig() {
        cosRotation = rotated ? Math.cos(rotation) : 1;
        sinRotation = rotated ? Math.sin(rotation) : 0;
        markBoundsDirty();
    }


    /**
     * While updates are disabled, only the flag is set; flushUpdates does the work later.
     */
    private void markBoundsDirty() {
        boundsDirty = true;
        if (enabled) recomputeBounds();
    }


    /**
     * Example: a 1000x500 px view at scale 2 gives half extents of 1000 and 500 map units.
     */
    private void recomputeBounds() {
        if (!boundsDirty) return;
        mapWidth = viewWidth*scale;
        mapHeight = viewHeight*scale;
        double halfWidth = mapWidth*0.5;
        double halfHeight = mapHeight*0.5;

        // Each corner equals screenToMap of the matching view corner pixel, and bounds becomes
        // their enclosing box.
        if (rotated) {
            corners[0].x = center.x - halfWidth*cosRotation + halfHeight*sinRotation;
            corners[0].y = center.y + halfWidth*sinRotation + halfHeight*cosRotation;
            corners[1].x = center.x + halfWidth*cosRotation + halfHeight*sinRotation;
            corners[1].y = center.y - halfWidth*sinRotation + halfHeight*cosRotation;
            corners[3].x = center.x - halfWidth*cosRotation - halfHeight*sinRotation;
            corners[3].y = center.y + halfWidth*sinRotation - halfHeight*cosRotation;
            corners[2].x = center.x + halfWidth*cosRotation - halfHeight*sinRotation;
            corners[2].y = center.y - halfWidth*sinRotation - halfHeight*cosRotation;
            bounds.setFromPoints(corners);
        } else {
            bounds.minX = center.x - halfWidth;
            bounds.maxX = center.x + halfWidth;
            bounds.minY = center.y - halfHeight;
            bounds.maxY = center.y + halfHeight;
        }
        boundsDirty = false;
    }


    /**
     * Limits are applied at once while enabled; otherwise they wait for flushUpdates.
     */
    private void markZoomDirty() {
        zoomDirty = true;
        if (enabled) applyZoomLimits();
    }


    private void applyZoomLimits() {
        if (!zoomDirty) return;
        // Works on a local copy, so the field keeps the requested zoom for later re-clamping.
        double targetZoom = this.targetZoom;
        softClamped = false;
        // With soft limits the zoom may overshoot the limits, damped logarithmically
        if (targetZoom < minZoom) {
            softClamped = softLimits;
            if (softLimits) {
                // Example: minZoom 2 and target 0 give 2 - log10(3), about 1.52; at target 2 the
                // log term is 0, so the curve joins the limit without a jump. With linearZoom the
                // target passes through unchanged.
                if (!linearZoom) targetZoom = minZoom - Math.log10(minZoom + 1 - targetZoom);
            } else {
                targetZoom = minZoom;
            }
        } else if (targetZoom > maxZoom) {
            softClamped = softLimits;
            if (softLimits) {
                // Example: maxZoom 18 and target 20 give 18 + log10(3), about 18.48.
                if (!linearZoom) targetZoom = maxZoom + Math.log10(targetZoom + 1 - maxZoom);
            } else {
                targetZoom = maxZoom;
            }
        }
        // A new zoom changes scale and so the bounds; with updates disabled, markBoundsDirty only
        // flags them.
        if (targetZoom != zoom) {
            zoom = targetZoom;
            scale = worldSize / Math.pow(2.0,zoom);
            invScale = 1 / scale;
            markBoundsDirty();
        }
        zoomDirty = false;
    }


    /**
     * After this, setters only set dirty flags until enableUpdates or flushUpdates.
     */
    public void disableUpdates() {
        enabled = false;
    }

    /**
     * Zoom limits go first, because a zoom change alters scale, which the bounds use.
     */
    public void flushUpdates() {
        applyZoomLimits();
        recomputeBounds();
    }

    public void enableUpdates() {
        enabled = true;
        flushUpdates();
    }

}
