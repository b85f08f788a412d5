/*
 * Holds one title row for a `LevelGroup` in a RecyclerView. `bind` writes the title only when a
 * different group is passed, after `unbind` drops the old one. `setSelectedState` marks both the
 * label and the row selected, and a selected row is also disabled.
 */
package com.meldetec.rutando.visita_alcala.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.visita_alcala.R;

/**
 * A view holder for the title items
 */
public class TitleViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    // binding
    private LevelGroup guideItem;

    public TitleViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.titleLabel);
    }

    /**
     * A null group leaves the previous title text in place.
     */
    private void bindTitle(LevelGroup item) {
        if (item != null) {
            ViewUtils.applyText(titleView, item.getTitle());
        }
    }

    /**
     * Passing the same group again does nothing; passing null clears the binding without changing
     * the text.
     */
    public void bind(LevelGroup item) {
        if (item != this.guideItem) {
            unbind();
            // bind the new level
            guideItem = item;
            // bind texts
            bindTitle(item);
        }
    }

    /**
     * Selection also disables the row, so a selected title stops reacting as enabled until it is
     * unselected.
     */
    public void setSelectedState(boolean selected) {
        // Title goes with the state only
        ViewUtils.applySelected(titleView, selected);
        ViewUtils.applySelected(itemView, selected);
        ViewUtils.applyEnabled(itemView, !selected);
    }

    /**
     * Only clears the reference, since a group holds no listeners or loads for this row.
     */
    public void unbind() {
        if (guideItem != null) {
            // unregister from listener: nothing
            guideItem = null;
        }
    }

}
