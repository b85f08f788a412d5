package com.meldetec.library.extensions.map.polyline;

import java.util.ArrayList;

/**
 * Track points kept for one zoom level. Runs compare by that zoom.
 */
public class PointRun implements Comparable {
    
    /**
     * Points at this level
     */
    protected ArrayList<TrackPoint> points;
        
    /**
     * Zoom of this level
     */
    protected int zoom;

    public PointRun(int zoom, int estimatedCapacity) {
        points = new ArrayList<TrackPoint>(estimatedCapacity);
        this.zoom = zoom;
    }
    
    /**
     * Gets the number of actual points
     * @return Point count on this level
     */
    public int getPointCount() {
        return points.size();
    }
    
    public int compareZoom(PointRun another) {
        // Negative when this run has the lower zoom, so sorting runs puts them in ascending zoom.
        return zoom-another.zoom;
    }
    
    public void addPoint(TrackPoint point) {
        points.add(point);
    }
    
    public ArrayList<TrackPoint> getPoints() {
        return points;
    }
    
    public boolean hasPoints() {
        // True only when at least one point has been added.
        return  (points != null) && (points.size() > 0);
    }

    @Override
    public int compareTo(Object another) {
        return compareZoom((PointRun)another);
    }
    
}
