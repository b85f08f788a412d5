package com.meldetec.library.extensions.geo;

import java.util.ArrayList;

/**
 * Quadtree of items placed at pixel points
 */
public class PointQuadNode<T> {
    private TileKey key;
    private ArrayList<T> items;
    private ArrayList<PixelPoint> points;
    private PointQuadNode<T> northWest, northEast, southWest, southEast;

    public PointQuadNode(TileKey aKey) {
        // Instance context
        key= aKey;

        // No items
        items= null;
        points= null;
        // No subtree branches
        northWest= null;
        northEast= null;
        southWest= null;
        southEast= null;
    }

    /**
     * Keeps a child only if it holds items, pruning it on the way
     */
    private
    PointQuadNode<T> keepIfNonEmpty(PointQuadNode<T> qtree) {
        // An empty subtree is dropped, and a non-empty one is pruned recursively before it is
        // kept.
        if (qtree == null || qtree.size() <= 0) {
            return null;
        }
        qtree.prune();
        return qtree;
    }

    /**
     * Tile key of the child at the given offset
     */
    private
    TileKey childBounds(int posx, int posy) {
        TileKey cBounds= new TileKey(key, key.zoom + 1);
        cBounds.x+= posx;
        cBounds.y+= posy;
        return cBounds;
    }

    /**
     * Add a new item with its enclosing point
     */
    private
    void addItem(T item, PixelPoint point) {
        if (items == null) {
            items= new ArrayList<T>();
            // items and points are parallel lists indexed together.
            points= new ArrayList<PixelPoint>();
        }
        items.add(item);
        points.add(point);
    }

    /**
     * Recursive size count (inner + subtrees)
     */
    public
    int size() {
        // Counts the whole subtree on every call, so the cost grows with the number of nodes.
        return (items != null ? items.size() : 0) +
            (southWest != null ? southWest.size() : 0) +
            (southEast != null ? southEast.size() : 0) +
            (northWest != null ? northWest.size() : 0) +
            (northEast != null ? northEast.size() : 0);
    }

    /**
     * Query method for getting all items given a frustum
     */
    public
    ArrayList<T> query(PixelRect filter, ArrayList<T> result) {
        // The filter is rescaled to this node's zoom before it is compared with the key.
        PixelRect scaled1= new PixelRect(filter, key.zoom);

        // First gather the items of this node that lie inside the filter
        if (items != null) {
            for (int i= 0; i < items.size(); i++) {
                if (scaled1.containsPoint(points.get(i))) {
                    result.add(items.get(i));
                }
            }
        }

        // Then inspect the children the filter overlaps
        if (scaled1.left - key.x < 0.5000001) {
            // Bounds are widened by 1e-7 past the 0.5 split. A filter edge at the split then
            // visits both sides and finds the points kept near it.
            if (southWest != null && scaled1.top - key.y < 0.5000001) {
                southWest.query(scaled1, result);
            }
            if (northWest != null && scaled1.bottom - key.y > 0.4999999) {
                northWest.query(scaled1, result);
            }
        }
        if (scaled1.right - key.x > 0.4999999) {
            if (southEast != null && scaled1.top - key.y < 0.5000001) {
                southEast.query(scaled1, result);
            }
            if (northEast != null && scaled1.bottom - key.y > 0.4999999) {
                northEast.query(scaled1, result);
            }
        }

        return result;
    }

    /**
     * Insertion method. Descends into the children to locate the target position
     */
    public
    void insert(T item, PixelPoint point, int zoom) {
        // The point is rescaled to this node's zoom; the scaled copy is stored and passed down.
        PixelPoint ncPosition= new PixelPoint(point, key.zoom);

        // Adding now to this node or create new subnode if needed
        if (zoom == key.zoom) {
        } else if (ncPosition.x - key.x < 0.4999999) {
            // A point goes to a child only when it lies more than 1e-7 from the 0.5 split on both
            // axes. Points inside that band stay here, as do points once the node's zoom equals
            // zoom.
            if (ncPosition.y - key.y < 0.4999999) {
                // southWest
                PointQuadNode<T> tnode= southWest;
                if (tnode == null) {
                    // This is the child at offset (0,0).
                    southWest= tnode= new PointQuadNode<T>(
                        new TileKey(key, key.zoom + 1));
                }
                tnode.insert(item, ncPosition, zoom);
                return;
            } else if (ncPosition.y - key.y > 0.5000001) {
                // northWest
                PointQuadNode<T> tnode= northWest;
                if (tnode == null) {
                    northWest= tnode= new PointQuadNode<T>(
                        new TileKey(childBounds(0, 1)));
                }
                tnode.insert(item, ncPosition, zoom);
                return;
            }
        } else if (ncPosition.x - key.x > 0.5000001) {
            if (ncPosition.y - key.y < 0.4999999) {
                // southEast
                PointQuadNode<T> tnode= southEast;
                if (tnode == null) {
                    southEast= tnode= new PointQuadNode<T>(
                        new TileKey(childBounds(1, 0)));
                }
                tnode.insert(item, ncPosition, zoom);
                return;
            } else if (ncPosition.y - key.y > 0.5000001) {
                // northEast
                PointQuadNode<T> tnode= northEast;
                if (tnode == null) {
                    northEast= tnode= new PointQuadNode<T>(
                        new TileKey(childBounds(1, 1)));
                }
                tnode.insert(item, ncPosition, zoom);
                return;
            }
        }

        // Otherwise the item stays in this node
        addItem(item, ncPosition);
    }

    /**
     * Simple erase method over all children nodes
     */
    public
    void clear() {
        // Empties the item lists but keeps the nodes; call prune afterwards to drop empty
        // branches.
        if (items != null) {
            items.clear();
            points.clear();
        }
        if (southWest != null) {
            southWest.clear();
        }
        if (southEast != null) {
            southEast.clear();
        }
        if (northWest != null) {
            northWest.clear();
        }
        if (northEast != null) {
            northEast.clear();
        }
    }

    /**
     * Pruning of empty tree branches
     */
    public
    void prune() {
        // Each child becomes null when its subtree holds no items.
        southWest= keepIfNonEmpty(southWest);
        southEast= keepIfNonEmpty(southEast);
        northWest= keepIfNonEmpty(northWest);
        northEast= keepIfNonEmpty(northEast);
    }
}
