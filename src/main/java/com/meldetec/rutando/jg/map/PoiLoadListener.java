package com.meldetec.rutando.jg.map;

import com.meldetec.rutando.jg.download.GuideDownload;

/**
 * Callbacks for guide state changes and guide download queue position, progress and status.
 */
public interface PoiLoadListener {
    void onStateChanged(Route route, int newState, int oldState);
    void onQueuePosition(Route route, GuideDownload download, int position);
    void onDownloadProgress(Route route, GuideDownload download, int progress, int max);
    void onDownloadStatus(Route route, GuideDownload download, int status);
}
