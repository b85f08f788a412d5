/*
 * Base class for items read from a resources_ext table in a built-in or collection database, keyed
 * by IconParams. fetchCached keeps one shared instance per key in the static CACHE_ENTRIES map and
 * takes a level-0 hold each time it hands one out. Retaining flag 2 (level 1) reads the row. An
 * external row resolves a file and calls onLoadFromFile, otherwise the blob goes into data and
 * onMemoryLoad runs. attachEntry then stores the subclass's CacheEntry in the static memoryCache.
 * A later ensureLoaded can restore that entry without touching the database, and releasing level 1
 * lets the entry be evicted.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

import java.io.File;
import java.util.Locale;

public abstract class CachedResource extends RetainableItem<IconParams>
{
	/**
	 * Set by releaseById; it makes canRelease return true whatever the base class decides.
	 */
	private boolean released = false;
	/**
	 * Starts with max size 1 and only grows or shrinks through setCacheSize, trimCache and
	 * adjustCacheSize.
	 */
	private static ResourceCache memoryCache = new ResourceCache(1);

	private static final ItemCache<IconParams, CachedResource> CACHE_ENTRIES = new ItemCache<>(100);

	byte[] data;									//In-memory copy of the contents when the resource is not external
	File file;										//This file is not opened, intended for others to open
	float scale;									//Scale read from the resource metadata
	private boolean downloadable;					//Resource can be downloaded
	boolean external = false;						//Resource data is stored in a file
	/**
	 * attachEntry clears this for good when the subclass produces no entry, and after that
	 * ensureLoaded skips memoryCache.
	 */
	private boolean cacheable;
	private boolean loaded2;						//Metadata has been read
	private ResourceCache.CacheEntry entry;			//Entry kept in the memory cache

	public CachedResource(IconParams key, boolean cacheable)
	{
		super(key);
		this.cacheable = cacheable;
		loaded2 = false;
	}

	//**********//
	// Resource //
	//**********//

	public static CachedResource obtain(Long id, int builtinDb, int type, boolean cacheable)
	{
		// A null id throws NullPointerException when it is unboxed for this comparison.
		if (id == 0L) return null;
		// openDatabase only maps built-in ids 0 and 1, as collections -1 and -2, so 2 is refused
		// here.
		if (builtinDb == 2) return null;
		// The built-in database is stored as collection -1 - builtinDb, so 0 becomes -1 and 1 becomes
		// -2. This key is different from the one load() builds for the same arguments.
		return fetchCached(new IconParams(id, -1 - builtinDb, type), cacheable);
	}

	private static CachedResource createResource(IconParams icon, boolean cacheable)
	{
		// Type 3 logs and returns null, so fetchCached stores nothing for that key. Any type not
		// listed becomes a ByteResource.
		switch (icon.getType())
		{
			case 0: return new ImageResource(icon, cacheable);
			case 1: return new AudioResource(icon, cacheable);
			case 2: return new TextResource(icon, cacheable);
			case 3:
				android.util.Log.e("VAlcala", "loading an generic resource xml type,  resource: " + icon.toString());
				return null;
			case 9:  return new PointListParser(icon);
			case 6:  return new SimpleXmlResource(icon, cacheable);
			case 7:  return new SegmentParser(icon, cacheable);
			case 8:  return new ScaleParser(icon, cacheable);
			case 10:  return new LevelParser(icon, cacheable);
			case 5:  return new HtmlResource(icon, cacheable);
			case 11: return new FileResource(icon, cacheable);
			default: return new ByteResource(icon, cacheable);
		}
	}

	public static CachedResource load(Long id, int collectionId, int type, boolean cacheable)
	{
		if (id == 0L) return null;
		return fetchCached(new IconParams(id, collectionId, type), cacheable);
	}

	/**
	 * Lookup, creation and insertion all happen under the CACHE_ENTRIES lock, so two threads
	 * asking for the same key get the same instance. tryRetainLevel(0) runs on both hits and
	 * misses.
	 */
	private static CachedResource fetchCached(IconParams icon, boolean cacheable)
	{
		synchronized(CACHE_ENTRIES)
		{
			CachedResource result = CACHE_ENTRIES.get(icon);
			if (result == null)
			{
				result = createResource(icon, cacheable);
				if (result == null) return null;
				CACHE_ENTRIES.put(icon, result);
			}
			result.tryRetainLevel(0);
			return result;
		}
	}

	final void loadMetadata()
	{
		// loaded2 is set even when the database cannot be opened or has no row, so later calls
		// never retry and external stays false.
		if (!loaded2)
		{
			JGDatabase db = openDatabase();
			if ((db != null) && (db.open ()))
			{
				CursorReader rs = db.selectRaw(String.format(Locale.ENGLISH, "SELECT external, downloadable, type, scale FROM resources_ext WHERE id_resource = %d", item.getId()));
				if (rs.moveToNext())
				{
					external = rs.getBooleanAt(0);
					downloadable = rs.getBooleanAt(1);
					scale = rs.getFloatAt(3);
				}
				rs.close();
				db.release();
			}
			loaded2 = true;
		}
	}

	/**
	 * A path resolved through the database is returned but not stored in file.
	 */
	File getFile()
	{
		if (file == null)
		{
			JGDatabase db = openDatabase();
			return (db != null) ? db.getResourceFile(item.getId()) : null;
		}
		else
		{
			return file;
		}
	}

	/**
	 * After the database externalizes the row, the metadata is treated as read and external. Later
	 * level-1 loads then go straight to the file path.
	 */
	void markExternal()
	{
		JGDatabase db = openDatabase();
		if (db != null)
		{
			db.externalizeResource(item.getId());
			loaded2 = true;
			external = true;
			file = db.getResourceFile(item.getId());
		}
	}

	public static synchronized int getCacheSize() { return memoryCache.trimAll(); }
	/**
	 * For example, trimming to 100000 evicts down to 100000 and then lowers the max size by
	 * 100000. A target of 1000000 lowers it by at most 524288.
	 */
	public static synchronized int trimCache(int targetSize)
	{
		int result = memoryCache.evictToSize(targetSize);
		adjustCacheSize(-Math.min(524288, targetSize));
		return result;
	}
	public static synchronized void setCacheSize(int newSize) {memoryCache.resize(newSize);}

	/**
	 * Matches on collection id, so -1 and -2 select the built-in databases. Each match drops level
	 * 1 and is marked released, so canRelease lets the evict(false) pass remove it.
	 */
	public static void releaseById(int mapIdFilter)
	{
		synchronized(CACHE_ENTRIES)
		{
			for (CachedResource entry : CACHE_ENTRIES.values())
			{
				if (mapIdFilter == entry.item.getCollectionId())
				{
					entry.releaseLevel(1);
					entry.released = true;
				}
			}
			CACHE_ENTRIES.evict(false);
		}
	}

	private static synchronized void adjustCacheSize(int delta)
	{
		android.util.Log.e("BDResource", "changing cache size from " + memoryCache.getMaxSize() + " to " + (memoryCache.getMaxSize() + delta));
		memoryCache.resize(memoryCache.getMaxSize() + delta);
	}

	private JGDatabase openDatabase()
	{
		// Collection -1 maps to database 1 and -2 to database 5. Other negative ids give null, and
		// non-negative ids open a collection database with that id.
		if (item.getCollectionId() < 0)  //built-in resource databases
		{
			switch (-item.getCollectionId() - 1)
			{
				case 0: return DatabaseManager.getInstance().getDatabase(1);
				case 1: return DatabaseManager.getInstance().getDatabase(5);
				default: return null;
			}
		}
		else
		{
			return DatabaseManager.getInstance().getCollectionDatabase(7, item.getCollectionId());
		}
	}

	//***********************//
	// RetainableResource    //
	//***********************//
	protected void onEntryLoaded(ResourceCache.CacheEntry entry) {} //Restores the state from a cached entry
	private void prepareLevelZero() {}
	/**
	 * When metadata already says external, the file is resolved without opening the database.
	 * Otherwise a failed open loads nothing.
	 */
	private void loadLevelZero()
	{
		JGDatabase db = openDatabase();
		if (db != null)
			if (loaded2 && external)
				loadFileFromDatabase(db);
			else if (db.open ())
			{
				loadFromDatabase(db);
				db.release();
			}
	}
	/**
	 * onReleased(false) runs before put. ByteEntry and TextEntry then stay non-evictable until
	 * unload, while AudioEntry and FileEntry become releasable at once.
	 */
	private void attachEntry()
	{
		if (cacheable)
		{
			entry = createEntry();
			if ((cacheable = (entry != null)))
			{
				entry.onReleased(false);
				memoryCache.put(item, entry);
			}
		}
	}
	private void releaseLevelZero() {}
	/**
	 * The subclass hook runs first, while data and file are still set. The entry then gets
	 * hidden=true so memoryCache may evict it; it is not removed here.
	 */
	private void unload()
	{
		onReleased(external);
		if (entry != null)
		{
			entry.onReleased(true);
			entry = null;
		}
		file = null;
		data = null;
	}
	protected void onReleased(boolean external) {}

	@Override
	public synchronized void retainLevel(int levelFlags, RetainListener listener)
	{
		// Flag 1 drives level 0 and flag 2 drives level 1. Loading runs only when
		// retainLevelChecked returns true, but the listener is notified in every case.
		if ((levelFlags & 1) != 0)
		{
			if (retainLevelChecked(0))
				prepareLevelZero();
			notifyRetained(listener, 0);
		}
		if ((levelFlags & 2) != 0)
		{
			if (retainLevelChecked(1))
				loadLevelZero();
			notifyRetained(listener, 1);
		}
	}
	@Override
	public synchronized void loadDatabase(JGDatabase db, int levelFlags)
	{
		// Level 0 has no database work, so a request for it is only logged.
		if ((levelFlags & 1) != 0) //Init level
			Log.e("VAlcala", "Try to load init level for resource " + item + " with db");
		if ((levelFlags & 2) != 0 && retainLevelChecked(1))
			loadFromDatabase(db);
	}
	@Override
	public synchronized void loadCache(CursorReader rs, int levelFlags)
	{
		// The cursor must use the column order of loadFromDatabase's query, with external at 0,
		// downloadable at 1, scale at 3 and data at 4.
		if ((levelFlags & 1) != 0) //Init level
			Log.e("VAlcala", "Try to load init level for resource " + item + " with rs");
		if ((levelFlags & 2) != 0 && retainLevelChecked(1))
			loadFromCursor(rs);
	}
	@Override
	public synchronized void unloadLevel(int levelFlags, RetainListener listener)
	{
		// freeLevels decides which bits are really released. Level 1 is undone before level 0, the
		// reverse of retainLevel.
		int release = freeLevels(levelFlags);
		if ((release & 2) != 0)
		{
			if (tryReleaseLevel(1))
				unload();
			notifyReleased(listener, 1);
		}
		if ((release & 1) != 0)
		{
			if (tryReleaseLevel(0))
				releaseLevelZero();
			notifyReleased(listener, 0);
		}
	}

	@Override
	protected synchronized boolean canRelease()
	{
		return released || super.canRelease();
	}
	@Override
	public int getLevelCount() {	return 2;	}
	@Override
	public int getLevelMask()
	{
		// 3 sets both level bits, 1 and 2.
		return 3;
	}

	String describe()
	{
		return " resource: " + item.toString();
	}

	//******************************//
	////////// INIT TIME /////////////
	//******************************//
	public synchronized boolean ensureLoaded()
	{
		// A held level 1 only gains another hold. On a memory hit the entry is set non-releasable
		// before level 1 is retained and its payload is handed to the subclass. A miss returns
		// false without loading and leaves entry null, so callers then retain flag 2.
		if (isLevelSet(1))
		{
			retainLevelChecked(1);
			return true;
		}
		else if (cacheable)
		{
			entry = (ResourceCache.CacheEntry) memoryCache.get2(item);
			if (entry != null)	//get entry from cache -> resource load
			{
				entry.onReleased(false);
				retainLevelChecked(1);
				onEntryLoaded(entry);
				return true;
			}
		}
		return false;
	}

	//	to be implemented by derived classes
	protected void onMemoryLoad() {}
	protected void onLoadFromFile() {}
	protected ResourceCache.CacheEntry createEntry() { return null; }

	private void loadFromDatabase(JGDatabase db)
	{
		if (loaded2 && external)
		{
			loadFileFromDatabase(db);
		}
		else
		{
			// Column 4 carries the blob that loadFromCursor reads for non-external rows.
			CursorReader rs = db.selectRaw(String.format(Locale.ENGLISH, "SELECT external, downloadable, type, scale, data FROM resources_ext WHERE id_resource = %d", item.getId()));
			if (rs.moveToNext())
				loadFromCursor(rs);
			rs.close();
		}
	}
	private void loadFromCursor(CursorReader rs)
	{
		loaded2 = true;
		external = rs.getBooleanAt(0);
		downloadable = rs.getBooleanAt(1);
		scale = rs.getFloatAt(3);
		if (external)
			loadFileFromDatabase(rs.getDatabase());
		else
		{
			data = rs.getBlobAt(4);
			file = null;
			// A null blob skips both the subclass hook and the cache entry, and cacheable stays as
			// it was.
			if (data != null)
			{
				onMemoryLoad();
				attachEntry();
			}
		}
	}
	private void loadFileFromDatabase(JGDatabase db)
	{
		// data is cleared first so subclasses that check data, such as ImageResource, see this as
		// a file load.
		data = null;
		file = db.getResourceFile(item.getId());
		// When the file is missing, file is kept but no subclass hook runs and no entry is cached.
		if (file.exists())
		{
			onLoadFromFile();
			attachEntry();
		}
	}
}
