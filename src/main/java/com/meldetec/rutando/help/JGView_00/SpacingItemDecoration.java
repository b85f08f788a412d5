/*
 * Adds a fixed top and left offset to every RecyclerView item except the one at adapter position
 * 0, so the gaps fall between items and not before the first.
 */
package com.meldetec.rutando.help.JGView_00;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Añade un margen superior e izquierdo a todos los elementos de un RecyclerView salvo al primero.
 */

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacingLeft;
    private final int spacingTop;


    /**
     * The first argument is the left spacing and the second the top spacing, both in pixels as
     * used by the item offsets.
     */
    public SpacingItemDecoration(int space, int spacingTop) {
        this.spacingTop = spacingTop;
        this.spacingLeft = space;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // A view being removed reports NO_POSITION (-1), so it also gets the spacing.
        int pos = parent.getChildAdapterPosition(view);
        if (pos == 0) {
            return;
        } else {

            outRect.top = this.spacingTop;
            outRect.left = this.spacingLeft;
        }


    }
}
