/*
 * Observer contract in which every callback receives the ProjectManager first, followed by event
 * data such as a progress value, a count, a field code with its new value, a parameter map, a set,
 * a route with a position or guide download, or a user.
 */
package com.meldetec.rutando.jg.project;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.user.User;

import java.util.Set;

public interface MapEventListener {
    void onOpened(ProjectManager manager);

    void onProgress(ProjectManager manager, float progress);

    void onCountChanged(ProjectManager manager, int count);

    void onCodeChanged(ProjectManager manager, int field, int newValue);

    void onDataChanged(ProjectManager manager, int field, ParamMap data);

    void onSetChanged(ProjectManager manager, int field, Set<Object> data);

    void onItemChanged(ProjectManager manager, Route sender, int position);

    void onItemUpdated(ProjectManager manager, Route sender, GuideDownload guideDownload);

    void onStatusChanged(ProjectManager manager, User sender);

    void onFlagChanged(ProjectManager manager, boolean flag);

    /**
     * The only callback that returns a value; MapEventAdapter answers false by default.
     */
    boolean canHandle(ProjectManager manager, Route sender);

    void onClosed(ProjectManager manager);

    void onRemoved(ProjectManager manager, int error);
}
