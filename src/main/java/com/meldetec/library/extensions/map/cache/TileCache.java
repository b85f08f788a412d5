/*
 * Keeps CachedTile entries in a pool keyed by packed tile key and threads them through two doubly
 * linked lists, each running from a most recently used head to an oldest tail. The recent list's
 * counted bytes are kept under maxBytes, and the pinned list of loading entries is kept under
 * maxPinned by count. Entries report their own state changes through onStateChanged, which adjusts
 * the byte and pin counts and unlinks entries. Trimming therefore works by clearing an entry's
 * data or token and letting that callback remove it. Tokens freed this way are handed out again by
 * takeFreeId.
 */
package com.meldetec.library.extensions.map.cache;

import android.support.v4.util.LongSparseArray;

import com.meldetec.library.extensions.geo.TileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * <p>This cache storage tiles data:</p>
 * <ul>
 *     <li>State of the tile</li>
 *     <li>Data belongs to the tile</li>
 * </ul>
 * <p>Entries are kept in a recently used list, bounded by data size, and in a pinned list of entries holding a load token, bounded by count.</p>
 */
public class TileCache
{
	/**
	 * Holds every entry that get can return. An entry leaves the pool only when it is unlinked
	 * from the recent list.
	 */
	private final LongSparseArray<CachedTile> pool;
	/**
	 * In both lists, an entry's prev pointer leads toward the tail and its next pointer toward the
	 * head.
	 */
	private CachedTile recentHead, recentTail, pinnedHead, pinnedTail;
	/**
	 * clock is the value stamped into lastUsed each time an entry moves to the recent head.
	 */
	private int recentBytes, pinnedCount, clock;
	private int maxBytes, maxPinned;
	private ArrayDeque<Integer> freeIds;

	public TileCache(int maxBytes, int maxPinned) {
		this.pool = new LongSparseArray<>(100);
		this.recentHead = this.recentTail = null;
		this.pinnedHead = this.pinnedTail = null;
		this.recentBytes = 0;
		this.pinnedCount = 0;
		this.maxBytes = maxBytes;
		this.maxPinned = maxPinned;
		this.clock = 0;
		this.freeIds = new ArrayDeque<>();
	}

	public class CachedTile extends Tile
	{
		private int lastUsed;
		private CachedTile recentPrev = null, recentNext = null, pinnedPrev = null, pinnedNext = null;
		boolean pinned = false;

		CachedTile(TileKey key) { super(key); }

		@Override
		protected void setState(int state) {
			// Notifies the cache before the field changes, so onStateChanged still reads the old
			// state and the old token.
			if(state != this.state) {
				onStateChanged(this, state, this.state);
				super.setState(state);
			}
		}

		public void setPinned(boolean pinned) { this.pinned = pinned; }

		public boolean isPinned() { return this.pinned; }
	}

	/**
	 * Removes the entry from the pinned list (next) and/or from the recent list (prev); leaving the recent list also removes it from the pool.
	 */
	private void unlink(CachedTile entry, boolean next, boolean prev)
	{
		if(next)
		{
			// The head is the newest end, so removing it makes its older neighbour the new head.
			if (entry == this.pinnedHead) this.pinnedHead = entry.pinnedPrev;
			if (entry == this.pinnedTail) {
				this.pinnedTail = entry.pinnedNext;
				if (entry.pinnedNext != null) entry.pinnedNext.pinnedPrev = null;
			} else {
				if (entry.pinnedNext != null) entry.pinnedNext.pinnedPrev = entry.pinnedPrev;
				if (entry.pinnedPrev != null) entry.pinnedPrev.pinnedNext = entry.pinnedNext;
			}
			entry.setPinned(false);
			entry.pinnedPrev = null;
			entry.pinnedNext = null;
		}
		if(prev)
		{
			if(entry == this.recentHead) this.recentHead = entry.recentPrev;
			if(entry == this.recentTail) {
				this.recentTail = entry.recentNext;
				if(entry.recentNext != null) entry.recentNext.recentPrev = null;
			} else {
				if(entry.recentNext != null) entry.recentNext.recentPrev = entry.recentPrev;
				if(entry.recentPrev != null) entry.recentPrev.recentNext = entry.recentNext;
			}
			entry.recentNext = null;
			entry.recentPrev = null;
			// Dropping an entry from the recent list also forgets it, so get returns null for its
			// key afterwards.
			this.pool.remove(entry.getKey());
		}
	}

	private void recycleId(Integer id) {
		// A zero token means no load was held, so nothing is queued.
		if(id != 0) this.freeIds.push(id);
	}

