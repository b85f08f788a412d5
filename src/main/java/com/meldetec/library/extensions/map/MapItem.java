package com.meldetec.library.extensions.map;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.PixelRect;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRect;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A MapItem is a region of the map which limits the map movement.
 * <p>
 * It is defined by its bounds, an extra radius around them and, optionally, four corners
 * forming a rotated rectangle.
 * </p>
 */
public class MapItem implements Comparable {
  /**
   * Extent read from the xmin/ymin/xmax/ymax attributes. Tile rects below are built from this box,
   * not from expandedBounds.
   */
  private final BoundingBox bounds;
  /**
   * Starts as a copy of bounds. For axis-aligned items it is bounds grown by the radius. For
   * rotated items it is replaced by the corners' extent in the rotated frame, which is the frame
   * constrain() compares against.
   */
  private final BoundingBox expandedBounds;
  private final float radius;
  private final ArrayList<TileRect> tileRects;
  private final boolean clip;
  private final int minZoom;
  private final int maxZoom;
  private final double zMin;
  private ArrayList<MapItem> children;
  private boolean hidden = false;
  /**
   * Array of 4 Points (could be null)
   * <li>0: TOP LEFT</li>
   * <li>1: TOP RIGHT</li>
   * <li>2: BOTTOM RIGHT</li>
   * <li>3: BOTTOM LEFT</li>
   */
  private Point[] corners = null;
  private double cos;
  private double sin;
  private double zMax;

