/*
 * Abstract RecyclerView view holder base whose reset() hook does nothing unless a subclass
 * overrides it.
 */
package com.meldetec.rutando.help.Global;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    protected BaseViewHolder(View v) {
        super(v);
    }

    public void reset() {
        //do nothing by default
    }

}
