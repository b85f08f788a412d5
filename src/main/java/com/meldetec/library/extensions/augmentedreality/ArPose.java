/*
 * Holds one camera state in plain protected fields, which ArTrackedPose reads directly when
 * copying. The -100000 start values for x, y, bearing and tilt mean any first real value differs
 * from them and counts as a change.
 */
package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.geo.Point;

/**
 * Represents a camera pose: screen position, map position, range and orientation angles.
 */

public class ArPose {

    protected float x, y;

    /** @see Point */
    protected Point position;

    /** Scale factor of the current position */
    protected double scale;

    protected float pitch, heading, roll;

    protected float range;

    protected boolean hasHeading;

    protected float bearing, tilt;

    public ArPose(){

        position = new Point(0,0);
        scale = 1;
        pitch = 0;
        heading = 0;
        roll = 0;
        range = 1000;

        hasHeading = false;

        bearing = tilt = -100000;
        setXY(-100000, -100000);
    }

    public float getX() {
        return x;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    /**
     * Scale is taken from the point itself, so getScaledRange follows the new position.
     */
    public void setPosition(Point pos) {

        this.scale = pos.scaleFactor();
        this.position.copyFrom(pos);
    }

    /**
     * Returns true if either angle differs from the stored one; both are stored whether or not
     * they changed.
     */
    public boolean updateAngles(float bearing, float tilt) {
        boolean change = false;
        if(this.bearing != bearing){
            this.bearing = bearing;
            change = true;
        }
        if(this.tilt != tilt){
            this.tilt = tilt;
            change = true;
        }

        return change;
    }

    public float getY() {
        return y;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getRange() {
        return range;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    /**
     * Range in the position's scaled units: range 1000 at scale 2 gives 500.
     */
    public double getScaledRange() {

        return range/scale;
    }

    public float getBearing() {
        return bearing;
    }

    public double getScale() {
        return scale;
    }

    public float getRoll() {
        return roll;
    }
}
