/*
 * Feeds a gallery with a card's images, one SelectionButton per PoiImage, and reports each tap to
 * an AdapterItemBinder with the image and its position. A null image list counts as empty for the
 * count and for lookups.
 */
package com.meldetec.rutando.help.JGView_05;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.help.AdapterItemBinder;
import com.meldetec.rutando.jg.guide.media.PoiImage;
import com.meldetec.rutando.visita_alcala.SKView_05.SelectionButton;

import java.util.ArrayList;

public class CardImageAdapter extends GalleryAdapter {

    private Context context;
    private ArrayList<PoiImage> cards;
    private AdapterItemBinder itemClickListener;

    public CardImageAdapter(Context context, ArrayList<PoiImage> cards) {
        this.context = context;
        this.cards = cards;
    }

    /**
     * Linear search by matchesId. Returns the first matching position, or -1 when nothing matches
     * or the list is null.
     */
    public int indexOfCard(String uid) {
        if (cards != null) {
            int size = cards.size();
            for (int position = 0; position < size; position++) {
                if (cards.get(position).matchesId(uid)) {
                    return position;
                }
            }
        }
        return -1;
    }

    /**
     * Passes the gallery's measured size to every image; ContentView calls this before attaching
     * the adapter.
     */
    public void setSize(int width, int height) {
        if (cards != null) {
            for (PoiImage poiImage : cards) {
                poiImage.setResourceState(width, height);
            }
        }
    }

    /**
     * A button leaving the gallery has its item cleared.
     */
    @Override
    public void recycleView(View view, int position) {
        ((SelectionButton) view).setItem(null);
    }

    public void setItemClickListener(AdapterItemBinder binder) {
        itemClickListener = binder;
    }

    @Override
    public int getCount() {
        return cards != null ? cards.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return cards != null ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given. The click listener is attached only when a button is
        // created, and it reads the position from the tag. That tag is reset on every call, so a
        // reused button reports the position it currently shows.
        SelectionButton selectionButton = (SelectionButton) convertView;
        if (selectionButton == null) {
            selectionButton = new SelectionButton(context);
            selectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null && v.getTag() != null) {
                        int position = (int) (Integer) v.getTag();
                        itemClickListener.bind(CardImageAdapter.this, getItem(position), position);
                    }
                }
            });
        }
        selectionButton.setTag(position);
        selectionButton.setItem((PoiImage) getItem(position));

        return selectionButton;
    }
}
