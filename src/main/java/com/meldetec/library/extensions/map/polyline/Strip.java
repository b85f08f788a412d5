/*
 * A piece of polyline placed in a texture. create sizes a pixel rect from the world bounds and
 * resolution and builds a Path in pixels relative to the bounds center. StripGroup places the rect
 * with setPosition. render redraws only when the strip is dirty or the rounded stroke width has
 * changed, and reports whether it drew. updateVisibility caches the viewport test for isVisible.
 */
package com.meldetec.library.extensions.map.polyline;

import android.graphics.Path;
import android.graphics.Rect;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;

import java.util.ArrayList;
import java.util.Iterator;

public class Strip {

  /**
	 * In pixels the rectangular area that the shape occupies in the texture
	 */
	private Rect rect;
  private BoundingBox bounds;
  private Path path;
  private Point origin;
  private boolean visible; 
  private boolean dirty;
  private int lastScale;
  private int orientation; // 0->Horizontal, 1->Vertical

  private Strip(BoundingBox bounds) {
  	this.bounds = new BoundingBox(bounds);
  	this.origin = bounds.center();
  	this.lastScale = -1;
  	this.visible = false;
  	// A strip wider than tall is horizontal (0); a square one counts as vertical.
  	this.orientation = (this.bounds.getWidth() > this.bounds.getHeight()) ? 0 : 1;
  	this.dirty = true;
  }
  
  
	public static Strip create(ArrayList<TrackPoint> points, BoundingBox bounds, double resolution, int width, float margin) {
    
		Strip strip = new Strip(bounds);
    // inverse converts world units to pixels.
    double inverse = 1.0/resolution;
    
    // Create the rect, 4 pixels larger across the strip
    if (strip.orientation == 0) {
      // Along the strip the size is extent*inverse+margin; across it, 4 more pixels; both are
      // capped at width. Example: bounds 1000 by 200, resolution 2, margin 12, width 512 gives a
      // horizontal rect 512 wide and 4+112=116 high.
      strip.rect = new Rect(0, 0, 
              Math.min(width, (int) Math.ceil(strip.bounds.getWidth()*inverse+margin)),
              Math.min(width, 4+(int) Math.ceil(strip.bounds.getHeight()*inverse+margin)));
    } else {
      strip.rect = new Rect(0, 0, 
              Math.min(width, 4+(int) Math.ceil(strip.bounds.getWidth()*inverse+margin)),
              Math.min(width, (int) Math.ceil(strip.bounds.getHeight()*inverse+margin)));
    }
    
    // Draw the path
    strip.path = new Path();
    // A single point leaves the path empty.
    if (points.size() > 1) {
    	Iterator<TrackPoint> it = points.listIterator();
      TrackPoint currentPoint = it.next();
      // y is taken from the origin minus the point, so larger world y maps to smaller canvas y.
      strip.path.moveTo(
              (float)(inverse*(currentPoint.x-strip.origin.x)),
              (float)(inverse*(strip.origin.y-currentPoint.y)));
      while (it.hasNext())  {
        currentPoint = it.next();
        strip.path.lineTo(
                (float)(inverse*(currentPoint.x-strip.origin.x)),
                (float)(inverse*(strip.origin.y-currentPoint.y)));
      }
    }
    return strip;
  }
  
  public int getOrientation() {
    return this.orientation;
  }
  
  public boolean updateVisibility(BoundingBox viewport) {
    this.visible = this.bounds.intersects(viewport);
    return this.visible;
  }
  
  public boolean render(PathRenderer renderer) {
  	int width = Math.round(renderer.getStrokeWidth());
  	// Widths are compared rounded: 2.6 and 3.4 both give 3, so no redraw.
  	if (dirty || (this.lastScale != width)) {
  		this.lastScale = width;
  		// Only this strip's rect is cleared, so other strips sharing the bitmap keep their pixels.
  		renderer.clearRect(this.rect);
  		// Path coordinates are relative to the bounds center, so translating to the rect center
  		// centers the line in its rect.
  		renderer.drawPath(this.path, this.rect.exactCenterX(), this.rect.exactCenterY());
  		this.dirty = false;
  		return true;
  	} else {
  		return false;
  	}
  }
  
  public void setPosition(int x, int y) {
  	this.rect.offsetTo(x, y);
  }
  
	public BoundingBox getBounds() {
		return bounds;
	}

  public Point getOrigin() {
    return this.origin;
  }

  
  /**
   * Returns the visibility state (computed with updateVisibility call)
   * @return True if the strip is visible 
   */
	public boolean isVisible() {
		return visible;
	}

  public Rect getRect() {
  	return this.rect;
  }
  
  /**
   * The across-strip size, which the group adds to its used length as strips are stacked.
   */
  public int getSpan() {
  	return (this.orientation == 0) ? this.rect.height() : this.rect.width();
  }
  
  public void markDirty() {
  	this.dirty = true;
  }
}