	private void trimBytes(int maxBytes)
	{
		// Works from the oldest end. An entry without data is unlinked instead of emptied; emptying
		// one makes onStateChanged uncount its bytes and unlink it. Stops when the list is empty.
		while(this.recentBytes > maxBytes)
		{
			// For example, with recentBytes 1200 and maxBytes 1000, clearing a 300-byte tail
			// leaves 900 and the loop ends after one step.
			CachedTile entry = this.recentTail;
			if(entry == null) break;
			if(entry.dataSize() > 0) {
				entry.setData(null);
			} else {
				unlink(entry, false, true);
			}
		}
	}

	private void touch(CachedTile entry, boolean pin, boolean recent)
	{
		if(recent) pushRecent(entry);
		if(pin)
		{
			// An entry last used before the pinned head is placed in lastUsed order; otherwise it
			// becomes the pinned head.
			if(this.pinnedHead != null && this.pinnedHead.lastUsed > entry.lastUsed)
				this.insertPinnedSorted(entry);
			else if(entry != this.pinnedHead)
				this.pushPinned(entry);
		}
	}

	private void trimPinned(int maxPinned)
	{
		while(this.pinnedCount > maxPinned)
		{
			CachedTile e = this.pinnedTail;
			if(e == null) break;
			// A dirty tail stops the trim entirely and leaves the count above the limit, because
			// entries further along are never examined.
			if(e.isDirty()) return;
			// Clearing the token fires onStateChanged, which recycles the token, decrements
			// pinnedCount and unlinks the tail, so each pass makes progress.
			e.setLoadToken(0);
		}
	}

	private void pushRecent(CachedTile entry)
	{
		// insertPinnedSorted and advanceClock compare this stamp.
		entry.lastUsed = this.clock;
		if(entry != this.recentHead)
		{
			// Detaches the entry from its current place; a new entry has no links, so these steps
			// do nothing for it.
			if(entry.recentNext != null) entry.recentNext.recentPrev = entry.recentPrev;
			if(entry.recentPrev != null) entry.recentPrev.recentNext = entry.recentNext;
			else if(entry == this.recentTail) this.recentTail = entry.recentNext;
			if(this.recentTail == null) this.recentTail = entry;
			if(this.recentHead != null) this.recentHead.recentNext = entry;
			entry.recentNext = null;
			entry.recentPrev = this.recentHead;
			this.recentHead = entry;
		}
	}

	private void pushPinned(CachedTile entry)
	{
		if(entry.pinnedNext != null) entry.pinnedNext.pinnedPrev = entry.pinnedPrev;
		if(entry.pinnedPrev != null) entry.pinnedPrev.pinnedNext = entry.pinnedNext;
		else if(entry == this.pinnedTail) this.pinnedTail = entry.pinnedNext;
		if(this.pinnedTail == null) this.pinnedTail = entry;
		if(this.pinnedHead != null) this.pinnedHead.pinnedNext = entry;
		entry.pinnedNext = null;
		entry.pinnedPrev = this.pinnedHead;
		entry.setPinned(true);
		this.pinnedHead = entry;
	}

	private void insertPinnedSorted(CachedTile entry)
	{
		entry.setPinned(true);
		// first pinned entry, from the head, not used after this one
		CachedTile e = this.pinnedHead;
		for (; e != null && e.lastUsed > entry.lastUsed; e = e.pinnedPrev);
		if (entry.pinnedNext != null) entry.pinnedNext.pinnedPrev = entry.pinnedPrev;
		if (entry.pinnedPrev != null) entry.pinnedPrev.pinnedNext = entry.pinnedNext;
		else if (entry == this.pinnedTail) this.pinnedTail = entry.pinnedNext;

		// No pinned entry is as old as this one, so it becomes the new tail.
		if (e == null) {
			if (this.pinnedTail != null) this.pinnedTail.pinnedPrev = entry;
			entry.pinnedNext = this.pinnedTail;
			entry.pinnedPrev = null;
			this.pinnedTail = entry;
		} else {
			entry.pinnedNext = e.pinnedNext;
			if (entry.pinnedNext != null) entry.pinnedNext.pinnedPrev = entry;
			entry.pinnedPrev = e;
			e.pinnedNext = entry;
		}
	}

	/**
	 * @return a recycled id, or 0 if none is free
	 */
	public int takeFreeId()
	{
		return this.freeIds.size() > 0 ? this.freeIds.pop() : 0;
	}

	public CachedTile get(long key)
	{
		CachedTile t = this.pool.get(key);
		// A lookup counts as a use: the entry moves to the recent head and, if it is loading, also
		// to the pinned list.
		if(t != null) this.touch(t, t.getState() == Tile.STATE_LOADING, true);
		return t;
	}

