/*
 * Provides empty bodies for four PoiLoadListener callbacks on route state and guide downloads, so
 * a subclass overrides only those it needs.
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.rutando.jg.download.GuideDownload;

public abstract class ListenerAdapter implements PoiLoadListener {
	@Override
	public void onStateChanged(Route route, int newState, int oldState) {}

	@Override
	public void onQueuePosition(Route route, GuideDownload download, int position) {}

	@Override
	public void onDownloadProgress(Route route, GuideDownload download, int progress, int max) {}

	@Override
	public void onDownloadStatus(Route route, GuideDownload download, int status) {}
}
