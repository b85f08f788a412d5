/*
 * Receives status, result and progress events from GuideDownload; status and result arrive on the
 * main thread.
 */
package com.meldetec.rutando.jg.download;

public interface GuideDownloadListener 
{
	void onStatusChanged( GuideDownload download,int status );
	void onFinished( GuideDownload download,int result );
	void onProgressChanged( GuideDownload download );
}
