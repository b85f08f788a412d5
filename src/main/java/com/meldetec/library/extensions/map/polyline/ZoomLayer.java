/*
 * Renders one polyline across zoom levels. It keeps the points' bounds and a TileProjector over
 * them, builds one PolylineTiler per integer zoom from the point runs, and draws the groups
 * visible in the map's view. Width, opacity and size come from a single level spec, or from
 * several sorted by zoom between which setZoom interpolates exponentially. setLevelSpec should
 * come before buildLevels, because the largest size sets the margin the strips are built with.
 * draw uses the levels buildLevels creates, and it reuses its tile query until the view leaves the
 * area last queried.
 */
package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.PixelRect;
import com.meldetec.library.extensions.geo.TileProjector;
import com.meldetec.library.extensions.geo.WebMercator;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public class ZoomLayer {
    /**
     * Parsed from "width|zoom|size|opacity"; later fields are optional, with size and opacity
     * defaulting to width and zoom to 0. Example: "4|12" gives width 4, zoom 12, size 4, opacity
     * 4.
     */
    private static class LevelSpec implements Comparable {
        private float zoom;
        private float width; 
        private float opacity;
        private float size;
        public LevelSpec() {
            zoom = 0;
            width = 6;
            opacity = 6;
            size = 10;
        }
        public LevelSpec(String spec) {
            parse(spec);
        }
        public void copyFrom(LevelSpec another) {
            this.width = another.width;
            this.opacity = another.opacity;
            this.size = another.size;
            this.zoom = another.zoom;
        }
        public void parse(String spec) {
            String parts[] = spec.split("\\|");
            this.width = Float.parseFloat(parts[0]);
            this.zoom = parts.length > 1 ? Float.parseFloat(parts[1]) : 0.0f;
            this.size = parts.length > 2 ? Float.parseFloat(parts[2]) : width;
            this.opacity = parts.length > 3 ? Float.parseFloat(parts[3]) : width;
        }
        public int compareZoom(LevelSpec another) {
            if (this.zoom < another.zoom) {
                return -1;
            } else if (this.zoom > another.zoom) {
                return 1;
            } else {
                return 0;
            }
        }
        @Override
        public int compareTo(Object another) {
            return compareZoom((LevelSpec)another);
        }
    }

    @SuppressWarnings("unused")
    private int color;
    private int shadowColor;
    private int tint;
    
    /**
     * Indexed by zoom minus firstLevel.
     */
    private ArrayList<PolylineTiler> levels; // Each level corresponds to a zoom level
    private ArrayList<TrackPoint> points;
    private ArrayList<PointRun> pointRuns;
    private int baseLevel;
  
    private BoundingBox viewport;
    private BoundingBox visibleBounds;
    private TileProjector clipper;
    private ArrayDeque<StripGroup> pending;

    // Whether the layer is suspended
    private boolean suspended = false;

    private ArrayList<StripGroup> visibleTiles;
    
    // Level specs and cached coefficients (used when there are multiple level specs)
    private ArrayList<LevelSpec> levelSpecs = null;
    /**
     * Current values: the single spec itself, or values interpolated by setZoom.
     */
    private LevelSpec state; // State values
    private double expScale;
    private double deltaWidth;
    private double deltaOpacity;
    private double deltaSize;
    private int levelIndex;
    /**
     * Twice the largest size, used as the line margin in buildLevels.
     */
    private float scale;
    private int firstLevel;
    
    public ZoomLayer(ArrayList<TrackPoint> points, ArrayList<PointRun> pointRuns) {
        this.viewport = new BoundingBox();
        this.visibleBounds = new BoundingBox();
        this.pending = new ArrayDeque<StripGroup>();
        this.visibleTiles = new ArrayList<StripGroup>();
        this.state = new LevelSpec();
        // An empty list is treated as null, so initBounds leaves the viewport at its default.
        this.points = (points != null) && (points.size() > 0) ? points : null;
        this.pointRuns = pointRuns;
        // baseLevel is the zoom of the first run.
        this.baseLevel = (pointRuns != null && pointRuns.size() > 0) ? pointRuns.get(0).zoom : 0;
        initBounds();
        updateScale();
    }

   
    private void computeCoefficients(LevelSpec zLevel0, LevelSpec zLevel1) {
        // expScale normalizes the factor (2^(zoom-z0)-1)/expScale so that it runs from 0 at z0 to
        // 1 at z1.
        this.expScale = Math.pow(2.0, zLevel1.zoom-zLevel0.zoom)-1.0;
        this.deltaWidth = zLevel1.width-zLevel0.width;
        this.deltaOpacity = zLevel1.opacity-zLevel0.opacity;
        this.deltaSize = zLevel1.size-zLevel0.size;
    }
    
    /**
     * Zooms are clamped to the first and last levels. Example: firstLevel 10 and 5 levels; zoom 8
     * gives index 0, zoom 12 index 2, zoom 20 index 4.
     */
    private PolylineTiler levelAt(int zoom) {
        if (zoom < firstLevel) {
            return levels.get(0);
        }
        return (zoom-firstLevel < levels.size()) ? 
                levels.get(zoom-firstLevel) : levels.get(levels.size()-1);
    }
    
    /**
     * Updates the maximum possible size. Twice this value is used as the line
     * margin when building the levels
     */
    private void updateScale() {
        float s;
        if (this.levelSpecs == null) {
            s = this.state.size;
        } else {
            this.scale = 0;
            for (LevelSpec lspec : this.levelSpecs) {
                if (lspec.size > this.scale) {
                    this.scale = lspec.size;
                }
            }
            s = this.scale;
        }
        this.scale = 2*s; 
    }
 
    private void initBounds() {
        // The box is seeded from the first point so that include grows it from a real point.
        if ((this.points != null) && (this.points.size() > 0)) {
            this.viewport.minX = this.points.get(0).getX();
            this.viewport.minY = this.points.get(0).getY();
            this.viewport.maxX = this.viewport.minX;
            this.viewport.maxY = this.viewport.minY;
            
            for (TrackPoint p : this.points) {
                this.viewport.include(p.x, p.y);
            }
        }
        // The projector is built even when there are no points.
        this.clipper = new TileProjector(this.viewport);
    }

    /**
     * Moves levelIndex so that specs levelIndex and levelIndex+1 bracket zoom. Coefficients are
     * recomputed only when the index moved and a next spec exists. Example: zooms 5, 10, 15 with
     * index 0 and zoom 12 step to index 1 and use the pair 10 and 15.
     */
    private void seekLevel(double zoom) {
        if (this.levelIndex > 0 && this.levelSpecs.get(levelIndex).zoom >= zoom) {
            do {
                this.levelIndex--;
            } while (this.levelIndex > 0 && this.levelSpecs.get(levelIndex).zoom > zoom);
        } else if ((this.levelIndex < this.levelSpecs.size()-1) && 
                (this.levelSpecs.get(this.levelIndex+1).zoom < zoom)) {
            while ((this.levelIndex < this.levelSpecs.size()-1) &&
                    (this.levelSpecs.get(this.levelIndex+1).zoom < zoom)) {
                this.levelIndex++;
            }
            if (this.levelIndex >= this.levelSpecs.size()-1) {
                return;
            }
        } else {
            return;
        }
        this.computeCoefficients(
                this.levelSpecs.get(this.levelIndex), 
                this.levelSpecs.get(this.levelIndex+1));
    }
    
    public float getWidth() {
        return this.state.width;
    }
    
    public void setZoom(double zoom) {
        if (this.levelSpecs != null) {
            seekLevel(zoom);
            // Interpolates only inside a bracket; at the last spec, or at or below the first
            // spec's zoom, that spec's values are copied. Example: zooms 10 and 15, widths 2 and
            // 33, so expScale is 31; at zoom 12, 2+31*3/31 gives width 5.
            if ((this.levelIndex != this.levelSpecs.size()-1) && (!((this.levelIndex == 0) && (this.levelSpecs.get(0).zoom >= zoom)))) {
                this.state.width = this.levelSpecs.get(this.levelIndex).width + 
                        (float)(this.deltaWidth*((Math.pow(2.0, zoom-this.levelSpecs.get(this.levelIndex).zoom)-1.0)/this.expScale));
                this.state.opacity = this.levelSpecs.get(this.levelIndex).opacity + 
                        (float)(this.deltaOpacity*((Math.pow(2.0, zoom-this.levelSpecs.get(this.levelIndex).zoom)-1.0)/this.expScale));
                this.state.size = this.levelSpecs.get(this.levelIndex).size + 
                        (float)(this.deltaSize*((Math.pow(2.0, zoom-this.levelSpecs.get(this.levelIndex).zoom)-1.0)/this.expScale));
            } else {
                this.state.copyFrom(this.levelSpecs.get(this.levelIndex));
            }
        }
    }
    
    /**
     * Keeps the low 24 bits. color is made opaque, and shadowColor gets alpha 0xc0; shadowColor is
     * the stroke color draw uses.
     */
    public void setColor(int logogram) {
        int rgb = logogram & 0xffffff;
        this.color = 0xff000000 | rgb;
        this.tint = 0xffffffff;
        this.shadowColor = rgb | 0xc0000000;
    }
    
    public void setSuspended(boolean flag) {
        this.suspended = flag;
    }
    
    /**
     * Also changes the layer's current state as a side effect.
     */
    public float getWidthAt(double zoom) {
        setZoom(zoom);
        return getWidth();
    }
    
    public void setLevelSpec(String spec) {
        if ((spec != null) && (spec.length() > 0)) {
            // Specs are separated by ';'. A single spec replaces the state and drops the list;
            // several are sorted by zoom, with the index reset and coefficients set for the first
            // pair. A null or empty spec drops the list and leaves the state as it is.
            String[] specs = spec.split(";");
            if (specs.length == 1) {
                // One segment
                this.state.parse(specs[0]);
                this.levelSpecs = null;
            } else {
                if (this.levelSpecs == null) {
                    this.levelSpecs = new ArrayList<LevelSpec>(specs.length);
                }
                this.levelSpecs.clear();
                this.levelSpecs.ensureCapacity(specs.length);
                for (String item : specs) {
                    this.levelSpecs.add(new LevelSpec(item));
                }
                Collections.sort(this.levelSpecs);
                this.levelIndex = 0;
                this.computeCoefficients(this.levelSpecs.get(0), this.levelSpecs.get(1));
            }
        } else {
            this.levelSpecs = null;
        }
        // Recomputed so that the margin follows the new sizes.
        updateScale();
    }

    public void buildLevels(TextureCache cache, float maxResolution, float minResolution, float lineWidthFactor) {
        if (pointRuns == null) {
            throw new NullPointerException("levels == null");
        } 
        // The first level is never below the zoom of the base run.
        firstLevel = Math.max((int)Math.floor(maxResolution), baseLevel); 
        
        // Levels run from firstLevel up to the ceiling of minResolution plus the lineWidthFactor
        // term, inclusive.
        int levelCount = (int)Math.ceil(minResolution+Math.log(lineWidthFactor)*WebMercator.invLn2) - firstLevel + 1;
        levels = new ArrayList<PolylineTiler>(levelCount);
        // Starts at the run matching firstLevel, clamped to the last run; it advances one run per
        // level and then stays on the last.
        int lidx = Math.min(firstLevel-baseLevel, pointRuns.size()-1);

        for (int i=0; i<levelCount; i++) {
            // The resolution halves with each level: the constant times lineWidthFactor over
            // 2^(firstLevel+i).
            double scale = 156543.03392804097 * lineWidthFactor / Math.pow(2, firstLevel+i);
            levels.add(new PolylineTiler(cache, pointRuns.get(lidx), scale, this.scale*lineWidthFactor, clipper));
            if (lidx < pointRuns.size()-1) {
                lidx++;
            }
        }
    }
    
    public void draw(
            MapRenderer map,
            TextureCache cache, 
            PathRenderer renderer, 
            int zoomLevel, boolean forceLoad) {

        // A suspended layer draws nothing.
        if (suspended) {
            return;
        }

        // Fast check if the layer is visible at the current viewport
        if (!viewport.intersects(map.getProjectionSettings())) {
            return;
        }

        // Calculate the visible bounds and the tiles from the current polyline
        // We cache that results since they're the same for most of the cases
        final BoundingBox b = map.getProjectionSettings();
        // The tile list is re-queried only when forced, or when the view has left the area cached
        // last time.
        if (forceLoad || !visibleBounds.containsBox(b)) {
            // Get the tiles clipped to the visible view
            PixelRect clipperBounds = clipper.toPixelRect(b, zoomLevel);
            clipperBounds.expandToInclude(0.0, 0.0);
            // visibleBounds becomes the area just queried, so later frames inside it reuse
            // visibleTiles.
            clipper.toMercator(clipperBounds, visibleBounds);
            visibleTiles.clear();
            levelAt(zoomLevel).collectTiles(clipperBounds, visibleTiles);
        } 
        
        // Collect the visible tiles, the ones not cached first
        int primes = 0; // Count of the tiles not in the cache
        // Uncached groups are pushed to the front and cached ones appended, so the first primes
        // entries are the uncached ones. Example: A cached, B and C not, gives order C, B, A with
        // primes 2.
        pending.clear();
        for (StripGroup g : visibleTiles) {
            if (g.intersects(b)) {
                if (cache.get2(g.getId()) != null) {
                    pending.add(g);
                } else {
                    primes++;
                    pending.push(g);
                }
            }
        }
        
        // Draw into framebuffer the currently pending items
        int idx = 0;
        if (pending.size() > 0) {
            // res is the ratio of the zoomLevel resolution to the map's current resolution; the
            // stroke width is divided by it.
            float res = (float) (map.zoomToResolution(zoomLevel)/map.getResolution());
            renderer.setColor(shadowColor);
            renderer.setStrokeWidth((this.getWidthAt(map.getMinZoom())/res));
            renderer.setHaloEnabled(false);

            for (StripGroup g : pending) {
                if (idx < primes) {
                    // Putting a group may evict others, whose textures entryRemoved then queues
                    // for deletion.
                    cache.put(g.getId(), g);
                }
                // Repaints any dirty strips and reloads the group's texture if any strip changed.
                g.draw(renderer, map);
                map.drawTiles(g, res);
                idx++;
            }

        }
    }
}
