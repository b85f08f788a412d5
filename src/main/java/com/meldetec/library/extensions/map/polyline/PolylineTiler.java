/*
 * Splits one zoom level's point run into strips whose world extent fits a texture and packs
 * consecutive strips into StripGroups, each backed by one texture. The constructor runs buildTiles
 * once. buildTiles repeatedly calls findBreak to learn how far the line can run from the current
 * point before its bounding box exceeds the strip size, cutting at an interpolated point when it
 * must. Finished groups go to a list and, when a projector is given, into a quad tree keyed by
 * pixel rect, which collectTiles queries for a view. A run with no points leaves both null, so
 * collectTiles then adds nothing.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.BoxQuadNode;
import com.meldetec.library.extensions.geo.PixelRect;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileProjector;

import java.util.ArrayList;

public class PolylineTiler {
    private ArrayList<StripGroup> tiles;
    private BoxQuadNode<StripGroup> clipper;
    
    public PolylineTiler(
            TextureCache cache, 
            PointRun zoomLevel, 
            double scale,
            float lineScale,
            TileProjector projector) {
        
        // Returning here leaves tiles and clipper null.
        if (!zoomLevel.hasPoints()) {
            return;
        }

        tiles = new ArrayList<StripGroup>();
        // The quad tree is rooted at tile (0,0) at the projector's zoom.
        clipper = (projector != null) ? 
                new BoxQuadNode<StripGroup>(new TileKey(0,0,projector.getZoom())) : null;
        
        // Build the tiles
        buildTiles(cache, zoomLevel, scale, lineScale, projector);
    }
    
    /**
     * Carries state between findBreak calls: the bounds of the chunk found, the index of its last
     * whole point, whether it ends partway along a segment (open), and the scale value where it
     * ends.
     */
    private class Cursor2 {
        private BoundingBox bounds;
        private int index;
        private boolean open;
        private float distance;

        public Cursor2() {
            bounds = new BoundingBox(); index = 0;
            open = false; distance = 0;
        }
    }
    
    /**
     * Breaks the polyline based on the resolution, leaving in the cursor the break index and distance
     */
    private Cursor2 findBreak(double startX, double startY, ArrayList<TrackPoint> geometry, boolean isOpen, int index, double resolution, float margin, Cursor2 cursor) {
        // bounds grows by one point at a time, while cursor.bounds keeps the last box that still
        // fitted within resolution.
        BoundingBox bounds = new BoundingBox(startX, startY, startX, startY);
        cursor.bounds.set(startX, startY, startX, startY);
        boolean exit = false;
        TrackPoint pointIni, pointEnd = null;
        int currentIndex = index;
        final int maxIndex = geometry.size()-1;
        
        // Grow an area forward until the area is no longer valid
        while (currentIndex < maxIndex) {
            pointEnd = geometry.get(currentIndex+1);
            bounds.include(pointEnd.x, pointEnd.y);
            // Example: resolution 100, start at x=0, next points at x=40, 90 and 130. Widths 40
            // and 90 fit; 130 does not, so the loop stops with currentIndex on the point at 90 and
            // pointEnd on the one at 130.
            if ((bounds.getWidth() > resolution) || (bounds.getHeight() > resolution)) {
                exit = true;
                break;
            } else {
                cursor.bounds.copyFrom(bounds);
            }
            currentIndex++;
        }
        // The rest of the line fits, so the chunk closes at the last point.
        if (!exit) {
            cursor.bounds.copyFrom(bounds);
            cursor.index = maxIndex;
            cursor.open = false;
            cursor.distance = geometry.get(maxIndex).scale;
            return cursor;
        }

        pointIni = geometry.get(currentIndex);
        // dR is the scale difference across the segment that crosses the limit.
        float dR = pointEnd.scale-pointIni.scale;
        float d;
        
        // Look for break
        if (bounds.getWidth() > resolution) {
            // Scale offset along the segment where x reaches the limiting edge: minX+resolution
            // when moving past maxX, else maxX-resolution. Continuing the example with scales 90
            // and 130 on that segment: d = 40*(100-90)/40 = 10.
            d = (float) (dR*(((pointEnd.x > cursor.bounds.maxX) ? cursor.bounds.minX+resolution : cursor.bounds.maxX-resolution) - pointIni.x)/(pointEnd.x-pointIni.x));
            d = (d < dR) ? d : dR;
        } else {
            d = dR;
        }
        // The y limit is checked the same way and the smaller offset wins, so the cut falls where
        // the first limit is crossed.
        if (bounds.getHeight() > resolution) {
            float dd = (float) (dR*(((pointEnd.y > cursor.bounds.maxY) ? cursor.bounds.minY+resolution : cursor.bounds.maxY-resolution) - pointIni.y)/(pointEnd.y-pointIni.y));
            d = (dd < d) ? dd : d;
        }
        // A cut closer than margin to pointIni is moved back onto the previous segment, margin
        // before pointIni, or halfway along that segment if it spans less than 2*margin. Example:
        // margin 5, previous segment span 6, so distance = pointIni.scale - 3.
        if (d < margin) {
            cursor.index = currentIndex-1;
            pointEnd = geometry.get(currentIndex-1);
            float splitMargin = (pointIni.scale-pointEnd.scale);
            cursor.distance = pointIni.scale-((splitMargin > 2*margin) ? margin : splitMargin*0.5f);
        } else {
            cursor.index = currentIndex;
            cursor.distance = pointIni.scale+d;
        }
        // In the exceeded case the chunk always ends open, so the caller interpolates a point at
        // cursor.distance between index and index+1.
        cursor.open = true;
        return cursor;
    }
    
    /**
     * Creates the tile cache for the geometry
     */
    private void buildTiles(
            TextureCache textureCache, 
            PointRun zoomLevel,
            double resolution, 
            float marginScale,
            TileProjector clipper) {
        ArrayList<TrackPoint> geometry = zoomLevel.points;
        TrackPoint current = geometry.get(0);
        ArrayList<TrackPoint> buffer = new ArrayList<TrackPoint>();
        final int max = geometry.size()-1;
        // We leave some room margin to the strip width
        double stripWidth = (textureCache.maxSize2-marginScale)*resolution;
        // stripWidth is the texture side less the margin in pixels, times resolution in world
        // units per pixel. Example: maxSize2 512, marginScale 12, resolution 2 gives 1000 units.
        // margin is the same margin in world units.
        float margin = (float) (marginScale*resolution);
        int idx;
        Cursor2 cursor = new Cursor2();
        // Zoom used to project group bounds to pixel rects; the 0 is never used, since no rects
        // are projected without a projector.
        final int cacheZoomLevel = (clipper != null) ? clipper.getZoom() : 0;
    
        StripGroup currentGroup = new StripGroup(
                textureCache.nextId(),
                textureCache.maxSize2);
    
        // ~ Split the polyline into zoom level tiles/area
        while (cursor.index != max || cursor.open) {
            // Each pass makes one strip from current through the whole points up to cursor.index,
            // plus an interpolated end point when open. The loop stops once the cursor reaches the
            // last point closed, so a one-point run skips it and stores no group.
            idx = cursor.index;
            cursor = findBreak(current.x, current.y, 
                    geometry, cursor.open, cursor.index, 
                    stripWidth, margin, cursor);
            int numInnerPointsToAdd = cursor.index-idx;
            
            buffer.clear();
            buffer.ensureCapacity(1 + numInnerPointsToAdd + (cursor.open ? 1 : 0));
            buffer.add(current);
            
            if (numInnerPointsToAdd > 0) {
                // subList(idx+1, cursor.index+1) adds points idx+1 through cursor.index inclusive.
                buffer.addAll(geometry.subList(idx+1, cursor.index+1));
            }
            
            // The interpolated point ends this strip and becomes the start of the next, so
            // consecutive strips share an end point.
            if (cursor.open) {
                // Insert interpolated point
                current = TrackPoint.interpolate(
                        geometry.get(cursor.index), 
                        geometry.get(cursor.index+1), 
                        cursor.distance);
                buffer.add(current);
            } else {
                // The current next point is on the buffer. Just update the pointer
                current = geometry.get(cursor.index);
            }
            
            // The box from findBreak may not yet hold the interpolated end point. The buffer can
            // be reused on the next pass because Strip.create copies the points into its Path.
            cursor.bounds.include(current.x, current.y);
    
            // Construct the segment hull
            Strip polyline = Strip.create(buffer, cursor.bounds, resolution, textureCache.maxSize2, marginScale);
            
            // addStrip refuses a strip whose orientation differs or that exceeds the remaining
            // capacity. The full group is stored and a fresh one started; a fresh group always
            // accepts its first strip.
            if (!currentGroup.addStrip(polyline)) {
                // Store the current group, create new one and start 'fill' it
                tiles.add(currentGroup);
                if (clipper != null) {
                    this.clipper.insert(currentGroup, clipper.toPixelRect(currentGroup.getBounds(), cacheZoomLevel), zoomLevel.zoom);
                }
                currentGroup = new StripGroup(textureCache.nextId(), textureCache.maxSize2);
                currentGroup.addStrip(polyline);
            }
        }
        
        // Store the tail
        if (currentGroup.getStripCount() > 0) {
            // The last group is stored only if it holds at least one strip.
            tiles.add(currentGroup);
            if (clipper != null) {
                this.clipper.insert(currentGroup, clipper.toPixelRect(currentGroup.getBounds(), cacheZoomLevel), zoomLevel.zoom);
            }
        }
    }

    /**
     * With a quad tree only the groups indexed under rects overlapping clippingRect are returned;
     * without one, every group is.
     */
    public void collectTiles(PixelRect clippingRect, ArrayList<StripGroup> tiledGroups) {
        if (clipper != null) {
            clipper.query(clippingRect, tiledGroups);
        } else if (this.tiles != null) {
            tiledGroups.addAll(this.tiles);
        }
    }
}
