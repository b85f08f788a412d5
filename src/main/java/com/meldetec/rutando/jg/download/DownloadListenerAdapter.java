/*
 * No-op bodies for three DownloadListener callbacks, with canProceed answering false; subclasses
 * supply the rest.
 */
package com.meldetec.rutando.jg.download;

public abstract class DownloadListenerAdapter implements DownloadListener 
{
	@Override
	public void onCancelled( DownloadRequest request )
	{
	}

	@Override
	public void onProgress( DownloadRequest request,float progress ) 
	{
	}
	
	@Override
	public boolean canProceed( DownloadRequest request )
	{
		return false;
	}

}
