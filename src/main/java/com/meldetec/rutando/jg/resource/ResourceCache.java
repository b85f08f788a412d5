/*
 * Adapts the untyped LruCache hooks to IconParams keys and CacheEntry values. Sizes come from each
 * entry's size(), and only entries that report isReleasable may be evicted. Any removal that has a
 * previous value calls that entry's recycle.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.cache.LruCache;

public class ResourceCache extends LruCache
{
	public ResourceCache(int maxSize)
	{
		super(maxSize);
	}

	protected int sizeOf(IconParams key, CacheEntry value) {return value.size();}

	protected void onEntryRemoved(boolean evicted, IconParams key, CacheEntry oldValue, CacheEntry newValue)
	{
		if (oldValue != null)
			oldValue.recycle();
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
	{
		onEntryRemoved(evicted, (IconParams)key, (CacheEntry)oldValue, (CacheEntry)newValue);
	}

	@Override
	protected int sizeOf2(Object key, Object value)
	{
		return sizeOf((IconParams)key, (CacheEntry)value);
	}
	protected boolean isEvictable(IconParams key, CacheEntry value) {return value.isReleasable();}
	@Override
	protected boolean isEvictable(Object key, Object value)
	{
		return isEvictable((IconParams)key, (CacheEntry)value);
	}

	/**
	 * The defaults are zero size, always releasable and no-op hooks, so a subclass must override
	 * size() for the entry to count against the limit.
	 */
	public abstract static class CacheEntry
	{
		protected int size() { return 0; }
		protected void onReleased(boolean hidden) {}
		protected boolean isReleasable() { return true; }
		protected void recycle() {}
	}
}
