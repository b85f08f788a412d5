/*
 * Binds one LinkLevel to a list row, showing its text as a title and optional subtitle, and
 * setting its image through a retain callback. setItem first calls reset, which unloads level 2 of
 * the old item with the same listener it was retained with, and then binds the new one. Each
 * retainLevel made while bound is therefore matched by an unloadLevel before the holder moves to
 * another item.
 */
package com.meldetec.rutando.visita_alcala.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.Global.BaseViewHolder;
import com.meldetec.rutando.jg.retain.NoOpRetainListener;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.visita_alcala.R;

public class ItemHolder extends BaseViewHolder {
    private LinkLevel      item;
    private ImageView      imageView;
    private TextView       subtitleView;
    private TextView       titleView;
    private NoOpRetainListener listener;

//region Private methods

    private void setText(final String text) {
        // With a subtitle view, the text "A\nB\nC" puts A in the title and B in the subtitle, and
        // C is dropped; without one, the whole text goes to the title after
        // JGTextManager.joinLines.
        if (subtitleView != null) setLines(text.split("\n"));
        else ViewUtils.applyText(titleView, JGTextManager.joinLines(text));
    }

    private void setLines(final String[] lines) {
        if (lines.length > 1) ViewUtils.applyText(subtitleView, lines[1]);
        else ViewUtils.applyText(subtitleView, "");
        if (lines.length > 0) ViewUtils.applyText(titleView, lines[0]);
        else ViewUtils.applyText(titleView, "");
    }

    private void bindContent(LinkLevel item) {
        if (item != null) {
            setText(item.getText());
            registerListener();
        }
    }

    private void registerListener() {
        // Level 2 and this listener are the same pair that reset passes to unloadLevel.
        item.retainLevel(2, listener);
    }

//endregion

//region Public Methods

    public ItemHolder(final View v) {
        super(v);
        this.imageView = (ImageView) v.findViewById(R.id.image);
        this.subtitleView = (TextView) v.findViewById(R.id.subtitleLabel);
        this.titleView = (TextView) v.findViewById(R.id.titleLabel);
        // The callback only sets the image, so it is built only when the layout has an image view;
        // it reads the item field when it runs, so a callback arriving after reset sets nothing.
        if (this.imageView!=null) this.listener = new NoOpRetainListener() {
            @Override
            public void onRetain(final Object data, final int level) {
                if (item != null) imageView.setImageDrawable(item.getImage());
            }
        };
    }

    public void setItem(final LinkLevel item) {
        // Passing the bound instance again is skipped, so it is not unloaded and retained a second
        // time.
        if (item != this.item) {
            reset();
            this.item = item;
            bindContent(item);
        }
    }

    @Override
    public void reset() {
        if (item != null) {
            item.unloadLevel(2, listener);
            item = null;
        }
    }

//endregion
}