  /**
   * Reads one "area" element. Missing attributes default to 0, except zmax, which defaults to 28.
   * Example: zmin 3.5 and zmax 10.2 give minZoom 3 and maxZoom 11, so 9 tile rects, one per zoom
   * level, inclusive.
   */
  private MapItem(XmlPullParser parser, XmlAttributeReader reader, float densityScale)
      throws IOException, XmlPullParserException {
    bounds =
        new BoundingBox(reader.getDouble("xmin", 0), reader.getDouble("ymin", 0), reader.getDouble("xmax", 0),
                        reader.getDouble("ymax", 0));
    expandedBounds = new BoundingBox(bounds);
    // The "radio" attribute is in pixels and is scaled by density here.
    radius = reader.getFloat("radio", 0) * densityScale;

    zMin = reader.getDouble("zmin", 0);
    minZoom = (int) Math.floor(zMin);
    zMax = reader.getDouble("zmax", 28);
    maxZoom = (int) Math.ceil(zMax);
    tileRects = new ArrayList<>(maxZoom - minZoom + 1);
    clip = reader.getBoolean("clip", false);

    if (reader.findElement("rect", true)) {
      corners = new Point[4];
      // Corners are read in TL, TR, BL, BR order but stored by index as the field doc lists (BR at
      // 2, BL at 3). rotateBox and isInside rely on that index order.
      corners[0] = new Point(reader.getDouble("xtl", 0), reader.getDouble("ytl", 0));
      //TOP LEFT
      corners[1] = new Point(reader.getDouble("xtr", 0), reader.getDouble("ytr", 0));
      //TOP RIGHT
      corners[3] = new Point(reader.getDouble("xbl", 0), reader.getDouble("ybl", 0));
      //BOTTOM LEFT
      corners[2] = new Point(reader.getDouble("xbr", 0), reader.getDouble("ybr", 0));
      //BOTTOM RIGHT
      reader.skip();
      // skip() leaves the parser on </rect>; this walks on to the area's own end tag, as parse()
      // needs.
      while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          reader.skip();
        }
      }
    }

    // This order is required. computeBounds must fill expandedBounds before computeRotation may
    // overwrite it, and rotateBox needs cos and sin already set.
    computeBounds();
    computeRotation();
    computeTiles();
  }

  /**
   * A map point in the frame of the rotated corners, where expandedBounds of a rotated item lies.
   */
  private Point toItemFrame(Point p) {
    return new Point(p.x * cos - p.y * sin, p.x * sin + p.y * cos);
  }

  /**
   * Sets the given box to the axis aligned bounds of the 4 rotated corners
   */
  private BoundingBox rotateBox(BoundingBox box) {
    // Rotates each corner by the item angle: x' = x·cos − y·sin, y' = x·sin + y·cos. The box's
    // previous extent is not used.
    Point[] rotatedCorners = new Point[4];
    for (int idx = 0; idx < 4; idx++) {
      rotatedCorners[idx] = new Point(corners[idx].x * cos - corners[idx].y * sin,
                                      corners[idx].x * sin + corners[idx].y * cos);
    }
    box.setFromPoints(rotatedCorners);
    return box;
  }

  /**
   * Returns null both on a parse or IO error (which is logged) and when the document holds no
   * "area" element.
   */
  public static ArrayList<MapItem> parse(String file, float densityScale) {
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(file));
      return parse(parser, densityScale);
    } catch (XmlPullParserException e) {
      Log.e("MapView Area", "error parsing areas " + e.getMessage());
    } catch (IOException e) {
      Log.e("MapView Area", "error parsing areas " + e.getMessage());
    }
    return null;
  }

  /**
   * Loops over the children of the root element until the first END_TAG. Every branch must leave
   * the parser on the end tag of the element it handled; otherwise that end tag would stop the
   * loop early.
   */
  private static ArrayList<MapItem> parse(XmlPullParser parser, float densityScale)
      throws IOException, XmlPullParserException {
    XmlAttributeReader reader = new XmlAttributeReader(parser);
    ArrayList<MapItem> items = new ArrayList<>();
    parser.nextTag();
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      if (parser.getName().equals("area")) {
        items.add(new MapItem(parser, reader, densityScale));
      } else {
        reader.skip();
      }
    }
    return items.size() > 0 ? items : null;
  }

  private boolean isAxisAligned() {
    return corners == null;
  }

  /**
   * Computes {@link #expandedBounds} by adding the radius to {@link #bounds}
   */
  private void computeBounds() {
    //Now adds the radius to the bounds (and convert it to mercator coordinates)
    double fakeRadiusMerc = radius * 4.007501668557849E07 / Math.pow(2.0, zMin + 8);
    expandedBounds.minX = bounds.minX - fakeRadiusMerc;
    expandedBounds.maxX = bounds.maxX + fakeRadiusMerc;
    expandedBounds.minY = bounds.minY - fakeRadiusMerc;
    expandedBounds.maxY = bounds.maxY + fakeRadiusMerc;
  }

  /**
   * Compute the Sin and Cos of the rotation of the MapItem
   * and sets {@link #expandedBounds}
   */
  private void computeRotation() {
    if (isAxisAligned()) {
      cos = 1.0;
      sin = 0.0;
    } else {
      // The angle of the TL→TR edge, negated. Rotating by it makes that edge horizontal. Example:
      // TL (0,0) and TR (1,1) give cos 0.707 and sin −0.707, and TR maps to (1.414, 0).
      double angle =
          -Math.atan2(corners[1].y - corners[0].y, corners[1].x - corners[0].x);
      cos = Math.cos(angle);
      sin = Math.sin(angle);
      rotateBox(expandedBounds);
    }
  }

  /**
   * One rect per zoom from minZoom to maxZoom; index = zoom − minZoom. The margin is radius·width
   * / 2^(zoom+7), which is 2·radius pixels at that zoom. Example: radius 10 at zoom 10 gives about
   * 3,057 m.
   */
  private void computeTiles() {
    tileRects.clear();
    for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
      tileRects.add(new TileRect(PixelRect.fromMercator(bounds.inset(-radius * 4.007501668557849E07 /
                                                                     (1L << (zoom + 8 - 1))),
                                                        zoom)));
    }
  }

  /**
   * Orders items by descending maxZoom. Zoom levels are small ints, so the subtraction cannot
   * overflow.
   */
  public int compareByMaxZoom(MapItem item2) { //Sort to put the maximum maxZoom first
    return item2.maxZoom - maxZoom;
  }

  /**
   * Fills tile array with visible tiles from this MapItem
   */
  public int fillTiles(byte[] tiles, TileRect tileView, ArrayList<TileKey> tilesDest) {
    //Gets TileRect visible from this MapItem
    int zoom = Math.min(tileView.zoom, maxZoom);
    // Precondition: tileView.zoom ≥ minZoom, otherwise the index is negative. Rotated items always
    // return 0.
    TileRect pixelOverlay = tileRects.get(zoom - minZoom);

    if (isAxisAligned()) {
      // tiles is a row-major grid of tileView's size, with −1 marking a free cell. Each claimed
      // cell stores the zoom it was filled from, and one key is added per cell.
      if (zoom == tileView.zoom) {
        TileRect mapTileOverlap = TileRect.intersect(tileView, pixelOverlay);
        int viewHeight = mapTileOverlap.getHeight();
        int viewWidth = mapTileOverlap.getWidth();
        int tilesAdded = 0;
        if (viewWidth > 0 && viewHeight > 0) { // Overlapped
          int offsetX = mapTileOverlap.left - tileView.left;
          int offsetY = mapTileOverlap.top - tileView.top;
          int tileWidth = tileView.getWidth();

          for (int i = 0; i < viewHeight; i++) {
            int idx = (i + offsetY) * tileWidth;
            for (int j = 0; j < viewWidth; j++) {
              int pos = idx + j + offsetX;
              if (tiles[pos] == -1) { //Tile not filled yet
                tilesDest.add(new TileKey(mapTileOverlap.left + j, mapTileOverlap.top + i, zoom));
                tiles[pos] = (byte) zoom;
                tilesAdded++;
              }
            }
          }
        }
        return tilesAdded;
      }

      //Overlapped tiles
      TileRect mapTileOverlap = TileRect.intersect(new TileRect(tileView, zoom), pixelOverlay);

      // Above maxZoom, each tile at maxZoom covers scaleFactor² view cells. Example: view zoom 15
      // and maxZoom 13 give 4, so 16 cells per tile.
      int scaleFactor = (1 << (tileView.zoom - zoom));
      if (mapTileOverlap.getWidth() > 0 && mapTileOverlap.getHeight() > 0) { //Overlapped
        int tilesAdded = 0;
        int tileWidth = tileView.getWidth();
        TileKey tile = new TileKey(mapTileOverlap.left, mapTileOverlap.top, mapTileOverlap.zoom);
        for (tile.y = mapTileOverlap.top; tile.y <= mapTileOverlap.bottom; tile.y++) {
          for (tile.x = mapTileOverlap.left; tile.x <= mapTileOverlap.right; tile.x++) {
            TileKey subTile = new TileKey(tile, tileView.zoom);

            int baseX = subTile.x - tileView.left;
            int baseY = subTile.y - tileView.top;
            // Clips the scaleFactor block to the view, whose bottom and right edges are inclusive.
            // Example: with scaleFactor 4, a block starting two rows above tileView.top gets
            // startY 2; one starting at bottom − 1 gets endY 2.
            int startY = (subTile.y >= tileView.top) ? 0 : tileView.top - subTile.y;
            int endY =
                (subTile.y <= tileView.bottom + 1 - scaleFactor) ? scaleFactor : tileView.bottom - subTile.y + 1;
            int startX = (subTile.x >= tileView.left) ? 0 : tileView.left - subTile.x;
            int endX =
                (subTile.x <= tileView.right + 1 - scaleFactor) ? scaleFactor : tileView.right - subTile.x + 1;
            boolean added = false;
            for (int i = startY; i < endY; i++) {
              int idx = (i + baseY) * tileWidth;
              for (int j = startX; j < endX; j++) {
                int pos = idx + j + baseX;
                if (tiles[pos] == -1) {
                  tiles[pos] = (byte) zoom;
                  tilesAdded++;
                  added = true;
                }
              }
            }
            // tile is mutated by the loops, so a copy is stored. The coarse key is added once if
            // any of its cells was free; the return value counts cells, not keys.
            if (added) tilesDest.add(new TileKey(tile));
          }
        }
        return tilesAdded;
      }
    }
    return 0;
  }

  public Point getCenter() {
    return expandedBounds.center();
  }

  /**
   * Clip the MapState coordinates to be inside the current item
   *
   * @param state      Current {@link MapState}
   * @param isTracking If true, keeps the center and only limits the zoom
   * @param soft       Whether the limits are soft
   */
  void constrain(MapState state, boolean isTracking, boolean soft) {
    // isTracking keeps the center fixed and only shrinks the view; in soft mode it does nothing.
    if (isAxisAligned()) {
      //No rotation, can forget about rotated coordinates
      if (isTracking) {
        if (soft) {
          return;
        }
        Point current = state.getCenter();
        double viewWidth = state.getBoundsWidth();
        double viewHeight = state.getBoundsHeight();

        // Each violated side limits the view to twice the center's distance to that edge. Example:
        // edge minX 0, center x 30 and view width 100 leave 60, so reX is 0.6. A center past the
        // edge clamps to 0.
        if (state.getBounds().minX < expandedBounds.minX) { //Outside min X -> limit width
          viewWidth = Math.min(viewWidth, 2 * (current.x - expandedBounds.minX));
        }
        if (state.getBounds().maxX > expandedBounds.maxX) { //Outside max X -> limit width
          viewWidth = Math.min(viewWidth, 2 * (expandedBounds.maxX - current.x));
        }
        if (state.getBounds().minY < expandedBounds.minY) { //Outside min Y -> limit height
          viewHeight = Math.min(viewHeight, 2 * (current.y - expandedBounds.minY));
        }
        if (state.getBounds().maxY > expandedBounds.maxY) { //Outside max Y -> limit height
          viewHeight = Math.min(viewHeight, 2 * (expandedBounds.maxY - current.y));
        }

        double reX = Math.max(viewWidth, 0) / state.getBoundsWidth();
        double reY = Math.max(viewHeight, 0) / state.getBoundsHeight();

        double scale = reX < reY ? reX : reY;
        state.scaleBy(scale);
      } else {
        // The rescale step runs only for hard limits. Soft mode goes straight to translation.
        if (!soft && (state.getBoundsWidth() > expandedBounds.getWidth() ||
                      state.getBoundsHeight() > expandedBounds.getHeight())) {
          //Limit zoom to maintain the item in view
          double reScaleX = 1.0;
          if (state.getBoundsWidth() > expandedBounds.getWidth()) {
            reScaleX = expandedBounds.getWidth() / state.getBoundsWidth();
          }
          double reScaleY = 1.0;
          if (state.getBoundsHeight() > expandedBounds.getHeight()) {
            reScaleY = expandedBounds.getHeight() / state.getBoundsHeight();
          }

          state.scaleBy(reScaleX < reScaleY ? reScaleX : reScaleY);

          //Return if is still inside, else adjust also by traslating
          if (expandedBounds.containsBox(state.getBounds())) {
            return;
          }
        }

        double moveX = 0;
        // Left wins over right (else-if), so a view still wider than the item is aligned to its
        // min edge.
        if (expandedBounds.minX > state.getBounds().minX) { //Model is overlapping to left
          moveX = expandedBounds.minX - state.getBounds().minX;
        } else if (expandedBounds.maxX < state.getBounds().maxX) { //Outside max X
          moveX = expandedBounds.maxX - state.getBounds().maxX;
        }
        // Soft limits move only half the overshoot per call, easing the view back in.
        double factor = soft ? 0.5 : 1;
        moveX = factor * moveX;

        double moveY = 0;
        if (expandedBounds.minY > state.getBounds().minY) { //Outside min Y
          moveY = expandedBounds.minY - state.getBounds().minY;
        } else if (expandedBounds.maxY < state.getBounds().maxY) { //Outside max Y
          moveY = expandedBounds.maxY - state.getBounds().maxY;
        }

        state.moveCenterBy(moveX, factor * moveY);
      }
    } else { //Get rotated width and height
      // The view extent in the item's rotated frame. The zoom limit here ignores soft, and the
      // move is always halved.
      BoundingBox areaBox = state.rotatedBounds(new BoundingBox(), cos, sin);

      //Limits zoom to maintain always item in View
      if (areaBox.getWidth() > expandedBounds.getWidth() || areaBox.getHeight() > expandedBounds.getHeight()) {
        //Reduce zoom
        double reScaleX = 1.0;
        if (areaBox.getWidth() > expandedBounds.getWidth()) {
          reScaleX = expandedBounds.getWidth() / areaBox.getWidth();
        }
        double reScaleY = 1.0;
        if (areaBox.getHeight() > expandedBounds.getHeight()) {
          reScaleY = expandedBounds.getHeight() / areaBox.getHeight();
        }
        state.scaleBy(reScaleX < reScaleY ? reScaleX : reScaleY);
        state.rotatedBounds(areaBox, cos, sin);

        //Return if is still inside, else adjust also by traslating
        if (expandedBounds.containsBox(areaBox)) {
          return;
        }
      }

      double moveX = 0;
      double centerX = areaBox.center().x;
      if (expandedBounds.minX > areaBox.minX) { //Model is overlapping to left
        moveX = expandedBounds.minX - areaBox.minX;
      } else if (expandedBounds.maxX < areaBox.maxX) { //Outside max X
        moveX = expandedBounds.maxX - areaBox.maxX;
      }
      centerX += 0.5 * moveX;

      double moveY = 0;
      double centerY = areaBox.center().y;
      if (expandedBounds.minY > areaBox.minY) { //Outside min Y
        moveY = expandedBounds.minY - areaBox.minY;
      } else if (expandedBounds.maxY < areaBox.maxY) { //Outside max Y
        moveY = expandedBounds.maxY - areaBox.maxY;
      }
      centerY += 0.5 * moveY;

      // Inverse of rotateBox's rotation (its transpose), taking the adjusted center back to map
      // coordinates.
      double mapCenterX = cos * centerX + sin * centerY;
      double mapCenterY = cos * centerY - sin * centerX;

      //Update state
      state.setCenter(new Point(mapCenterX, mapCenterY));
    }
  }

  /**
   * Items with a higher maxZoom whose expanded bounds intersect become children. Those fully
   * covered are hidden and lose their own children; callers drop hidden items afterwards. An item
   * hidden by an earlier one collects nothing.
   */
  void collectChildren(ArrayList<MapItem> items) {
    if (hidden) return;

    for (MapItem item : items) {
      if (item.maxZoom > maxZoom && this.expandedBounds.intersects(item.getExpandedBounds())) {
        if (zMax < item.maxZoom) {
          zMax = item.maxZoom;
        }

        if (children == null) {
          children = new ArrayList<>();
        }
        children.add(item);
        if (!item.hidden && this.covers(item)) {
          item.children = null;
          item.hidden = true;
        }
      }
    }
    if (children != null) {
      // Descending maxZoom, so zoomLimitFor returns the highest maxZoom among the intersecting
      // children.
      Collections.sort(children);
    }
  }

  /**
   * Does this MapItem contains the given point
   */
  public boolean contains(Point p) {
    // The cheap box test runs first, in the item's frame; rotated items then need the corner
    // polygon test.
    if (expandedBounds.contains(isAxisAligned() ? p : toItemFrame(p))) {
      return isAxisAligned() || p.isInside(corners);
    }
    return false;
  }

  /**
   * Check if this MapItem intersects with the given TileRect {@code rect}, using the
   * tiles of its zoom clamped to the zoom limits of this item
   */
  public boolean intersects(TileRect rect) {
    // Zooms outside [minZoom, maxZoom] use the first or last tile rect.
    TileRect tr = rect.zoom < minZoom ? tileRects.get(0) :
                  (tileRects.get(rect.zoom > maxZoom ? maxZoom - minZoom : rect.zoom - minZoom));
    return rect.intersects(tr);
  }

  public boolean coversView(MapState state) {
    return expandedBounds.containsBox(isAxisAligned() ? state.getBounds() : state.rotatedBounds(new BoundingBox(), cos, sin));
  }

  /**
   * Returns the maximum zoom of the first child intersecting the view, or the
   * maximum zoom of this item
   *
   * @return Maximum zoom
   */
  double zoomLimitFor(MapState state) {
    if (hasChildren()) {
      for (MapItem item : children) {
        if (item.getExpandedBounds().intersects(state.getBounds())) {
          return item.maxZoom;
        }
      }
    }
    return maxZoom;
  }

  boolean hasChildren() {
    return children != null;
  }

  /**
   * Does this MapItem covers the given {@code item}?
   */
  public boolean covers(MapItem item) {
    return expandedBounds.containsBox(item.expandedBounds);
  }

  public boolean isClip() {
    return clip;
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for anything other than a MapItem.
    return compareByMaxZoom((MapItem) o);
  }

  public int getMinZoom() {
    return minZoom;
  }

  public int getMaxZoom() {
    return maxZoom;
  }

  public double getBoundsWidth() {
    return expandedBounds.getWidth();
  }

  public double getBoundsHeight() {
    return expandedBounds.getHeight();
  }

  public BoundingBox getExpandedBounds() {
    return expandedBounds;
  }

  boolean isHidden() {
    return hidden;
  }

  double getZMax() {
    return zMax;
  }
}
