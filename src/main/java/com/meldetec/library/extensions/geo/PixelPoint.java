/*
 * Holds a point in pixel coordinates at a zoom level and rescales it by powers of two when the
 * zoom changes. fromMercator moves the origin to the top-left with y pointing down, then
 * multiplies by the resolution for that zoom.
 */
package com.meldetec.library.extensions.geo;

public class PixelPoint {

    public double x, y;
    public int zoom;

    public PixelPoint(double x, double y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public PixelPoint(PixelPoint other, int newZoom) {
        this.x = other.x;
        this.y = other.y;
        this.zoom = other.zoom;

        changeZoom(newZoom);

    }
    /**
     * Each level is a factor of 2: going from zoom 5 to 3 divides by 4, so x 100 becomes 25.
     */
    public void changeZoom(int newZoom) {
        if (newZoom == zoom) return;
        double factor;
        if (zoom > newZoom) {
            factor = 1D / (1 << (zoom - newZoom));
        } else
            factor = 1 << (newZoom - zoom);

        x *= factor;
        y *= factor;
        zoom = newZoom;
    }

    public static PixelPoint fromMercator(double x, double y, int zoom) {
        return new PixelPoint(
                (x + 2.0037508342789244E07) * WebMercator.resolutions[zoom],
                (2.0037508342789244E07 - y) * WebMercator.resolutions[zoom],
                zoom
        );
    }

    public static PixelPoint fromMercatorPoint(Point p, int zoom) {
        return fromMercator(p.x, p.y, zoom);
    }


}
