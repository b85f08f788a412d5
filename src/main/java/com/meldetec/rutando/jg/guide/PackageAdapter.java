/*
 * Shows LevelGroup packages as selectable title rows, followed by one trailing spacer item.
 * Tapping a row calls selectPackage, which moves selectedIndex, asks the RecyclerView to rebind
 * the old and new rows, and reports the selection to the RecyclerItemBinder. Package row holders
 * are kept so that clearHolders can unbind them together.
 */
package com.meldetec.rutando.jg.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldetec.rutando.help.RecyclerItemBinder;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.holder.TitleViewHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;

class PackageAdapter extends RecyclerView.Adapter
{
    private ArrayList<LevelGroup> packages;
    private ArrayDeque<TitleViewHolder> holders;
    private RecyclerItemBinder selectedPackage;
    private int selectedIndex;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int position = (Integer)v.getTag();
            selectPackage(position);
        }
    };

    PackageAdapter(ArrayList<LevelGroup> packages)
    {
        // A non-null list is kept by reference; null becomes an empty list. Nothing starts
        // selected.
        this.packages = (packages == null) ? new ArrayList<LevelGroup>(0) : packages;
        selectedIndex = -1;
        holders = new ArrayDeque<>();
    }

    @Override
    public int getItemCount()
    {
        // One extra position for the spacer after the last package.
        return packages.size() + 1;
    }

    @Override
    public int getItemViewType(int index)
    {
        return (index < packages.size()) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The spacer is also a TitleViewHolder, because createHolder wraps the plain view in one.
        bindHolder((TitleViewHolder) holder, position);
    }

    public void setSelectionBinder(RecyclerItemBinder selectedPackage)
    {
        this.selectedPackage = selectedPackage;
    }

    public void bindHolder(TitleViewHolder holder, int index)
    {
        // The spacer position has no package, so it is left unbound.
        if (index < packages.size())
        {
            holder.itemView.setTag(index);
            holder.bind(packages.get(index));
            holder.setSelectedState(selectedIndex == index);
        }
    }

    @Override
    public long getItemId(int index)
    {
        // The spacer reports id 0.
        return (index < packages.size()) ? packages.get(index).getItem() : 0;
    }

    /**
     * The index parameter receives the view type: 0 for a package row, anything else for the
     * spacer.
     */
    public TitleViewHolder createHolder(ViewGroup parent, int index)
    {
        if (index == 0)
        {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.jgview_02_guide_package_item_view, parent, false);
            TitleViewHolder holder = new TitleViewHolder(view);
            holders.add(holder);
            holder.itemView.setOnClickListener(clickListener);
            return holder;
        }

        // Trailing spacer item taking the width left over after a package view
        Context context = parent.getContext();
        View view = new View(parent.getContext());
        // For example, with a parent 1080 px wide, a package view width of 300 and padding of 12,
        // the spacer is 768 px wide and 1 px high. The width is read from the parent when the
        // holder is created.
        int width = Math.round(parent.getWidth()
                - context.getResources().getDimension(R.dimen.view_02_package_view_width)
                - context.getResources().getDimension(R.dimen.view_padding_12));
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, 1));
        return new TitleViewHolder(view);
    }

    /**
     * Linear search that returns the first package whose getItem equals packageId, or -1 if there
     * is none.
     */
    public int indexOfId(int packageId)
    {
        for (int i = 0; i < packages.size(); ++i)
        {
            LevelGroup p = packages.get(i);
            if (p.getItem() == packageId)
            {
                return i;
            }
        }
        return -1;
    }

    private void recycleHolders()
    {
        for (TitleViewHolder holder  : holders)
        {
            holder.unbind();
        }
    }

    void clearHolders()
    {
        recycleHolders();
        holders.clear();
    }

    void selectPackage(int position)
    {
        // Selecting a new row rebinds the old one and the new one. For example, going from 1 to 3
        // notifies 1 and then 3. Selecting the same row again skips the rebind but still reports
        // to the binder.
        if (selectedIndex != position)
        {
            refreshSelection(selectedIndex);
            selectedIndex = position;
            refreshSelection(selectedIndex);
        }

        // Passing -1 clears the selection without reporting it.
        if (selectedPackage != null && selectedIndex >= 0)
        {
            selectedPackage.bind(this, packages.get(selectedIndex), selectedIndex);
        }
    }

    private void refreshSelection(int position)
    {
        // This range check keeps -1 and the spacer position from being notified.
        if (position >= 0 && position < packages.size())
        {
            notifyItemChanged(position);
        }
    }
}
