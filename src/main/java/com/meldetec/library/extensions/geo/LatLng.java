package com.meldetec.library.extensions.geo;

/**
 * Complements Point for other frequent representations of geographic
 * positions: Explicit lat/lon based and distances based on the
 * haversine formula.
 */
public class LatLng {
    public double lat, lng;

    /**
     * Just set coordinates
     */
    public LatLng(double lng, double lat) {
        // Longitude comes first, then latitude.
        this.lng= lng;
        this.lat= lat;
    }

    /**
     * Parses a latlng string in the format "longitude;latitude"
     */
    public LatLng(String latlng) {
        // Null input, or fewer than two fields, leaves both coordinates at 0. A non-numeric field
        // throws NumberFormatException. "2.17;41.38" gives lng 2.17 and lat 41.38.
        if (latlng != null) {
            String[] coords= latlng.split(";");
            if (coords.length >= 2) {
                this.lng= Double.parseDouble(coords[0]);
                this.lat= Double.parseDouble(coords[1]);
            }
        }
    }

    /**
     * Static factory from arbitrary mercator x,y converts to LatLng
     */
    public static
    LatLng fromMercator(double x, double y) {
        // yl reduces to 2*pi*y / world width, which is y in radians. atan(sinh(yl)) then gives the
        // latitude, converted to degrees. y 0 maps to latitude 0.
        double yl= WebMercator.pi -
            WebMercator.twoPi *
            (((2.0037508342789244E07 - y) /
              4.007501668557849E07));
        y= Math.atan(0.5 * (Math.exp(yl) - Math.exp(-yl))) * 57.29577951308232;
        // Divides by the meters per degree of longitude along the equator.
        x/= 111319.49079327358;

        return new LatLng(x, y);
    }

    /**
     * Haversine distance to other lat/lon
     */
    public double distanceTo(LatLng latlng) {
        return haversineDistance(latlng.lng, latlng.lat);
    }

    /**
     * Converts to mercator point
     */
    public Point toMercator() {
        return Point.fromLatLng(lng, lat);
    }

    /**
     * Set geographical position from mercator
     */
    public void setMercator(Point p) {
        double yl= WebMercator.pi -
            WebMercator.twoPi *
            (((2.0037508342789244E07 - p.y) /
              4.007501668557849E07));
        // The same inverse projection as fromMercator, applied in place.
        lng= p.x / 111319.49079327358;
        lat= Math.atan(0.5 * (Math.exp(yl) - Math.exp(-yl))) * 57.29577951308232;
    }

    /**
     * Explicit setter
     */
    public void set(double lng, double lat) {
        this.lng= lng;
        this.lat= lat;
    }

    /**
     * Haversine distance between the latitude and longitude of two points
     * expressed in degrees, in meters
     */
    public
    double haversineDistance(double lng2, double lat2) {
        // Coordinate differences are halved and converted from degrees to radians before the sines
        // are taken.
        double haversineMid,
            haversine= Math.sin((lng2 - lng) * 0.017453292519943295 * 0.5);
        haversineMid= Math.sin((lat2 - lat) * 0.017453292519943295 * 0.5);
        // haversine is the squared half-chord, from 0 to 1. Identical points give 0 and a zero
        // distance.
        haversine= haversineMid * haversineMid +
            Math.cos(lat * 0.017453292519943295) * Math.cos(lat2 * 0.017453292519943295) * haversine * haversine;

        // Earth diameter in meters times the central half angle
        return 1.2756274E07 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
    }

    /**
     * Test if this point is near another one, comparing each coordinate in degrees
     */
    public
    boolean isNear(double lng2, double lat2) {
        double lng1= lng, lat1= lat;

        return
            Math.abs(lng2 - lng1) < 9.259259e-07 &&
            Math.abs(lat2 - lat1) < 9.259259e-07;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LatLng &&
            Math.abs(lng - ((LatLng) obj).lng) < 1e-9 &&
            Math.abs(lat - ((LatLng) obj).lat) < 1e-9;
    }
}
