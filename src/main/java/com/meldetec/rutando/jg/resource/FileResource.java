/*
 * Gives access to a resource as a file on disk. A file load moves the base class file reference
 * into file3. An in-memory load first has the database externalize the row through markExternal,
 * then adopts the resulting file. getFile returns null for a null resource, otherwise loads if
 * needed, reads the adopted file and drops the flag-2 hold.
 */
package com.meldetec.rutando.jg.resource;

import java.io.File;

public class FileResource extends CachedResource
{
	private File file3; //adopts file when done
	/**
	 * Holds only the File and counts as 512 units. Any onReleased call, including attachEntry's
	 * onReleased(false), makes it releasable.
	 */
	private static class FileEntry extends ResourceCache.CacheEntry
	{
		private boolean released;
		private File file;
		FileEntry(File _file)
		{
			file = _file;
			released = false;
		}
		@Override
		protected int size() { return 512; } //a file resource is considered small
		@Override
		protected boolean isReleasable() { return released; }
		@Override
		protected void onReleased(boolean hidden)
		{
			released = true;
		}
	}
	public FileResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
	}
	public static File getFile(FileResource resource)
	{
		if (resource == null) return null;
		if (!resource.ensureLoaded ())
			resource.retainLevel(2);  //retain level two when not loaded yet
		File result = resource.getAdoptedFile();
		resource.unloadLevel(2);
		return result;
	}

	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		file3 = ((FileEntry)_entry).file;
	}

	@Override
	protected void onReleased(boolean external) {}

	@Override
	protected void onMemoryLoad()
	{
		// If openDatabase returns null, markExternal does nothing and file is still null after
		// loadFromCursor. file3 is then null and createEntry turns caching off.
		markExternal();
		file3 = file;
	}

	@Override
	protected void onLoadFromFile()
	{
		file3 = file;
		// file is cleared after adoption, so from then on only file3 refers to the file.
		file = null;
	}

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (file3 != null)
					return new FileEntry(file3);
		else		return null;
	}
	public File getAdoptedFile() {return file3;}
}
