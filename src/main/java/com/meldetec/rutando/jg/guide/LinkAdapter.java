/*
 * Supplies LinkLevel items to a GalleryAdapter-based view through getView. A new view gets an
 * ItemHolder stored under the TAG_VIEW_HOLDER key, and a reused view gets its holder back from
 * there. On each bind the row index goes into the plain view tag; a click reads it back and passes
 * the item and index to the AdapterItemBinder. Created holders stay in a deque until clearHolders
 * resets and drops them.
 */
package com.meldetec.rutando.jg.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.help.AdapterItemBinder;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.holder.ItemHolder;

import java.util.ArrayDeque;
import java.util.List;

class LinkAdapter extends GalleryAdapter
{
    private List<LinkLevel> links;
    private ArrayDeque<ItemHolder> holders;
    private AdapterItemBinder listener;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                int index = (Integer)v.getTag();
                listener.bind(LinkAdapter.this, getItem(index), index);
            }
        }
    };

    LinkAdapter(List<LinkLevel> links)
    {
        // The list is kept by reference, not copied, and must not be null, since getCount calls
        // size on it.
        this.links = links;
        this.holders = new ArrayDeque<>();
    }

    public void setListener(AdapterItemBinder listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        return links.size();
    }

    @Override
    public Object getItem(int i)
    {
        return links.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The row id is the link's getItem value.
        return links.get(i).getItem();
    }

    private void bindHolder(ItemHolder holder, int index)
    {
        // The keyed tag holding the holder and this plain tag holding the index are separate slots
        // on a View, so both can be stored together.
        holder.itemView.setTag(index);
        LinkLevel item = (LinkLevel)getItem(index);
        holder.setItem(item);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        ItemHolder holder;
        // A null view means there is nothing to reuse, so a row is inflated and its holder created
        // once and cached on it.
        if (view == null)
        {
            Context context = parent.getContext();
            view = LayoutInflater.from(context)
                    .inflate(R.layout.jgview_02_link_item_view, parent, false);
            holder = new ItemHolder(view);
            holders.add(holder);
            view.setTag(R.id.TAG_VIEW_HOLDER, holder);
            holder.itemView.setOnClickListener(clickListener);
        }
        else
        {
            holder = (ItemHolder)view.getTag(R.id.TAG_VIEW_HOLDER);
        }

        bindHolder(holder, index);
        return view;
    }

    private void recycleHolders()
    {
        for (ItemHolder holder : holders)
        {
            holder.reset();
        }
    }

    void clearHolders()
    {
        recycleHolders();
        holders.clear();
    }
}
