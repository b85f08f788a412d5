/*
 * Extending this class instead of implementing ArViewListener directly means overriding only the
 * JGARView callbacks of interest. Every body here is empty except onLabelTapped's constant return
 * value.
 */
package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.geo.Point;

import java.util.ArrayList;

/**
 * No-op defaults for ArViewListener; a label tap is accepted by default.
 */
public abstract class ArListenerAdapter implements ArViewListener {


    @Override
    public void onViewUpdated(JGARView view) {

    }

    @Override
    public void onViewMoved(JGARView view, float x, float y) {

    }

    @Override
    public void onCameraChanged(JGARView view, Point pos) {

    }

    @Override
    public void onLabelsChanged(JGARView view, ArrayList<ArItem> newGuide) {

    }

    @Override
    public void onVisibilityChanged(JGARView view, boolean visible) {

    }

    @Override
    public boolean onLabelTapped(JGARView view, ArItem fragment) {

        return true;
    }

    @Override
    public void onViewTapped(JGARView view, float x, float y) {

    }

    @Override
    public void onLabelsLoaded(JGARView view, ArrayList<ArItem> guide) {

    }
}
