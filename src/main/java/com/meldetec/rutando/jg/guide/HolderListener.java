/*
 * Callbacks from a package row holder to GuideAdapter for its selection changes and clicks.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.rutando.visita_alcala.holder.GuideItemViewHolder;

public interface HolderListener
{
    void onItemUnselected(GuideItemViewHolder holder);
    void onItemSelectedChanged(GuideItemViewHolder holder, boolean selected);
    void onItemClicked(GuideItemViewHolder holder, int viewId);
}
