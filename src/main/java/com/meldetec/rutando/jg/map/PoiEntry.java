package com.meldetec.rutando.jg.map;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.util.HashMap;

public class PoiEntry {

    private int id;
    private String text;
    private String card;
    private ImageResource image;
    private int type;

    PoiEntry(CursorReader rs, HashMap<String, Poi> iconCache, int imageId) {
        // Read text and ficha
        id = rs.getInt("id");
        // The text column name depends on the current tertiary language.
        text = rs.getStringOrEmpty(JGTextManager.getInstance().appendTertiaryLanguage("texto"));
        card = rs.getStringOrEmpty("ficha");
        // -1 marks the type as not yet known; resolved at the end.
        type = -1;

        // Load image
        image = (ImageResource) CachedResource.load(rs.getLong("image_res"), imageId, 0, true);

        // If any component is not set, read the rest from the POI
        if (image == null || text.isEmpty() || card.isEmpty()) {
            // The POI is only consulted when something is missing; with no matching POI, the empty
            // values stay.
            Poi poi = iconCache.get(rs.getStringOrEmpty("id_poi"));
            if (poi != null) {
                // Fill in poi description if needed
                if (text.isEmpty()) text = poi.getDescription();

                // Fill in poi card if needed
                if (card.isEmpty()) {
                    // Read the ficha property from the poi
                    card = poi.getFicha();
                    // The type is taken from the POI only when the card came from it.
                    type = poi.getFichaType();
                }

                // If poi image is available, load it instead
                if (image == null) {
                    image = (ImageResource) CachedResource.load(poi.getResourceId(4), imageId, 0, true);
                }
            }
        }

        // Otherwise the type is looked up from the card in the row's database; a POI without a card
        // leaves none.
        if (type == -1 && card != null) type = PoiCard.queryFichaType(card, rs.getDatabase());
    }

    /**
     * Locks the image so it stays loaded while the drawable is read.
     */
    private void lockImage() {
        if (image != null) {
            image.ensureLoaded();
            image.retainLevel(2);
        }
    }

    private void unlockImage() {
        // Release the image level
        if (image != null) image.unloadLevel(2);
    }

    public int getId() {
        return id;
    }

    public String getCard() {
        return card;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public BitmapDrawable getDrawable() {
        lockImage();
        BitmapDrawable drawable = image != null ? image.getDisplayDrawable() : null;
        unlockImage();
        return drawable;
    }

    public void recycle() {
        // After this, getDrawable returns null.
        if (image != null) {
            image.release();
            image = null;
        }
    }
}
