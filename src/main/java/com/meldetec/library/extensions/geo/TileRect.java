/*
 * Holds an inclusive range of tile indices at a zoom level, so width is right - left + 1. Pixel
 * and Mercator values become indices by flooring the leading edge and taking ceil(edge - 1) for
 * the trailing one. The static intersect, intersects and contains first copy whichever operand has
 * the higher zoom down to the lower one, so the arguments stay unchanged.
 */
package com.meldetec.library.extensions.geo;

public class TileRect {

    public int left, top, right, bottom, zoom;

    /**
     * A single tile at 0,0 at zoom 0, with width and height 1.
     */
    public TileRect() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.zoom = 0;
    }

    public TileRect(int left, int top, int right, int bottom, int zoom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.zoom = zoom;
    }

    public TileRect(TileRect other, int newZoom) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        this.zoom = other.zoom;

        changeZoom(newZoom);

    }

    /**
     * Exclusive pixel edges to inclusive indices: left 3.0 and right 6.0 give tiles 3..5, while
     * right 6.2 gives ceil(5.2) = 6, so a partly covered tile is included.
     */
    public TileRect(PixelRect other) {
        this.zoom = other.zoom;
        left = (int) Math.floor(other.left);
        top = (int) Math.floor(other.top);
        right = (int) Math.ceil(other.right - 1);
        bottom =  (int) Math.ceil(other.bottom - 1);
    }

    public void copyFrom(TileRect other) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        this.zoom = other.zoom;
    }

    /**
     * Same rounding as the PixelRect constructor, e.g. bounds 2.5..4.0 give tiles 2..3.
     */
    public void setBounds(double boundLeft, double boundTop, double boundRight, double boundBottom, int zoom) {
        this.zoom = zoom;
        left = (int) Math.floor(boundLeft);
        top = (int) Math.floor(boundTop);
        right = (int) Math.ceil(boundRight - 1);
        bottom =  (int) Math.ceil(boundBottom - 1);
    }

    /**
     * Inclusive count, e.g. left 3 and right 5 give 3.
     */
    public int getWidth() {
        return right - left + 1;
    }

    public int getHeight() {
        return bottom - top + 1;
    }

    /**
     * Going to a lower zoom divides indices by 2 per level. For example, tile 13 at zoom 5 becomes
     * 13 >>> 2 = 3 at zoom 3. Going up, the rect covers all the sub-tiles: tiles 3..5 at zoom 3
     * become 12..23 at zoom 5. The unsigned shift assumes non-negative indices; a negative index
     * turns into a large positive one.
     */
    public void changeZoom(int newZoom) {
        if (newZoom == zoom) return;
        if (zoom > newZoom) {
            int dif = zoom - newZoom;

            left = left >>> dif;
            top = top >>> dif;
            right = right >>> dif;
            bottom = bottom >>> dif;
        } else {
            int dif = newZoom - zoom;
            left = left << dif;
            top = top << dif;
            right = ((right + 1) << dif) - 1;
            bottom =  ((bottom + 1) << dif) - 1;
        }
        zoom = newZoom;
    }
    /**
     * Inclusive width times height, e.g. columns 3..5 in row 2 give 3 tiles.
     */
    public int getTileCount() {
        return (right - left + 1) * (bottom - top + 1);
    }

    /**
     * Same shift and scale as PixelRect.fromMercator, then rounded to inclusive indices; top uses
     * maxY because y is flipped.
     */
    public static TileRect fromMercator(double minX, double minY, double maxX, double maxY, int zoom) {
        return new TileRect(
                (int) Math.floor((minX + 2.0037508342789244E07) * WebMercator.resolutions[zoom]),
                (int) Math.floor((2.0037508342789244E07 - maxY) * WebMercator.resolutions[zoom]),
                (int) Math.ceil((maxX + 2.0037508342789244E07) * WebMercator.resolutions[zoom] - 1),
                (int) Math.ceil((2.0037508342789244E07 - minY) * WebMercator.resolutions[zoom] - 1),
                zoom
        );
    }

    /**
     * Same computation as fromMercator, written into this rect instead of a new one.
     */
    public void setFromMercator(BoundingBox other, int zoom) {
        this.zoom = zoom;
        left = (int) Math.floor((other.minX + 2.0037508342789244E07) * WebMercator.resolutions[this.zoom]);
        top = (int) Math.floor((2.0037508342789244E07 - other.maxY) * WebMercator.resolutions[this.zoom]);
        right =  (int) Math.ceil((other.maxX + 2.0037508342789244E07) * WebMercator.resolutions[this.zoom] - 1);
        bottom = (int) Math.ceil((2.0037508342789244E07 - other.minY) * WebMercator.resolutions[this.zoom] - 1);
    }

    /**
     * Compares only the four bounds, not zoom, so 0..1 at zoom 2 equals 0..1 at zoom 3.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TileRect))
            return false;
        TileRect rect = (TileRect) obj;
        if (rect.left == left && rect.top == top && rect.right == right && rect.bottom == bottom)
            return true;
        return false;
    }

    /**
     * For example 12..23 at zoom 5 against 4..4 at zoom 3 becomes 3..5 against 4..4, giving 4..4.
     * Disjoint rects give a result with right < left or bottom < top rather than null.
     */
    public static TileRect intersect(TileRect rect1, TileRect rect2) {
        if (rect1.zoom != rect2.zoom) {
            if (rect1.zoom < rect2.zoom) {
                rect2 = new TileRect(rect2, rect1.zoom);
            } else
                rect1 = new TileRect(rect1, rect2.zoom);
        }

        return new TileRect(
                Math.max(rect1.left, rect2.left),
                Math.max(rect1.top, rect2.top),
                Math.min(rect1.right, rect2.right),
                Math.min(rect1.bottom, rect2.bottom),
                rect1.zoom
        );
    }

    public TileRect intersect(TileRect other) {
        return intersect(this, other);
    }

    /**
     * Bounds are inclusive, so rects sharing an edge tile intersect.
     */
    public static boolean intersects(TileRect rect1, TileRect rect2) {
        if (rect1.zoom != rect2.zoom) {
            if (rect1.zoom < rect2.zoom) {
                rect2 = new TileRect(rect2, rect1.zoom);
            } else
                rect1 = new TileRect(rect1, rect2.zoom);
        }
        return (rect1.left <= rect2.right && rect1.right >= rect2.left && rect1.top <= rect2.bottom && rect1.bottom >= rect2.top);
    }

    public boolean intersects(TileRect other) {
        return intersects(this, other);
    }

    /**
     * Judged at the lower zoom: with rect1 at 3..3 zoom 3, rect2 at 12..15 zoom 5 becomes 3..3 and
     * is contained, while 10..15 becomes 2..3 and is not.
     */
    public static boolean contains(TileRect rect1, TileRect rect2) {
        if (rect1.zoom != rect2.zoom) {
            if (rect1.zoom < rect2.zoom) {
                rect2 = new TileRect(rect2, rect1.zoom);
            } else
                rect1 = new TileRect(rect1, rect2.zoom);
        }
        return (rect1.left <= rect2.left && rect1.right >= rect2.right && rect1.top <= rect2.top && rect1.bottom >= rect2.bottom);
    }

    public boolean contains(TileRect other) {
        return contains(this, other);
    }

    /**
     * The key goes to this rect's zoom, whichever is higher, unlike the rect tests, which use the
     * lower zoom; bounds are inclusive.
     */
    public boolean containsPoint(TileKey point) {
        if (point.zoom != zoom)
            point = new TileKey(point, zoom);

        return (point.x >= left && point.x <= right && point.y >= top && point.y <= bottom);
    }

}
