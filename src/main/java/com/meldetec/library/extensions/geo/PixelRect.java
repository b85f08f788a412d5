/*
 * Axis-aligned rectangle in pixel coordinates at a zoom level, with y growing downward so top is
 * the smaller value. The overlap and containment tests bring both operands to a shared zoom first,
 * and building from a TileRect turns inclusive tile indices into exclusive edges.
 */
package com.meldetec.library.extensions.geo;

public class PixelRect {

    public double left, top, right, bottom;
    public int zoom;

    public PixelRect(double left, double top, double right, double bottom, int zoom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.zoom = zoom;
    }

    public PixelRect(TileRect other) {
        this.left = other.left;
        this.top = other.top;
        // Inclusive last tile to exclusive edge: tiles 3..5 become edges 3 and 6.
        this.right = other.right + 1;
        this.bottom = other.bottom + 1;
        this.zoom = other.zoom;
    }


    public PixelRect(PixelRect other, int newZoom) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        this.zoom = other.zoom;

        changeZoom(newZoom);
    }

    public void changeZoom(int newZoom) {
        if (newZoom == zoom) return;
        double factor;
        if (zoom > newZoom) {
            factor = 1D / (1 << (zoom - newZoom));
        } else
            factor = 1 << (newZoom - zoom);

        left *= factor;
        top *= factor;
        right *= factor;
        bottom *= factor;

        zoom = newZoom;
    }

    /**
     * Top comes from maxY and bottom from minY because y is flipped.
     */
    public static PixelRect fromMercator(BoundingBox box, int zoom) {
        return new PixelRect(
                (box.minX + 2.0037508342789244E07) * WebMercator.resolutions[zoom],
                (2.0037508342789244E07 - box.maxY) * WebMercator.resolutions[zoom],
                (box.maxX + 2.0037508342789244E07) * WebMercator.resolutions[zoom],
                (2.0037508342789244E07 - box.minY) * WebMercator.resolutions[zoom],
                zoom
        );
    }

    /**
     * Grows only the sides the point lies beyond; a point inside leaves the rect unchanged.
     */
    public void expandToInclude(double x, double y)  {
        if (left > x) left = x;
        if (right < x) right = x;
        if (top > y) top = y;
        if (bottom < y) bottom = y;
    }


    /**
     * The rect at the higher zoom is copied down to the lower one, so neither argument changes.
     * Edges are inclusive, so rects that only touch count as intersecting.
     */
    public static boolean intersects(PixelRect r1, PixelRect r2) {
        if (r1.zoom != r2.zoom) {
            if (r1.zoom < r2.zoom) {
                r2 = new PixelRect(r2, r1.zoom);
            } else
                r1 = new PixelRect(r1, r2.zoom);
        }
        return (r1.left <= r2.right && r1.right >= r2.left && r1.top <= r2.bottom && r1.bottom >= r2.top);
    }

    public boolean intersects(PixelRect other) {
        return intersects(this, other);
    }

    /**
     * The point is copied to this rect's zoom; points on an edge count as inside.
     */
    public boolean containsPoint(PixelPoint point) {
        if (point.zoom != zoom)
            point = new PixelPoint(point, zoom);

        return (point.x >= left && point.x <= right && point.y >= top && point.y <= bottom);
    }
}
