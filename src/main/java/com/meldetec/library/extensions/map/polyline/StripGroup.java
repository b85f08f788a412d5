package com.meldetec.library.extensions.map.polyline;

import com.meldetec.library.extensions.geo.BoundingBox;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

/**
 * Represents a given chunk corresponding to a tile, and contained in a given area of the world
 */
public class StripGroup {
  /**
   * Strips share one orientation and are packed along usedLength. state is the texture handle,
   * with 0 meaning none.
   */
  private int id;
  private BoundingBox bounds;
  private int capacity;
  private ArrayList<Strip> strips;
  private int usedLength;
  private boolean singleStrip;
  private boolean visibleFlag;
  private int orientation;
  private int state;

	public StripGroup(int id, int capacity) {
		this.id = id;
		this.bounds = new BoundingBox();
    this.capacity = capacity;
    this.strips = new ArrayList<Strip>();
    this.visibleFlag = false;
    this.usedLength = 0;
    this.singleStrip = false;
    this.state = 0;
  }

	public int getId() {
		return this.id;
	}
	
	public void setState(int state) {
		// A new handle marks every strip dirty, so the next draw re-renders them all into the
		// buffer.
		if (this.state != state)  {
			this.state = state;
			// Mark the strips dirty for repaint 
			for (Strip s : this.strips) {
				s.markDirty();
			}
		}
	}
	
  /**
   * Renders the strips and reloads the texture if any strip changed.
   * @param renderer
   * @param map
   */
  public void draw(PathRenderer renderer, MapRenderer map) {
  	// All strips render into the renderer's single buffer, and the texture is reloaded only if one
  	// of them redrew.
  	boolean changed = false;
    for (Strip strip : this.strips) {
    	if (strip.render(renderer)) changed = true;
    }
    if (changed) {
    	this.setState(renderer.loadTexture(this.state, map));
    }
  }
  
	public boolean intersects(BoundingBox boundingBox) {
    if (this.singleStrip) {
      this.visibleFlag = this.strips.get(0).updateVisibility(boundingBox);
    } else {
      this.visibleFlag = false;
      // There is no early exit, so every strip's visibility is refreshed. An empty group reports
      // false.
      for (Strip frag : this.strips) {
        if (frag.updateVisibility(boundingBox)) {
          this.visibleFlag = true;
        }
      }
    }
    return this.visibleFlag;
  }
  
  /**
   * Adds a strip if it has the group's orientation and fits in the remaining capacity
   * @param strip
   * @return False if the strip was not added
   */
  public boolean addStrip(Strip strip) {
    // The first strip is always accepted and sets the orientation. Example: capacity 512, used 400
    // and span 124 means the strip is rejected.
    int stripSpan = strip.getSpan();

    // Check space and bounds
    if (this.strips.size() == 0) {
      this.bounds.copyFrom(strip.getBounds());
      this.orientation = strip.getOrientation();
      this.singleStrip = true;
    } else {
      if ((strip.getOrientation() != this.orientation) || (this.capacity < this.usedLength+stripSpan)) {
        return false;
      } 
      this.bounds.union(strip.getBounds());
      this.singleStrip = false;
    }
    
    // Set the position and length
    if (this.orientation == 0) {
    	// Horizontal strips stack downward and vertical ones stack rightward, each starting at
    	// usedLength.
    	strip.setPosition(0, this.usedLength);
    } else {
    	strip.setPosition(this.usedLength, 0);
    }
    this.usedLength += stripSpan;
    
    // Add the strip
    this.strips.add(strip);
    return true;
  }
  

	public int getState() {
		return state;
	}

	public BoundingBox getBounds() {
		return bounds;
	}
	
	public int getStripCount() {
		return strips.size();
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	public ArrayList<Strip> getStrips() {
		return strips;
	}
	
  @Override
  public boolean equals(Object another) {
  	// Identity is the id alone, matching hashCode, so equal ids collide in sets and maps.
  	return (this == another) || ((another instanceof StripGroup) && (this.id == ((StripGroup)another).id));
  }
  
  @Override
  public int hashCode() {
  	return this.id;
  }
}
