package com.meldetec.library.extensions.geo;

import java.util.ArrayList;

/**
 * Quadtree for quick evaluation of series of rectangles. Note here the implementers can work in any
 * meaningful zoom for the app (tile zoom, style zoom for scaling, etc)
 */
public class BoxQuadNode<T> {
    private TileKey key;
    private ArrayList<T> items;
    private ArrayList<PixelRect> boxes;
    private BoxQuadNode<T> northWest, northEast, southWest, southEast;

    public BoxQuadNode(TileKey aKey) {
        // Instance context
        key= aKey;

        // No items
        items= null;
        boxes= null;
        // No subtree branches
        northWest= null;
        northEast= null;
        southWest= null;
        southEast= null;
    }

    /**
     * Tile key of the child at the given offset
     */
    private
    TileKey childBounds(int posx, int posy) {
        // The same tile one zoom deeper is the child at offset (0,0), and posx and posy pick the
        // other three. For example, (3,5) at zoom 2 becomes (6,10) at zoom 3.
        TileKey cBounds= new TileKey(key, key.zoom + 1);
        cBounds.x+= posx;
        cBounds.y+= posy;
        return cBounds;
    }

    /**
     * Add a new item with its enclosing box
     */
    private
    void addItem(T item, PixelRect box) {
        if (items == null) {
            items= new ArrayList<T>();
            // items and boxes grow together, so the same index refers to an item and its box.
            boxes= new ArrayList<PixelRect>();
        }
        items.add(item);
        boxes.add(box);
    }

    /**
     * Query method for getting all items given a frustum
     */
    public
    ArrayList<T> query(PixelRect filter, ArrayList<T> result) {
        // The filter is rescaled to this node's zoom to compare with key.x and key.y. Children
        // receive the scaled copy.
        PixelRect scaled1= new PixelRect(filter, key.zoom);

        // First gather the items of this node that intersect the filter
        if (items != null) {
            for (int i= 0; i < items.size(); i++) {
                if (scaled1.intersects(boxes.get(i))) {
                    result.add(items.get(i));
                }
            }
        }

        // Then inspect the children the filter overlaps
        if (scaled1.left - key.x < 0.5) {
            // Offsets from the key below 0.5 lie in the first half of the tile. A child is visited
            // only when the filter reaches into its half.
            if (southWest != null && scaled1.top - key.y < 0.5) {
                southWest.query(scaled1, result);
            }
            if (northWest != null && scaled1.bottom - key.y > 0.5) {
                northWest.query(scaled1, result);
            }
        }
        if (scaled1.right - key.x > 0.5) {
            if (southEast != null && scaled1.top - key.y < 0.5) {
                southEast.query(scaled1, result);
            }
            if (northEast != null && scaled1.bottom - key.y > 0.5) {
                northEast.query(scaled1, result);
            }
        }

        return result;
    }

    /**
     * Insertion method. Places the item in the deepest child that fully contains its box
     */
    public
    void insert(T item, PixelRect box, int zoom) {
        // zoom is the deepest level the item may reach; once there, the item stays in that node.
        PixelRect ncBounds= new PixelRect(box, key.zoom);
        BoxQuadNode<T> tnode;

        // Adding now to this node or create new subnode if needed
        if (zoom == key.zoom) {
        } else if (ncBounds.right - key.x < 0.5) {
            // A box goes down only when it lies wholly on one side of the 0.5 split on both axes.
            // Boxes that cross a split stay in this node.
            if (ncBounds.bottom - key.y < 0.5) {
                // southWest
                tnode= southWest;
                if (tnode == null) {
                    // This is the child at offset (0,0), the same as childBounds(0, 0).
                    southWest= tnode= new BoxQuadNode<T>(
                        new TileKey(key, key.zoom + 1));
                }
                tnode.insert(item, ncBounds, zoom);
                return;
            } else if (ncBounds.top - key.y > 0.5) {
                // northWest
                tnode= northWest;
                if (tnode == null) {
                    northWest= tnode= new BoxQuadNode<T>(
                        new TileKey(childBounds(0, 1)));
                }
                tnode.insert(item, ncBounds, zoom);
                return;
            }
        } else if (ncBounds.left - key.x > 0.5) {
            if (ncBounds.bottom - key.y < 0.5) {
                // southEast
                tnode= southEast;
                if (tnode == null) {
                    southEast= tnode= new BoxQuadNode<T>(
                        new TileKey(childBounds(1, 0)));
                }
                tnode.insert(item, ncBounds, zoom);
                return;
            } else if (ncBounds.top - key.y > 0.5) {
                // northEast
                tnode= northEast;
                if (tnode == null) {
                    northEast= tnode= new BoxQuadNode<T>(
                        new TileKey(childBounds(1, 1)));
                }
                tnode.insert(item, ncBounds, zoom);
                return;
            }
        }

        // Otherwise the item stays in this node
        addItem(item, ncBounds);
    }
}
