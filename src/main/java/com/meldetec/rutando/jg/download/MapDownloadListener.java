package com.meldetec.rutando.jg.download;

/**
 * Receives state, status and progress updates from a GuideMapDownloader.
 */
public interface MapDownloadListener 
{
	void onStateChanged( GuideMapDownloader download );
	void onStatusChanged( GuideMapDownloader download,int status );
	void onProgressChanged( GuideMapDownloader download,float progress );
}
