/*
 * Holds an audio item whose content is only used as a file on disk. A load from a file moves the
 * base class file reference into file2 and clears the base field, while a load from in-memory
 * bytes is logged as an error and keeps nothing. getFile makes sure the resource is loaded, either
 * from the memory cache or by retaining with flag 2, reads the adopted file, and then unloads flag
 * 2.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Log;

import java.io.File;

public class AudioResource extends CachedResource
{
	private File file2; //adopts file when done

	/**
	 * The cache entry carries only the File reference and counts as a fixed 512 units. Any
	 * onReleased call marks it releasable, including the onReleased(false) that attachEntry makes
	 * right after creating it.
	 */
	private static class AudioEntry extends ResourceCache.CacheEntry
	{
		private boolean released;
		private File file;
		AudioEntry(File _file)
		{
			file = _file;
			released = false;
		}
		@Override
		protected int size() { return 512; } //an audio resource is considered small
		@Override
		protected boolean isReleasable() { return released; }
		@Override
		protected void onReleased(boolean hidden)
		{
			released = true;
		}
	}
	public AudioResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
	}
	public static File getFile(AudioResource resource)
	{
		// ensureLoaded returns true when level 1 is already held or a cached entry was restored;
		// only otherwise does flag 2 trigger a database or file load.
		if (!resource.ensureLoaded ())
			resource.retainLevel(2);  //retain level two when not loaded yet
		File result = resource.getAudioFile();
		// The hold is dropped after reading file2. AudioResource.onReleased leaves file2
		// untouched, so the returned File is not cleared by this unload.
		resource.unloadLevel(2);
		return result;
	}

	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		file2 = ((AudioEntry)_entry).file;
	}

	@Override
	protected void onReleased(boolean external) {}

	@Override
	protected void onMemoryLoad()
	{
		// With file2 null, createEntry returns null, so attachEntry turns caching off for this
		// instance.
		data = null;
		file2 = null;
		Log.e("ResourceAudio", "Error trying loading audio resource from memory:" + item);
	}

	@Override
	protected void onLoadFromFile()
	{
		// file is cleared because the file now lives in file2, which createEntry and getAudioFile
		// read.
		file2 = file;
		file = null;
	}

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (file2 != null)
					return new AudioEntry(file2);
		else		return null;
	}
	public File getAudioFile() {return file2;}
}
