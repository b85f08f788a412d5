package com.meldetec.rutando.jg.download;

/**
 * Receives state, status and progress updates from a MapDownloader.
 */
public interface MapDownloadListener 
{
	void onStateChanged( MapDownloader download );
	void onStatusChanged( MapDownloader download,int status );
	void onProgressChanged( MapDownloader download,float progress );
}
