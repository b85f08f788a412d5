/*
 * Fills a row view from an ArItem and its Poi data, and keeps the icon in step with the item's
 * selection. The ArItem listener is registered only while the view is attached to a window, and
 * removed on detach or when the item changes. Selection changes swap the icon between variant 3
 * (selected) and 2 (not selected). The distance text uses one format string shared by all
 * instances and loaded the first time any instance builds its views.
 */
package com.meldetec.rutando.visita_alcala.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;

/**
 * A list entry for an ArItem whose data is a Poi. It shows the icon, description and optional
 * distance.
 */
public class PanoItemView extends RelativeLayout {
    /**
     * Loaded by the first initViews; while null, applyDistanceFormat returns the plain distance
     * string.
     */
    private static String distanceFormat;
    private TextView      titleView;
    private ImageView     iconView;
    private TextView      distanceView;
    private ArItem       item;
    private boolean       attached;
    private ArItem.ArItemListener itemListener = new ArItem.ArItemListenerAdapter() {
        @Override
        public void onSelectedChanged(final ArItem item, final boolean isVisible) {
            // Posted so the icon is set on the view's UI thread; the check inside drops the update
            // if the row was given another item before the runnable ran.
            if (iconView!=null) iconView.post(new Runnable() {
                @Override
                public void run() {
                    if (item == PanoItemView.this.item && iconView != null) {
                        final Poi poi = (Poi) PanoItemView.this.item.getData();
                        if (poi != null)
                            iconView.setImageDrawable(poi.getIconDrawable(isVisible ? 3 : 2));
                    }
                }
            });
        }
        @Override
        public void onDistanceChanged(final ArItem item, final float newDistance) {
        }
    };

    private static String formatDistance(float distance) {
        return applyDistanceFormat(JGTextManager.getInstance().formatDistanceWithUnit(distance));
    }

    private static String applyDistanceFormat(String distance) {
        // The format takes the distance as its only argument, so a format "%s away" with "12 m"
        // would give "12 m away".
        return (distanceFormat != null) ? String.format(distanceFormat, distance) : distance;
    }

    /**
     * Removes the old item's listener and clears its icon; title and distance text are left in
     * place.
     */
    private void detachItem() {
        if (item != null) {
            item.removeListener(itemListener);
            item = null;
            if (iconView != null) iconView.setImageDrawable(null);
        }
    }

    private void initViews(final Context context) {
        inflate(context, R.layout.jgview_05_pano_item_view, this);
        iconView = (ImageView) findViewById(R.id.imgIcon);
        titleView = (TextView) findViewById(R.id.descripTitle);
        distanceView = (TextView) findViewById(R.id.distanceLabel);
        if (PanoItemView.distanceFormat == null) {
            PanoItemView.distanceFormat = JGTextManager.getInstance().getString("view_05_gps_list_distance");
        }
    }

    @Override protected void finalize() throws Throwable { detachItem(); super.finalize(); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (item != null) {
            // Re-registering on attach and replaying the current selection lets the icon catch up
            // with changes made while detached.
            item.addListener(itemListener);
            itemListener.onSelectedChanged(item, item.isSelected());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // The item is kept so that a later attach registers the listener again.
        if (item != null) item.removeListener(itemListener);
        super.onDetachedFromWindow();
    }

    public ArItem getItem() {
        return item;
    }

    public void setItem(final ArItem item) {
        if (this.item != item) {
            detachItem();
            this.item = item;
            if (item != null) {
                // When detached, onAttachedToWindow does the registration later.
                if (attached) item.addListener(itemListener);
                final Poi poi = (Poi) item.getData();
                // With null data the title and distance still show the previous item's values,
                // since detachItem clears only the icon.
                if (poi != null) {
                    if (iconView != null) iconView.setImageDrawable(poi.getIconDrawable(item.isSelected() ? 3 : 2));
                    ViewUtils.applyText(titleView, poi.getDescription());
                    // The distance row is shown only when the item has text, and is otherwise GONE
                    // so it takes no space.
                    if (item.hasText()) {
                        ViewUtils.applyText(distanceView, PanoItemView.formatDistance(item.getDistance()));
                        ViewUtils.applyVisibility(distanceView, View.VISIBLE);
                    } else {
                        ViewUtils.applyVisibility(distanceView, View.GONE);
                    }
                    return;
                }
            }
        }
    }

    public PanoItemView (Context context) {
        super(context);
        // Inflates the row layout into this view; any child may be missing from the layout, hence
        // the null checks on iconView.
        initViews(context);
    }
}
