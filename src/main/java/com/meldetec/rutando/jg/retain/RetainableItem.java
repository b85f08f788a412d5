/*
 * Base for items that hold data in numbered, reference-counted levels. Each level has its own
 * count in levelCounts, and retainCount counts all retains. levelMask records which levels are set
 * and is the only record when getLevelCount() is 0 or less. retain(), release() and the list and
 * map helpers work at level 1 by default. ItemCache retains the values it gains, releases those it
 * loses, and treats an item as evictable only while its retainCount is at most one. Subclasses
 * implement retainLevel and unloadLevel and build on the queue and load helpers.
 */
package com.meldetec.rutando.jg.retain;

import android.util.Log;

import com.meldetec.library.extensions.cache.MapCache;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class RetainableItem<T> implements TaskListener, Retainable {

	protected T item;

	//
	// Retain / Release
	private final int[] levelCounts;
	private int levelMask;
	private int retainCount;
	private boolean loaded;

	public RetainableItem(T _item) {
		item = _item;

		// Called before subclass constructors run, so it must not depend on subclass fields.
		int levelCount = getLevelCount();
		if (levelCount > 0) {
			levelCounts = new int[levelCount];
			for (int i = 0; i < levelCount; i++) {
				levelCounts[i] = 0;
			}
		} else {

			// This item is not retainable
			levelCounts = null;
		}

		retainCount = 0;
		reset();
	}

	public static class ItemCache<K,T extends RetainableItem<K>> extends MapCache<K,T> {

		public ItemCache(int cacheSize) {
			super(cacheSize);
		}

		protected void swapEntry(boolean evicted, K key, T oldValue, T newValue) {

			if(newValue != null)
				newValue.retain();

			if(oldValue != null)
				oldValue.release();
		}

		protected boolean canEvict(T item) {
			return item.canRelease();
		}

		@Override
		protected void entryRemoved(boolean evicted, K key, T oldValue, T newValue) {
			swapEntry(evicted, key, oldValue, newValue);
		}

		@Override
		protected boolean isEvictable(T value) {
			return canEvict(value);
		}
	}

	public T getItem() {
		return item;
	}

	public synchronized boolean isLevelSet(int level) {
		if (levelCounts != null) {
			return levelCounts[level]>0;
		} else {
			// Operator precedence makes this (1 << level) & levelMask.
			return (1 << level & levelMask) != 0;
		}
	}

	protected synchronized boolean tryRetainLevel(int level) {
		return retainLevelChecked(level);
	}


	public static void releaseList(List items)
	{
		releaseList(items, 1);
	}

	public static void releaseList(List items, int level)
	{
		if (items != null) {
			// Each element must be a RetainableItem or the cast throws; the list is cleared after
			// every element is unloaded.
			releaseIterator(items.iterator(), level);
			items.clear();
		}
	}

	public static void releaseMap(Map items)
	{
		releaseMap(items, 1);
	}

	public static void releaseMap(Map items, int level)
	{
		if (items != null) {
			releaseIterator(items.values().iterator(), level);
			items.clear();
		}
	}

	public static void releaseIterator(Iterator items, int level) {
		if (items == null) return;
		while (items.hasNext()) ((RetainableItem) items.next()).unloadLevel(level);
	}

	///////////////////////////////////////////
	// Releasing items

	protected void releaseItem(CachedResource item, int level) {
		if (item != null)
		{
			item.unloadLevel(level);
		}
	}

	protected void releaseItemIf(CachedResource item, int level, int flag1, int flag2) {
		// Unloads only when the two flag words share a bit, e.g. 0b0101 and 0b0100.
		if ((item != null) && (flag1 & flag2) != 0)
		{
			item.unloadLevel(level);
		}
	}

	// Returns those of the given levels that are currently loaded
	protected int freeLevels(int levels) {
		// Example: levelMask 0b110 with levels 0b011 gives 0b010.
		return levelMask & (levelMask ^ ~levels);
	}

	protected synchronized boolean canRelease() {
		return retainCount<=1;
	}

	protected void reset() {
		// Clears the loaded flag and the mask but leaves levelCounts and retainCount as they are.
		loaded = false;
		levelMask = 0;
	}

	// Queues the resource when it is not loaded yet; returns 0 in that case
	protected int queueIfNeeded(CachedResource item, ArrayDeque<CachedResource> queue, int currentLevels) {
		// Example: a loaded or null resource returns currentLevels unchanged; an unloaded one is
		// queued and the result becomes 0.
		if (item!=null) {
			if (!item.ensureLoaded()) {
				queue.add(item);
				currentLevels = 0;
			}
		}

		return currentLevels;
	}


	public void loadCache(CursorReader reader) {
		loadCache(reader, 1);
	}

	protected boolean retainLevelChecked(int level) {
		if (levelCounts != null) {
			// An out-of-range level is logged and changes no count.
			if (level>=levelCounts.length) {
				Log.e("VAlcala", getClass().getSimpleName() + ": Try to load an invalid level: "+level);
				return false;
			}

			++retainCount;
			levelCounts[level]++;
			// True only on a level's first retain (count 0 to 1); later retains only add to the
			// counts. Items without levels always set the bit and return true.
			if (levelCounts[level]>1) {
				return false;
			}
		} else {
			++retainCount;
		}

		levelMask |= 1 << level;
		return true;
	}

	public void loadDatabase(JGDatabase db) {
		loadDatabase(db, 1);
	}

	// Loads the resource from the database when needed; returns 0 for a missing resource
	protected int loadIfNeeded(CachedResource item, JGDatabase db, int currentLevel) {
		// Unlike queueIfNeeded, this loads an unloaded resource synchronously at level 2, and only
		// a null resource yields 0.
		if (item != null) {
			if (!item.ensureLoaded()) {
				item.loadDatabase(db, 2);
			}
		} else {
			currentLevel = 0;
		}

		return currentLevel;
	}

	//
	// Load / Free
	public final void retain() {
		retainLevel(1, null);
	}

	public final void release() {
		unloadLevel(1, null);
	}

	protected void notifyReleased(RetainListener listener, int retainLevel) {
		if (listener != null) {
			// Passes this wrapper, not the wrapped item, to the listener.
			listener.onRelease(this, retainLevel);
		}
	}

	protected void notifyRetained(RetainListener listener, int retainLevel) {
		if (listener != null) {
			listener.onRetain(this, retainLevel);
		}
	}

	@Override
	public synchronized void onTaskComplete(LoadTask task) {
	}

	protected boolean tryReleaseLevel(int level) {
		if (levelCounts != null) {
			if (level>=levelCounts.length) {
				Log.e("VAlcala", getClass().getSimpleName() + ": Try to free an invalid level: "+level);
				return false;
			}

			retainCount--;
			levelCounts[level]--;
			// Returns true only once the level's count reaches zero or below, and only then is its
			// bit removed.
			if (levelCounts[level]>0) {
				return false;
			} else if (levelCounts[level]<0) {
				Log.e("VAlcala", getClass().getSimpleName() + ": Retained count for level " + level + " less than 0");
			}
		} else {
			retainCount--;
		}

		// When getLevelMask() contains the level bit, only its other bits survive; e.g.
		// getLevelMask() 0b110 with level 1 leaves at most bit 2.
		levelMask = ((1 << level) ^ getLevelMask()) & levelMask;
		return true;
	}

	// Drops every extra retain of the level before unloading it
	public synchronized void releaseLevel(int retainLevel) {
		// Example: a count of 3 lowers retainCount by 2 and sets the count to 1 before the unload.
		if (levelCounts != null && levelCounts[retainLevel]>1) {
			retainCount-=levelCounts[retainLevel]-1;
			levelCounts[retainLevel] = 1;
		}
		unloadLevel(1<<retainLevel, null);
	}

	public final void unloadLevel(int retainLevel) {
		unloadLevel(retainLevel,null);
	}

	public final void retainLevel(int retainLevel) {
		retainLevel(retainLevel,null);
	}

}
