/*
 * Mirrors a source ArPose on each update call and records, for each part, whether this call
 * changed it, so callers can skip work when hasChanges is false. Sines and cosines are recomputed
 * only when their angle changes. The bounding box and its tile rectangle are rebuilt only when the
 * position or the range changes. Altitude is set separately and never copied from the source.
 */
package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.TileRect;
import com.meldetec.library.extensions.geo.WebMercator;

/**
 * ArPose that copies another pose, tracks which parts changed on the last update
 * and caches the derived trigonometric values.
 */

public class ArTrackedPose extends ArPose {

    private double cosBearing, sinBearing, cosTilt, sinTilt;
    /**
     * Recomputed on every update; only headingChanged keeps its last value when the source has no
     * heading.
     */
    private boolean transformChanged, positionChanged, scaleChanged, rangeChanged;
    private float cosRoll, sinRoll, altitude;
    private boolean headingChanged;

    /** Box around the position with an extent of range / scale */
    private BoundingBox matrix;

    /** Box converted to zoom level 18 tiles */
    private TileRect geometry;

    public ArTrackedPose(){

        range = 0; //zero makes the first update with a nonzero range fire a range change
        // The -1 heading and -1000 roll differ from ArPose's 0 defaults. So the first update
        // computes the roll trig and, when a heading exists, reports it as changed.
        heading = -1;
        headingChanged = false;
        matrix = new BoundingBox();
        geometry = new TileRect();
        roll = -1000;
        altitude = 0;
    }

    /**
     * The flags describe only the difference from the previous call, so they must be read before
     * the next update.
     */
    public void update(ArPose arPose) {

        transformChanged = false;
        if(this.bearing != arPose.bearing){
            this.bearing = arPose.bearing;
            // Trig is taken of WebMercator.pi minus bearing; both values stay 0 until the first
            // bearing change.
            cosBearing = Math.cos(WebMercator.pi - bearing);
            sinBearing = Math.sin(WebMercator.pi - bearing);
            transformChanged = true;
        }
        if(this.tilt != arPose.tilt){
            this.tilt = arPose.tilt;
            cosTilt = Math.cos(tilt);
            sinTilt = Math.sin(tilt);
            transformChanged = true;
        }

        // Set when the position point differs; scale is copied along with it because it belongs to
        // that point.
        scaleChanged = !position.equals(arPose.position);
        if(scaleChanged){
            this.scale = arPose.scale;
            this.position.copyFrom(arPose.position);
        }
        // Only differences over 0.0001 count as a range change.
        rangeChanged = Math.abs(this.range - arPose.range) > 0.0001;
        if(rangeChanged){
            this.range = arPose.range;
        }
        positionChanged = x != arPose.x || y != arPose.y;
        if(positionChanged){
            this.x = arPose.x;
            this.y = arPose.y;
        }
        hasHeading = arPose.hasHeading;
        // Without a heading, heading and headingChanged keep their previous values, and hasChanges
        // then ignores headingChanged.
        if(hasHeading){
            headingChanged = Math.abs(this.heading - arPose.heading) > 0.0001;
            if(headingChanged){
                this.heading = arPose.heading;
            }
        }

        // Example: range 1000 at scale 2 gives a box of extent 500 around the position, and the
        // tile rectangle is derived from that box.
        if(rangeChanged || scaleChanged) {

            matrix.setAround(position, range / scale);
            geometry.setFromMercator(matrix, 18);
        }

        // Roll has no change flag and does not affect hasChanges.
        if(roll != arPose.roll) {
            roll = arPose.roll;
            cosRoll = (float) Math.cos(roll);
            sinRoll = (float) Math.sin(roll);
        }
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public double getCosBearing() {
        return cosBearing;
    }

    public double getSinBearing() {
        return sinBearing;
    }

    public double getCosTilt() {
        return cosTilt;
    }

    public double getSinTilt() {
        return sinTilt;
    }

    public boolean isTransformChanged() {
        return transformChanged;
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public boolean isScaleChanged() {
        return scaleChanged;
    }

    public boolean isRangeChanged() {
        return rangeChanged;
    }

    public boolean isHeadingChanged() {
        return headingChanged;
    }

    public BoundingBox getMatrix() {
        return matrix;
    }

    public TileRect getGeometry() {
        return geometry;
    }

    public boolean hasChanges() {
        return transformChanged || positionChanged || scaleChanged || rangeChanged
                || hasHeading && headingChanged;
    }

    public float getCosRoll() {
        return cosRoll;
    }

    public float getSinRoll() {
        return sinRoll;
    }
}
