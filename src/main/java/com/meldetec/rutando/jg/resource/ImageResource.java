/*
 * Loads an image resource as a pooled drawable through BitmapManager. The first load reads the
 * image bounds into decoder. When a target size is set, applySubsample swaps in a smaller decoder
 * and keeps the original in fallbackDecoder. While a fallback exists, in-memory bytes are kept so
 * getDisplayDrawable can decode a full-size copy on demand. The cache entry stores the drawable
 * together with any kept bytes.
 */
package com.meldetec.rutando.jg.resource;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;

public class ImageResource extends CachedResource
{
	private BitmapManager.PooledDrawable drawable;      //in level two
	private BitmapManager.ImageSize decoder;											//default subsample to load byte data
	private BitmapManager.ImageSize fallbackDecoder;                                //original decoder while a subsampled one is in use
	private int width;
	private int height;

	public ImageResource(IconParams icon, boolean cacheable)
	{
		super(icon, cacheable);
		drawable = null;
		decoder = null;
		fallbackDecoder = null;
		width = 0;
		height = 0;
	}
	public void setSize(int _width, int _height)     //re-applies the subsample when the size changes
	{
		// Both dimensions must change. For example, 100x200 to 100x300 stores the new size but
		// does not recompute the decoder.
		boolean wasInited = (decoder != null) && (width != _width) && (height != _height);
		width = _width;
		height = _height;
		if (wasInited)
		{
			// Starting from the original decoder keeps a new subsample from being computed on top
			// of an earlier one.
			if (fallbackDecoder != null)
				decoder = fallbackDecoder;
			applySubsample();
		}
	}
	private void applySubsample()
	{
		if (decoder == null) return;
		if (width == 0 || height == 0)
		{
			fallbackDecoder = null;
			return;
		}
		BitmapManager.ImageSize newSubsample = decoder.subsampleFor(width, height);
		// No subsample for the size means the size is reset to 0x0 and full-size decoding is used.
		if (newSubsample != null)
		{
			fallbackDecoder = decoder;
			decoder = newSubsample;
		}
		else
		{
			width = 0;
			height = 0;
			fallbackDecoder = null;
		}
	}
	private BitmapDrawable loadFallbackDrawable()
	{
		// Each call decodes again with the original decoder and does not store the result. With no
		// file and no bytes, the subsampled drawable is returned.
		if (external)
						return BitmapManager.LruBitmapPool.loadFile(file, fallbackDecoder);
		else
			if (data != null)
						return BitmapManager.LruBitmapPool.loadBytes(data, fallbackDecoder);
			else		return drawable;
	}

	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		ImageEntry entry = ((ImageEntry)_entry);
		drawable = entry.drawable;
		// data is restored too, so a fallback decode from bytes still works after a cache hit.
		data = entry.data;
	}

	@Override
	protected void onReleased(boolean external) { drawable = null; }

	@Override
	protected void onMemoryLoad()
	{
		// Bounds are read and the subsample chosen only once, and later loads reuse that decoder.
		if (decoder == null)
		{
			decoder = BitmapManager.getInstance().readBounds(data);
			applySubsample();
		}
		drawable = BitmapManager.LruBitmapPool.loadBytes(data, decoder);
		if (fallbackDecoder == null)
			data = null; //data is kept while a fallback decoder is in use
	}

	@Override
	protected void onLoadFromFile()
	{
		if (decoder == null)
		{
			decoder = BitmapManager.getInstance().readBounds(file);
			applySubsample();
		}
		drawable = BitmapManager.LruBitmapPool.loadFile(file, decoder);
	}

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (drawable != null)
					return new ImageEntry(drawable, data);
		else		return null;
	}
	public ImageItem getImageItem()
	{
		// loadMetadata makes sure external is known before choosing between a file-based and an
		// id-based item.
		loadMetadata();
		if (external)
					return new ImageItem(getFile());
		else		return new ImageItem(item.getId());
	}
	public float getScale()     {	return scale;	}
	public BitmapDrawable getDrawable()    {	return drawable;	}
	public BitmapDrawable getDisplayDrawable()  {	return fallbackDecoder == null ? drawable : loadFallbackDrawable();   }

	/**
	 * Evictability follows the drawable's recycled flag, which onReleased sets from its argument.
	 * recycle returns the drawable to the pool when the cache drops the entry.
	 */
	private static class ImageEntry extends ResourceCache.CacheEntry
	{
		private BitmapManager.PooledDrawable drawable;
		private byte[] data;
		ImageEntry(BitmapManager.PooledDrawable _drawable, byte[] _data)
		{
			drawable = _drawable;
			data = _data;
		}
		@Override
		protected int size() { return drawable.getAllocationSize() + (data != null ? data.length : 0); }
		@Override
		protected boolean isReleasable() { return drawable.isRecycled(); }
		@Override
		protected void onReleased(boolean external) { drawable.setRecycled(external); }
		@Override
		protected void recycle() { 	BitmapManager.LruBitmapPool.recycleDrawable(drawable); }
	}
}
