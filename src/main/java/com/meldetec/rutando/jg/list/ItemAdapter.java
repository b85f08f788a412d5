/*
 * Adapts a list of ArItem entries, most carrying a Poi as data, to PanoItemView rows of a list
 * view. setItems copies the given items into the adapter's own list, sorts it and notifies
 * observers, and getCount, getItem and getView then read that sorted list. getView creates a
 * PanoItemView only when no recycled view is passed in, gives it the shared click listener and
 * records it in boundViews. This lets releaseViews and reset later detach listeners and items from
 * every view the adapter made. A click reaches the registered OnItemSelectedListener with the item
 * the clicked view currently shows. indexOfId and getIds look items up by their Poi id.
 */
package com.meldetec.rutando.jg.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.widget.PanoItemView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemAdapter extends BaseAdapter {
    /**
     * Called by clickListener with this adapter and the item shown by the clicked view.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(ItemAdapter listAdapter, ArItem item);
    }

    // Shared attributes
    private Context context;
    /**
     * May be null; clicks are then ignored.
     */
    private OnItemSelectedListener listener;

    // Item list attributes
    private ArrayList<ArItem> items;

    // Views
    private ArrayDeque<PanoItemView> boundViews;
    /**
     * One listener instance is shared by every view the adapter creates.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((v != null) && (listener != null)) {
                // The cast holds because getView attaches this listener only to PanoItemViews it
                // creates.
                listener.onItemSelected(ItemAdapter.this, ((PanoItemView)v).getItem());
            }
        }
    };

    //====================================================================================================
// Constructor
    //----------------------------------------------------------------------------------------------------
    public ItemAdapter(Context context) {
        this.context = context;
        // Stays null until the first setItems; getCount reports 0 until then.
        items = null;

        boundViews = new ArrayDeque<>();
    }

    //====================================================================================================
// Status
    //----------------------------------------------------------------------------------------------------
    int indexOfId(String id) {
        // Returns the position of the first item whose Poi id equals id, or -1 when there are no
        // items or no match. Items without data are skipped but still counted. For example, ids a,
        // b, b searched for b gives 1.
        int result = -1;

        if (items != null) {
            int position = 0;

            for (ArItem item : items) {
                if ((item.getData() != null) && ((Poi)item.getData()).getId().equals(id)) {
                    result = position;
                    break;
                }

                position++;
            }
        }

        return result;
    }

    //====================================================================================================
// View release
    //----------------------------------------------------------------------------------------------------
    public void releaseViews() {
        // The views stay in boundViews; only reset empties the deque.
        for (PanoItemView view : boundViews) {
            view.setOnClickListener(null);
            view.setItem(null);
        }
    }

    //====================================================================================================
// Listener
    //----------------------------------------------------------------------------------------------------
    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    //====================================================================================================
// List management
    //----------------------------------------------------------------------------------------------------
    public void setItems(ArrayList<ArItem> newItems) {
        // The existing list object is reused. Its contents are replaced by copies of the
        // references in newItems, so later changes to the caller's list do not reach the adapter.
        if (items != null) {
            items.clear();
            items.addAll(newItems);
        } else {
            items = new ArrayList<>(newItems);
        }

        // Items with distance text come first, nearest first. The others
        // follow by ascending Poi name. Inactive pairs missing data compare equal and keep their
        // order, since Collections.sort is stable.
        Collections.sort(items, new Comparator<ArItem>() {
            @Override
            public int compare(ArItem lhs, ArItem rhs) {
                int result = 0;

                // The negation reverses the order compareDistance gives.
                if (lhs.hasText() && rhs.hasText()) {
                    result = -lhs.compareDistance(rhs);
                } else if (lhs.hasText()) {
                    // For example, an item with text against one without gives -1, so the item
                    // with text sorts first.
                    result = -1;
                } else if (rhs.hasText()) {
                    result = 1;
                } else if ((rhs.getData() != null) && (lhs.getData() != null)){
                    result = ((Poi)lhs.getData()).getDescription().compareTo(((Poi)rhs.getData()).getDescription());
                }

                return result;
            }
        });

        // Makes the list view query getCount and getView again for the newly sorted items.
        notifyDataSetChanged();
    }

    public void reset() {
        // Release all the views

        releaseViews();
        boundViews.clear();
    }

    List<String> getIds() {
        // Null when no items were ever set. Otherwise the ids follow the sorted order, and items
        // without data are skipped, so the list can be shorter than getCount.
        List<String> result = null;

        if (items != null) {
            result = new ArrayList<>(items.size());

            for (ArItem item : items) {
                if (item.getData() != null) {
                    result.add(((Poi)item.getData()).getId());
                }
            }
        }

        return result;
    }

    //====================================================================================================
// Data source implementation
    //----------------------------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // position must lie within getCount.
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the id of an item changes whenever setItems sorts the list
        // differently.
        return position;
    }

    //====================================================================================================
// Views
    //----------------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the list view only passes back views that this adapter created.
        PanoItemView itemView = (PanoItemView)convertView;

        if (itemView == null) {
            itemView = new PanoItemView(context);
            itemView.setOnClickListener(clickListener);
            // A view is recorded only when it is created, so each view appears in boundViews once.
            boundViews.add(itemView);
        }

        itemView.setItem((ArItem) getItem(position));
        return itemView;
    }
}
