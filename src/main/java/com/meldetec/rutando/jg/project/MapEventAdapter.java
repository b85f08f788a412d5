/*
 * Gives every MapEventListener callback an empty body, so a subclass overrides only the events it
 * cares about. canHandle is the one callback with a result, and by default it declines every
 * route.
 */
package com.meldetec.rutando.jg.project;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.user.User;

import java.util.Set;

/**
 * Declared abstract without abstract methods, so it must be subclassed, for instance anonymously,
 * before use.
 */
public abstract class MapEventAdapter implements MapEventListener {

    @Override
    public void onOpened(ProjectManager manager) {
        // Optional
    }

    @Override
    public void onProgress(ProjectManager manager, float progress) {
        // Optional
    }

    @Override
    public void onCountChanged(ProjectManager manager, int count) {
        // Optional
    }

    @Override
    public void onCodeChanged(ProjectManager manager, int field, int newValue) {
        // Optional
    }

    @Override
    public void onDataChanged(ProjectManager manager, int field, ParamMap params) {
        // Optional
    }

    @Override
    public void onSetChanged(ProjectManager manager, int field, Set<Object> data) {
        // Optional
    }

    @Override
    public void onItemChanged(ProjectManager manager, Route sender, int position) {
        // Optional
    }

    @Override
    public void onItemUpdated(ProjectManager manager, Route sender, GuideDownload guideDownload) {
        // Optional
    }

    @Override
    public void onStatusChanged(ProjectManager manager, User sender) {
        // Optional
    }

    @Override
    public void onFlagChanged(ProjectManager manager, boolean flag) {
        // Optional
    }

    @Override
    public boolean canHandle(ProjectManager manager, Route sender) {
        // Declining by default means a route is only handled by listeners that explicitly override
        // this to return true.
        return false;
    }

    @Override
    public void onClosed(ProjectManager manager) {
        // Optional
    }

    @Override
    public void onRemoved(ProjectManager manager, int success) {
        // Optional
    }
}
