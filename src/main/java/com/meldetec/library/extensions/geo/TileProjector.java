/*
 * Maps between Mercator bounding boxes and pixel rectangles measured from the point
 * viewport.topLeft() returns, and picks a zoom from the viewport's size. toMercator and
 * toPixelRect undo each other at the same zoom.
 */
package com.meldetec.library.extensions.geo;

public class TileProjector {

    private Point origin;
    private int zoom;

    public TileProjector(BoundingBox viewport) {
        origin = viewport.topLeft();
        // Floor of log2 of the constant over the larger viewport side, e.g. a side of 1e6 gives
        // about 40.08, log2 about 5.32, zoom 5.
        zoom = (int) Math.floor(WebMercator.invLn2 * Math.log(4.007501668557849E07 / (Math.max(viewport.getWidth(), viewport.getHeight()))));
    }

    /**
     * Pixel y grows downward, so rect.bottom becomes minY and rect.top maxY; dest is filled and
     * returned.
     */
    public BoundingBox toMercator(PixelRect rect, BoundingBox dest) {
        dest.set(
                origin.x + rect.left / WebMercator.resolutions[rect.zoom],
                origin.y - rect.bottom / WebMercator.resolutions[rect.zoom],
                origin.x + rect.right / WebMercator.resolutions[rect.zoom],
                origin.y - rect.top / WebMercator.resolutions[rect.zoom]
        );
        return dest;
    }

    public PixelRect toPixelRect(BoundingBox b, int zoom) {
        return new PixelRect(
                (b.minX - origin.x) * WebMercator.resolutions[zoom],
                (origin.y - b.maxY) * WebMercator.resolutions[zoom],
                (b.maxX - origin.x) * WebMercator.resolutions[zoom],
                (origin.y - b.minY) * WebMercator.resolutions[zoom],
                zoom
       );
    }

    public int getZoom() {return zoom;}
}
