package com.meldetec.rutando.jg.map;

import com.meldetec.rutando.jg.download.GuideDownload;

/**
 * Callbacks for map area changes and guide download status, progress and completion.
 */
public interface PoiLoadListener {
    void onAreaChanged(MapArea area, int type, int id);
    void onDownloadStatus(MapArea area, GuideDownload download, int progress);
    void onDownloadProgress(MapArea area, GuideDownload download, int progress, int max);
    void onDownloadFinished(MapArea area, GuideDownload download, int status);
}