	/**
	 * The inner class binds the entry to this cache, so its state changes report here, but it is
	 * not stored until add is called.
	 */
	public CachedTile createEntry(TileKey key) { return new CachedTile(key); }

	public void setPinnedReserve(int maxPinned)
	{
		// The argument is subtracted from the configured limit for this one trim and is not
		// stored; for example, maxPinned 50 with a reserve of 10 trims down to 40.
		maxPinned = this.maxPinned - maxPinned;
		if(maxPinned < this.pinnedCount)
			this.trimPinned(maxPinned);
	}

	public void add(CachedTile entry)
	{
		if(entry != null)
		{
			boolean pin = entry.getState() == Tile.STATE_LOADING;
			// Loading counts as at least downloaded, so a loading entry's bytes are counted even
			// when it holds no data yet.
			if(entry.getState() >= Tile.STATE_DOWNLOADED)
			{
				this.recentBytes += entry.dataSize();
				if(this.recentBytes > this.maxBytes)
					this.trimBytes(this.maxBytes);
				if(pin) {
					++this.pinnedCount;
					if (this.pinnedCount > this.maxPinned)
						this.trimPinned(this.maxPinned);
				}
			}
			// Trimming runs before the entry is linked, so the trims above can never evict it.
			this.pool.put(entry.getKey(), entry);
			this.touch(entry, pin, true);
		}
	}

	/**
	 * idA is the new state and idB the old one, and the entry's field still holds idB during this
	 * call.
	 */
	public void onStateChanged(CachedTile entry, int idA, int idB)
	{
		if(idB < idA)
		{
			if(idA == Tile.STATE_DOWNLOADED) {
				this.recentBytes += entry.dataSize();
				this.trimBytes(this.maxBytes);
				return;
			}
			if(idA == Tile.STATE_LOADING)
			{
				++this.pinnedCount;
				this.trimPinned(this.maxPinned);
				// An entry already in the pinned list is left where it is; an unlinked entry is
				// placed by its existing lastUsed.
				if(entry.pinnedNext != null || entry.pinnedPrev != null) return;
				this.touch(entry, true, false);
			}
			return;
		}

		// Falling state. Leaving loading recycles the token still held by the entry and removes
		// one pin.
		final boolean pin = idB == Tile.STATE_LOADING, prev;
		if(pin)
		{
			this.recycleId(entry.getLoadToken());
			--this.pinnedCount;
			// Loading to empty also leaves the recent list and pool, while loading to downloaded
			// keeps the entry there.
			prev = idA < Tile.STATE_DOWNLOADED;
		} else {
			prev = idB == Tile.STATE_DOWNLOADED;
		}

		// setData(null) clears the state before the data, so the size subtracted here is the size
		// of the data being dropped.
		if(prev) this.recentBytes -= entry.dataSize();
		this.unlink(entry, pin, prev);

	}

	public ArrayList<Integer> releaseAll()
	{
		ArrayList<Integer> list = new ArrayList<>();
		while(this.pinnedHead != null)
		{
			CachedTile e = this.pinnedHead;
			// releaseLoad bypasses setState, so onStateChanged does not run: the pin count is
			// reset below, and the entries stay in the recent list and pool.
			if(e.getLoadToken() != 0) list.add(e.getLoadToken());
			e.releaseLoad();
			this.pinnedHead = e.pinnedPrev;
			e.pinnedPrev = null;
			e.pinnedNext = null;
			e.setPinned(false);
		}
		this.pinnedTail = null;
		this.pinnedCount  = 0;

		// extract and clear free ids
		list.addAll(this.freeIds);
		this.freeIds.clear();
		return list;
	}

	public void use(CachedTile t)
	{
		if(t != null) this.touch(t, t.getState() == Tile.STATE_LOADING, true);
	}

	public void advanceClock()
	{
		++this.clock;
		// rebase the clock before it overflows
		if (this.clock > Integer.MAX_VALUE - 1000)
		{
			int base = 0;
			if(this.recentTail != null) {
				// Example: if the clock reaches 2147482648 and the oldest lastUsed is 2147400000,
				// every pooled stamp drops by that amount and the clock becomes 82648, keeping all
				// differences.
				base = this.recentTail.lastUsed;
				for (int i = 0, count = this.pool.size(); i < count; ++i) {
					CachedTile e = this.pool.valueAt(i);
					e.lastUsed -= base;
				}
				base = this.clock - base;
			}
			this.clock = base;
		}
	}

}
