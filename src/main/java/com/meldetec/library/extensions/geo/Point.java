package com.meldetec.library.extensions.geo;

/**
 * POJO storing web mercator coordinates. This class has been devised
 * for choosing maximum performance in manipulation of point arrays.
 * The most sensible functions from "java.awt.geom.Point2D" are also
 * implemented.
 */
public class Point {
    public double x, y;

    /**
     * Just set coordinates
     */
    public Point(double x, double y) {
        this.x= x;
        this.y= y;
    }

    /**
     * Cloning constructor
     */
    public Point(Point aPt) {
        x= aPt.x;
        y= aPt.y;
    }

    /**
     * Factory: LatLng are the default coordinates. Convert them to mercator (raw)
     */
    public static
    Point fromLatLng(double lng, double lat) {
        // The inverse of LatLng.fromMercator: latitude 0 gives y 0 and longitude 180 gives x
        // 20037508.34. At latitude ±90 the log of the tangent diverges.
        return new Point(lng * 111319.49079327358,
                         2.0037508342789244E07 -
            (4.007501668557849E07 *
             (0.5 -
              Math.log(Math.tan(WebMercator.quarterPi +
                                (lat * 0.5 * 0.017453292519943295))) /
              (WebMercator.twoPi))));
    }

    /**
     * Constructor factory from tile absolute coordinates (i.e. 0 is first tile position and tilePos*PixelSize raw mercator)
     */
    public static
    Point fromTilePixel(double tilex, double tiley, int zoom) {
        // tilex and tiley are counted in tiles at the given zoom, with y growing downward. At zoom
        // 0, (0,0) is the top-left corner of the world and (1,1) the bottom-right. zoom must be
        // between 0 and 27.
        return new Point(tilex/WebMercator.resolutions[zoom] - 2.0037508342789244E07,
                         2.0037508342789244E07 - tiley/WebMercator.resolutions[zoom]);
    }

    /**
     * Scale factor of the mercator projection at this point
     */
    public double scaleFactor() {
        double yl= WebMercator.pi -
            WebMercator.twoPi *
            (((2.0037508342789244E07 - y) /
              4.007501668557849E07));
        // Returns the cosine of the latitude: 1 at y 0 and 0.5 at latitude 60.
        return Math.abs(Math.cos(Math.atan(0.5 * (Math.exp(yl) - Math.exp(-yl)))));
    }

    /**
     * Sets the position from a geographic position
     */
    public
    void setLatLng(LatLng latlng) {
        x= latlng.lng * 111319.49079327358;
        y= 2.0037508342789244E07 -
            (4.007501668557849E07 *
             (0.5 -
              Math.log(Math.tan(WebMercator.quarterPi +
                                (latlng.lat * 0.5 * 0.017453292519943295))) /
              (WebMercator.twoPi)));
    }

    public
    void copyFrom(Point p) {
        x= p.x;
        y= p.y;
    }

    /**
     * Whether this point lies inside the polygon whose vertices are given in order (even-odd rule:
     * a ray towards +x crosses its edges an odd number of times).
     */
    public boolean isInside(Point[] points) {
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            if ((points[i].y > y) != (points[j].y > y) &&
                x < points[j].x + (y - points[j].y) * (points[i].x - points[j].x) / (points[i].y - points[j].y)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Callable conversion method. Performs standard mercator degrees conversion
     */
    public LatLng toLatLng() {
        return LatLng.fromMercator(x, y);
    }

    /**
     * Explicit setter
     */
    public void set(double x2, double y2) {
        x= x2;
        y= y2;
    }

    /**
     * Test if another point is near this one, within 0.0001 mercator units on each axis
     */
    public
    boolean isNear(Point p2) {
        return Math.abs(x - p2.x) < 0.0001 &&
            Math.abs(y - p2.y) < 0.0001;
    }

    /**
     * Squared distance between two points. Useful for many algorithms where distance
     * value is not a concern
     */
    public
    double squaredDistance(Point p2) {
        double tmp;
        // Java evaluates left to right, so tmp holds the x difference for the first product before
        // it is reassigned for y.
        return (tmp= (x - p2.x)) * tmp + (tmp= (y - p2.y)) * tmp;
    }

    /**
     * Translates the point by x and y
     */
    public
    void translate(double x2, double y2) {
        x+= x2;
        y+= y2;
    };

    /**
     * Euclidean distance in web mercator units
     */
    public
    double distance(Point p2) {
        double dx= x - p2.x,
            dy= y - p2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Mercator distance corrected by the average scale factor of both points
     */
    public
    double weightedDistance(Point p2) {
        // Multiplying by the cosine of the mean latitude turns mercator units into approximate
        // ground meters.
        return distance(p2) * averageScaleFactor(p2);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Point && isNear((Point) obj);
    }

    /**
     * Scale factor at the average latitude of two points (regardless of the line joining them)
     */
    public double averageScaleFactor(Point p2)
    {
        double yl= WebMercator.pi -
            WebMercator.twoPi *
            (((2.0037508342789244E07 - y) /
              4.007501668557849E07)),

            yl2= WebMercator.pi -
            WebMercator.twoPi *
            (((2.0037508342789244E07 - p2.y) /
              4.007501668557849E07));

        // The two latitudes are averaged in radians before the cosine is taken, rather than
        // averaging two cosines.
        return Math.abs(Math.cos(
                            (
                                Math.atan(0.5 * (Math.exp(yl) - Math.exp(-yl))) +
                                Math.atan(0.5 * (Math.exp(yl2) - Math.exp(-yl2)))) *
                            0.5));
    }
}
