/*
 * Holds the requested view of a map (center, zoom, rotation and view size) and writes it into a
 * MapState, optionally keeping that state inside a set of MapItem regions. Each setter stores the
 * value, raises a pending flag and, unless updates are suspended, calls flushPending to copy
 * pending values into the state, then applyConstraints. suspendUpdates and resumeUpdates nest
 * through a depth counter so several changes reach the state together. In item mode
 * applyConstraints picks the item that covers the view, holds the center or lies nearest, lets it
 * constrain the state and lowers the max zoom for its children. simulate runs the same steps on a
 * copy.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;
import android.util.Pair;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.WebMercator;

import java.util.ArrayList;
import java.util.Iterator;

public class MapCoords {
  private boolean interactive;
  private boolean itemMode;
  private Point center = new Point(0, 0);
  private float viewWidth;
  private float viewHeight;
  private double zoom;
  private float rotation;
  private float halfWidth;
  private float halfHeight;
  private double minZoom;
  private double maxZoom;
  /**
   * Resolution at zoom 0; resolutionAt halves it for each zoom step.
   */
  private double baseResolution = 4.007501668557849E07 / 256;
  /**
   * Target of all flushed values; getCenter, getZoom and getScale read it back, so they return
   * constrained values rather than the requested fields.
   */
  private MapState state;
  /**
   * Snapshot of center, refreshed on each center change while rememberCenter is on.
   */
  private Point savedCenter = new Point(0, 0);

  private boolean rememberCenter = false;
  private boolean itemsSet = false;
  private boolean constrained;
  private boolean zoomLimited = false;
  private boolean unusedFlag = false;

  private boolean updatesEnabled = true;
  /**
   * Pending flags are raised by the queue methods and cleared by flushPending once each value is
   * written to state.
   */
  private boolean viewSizePending;
  private boolean rotationPending;
  private boolean centerPending;
  private boolean zoomPending;
  /**
   * Count of suspendUpdates calls not yet matched by resumeUpdates.
   */
  private int suspendDepth = 0;

  private boolean multipleItems = false;
  /**
   * Filtered list built by setItems, null when no item is left.
   */
  private ArrayList<MapItem> items = null;
  private boolean hasItems = false;
  private MapItem currentItem = null;

  public MapCoords() {
    viewWidth = 0;
    viewHeight = 0;
    halfHeight = 0;
    halfWidth = 0;
    maxZoom = 28;
    minZoom = 0;
    baseResolution = 4.007501668557849E07 / 256;
    setInteractive(false);
    state = new MapState(new Point(0, 0), viewWidth, viewHeight, 0, 256, 0);
  }

  public MapCoords(MapCoords o) {
    // A suspended source is flushed first, so the copy starts from its latest values; this writes
    // into the source's own state.
    if (!o.updatesEnabled) {
      o.flushUpdates();
    }
    center = new Point(o.center.x, o.center.y);
    viewWidth = o.viewWidth;
    zoom = o.zoom;
    itemsSet = false;
    updatesEnabled = true;
    viewHeight = o.viewHeight;
    rotation = o.rotation;
    interactive = o.interactive;
    itemMode = o.itemMode;
    rememberCenter = o.rememberCenter;
    hasItems = o.hasItems;

    if (hasItems) {
      // The list object is shared with the source, not copied.
      items = o.items;
      multipleItems = o.multipleItems;
      currentItem = o.currentItem;
    }

    minZoom = o.minZoom;
    maxZoom = o.maxZoom;
    baseResolution = o.baseResolution;

    state = new MapState(o.state);
  }

  private void setCurrentItem(MapItem item) {
    // Only a different item triggers applyItem; clearAndReapply nulls the field first to force it.
    if (currentItem != item) {
      currentItem = item;
      applyItem(item, state);
    }
  }

  /**
   * Use the constraints of {@code Item} AND the limits of the current map
   * to limit the given {@code target}
   *
   * @param item   Reference {@link MapItem}
   * @param target Target state to change its bounds limits.
   */
  private void applyItem(MapItem item, MapState target) {
    if (isInItemMode()) {
      // Max zoom is the lower of the item's own max zoom and this map's limit.
      double maxZoom = Math.min(item.getZMax(), this.maxZoom);

      // Min zoom is log(baseResolution / r) times WebMercator.invLn2, where r is the smaller of
      // bounds width per view pixel and bounds height per view pixel. Example: bounds 1000 by 500
      // in a 100 by 100 view give ratios 10 and 5, so r is 5.
      double minZoom1 = Math.log(baseResolution / Math.min(currentItem.getBoundsWidth() / viewWidth,
                                                           currentItem.getBoundsHeight() / viewHeight))
                        * WebMercator.invLn2;
      // The cap uses the state's max zoom before the new one is set below.
      double minZoom = minZoom1 > state.getMaxZoom() ? state.getMaxZoom() : minZoom1;

      target.setMaxZoom(maxZoom);
      target.setMinZoom(minZoom);
    } else {
      target.setMaxZoom(this.maxZoom);
      target.setMinZoom(this.minZoom);
    }
    // Re-sends the requested zoom so the state receives it again under its new limits.
    target.setZoom(this.zoom);
  }

  private void queueCenter(Point newCenter) {
    centerPending = true;
    center.x = newCenter.x;
    center.y = newCenter.y;

    if (rememberCenter) {
      savedCenter.x = center.x;
      savedCenter.y = center.y;
    }
    // Outside a suspension the change is written and constrained at once; otherwise it waits for
    // flushUpdates.
    if (updatesEnabled) {
      flushPending();
      applyConstraints(false);
    }
  }

  private void applyConstraints(boolean force) {
    // Outside item mode only a forced call, as from setItems, constrains.
    if (!force && !isInItemMode()) {
      return;
    }
    constrained = false;
    zoomLimited = false;

    // Nothing is selected or moved while the current item still covers the whole view.
    if (!currentItem.coversView(state)) {
      MapItem bestItem = null;
      boolean doConstrain = true;

      if (multipleItems) { //Select Item
        boolean foundByView = false;
        // The first item that covers the view ends the search and needs no constraint; otherwise
        // the first item holding the center is taken, even if a later one would cover the view.
        for (MapItem item : items) {
          if (item.coversView(state)) {
            foundByView = true;
            doConstrain = false;
            bestItem = item;
            break;
          } else if (item.contains(state.getCenter())) {
            bestItem = item;
            break;
          }
        }
        if (!foundByView) {
          if (bestItem == null) {
            //Not contained in any item of items -> Select closest center
            bestItem = items.get(0);
            // Fallback by squared distance between item center and view center; the first item
            // stays chosen if no distance is below the 9E20 start value.
            double minDistSq = 9E20;
            for (MapItem item : items) {
              double distToCenterSq = item.getCenter().squaredDistance(state.getCenter());
              if (distToCenterSq < minDistSq) {
                minDistSq = distToCenterSq;
                bestItem = item;
              }
            }
          }
        }
        setCurrentItem(bestItem);
      }

      //ConstrainCurrent Item
      if (doConstrain) {
        constrained = true;
        // rememberCenter is passed as the tracking flag, so the item keeps the center and only
        // limits the zoom.
        currentItem.constrain(state, rememberCenter, state.isSoftLimits());
      }
    }

    if (currentItem.hasChildren()) {
      // Children lower the max zoom to that of the first child touching the view, never above this
      // map's limit.
      double newMaxZoom = Math.min(currentItem.zoomLimitFor(state), this.maxZoom);
      if (Math.abs(newMaxZoom - state.getMaxZoom()) > 0.0001) {
        // Changes under 0.0001 are ignored; with soft limits the max zoom may only be raised here.
        if (!state.isSoftLimits() || newMaxZoom > state.getMaxZoom()) {
          state.setMaxZoom(newMaxZoom);
          state.flushUpdates();
        }
      }
      // Records whether the requested zoom lies above the new limit.
      zoomLimited = zoom > newMaxZoom;
    }
  }

  private MapItem findBestItem() {
    MapItem bestItem = null;
    for (MapItem item : items) {
      if (item.coversView(state)) {
        bestItem = item;
        break;
      } else if (bestItem == null && item.contains(state.getCenter())) {
        bestItem = item;
      }
    }
    if (bestItem == null) { //Not contained in any item of items -> Select closest center
      double minDistSq = 9E20;
      for (MapItem item : items) {
        double distToCenterSq = item.getCenter().squaredDistance(state.getCenter());
        if (distToCenterSq < minDistSq) {
          minDistSq = distToCenterSq;
          bestItem = item;
        }
      }
    }
    return bestItem;
  }

  private void clearAndReapply() {
    if (isInItemMode()) {
      MapItem currentItem = this.currentItem;
      // The field is nulled so setCurrentItem sees a change and applyItem recomputes the zoom
      // limits.
      this.currentItem = null;
      setCurrentItem(currentItem);
    }
  }

  private void queueViewSize() {
    viewSizePending = true;
    if (updatesEnabled) {
      flushPending();
      applyConstraints(false);
    }
  }

  private void queueZoom() {
    zoomPending = true;
    if (updatesEnabled) {
      flushPending();
      applyConstraints(false);
    }
  }

  private void queueRotation() {
    rotationPending = true;
    if (updatesEnabled) {
      flushPending();
      applyConstraints(false);
    }
  }

  private boolean flushPending() {
    // The result tells flushUpdates whether anything was written.
    boolean pending = centerPending || rotationPending || zoomPending || viewSizePending;
    if (centerPending) {
      state.setCenter(center);
      centerPending = false;
    }
    if (rotationPending) {
      state.setRotation(rotation);
      rotationPending = false;
    }
    if (zoomPending) {
      state.setZoom(zoom);
      zoomPending = false;
    }
    // View size goes last and re-applies the item, since the item min zoom depends on the view
    // width and height.
    if (viewSizePending) {
      state.setViewSize(viewWidth, viewHeight);
      clearAndReapply();
      viewSizePending = false;
    }
    return pending;
  }

  public Point getCenter() {
    return state.getCenter();
  }

  public Point screenToMap(PointF point, Point mapPoint) {
    return state.screenToMap(point, halfWidth, halfHeight, mapPoint);
  }

  public Point offsetByPixels(Point mapPos, float offsetX, float offsetY) {
    // A new point offset from mapPos; mapPos, which may be the live center, stays unchanged.
    return state.offsetByPixels2(mapPos, offsetX, offsetY);
  }

  public void setZoom(double zoom) {
    // Compared before clamping, so repeating a value does nothing.
    if (this.zoom != zoom) {
      // Hard limits clamp to this map's limits, for example 30 becomes 28 with the default max;
      // soft limits pass the value through.
      if (!state.isSoftLimits()) {
        if (zoom < minZoom) {
          zoom = minZoom;
        } else if (zoom > maxZoom) {
          zoom = maxZoom;
        }
      }
      this.zoom = zoom;
      queueZoom();
    }
  }

  public void setRotation(float rotation) {
    this.rotation = rotation;
    queueRotation();
  }

  public void setViewSize(float width, float height) {
    // Halves are kept for screenToMap, which measures from the view center.
    if (this.viewHeight != height || this.viewWidth != width) {
      this.viewHeight = height;
      this.viewWidth = width;
      this.halfWidth = width * 0.5f;
      this.halfHeight = height * 0.5f;
      queueViewSize();
    }
  }

  /**
   * Move center to new position specified by given Point{@code newCenter}
   * and constrains the map state to be inside the map items
   */
  public void setCenter(Point newCenter) {
    // Compared with the state center, which may differ from the stored center after a constraint.
    if (!newCenter.equals(state.getCenter())) {
      queueCenter(newCenter);
    }
  }

  /**
   * Set the whole list of map items for this map. Sets the item that covers the view or
   * contains the center, otherwise, sets to the closest item.
   */
  public void setItems(ArrayList<MapItem> items) {
    itemsSet = true;
    hasItems = items != null && items.size() > 0;
    if (hasItems) {
      this.items = new ArrayList<>(items.size());
      for (MapItem item : items) {
        // Only items whose zoom range meets this map's limits are kept; with limits 0 to 28 an
        // item spanning 30 to 32 is dropped.
        if (!(maxZoom < item.getMinZoom() || minZoom > item.getMaxZoom())) { //Intersects current zoom limits
          this.items.add(item);
        }
      }
      // Children are collected over the kept list; this can hide items another item covers, and
      // those are removed next.
      for (MapItem item : this.items) {
        item.collectChildren(this.items); //Collect the children of each item
      }
      Iterator<MapItem> it = this.items.iterator();
      while (it.hasNext()) {
        MapItem item = it.next();
        if (item.isHidden()) {
          it.remove();
        }
      }
      // multipleItems and hasItems are worked out after hiding, so they count only visible items.
      this.multipleItems = this.items.size() > 1;
      hasItems = !this.items.isEmpty();
      if (!hasItems) {
        this.items = null;
        return;
      }
      if (currentItem == null) {
        setInteractive(interactive); //Set as proper initial mode
      }
      // A single item is used directly, several go through findBestItem.
      setCurrentItem(multipleItems ? findBestItem() : this.items.get(0));
      // Forced so the state is constrained to the new items even outside item mode.
      applyConstraints(true);
    } else {
      this.items = null;
      this.multipleItems = false;
    }
  }

  public void setRememberCenter(boolean rememberCenter) {
    this.rememberCenter = rememberCenter;
    // Saving starts from the current stored center.
    if (this.rememberCenter) {
      savedCenter.x = center.x;
      savedCenter.y = center.y;
    }
  }

  public boolean isInsideInflated(Point mapPoint, double meters) {
    // The state's bounds grown by the given amount, tested against the point.
    BoundingBox inflatedBox = state.getBounds().inflate(meters);
    return inflatedBox.contains(mapPoint);
  }

  /**
   * Computes the center and zoom that the current constraints give for the given
   * center and zoom, without changing this map
   */
  public Pair<Point, Double> simulate(Point initialMapPos, double initialZoom) {
    // The copy flushes this map first if updates are suspended, and shares its items list.
    MapCoords simCoords = new MapCoords(this);
    // Widens the copy's state limits to 0 to 28 without changing its minZoom or maxZoom fields.
    simCoords.resetZoomLimits();
    // Center and zoom are set with state updates held so they land together.
    simCoords.state.disableUpdates();
    //Apply simulation
    simCoords.state.setCenter(initialMapPos);
    simCoords.state.setZoom(initialZoom);
    simCoords.state.enableUpdates();
    // Constraints run only in item mode; otherwise no item adjusts the result.
    if (simCoords.isInItemMode()) {
      simCoords.applyConstraints(false);
    }
    return new Pair<>(simCoords.getCenter(), simCoords.getZoom());
  }

  public void setResolution(double resolution) {
    if (resolution != state.getScale()) {
      // Compared with the state's scale; the new zoom still passes the clamping in setZoom.
      setZoom(Math.log(baseResolution / resolution) * WebMercator.invLn2);
    }
  }

  public void offsetCenterByPixels(float offsetX, float offsetY) {
    // Goes through queueCenter directly, skipping the equality check in setCenter.
    queueCenter(state.pixelOffsetToMap(offsetX, offsetY));
  }

  /**
   * Set the MapView interactivity mode. If true
   * constraints the view into the given items
   */
  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
    // Item mode needs a current item as well as the interactive flag.
    this.itemMode = (currentItem != null && interactive);
    clearAndReapply();
  }

  public boolean isRememberCenter() {
    return rememberCenter;
  }

  /**
   * Check if the {@code point} is inside any map item or inside the current item
   * if there is only one item. True if there is no Items
   *
   * @param point Point to check visibility
   * @return True if the point can be seen in the map
   */
  public boolean isPointVisible(Point point) {
    if (hasItems) {
      // The current item is tried first; the others are searched only when several exist.
      if (currentItem.contains(point)) {
        return true;
      } else {
        if (multipleItems) {
          for (MapItem item : items) {
            if (item == currentItem) continue;
            if (item.contains(point)) {
              return true;
            }
          }
        }
      }
    } else {
      return true;
    }
    return false;
  }

  public float getRotation() {
    return rotation;
  }

  public void setMinZoomLimit(double minZoom) {
    this.minZoom = minZoom;
    // The state's min zoom is only raised: with a state min of 2, a limit of 1 leaves it at 2.
    if (state.getMinZoom() < this.minZoom)
      state.setMinZoom(this.minZoom);
  }

  public double getZoom() {
    return state.getZoom();
  }

  public void setMaxZoomLimit(double maxZoom) {
    this.maxZoom = maxZoom;
    // Likewise the state's max zoom is only lowered to the new limit.
    if (state.getMaxZoom() > this.maxZoom)
      state.setMaxZoom(this.maxZoom);
  }

  public double getScale() {
    return state.getScale();
  }

  public double resolutionAt(double zoom) {
    // Example: zoom 3 gives baseResolution / 8.
    return baseResolution / Math.pow(2, zoom);
  }

  public boolean isInItemMode() {
    // applyItem divides item bounds by viewWidth, so item mode starts only once a width is set.
    return itemMode && viewWidth > 0;
  }

  public double getMinZoomLimit() {
    return minZoom;
  }

  public double getMaxZoomLimit() {
    return maxZoom;
  }

  public void suspendUpdates() {
    updatesEnabled = false;
    // Only the outermost call clears the flags and holds state updates; values set before it were
    // already written, since updates were on.
    if (suspendDepth == 0) {
      viewSizePending = rotationPending = centerPending = zoomPending = false;
      state.disableUpdates();
    }
    suspendDepth++;
  }

  public void flushUpdates() {
    // The state flush and the constraint run only when a value was pending.
    if (flushPending()) {
      state.flushUpdates();
      if (isInItemMode()) {
        applyConstraints(false);
      }
    }
  }

  public void resumeUpdates() {
    flushUpdates();
    // Every resume flushes, nested ones too; only the call that brings the depth back to zero
    // re-enables updates.
    if (--suspendDepth == 0) {
      state.enableUpdates();
      updatesEnabled = true;
    }
  }

  public MapState getState() {
    return state;
  }

  public void resetZoomLimits() {
    // Only the state's limits change; minZoom and maxZoom keep their values.
    state.setMaxZoom(28.0);
    state.setMinZoom(0.0);
  }
}
