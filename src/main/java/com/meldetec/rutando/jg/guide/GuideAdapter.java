/*
 * Shows route packages followed by links in one RecyclerView list and passes clicks and selection
 * changes to a GuideListener. Each bound row stores its adapter position as its view tag. The
 * listeners read that tag back to find the row's package, or its link by subtracting packageCount.
 * At most one package position is tracked as selected; -1 means none, and setItems resets it.
 * Every holder created is kept in a deque so that clearHolders can reset them all together.
 */
package com.meldetec.rutando.jg.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.help.Global.BaseViewHolder;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.holder.GuideItemViewHolder;
import com.meldetec.rutando.visita_alcala.holder.ItemHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class GuideAdapter extends RecyclerView.Adapter
{
    private ArrayList<Route> packages;
    /**
     * Cached size of packages, and the boundary between package positions and link positions.
     */
    private int packageCount;
    private ArrayList<LinkLevel> links;
    private ArrayDeque<BaseViewHolder> holders;
    private GuideListener listener;
    /**
     * Position of the open package row, or -1 when no row is open.
     */
    private int selectedPosition;

    /**
     * Shared by every package holder. It relies on bindHolder having set the position tag before
     * any callback fires.
     */
    private HolderListener holderListener = new HolderListener()
    {
        @Override
        public void onItemSelectedChanged(GuideItemViewHolder holder, boolean selected)
        {
            int position = (Integer)holder.itemView.getTag();
            // Any holder reporting deselection clears the selection, whichever row was selected.
            selectedPosition = selected ? position : -1;
        }

        @Override
        public void onItemClicked(GuideItemViewHolder holder, int viewId)
        {
            if (listener != null)
            {
                int position = (Integer)holder.itemView.getTag();
                Route info = packages.get(position);
                listener.onPackageClicked(GuideAdapter.this, info, viewId);
            }
        }

        @Override
        public void onItemUnselected(GuideItemViewHolder holder)
        {
            // This only acts when a different row was open. For example, if selectedPosition is 2
            // and the holder at 4 is unselected, the listener is told that 2 collapsed and the
            // selection becomes -1. If the holder is the open row itself, nothing happens.
            int position = (Integer)holder.itemView.getTag();
            if (position != selectedPosition && selectedPosition >= 0)
            {
                if (listener != null)
                {
                    listener.onSelectionChanged(GuideAdapter.this, selectedPosition, false);
                }
                selectedPosition = -1;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                // With 3 packages, a tag of 5 maps to links.get(2). The listener receives the raw
                // adapter position as its last argument.
                int position = (Integer)v.getTag();
                listener.onLinkClicked(GuideAdapter.this, links.get(position - packageCount), position);
            }
        }
    };

    public GuideAdapter(ArrayList<Route> packages, List<LinkLevel> links)
    {
        // setItems runs before holders is created. It does not touch holders, so this order is
        // harmless.
        setItems(packages, links);
        holders = new ArrayDeque<>();
    }

    @Override
    public int getItemCount()
    {
        return packageCount + links.size();
    }

    // Packages come first (type 0), followed by the links (type 1)
    @Override
    public int getItemViewType(int position)
    {
        return (position < packageCount) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder) holder, position);
    }

    public void setListener(GuideListener listener)
    {
        this.listener = listener;
    }

    /**
     * Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
     * shift positions; null becomes an empty list. The selection is cleared because old positions
     * may no longer mean the same row.
     */
    void setItems(ArrayList<Route> packages, List<LinkLevel> links)
    {
        this.packages = (packages != null) ? new ArrayList<Route>(packages) : new ArrayList<Route>(0);
        this.packageCount = this.packages.size();
        this.links = (links != null) ? new ArrayList<LinkLevel>(links) : new ArrayList<LinkLevel>(0);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void bindHolder(BaseViewHolder holder, int position)
    {
        switch (getItemViewType(position))
        {
            case 0:
                GuideItemViewHolder packageHolder = (GuideItemViewHolder)holder;
                // The tag must hold the current position, because recycled views are rebound to
                // new positions.
                packageHolder.itemView.setTag(position);
                packageHolder.bind(packages.get(position));
                // Reapplies the open state from selectedPosition, so a recycled view does not keep
                // another row's state.
                packageHolder.setOpenAnimated(selectedPosition == position, false);
                break;

            case 1:
                ItemHolder itemHolder = (ItemHolder)holder;
                itemHolder.itemView.setTag(position);
                itemHolder.setItem(links.get(position - packageCount));
                break;

            default:
                break;
        }
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType)
    {
        BaseViewHolder holder;
        // Any view type other than 0 gets the link layout.
        if (viewType != 0)
        {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.jgview_02_link_list_item_view, parent, false);
            ItemHolder itemHolder = new ItemHolder(view);
            itemHolder.itemView.setOnClickListener(clickListener);
            holder = itemHolder;
        }
        else
        {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.jgview_02_guide_item_view, parent, false);
            GuideItemViewHolder guideHolder = new GuideItemViewHolder(view);
            guideHolder.setSelectionListener(holderListener);
            holder = guideHolder;
        }

        // Holders build up here until clearHolders is called.
        holders.add(holder);
        return holder;
    }

    private void recycleHolders()
    {
        for (BaseViewHolder holder : holders)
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
