package com.meldetec.rutando.jg.resource;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class ByteResource extends CachedResource
{
	/**
	 * released follows the hidden flag. attachEntry's onReleased(false) keeps the entry
	 * non-evictable, and unload's onReleased(true) makes it evictable.
	 */
	private static class ByteEntry extends ResourceCache.CacheEntry
	{
		private byte[] data;
		private boolean released;
		ByteEntry(byte[] _data)
		{
			data = _data;
		}
		@Override
		protected int size() { return data.length; }
		@Override
		protected boolean isReleasable() { return released; }
		@Override
		protected void onReleased(boolean hidden) { released = hidden; }
	}
	public ByteResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
	}

	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		// The cached array is reused as is, with no copy made.
		data = ((ByteEntry)_entry).data;
	}

	@Override
	protected void onLoadFromFile()
	{
		try
		{
			// Assumes the file fits in an int. Reads until the buffer is full; if the file ends
			// early, the mismatch is logged and no data is kept.
			int filesize = (int)file.length();
			data = new byte[filesize];
			FileInputStream stream = new FileInputStream (file);
			try
			{
				int total = 0;
				int n;
				// read fills the remaining space and may return fewer bytes than asked. For a
				// 10-byte file, reads of 6 and then 4 bring total to 10. A return of 0 or -1 stops
				// the loop early.
				while (total < filesize && (n = stream.read(data, total, filesize - total)) > 0)
					total += n;
				if (total != filesize)
				{
					Log.e("VAlcala", item.toString() + " - inconsistent data read compared with fileSize");
					data = null;
				}
			}
			finally
			{
				stream.close ();
			}
		}
		catch(IOException e)
		{
			// With data null, createEntry returns null and attachEntry turns caching off for this
			// instance.
			data = null;
			e.printStackTrace();
		}
	}

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (data != null)
			return new ByteEntry(data);
		else
			return null;
	}
}
