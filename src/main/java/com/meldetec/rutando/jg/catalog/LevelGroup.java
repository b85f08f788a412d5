/*
 * Holds one area row from the Area table: its localized title and texts, an ordered list of route
 * ids and two images. These load in three retain levels chosen by a bit mask: 1 for the basic row,
 * 2 for Route objects and 4 for images. Instances are shared through a static cache of 40 entries
 * keyed by area id, and cache hits are handed back already retained at level 0. Routes depend on
 * the basic row, because loadLevels reads the levelIds that readRow fills. Images load either on
 * the caller's thread or through a LoadTask that reports back in onTaskComplete, and pendingMask
 * records which images count as loaded.
 */
package com.meldetec.rutando.jg.catalog;

import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class LevelGroup extends RetainableItem<Integer> {
		
	/**
	 * Shared by every static accessor; each access synchronizes on this object.
	 */
	private final static ItemCache<Integer, LevelGroup> cache = new ItemCache<>(40);
	
	private String title, text, shortText;
	/**
	 * Route ids in orden order; null when the area has none, and never kept as an empty array by
	 * parseLevelIds, setLevels or removeLevel.
	 */
	private int[] levelIds;
	private boolean hideIfExpired;
	
	private ImageResource iconImage;
	private ImageResource buttonImage;
	
	/**
	 * Route objects stored at the same index as their id in levelIds; null while level 1 is not
	 * loaded.
	 */
	private ArrayList<Route> levels;
	
	/**
	 * Bit 1 is the icon and bit 2 is the button image, as returned by queueIfNeeded or
	 * loadIfNeeded; unloadImages hands these bits to releaseItemIf and then clears them.
	 */
	private int pendingMask;
	/**
	 * Async image task started by startLoad; set back to null when it completes or is cancelled.
	 */
	private LoadTask pendingLoad;


	public LevelGroup(Integer item) {
		super(item);
	}
	
	
	////////////////////////////////
	//		Statics
	////////////////////////////////

	
	private static LevelGroup detach(LevelGroup ret) {
		// A cache hit is retained at level 0 before being returned, so each caller gets its own
		// level-0 hold; null passes through untouched.
		if (ret != null) ret.tryRetainLevel(0);
		return ret;
	}
	
	
	public static LevelGroup get(Integer id) {
		synchronized (cache) {
			return detach(cache.get(id));
		}
	}
	
	
	/**
	 * On a miss, builds the area with the one-argument loadDatabase on openedDb and caches it; a
	 * miss with a null database throws NullPointerException, while a hit ignores the database.
	 */
	public static LevelGroup getOrOpen(Integer id, JGDatabase openedDb) {
		synchronized (cache) {
			LevelGroup ret = detach(cache.get(id));
			
			if (ret == null) {
				if (openedDb != null) {
					ret = new LevelGroup(id);
					ret.loadDatabase(openedDb);
					cache.put(id, ret);
				} else {
					throw new NullPointerException("openedDb == null");
				}
			}
			
			return ret;
		}
	}

	
	/**
	 * Same as getOrOpen, but a miss reads the current cursor row through loadCache instead of
	 * querying.
	 */
	public static LevelGroup getOrCreate(Integer id, CursorReader backedRs) {
		synchronized (cache) {
			LevelGroup ret = detach(cache.get(id));
			
			if (ret == null) {
				if (backedRs != null) {
					ret = new LevelGroup(id);
					ret.loadCache(backedRs);
					cache.put(id, ret);
				} else {
					throw new NullPointerException("backedRs == null");
				}
			}
			
			return ret;
		}
	}
	
	
	/**
	 * Plain lookup that, unlike get, places no retain.
	 */
	public static boolean isCached(int id) {
		synchronized (cache) {
			return cache.get(id) != null;
		}
	}
	
	
	public static synchronized void setCacheEnabled(boolean enabled) {
		synchronized (cache) {
			cache.evict(enabled);
		}
	}

	
	private int indexOfLevel(int levelId) {
		if (levelIds != null) {
			for (int i = 0; i < levelIds.length; i++) {
				if (levelIds[i] == levelId) return i;
			}
		}
		
		return -1;
	}

	
	////////////////////////////
	//		Loading
	////////////////////////////

	
	/**
	 * Internal use only.
	 */
	private boolean startLoad(RetainListener listener) {
		
		ArrayDeque<CachedResource> loadMap = new ArrayDeque<CachedResource>();
		
		// Each call adds its resource to loadMap when it still needs loading and returns that
		// resource's bit; OR-ing the two results gives the starting pendingMask.
		this.pendingMask = queueIfNeeded(iconImage, loadMap, 1)
							| queueIfNeeded(buttonImage, loadMap, 2);
		
		if (loadMap.size() > 0) {
			// The task receives this item so it can call onTaskComplete; later callers join it
			// through getListeners.
			this.pendingLoad = new LoadTask(1, this, listener);
			this.pendingLoad.start(loadMap);
		}

		// False means nothing was queued, so the caller notifies at once.
		return loadMap.size() > 0;
		
	}
	

	private void loadFromDb(JGDatabase database) {
		// The guides column joins the area's route ids in orden order with ';', for example
		// "12;7;30", for parseLevelIds to split.
		CursorReader rs = database.select("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area] WHERE id_area = ?",
				new String[]{this.item.toString()});
		
		if (rs.moveToNext()) {
			readRow(rs);
		}
		
		rs.close();
	}
	
	
	private void readRow(CursorReader rs) {
		JGTextManager textManager = JGTextManager.getInstance();
		
		// Column names come from JGTextManager, so the texts follow the secondary language.
		text = rs.getStringOrEmpty(textManager.appendSecondaryLanguage("text"));
		shortText = rs.getStringOrEmpty(textManager.appendSecondaryLanguage("textShort"));
		title = rs.getStringOrEmpty(textManager.appendSecondaryLanguage("title"));
		hideIfExpired = rs.getBoolean("esconderSiCaduca");
		iconImage = (ImageResource) CachedResource.obtain(rs.getLong(textManager.appendSecondaryLanguageRes("icn")), 0, 0, true);
		buttonImage = (ImageResource) CachedResource.obtain(rs.getLong(textManager.appendSecondaryLanguageRes("btn")), 0, 0, true);
		parseLevelIds(rs.getStringOrEmpty("guides"));
	}
	
	
	/**
	 * For example, "12;7;30" gives {12, 7, 30}, and an empty string leaves levelIds null; a
	 * non-numeric part makes Integer.valueOf throw NumberFormatException.
	 */
	private void parseLevelIds(String levelIds) {
		if (levelIds.length() > 0) {
			String[] parts = levelIds.split(";");
			
			this.levelIds = new int[parts.length];
			
			for (int i = 0; i < this.levelIds.length; i++) {
				this.levelIds[i] = Integer.valueOf(parts[i]);
			}
		} else {
			this.levelIds = null;
		}
	}

	
	
	private void loadLevels(JGDatabase database) {
		
		if (levelIds != null && levelIds.length > 0) {
			loadLevelRange(0, levelIds.length, database);
		}

	}


	private void unloadLevelRange(int index, int count) {
		if (levels != null) {
			// subList is a view, so clearing it removes these routes from levels itself and shifts
			// later entries down, keeping them aligned with levelIds.
			List<Route> removes = levels.subList(index, index + count);
			
			//Release
			for (Route route : removes) route.release();
			
			//Dismiss
			removes.clear();
		}
	}	


	private void loadLevelRange(int startIdx, int count, JGDatabase openedDb) {
		
		int endIndex = startIdx + count;
		
		if (levels != null) {
			levels.ensureCapacity(endIndex);
		} else {
			// Sized to the end index so that appending the range does not grow the list again.
			levels = new ArrayList<Route>(endIndex);
		}
		
		//Create objects
		JGDatabase database = (openedDb != null) ? openedDb : DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			for (; startIdx < endIndex; startIdx++) {
				// Routes are appended, so startIdx must equal the current size of levels for the
				// indexes to match levelIds.
				levels.add(Route.getOrCreate(Integer.valueOf(levelIds[startIdx]), database));
			}
			
			database.release();
		}
		
	}
	
	
	private void loadImages(JGDatabase database) {
		pendingMask = loadIfNeeded(iconImage, database, 1) 
				| loadIfNeeded(buttonImage, database, 2);
	}
	
	
	////////////////////////////
	//		Release
	////////////////////////////


	private void unloadAll() {
		releaseItem(iconImage, 1);
		releaseItem(buttonImage, 1);

		// Title and texts keep their values; only the images, released with flag 1, and the id
		// list are dropped.
		levelIds = null;
	}
	
	
	private void unloadLevels() {
		
		//Destroy levels
		if (levels != null && levels.size() > 0) {
			unloadLevelRange(0, levels.size());
		}
		
		// Nulled even when empty, so the next loadLevelRange builds a fresh list.
		levels = null;	// destruir ArrayList
	}
	
	
	private void unloadImages() {
		releaseItemIf(this.iconImage, 2, pendingMask, 1);
		releaseItemIf(this.buttonImage, 2, pendingMask, 2);
		pendingMask = 0;
	}


	////////////////////////////
	//		Public
	////////////////////////////
	
	
	public synchronized void addLevel(int levelId, JGDatabase openedDb) {
		if (levelIds != null) {
			int[] temp = new int[levelIds.length + 1];
			System.arraycopy(levelIds, 0, temp, 0, levelIds.length);
			temp[levelIds.length] = levelId;
			levelIds = temp;
		} else {
			levelIds = new int[1];
			levelIds[0] = levelId;
		}

		// When routes are already loaded, only the new last index is loaded, which keeps levels
		// aligned with levelIds.
		if (isLevelSet(1)) loadLevelRange(levelIds.length - 1, 1, openedDb);
	}
	
	
	/**
	 * Levels are handled from low to high. For example, levels = 5 retains the row and the images
	 * but skips routes. Each level is reported through notifyRetained, except an async image load,
	 * which reports later from onTaskComplete.
	 */
	@Override
	public synchronized void retainLevel(int levels, RetainListener listener) {
		
		//Load basic data
		if ((levels & 1) != 0) {
			if (retainLevelChecked(0)) {
				loadFromDbRow();
			}
			
			notifyRetained(listener, 0);
		}

		//Load routes
		if ((levels & 2) != 0) {
			if (retainLevelChecked(1)) {
				loadLevelsFromDb();
			}
			
			notifyRetained(listener, 1);
		}

		//Load detailed data
		if ((levels & 4) != 0) {
			if (retainLevelChecked(2)) {
				if (listener == null) {
					//Sync mode, load inside current thread
					loadImagesFromDb();
				} else {
					//Queue async task
					if (startLoad(listener)) {	//Returns true if there are load pending. False otherwise
						//Notification from task callback
						return;
					}
				}
			} else if (pendingLoad != null) {
				//Add listener to pending load
				if (listener != null) {
					// Level 2 is already held and an async load is running, so this listener is
					// notified by onTaskComplete along with the others.
					pendingLoad.getListeners().add(listener);
					return;	//Notify when task is complete.
				} else {
					//Warn attempt to sync load while an async load is running
					Log.e("AppLog", getClass().getSimpleName() + " - " + item + " - Try to load level while package load pending");
				}
			}
			
			// Reached after a synchronous load, when nothing was queued, or when level 2 was
			// already held with no task pending.
			notifyRetained(listener, 2);
		}
		
	}


	private void loadFromDbRow() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			loadFromDb(database);
			database.release();
		}
	}

	
	private void loadLevelsFromDb() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			loadLevels(database);
			database.release();
		}
	}
	
	
	private void loadImagesFromDb() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			loadImages(database);
			database.release();
		}
	}
	
	
	/**
	 * Follows the same level order as retainLevel, but uses the supplied database and sends no
	 * notifications.
	 */
	@Override
	public synchronized void loadDatabase(JGDatabase database, int levels) {

		if (database == null) {
			throw new NullPointerException("db == null");
		}
		
		//Load basic data
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			loadFromDb(database);
		}
		
		//Load routes
		if ((levels & 2) != 0 && retainLevelChecked(1)) {
			loadLevels(database);
		}

		//Load detailed data
		if ((levels & 4) != 0 && retainLevelChecked(2)) {
			loadImages(database);
		}
		
	}
	
	
	@Override
	public synchronized void loadCache(CursorReader rs, int levels) {
		if (rs == null) {
			throw new NullPointerException("rs == null");
		}
		
		//Load basic data
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			readRow(rs);
		}
		
		//Load routes
		if ((levels & 2) != 0 && retainLevelChecked(1)) {
			// Routes and images are loaded through the cursor's own database.
			JGDatabase db = rs.getDatabase();
			
			loadLevels(db);
		}

		//Load detailed data
		if ((levels & 4) != 0 && retainLevelChecked(2)) {
			JGDatabase db = rs.getDatabase();
			
			loadImages(db);
		}

	}
	
	
	@Override
	public synchronized void onTaskComplete(LoadTask task) {
		if (task == this.pendingLoad) {
			// Both image bits are set to mark the icon and button as loaded; a task that no longer
			// matches pendingLoad is ignored.
			this.pendingMask |= 3;
			
			for (RetainListener listener : task.getListeners()) {
				listener.onRetain(this, 2);
			}
			
			this.pendingLoad = null;
		}
		
	}
	
	
	public synchronized void setLevels(int[] levels, JGDatabase database) {
		if (isLevelSet(1)) {
			unloadLevels();
		}
		
		// A null or empty array leaves levelIds null; loaded routes are unloaded before the swap
		// and rebuilt afterwards.
		levelIds = (levels == null || levels.length > 0) ? levels : null;
		
		if (isLevelSet(1)) {
			loadLevels(database);
		}
	}
	

	@Override
	public synchronized void unloadLevel(int levels, RetainListener listener) {
		levels = freeLevels(levels);
		
		//Unload detailed data
		if ((levels & 4) != 0) {
			if (tryReleaseLevel(2)) {
				//Stop pending load if any
				if (this.pendingLoad != null) {
					// The running task is cancelled and dropped before the images are released, so
					// a later onTaskComplete from it no longer matches.
					this.pendingLoad.cancelLoad();
					pendingLoad = null;
				}

				//Destroy
				unloadImages();
			} else if (pendingLoad != null && listener != null) {
				// Level 2 is still held elsewhere, so only this listener leaves the pending task.
				this.pendingLoad.getListeners().remove(listener);
			}
			
			notifyReleased(listener, 2);
		}
		
		//Unload routes
		if ((levels & 2) != 0) {
			if (tryReleaseLevel(1)) {
				unloadLevels();
			}
			
			notifyReleased(listener, 1);
		}
		
		
		//Unload basic data
		if ((levels & 1) != 0) {
			if (tryReleaseLevel(0)) {
				unloadAll();
			}
			
			notifyReleased(listener, 0);
		}
		
	}

	@Override
	public int getLevelCount() {
		// Three levels, matching the mask 7 = 1 | 2 | 4.
		return 3;
	}
	
	
	@Override
	public int getLevelMask() {
		return 7;
	}
	
	
	public String getText() {
		return text;
	}


	public String getTitle() {
		return title;
	}

	
	public ArrayList<Route> getLevels() {
		// Returns the live list itself, null until level 1 is loaded.
		return levels;
	}
	
	
	public synchronized void removeLevel(int levelId) {
		// For example, with levelIds {12, 7, 30}, removing 7 finds index 1: the first copy keeps
		// {12} and the second moves 30 to index 1, giving {12, 30}. Removing the only id sets
		// levelIds to null, and an unknown id changes nothing.
		int index = indexOfLevel(levelId);
		
		if (index >= 0) {
			if (levelIds.length > 1) {
				//Replace old array
				int[] temp = new int[levelIds.length - 1];
				
				if (index > 0) System.arraycopy(levelIds, 0, temp, 0, index);
				if (index < (levelIds.length - 1)) System.arraycopy(levelIds, index + 1, temp, index, levelIds.length - index - 1);
				
				levelIds = temp;
			} else {
				levelIds = null;
			}
			
			//Clear object if loaded
			if (isLevelSet(1)) {
				// The Route at the same index is released and removed, keeping levels aligned.
				unloadLevelRange(index, 1);
			}
			
		}
		
	}
	
	
	public boolean hasLevels() {
		// True whenever at least one route id is listed, even if no Route objects are loaded.
		return (this.levelIds != null);
	}


}
