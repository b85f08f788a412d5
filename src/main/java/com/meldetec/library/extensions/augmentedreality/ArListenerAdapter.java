package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.geo.Point;

import java.util.ArrayList;

public abstract class ArListenerAdapter implements ArListener {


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
    public void onLabelsChanged(JGARView view, ArrayList<GuideFragment> newGuide) {

    }

    @Override
    public void onVisibilityChanged(JGARView view, boolean visible) {

    }

    @Override
    public boolean onLabelTapped(JGARView view, GuideFragment fragment) {

        return true;
    }

    @Override
    public void onViewTapped(JGARView view, float x, float y) {

    }

    @Override
    public void onLabelsLoaded(JGARView view, ArrayList<GuideFragment> guide) {

    }
}
