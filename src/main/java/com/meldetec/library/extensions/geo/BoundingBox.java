package com.meldetec.library.extensions.geo;

/**
 * POJO storing web mercator bounding box. This class has been devised
 * for choosing maximum performance in manipulation of point arrays.
 * The most sensible functions from "java.awt.geom.Rectangle2D" are also
 * implemented. Coordinates are assumed to be in raw point coordinates
 */
public class BoundingBox {
    public double minX, minY, maxX, maxY;

    /**
     * Empty bbox at the origin
     */
    public BoundingBox() {
        // A degenerate box at the origin. include keeps the origin inside it, so seed the box with
        // set or setFromPoints first.
        minX= 0.0;
        minY= 0.0;
        maxX= 0.0;
        maxY= 0.0;
    }

    /**
     * Just set bbox coordinates
     */
    public BoundingBox(double minx, double miny, double maxx, double maxy) {
        minX= minx;
        minY= miny;
        maxX= maxx;
        maxY= maxy;
    }

    /**
     * Cloning constructor
     */
    public BoundingBox(BoundingBox boundingBox2) {
        minX= boundingBox2.minX;
        minY= boundingBox2.minY;
        maxX= boundingBox2.maxX;
        maxY= boundingBox2.maxY;
    }

    /**
     * @return the upper left corner of the bounding box
     */
    public Point topLeft() {
        return new Point(minX, maxY);
    }

    /**
     * Returns a copy grown on each side by the given fraction of its size
     */
    public
    BoundingBox inflate(double percent) {
        // percent is a fraction of the width and height added on every side: 0.1 on a box 100 wide
        // gives 120.
        double w= (maxX - minX) * percent;
        double h= (maxY - minY) * percent;
        return new BoundingBox(
            minX - w, minY - h,
            maxX + w, maxY + h
        );
    }

    /**
     * Growing while adding points
     */
    public
    void include(double x, double y) {
        // else-if suffices while minX <= maxX, since a value cannot fall both below min and above
        // max.
        if (x < minX) {
            minX= x;
        } else if (x > maxX) {
            maxX= x;
        }

        if (y < minY) {
            minY= y;
        } else if (y > maxY) {
            maxY= y;
        }
    }

    /**
     * Explicit set
     */
    public
    void set(double minx, double miny, double maxx, double maxy) {
        minX= minx;
        minY= miny;
        maxX= maxx;
        maxY= maxy;
    }

    /**
     * Sets the bbox coordinates around a given point and radius
     */
    public
    void setAround(Point p, double radius) {
        minX= p.x - radius;
        minY= p.y - radius;
        maxX= p.x + radius;
        maxY= p.y + radius;
    }

    /**
     * Explicit set from a set of points
     */
    public
    void setFromPoints(Point[] points) {
        if (points != null && points.length > 0) {
            // The first point seeds all four bounds so the old box does not leak in. Null or empty
            // input leaves the box unchanged.
            minX= points[0].x;
            minY= points[0].y;
            maxX= minX;
            maxY= minY;
            for (int i= 1; i < points.length; i++) {
                include(points[i].x, points[i].y);
            }
        }
    }

    /*
     * Tells if a point lay inside the bbox
     */
    public
    boolean contains(Point p) {
        // Points on the edges count as inside.
        return !(p.x < minX) && !(p.x > maxX) && !(p.y < minY) && !(p.y > maxY);
    }

    /*
     * Tells if a two bboxes have some intersection
     */
    public
    boolean intersects(BoundingBox r2) {
        // The comparisons are strict, so boxes that only share an edge do not intersect.
        return r2.maxX > minX && r2.minX < maxX && r2.minY < maxY && r2.maxY > minY;
    }

    /**
     * Center point of the bbox
     */
    public
    Point center() {
        return new Point((maxX + minX) * 0.5, (maxY + minY) * 0.5);
    }

    public
    BoundingBox inset(double m_step) {
        // Each side moves in by m_step, so the width shrinks by twice that. A step above half the
        // width leaves min above max.
        return new BoundingBox(minX + m_step, minY + m_step, maxX - m_step, maxY - m_step);
    }

    /**
     * Containment of another box
     */
    public
    boolean containsBox(BoundingBox r2) {
        // The test is inclusive: a box equal to this one is contained.
        return !(r2.minX < minX ||
                 r2.maxX > maxX ||
                 r2.maxY > maxY ||
                 r2.minY < minY);
    }

    public
    double getWidth() {
        return maxX - minX;
    }

    public
    void copyFrom(BoundingBox r2) {
        minX= r2.minX;
        minY= r2.minY;
        maxX= r2.maxX;
        maxY= r2.maxY;
    }

    public
    double getHeight() {
        return maxY - minY;
    }

    public void union(BoundingBox r2) {
        // Bounds only grow, never shrink.
        if (minX > r2.minX) {
            minX= r2.minX;
        }
        if (maxX < r2.maxX) {
            maxX= r2.maxX;
        }
        if (minY > r2.minY) {
            minY= r2.minY;
        }
        if (maxY < r2.maxY) {
            maxY= r2.maxY;
        }
    }

    /**
     * Checks if another box is identical to this one (using small delta as precision)
     */
    public
    boolean isNear(BoundingBox r2) {

        // Uses a tolerance of 0.0001 on each bound; equals relies on it.
        return Math.abs(r2.minX - this.minX) < 0.0001 &&
            Math.abs(r2.maxX - this.maxX) < 0.0001 &&
            Math.abs(r2.minY - this.minY) < 0.0001 &&
            Math.abs(r2.maxY - this.maxY) < 0.0001;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BoundingBox && isNear((BoundingBox) obj);
    }
}
