package com.meldetec.library.extensions.map.overlay.poi;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

/**
 * A set of POI's
 */
public class PoiCollection {
    private ArrayList<PoiObject> items;

    /**
     * Create a new POI collection
     *
     * @param times Expected number of POI's (currently ignored)
     */
    public PoiCollection(int times) {
        // Items are kept in insertion order; duplicates are allowed.
        items = new ArrayList<>();
    }

    /**
     * Add a new POI to the collection
     *
     * @param item The POI to add
     */
    public void addItem(PoiObject item) {
        items.add(item);
    }

    /**
     * Obtain only the POI's that are visible
     *
     * @param mapRenderer Current map renderer
     * @param out the collection where visible POI's will be put
     */
    public void collectVisible(MapRenderer mapRenderer, ArrayList<PoiObject> out) {
        // out is not cleared, only appended to. computeVisible runs on every item because it also
        // updates each item's screen state.
        for (PoiObject item : items) {
            if (item.computeVisible(mapRenderer)) {
                out.add(item);
            }
        }
    }
}
