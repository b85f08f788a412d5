/*
 * Holds one row of the links table (a localized text and image, a group id and an optional action
 * URL), retained in two levels: bit 1 for the row and bit 2 for the image. The image loads on the
 * caller's thread when no listener is given; otherwise a LoadTask loads it and reports back
 * through onTaskComplete. loadedMask records whether the image counts as loaded.
 */
package com.meldetec.rutando.jg.catalog;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;

import java.util.ArrayDeque;

public class LinkLevel extends RetainableItem<Integer> {

	private String groupId, text;
	private ImageResource image;

	private JGUrl action;
	
	private LoadTask pendingLoad;
	/**
	 * Bit 1 is set when the image counts as loaded; releaseImage hands it to releaseItemIf and
	 * then clears it.
	 */
	private int loadedMask;

	public LinkLevel(Integer item) {
		super(item);
		
	}

	/**
	 * Internal use only.
	 */
	private boolean startLoad(RetainListener listener) {
		
		ArrayDeque<CachedResource> loadMap = new ArrayDeque<CachedResource>();
		
		// Assigned rather than OR-ed, since the image is the only queued resource.
		this.loadedMask = queueIfNeeded(image, loadMap, 1);
		
		if (loadMap.size() > 0) {
			this.pendingLoad = new LoadTask(1, this, listener);
			this.pendingLoad.start(loadMap);
		}

		// True means the listener will be notified later by onTaskComplete.
		return loadMap.size() > 0;
		
	}
	

	////////////////////////////
	//		Loading
	////////////////////////////

	
	private void loadFromDb(JGDatabase database) {
		CursorReader rs = database.select("SELECT * FROM links WHERE id_link = ?", new String[]{item.toString()});

		if (rs.moveToNext()) {
			readRow(rs);
		}

		rs.close();

	}
	
	
	private void readRow(CursorReader rs) {
		JGTextManager textManager = JGTextManager.getInstance();
		
		text = rs.getStringOrEmpty(textManager.appendSecondaryLanguage("text"));
		image = (ImageResource) CachedResource.obtain(rs.getLong(textManager.appendSecondaryLanguageRes("image")), 0, 0, true);
		groupId = rs.getStringOrEmpty("groupId");
		String actionStr = rs.getStringOrEmpty("action");
		// An empty action column leaves action null, so getAction and getGroup return null.
		action = (actionStr.length() > 0) ? new JGUrl(actionStr) : null;
	}
	
	
	private void loadImageFromDb(JGDatabase database) {
		loadedMask = loadIfNeeded(image, database, 1);
	}

	
	private void loadLinkFromDb() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			loadFromDb(database);
			database.release();
		}
	}
	
	
	private void loadImageFromDbAll() {
		JGDatabase database = DatabaseManager.getInstance().getDatabase(1);
		
		if (database != null && database.open()) {
			loadImageFromDb(database);
			database.release();
		}
	}

	
	////////////////////////////
	//		Release
	////////////////////////////


	private void reset2() {		
		// Clears the text and group id and releases the image with flag 1; action keeps its value.
		groupId = text = null;
		
		releaseItem(image, 1);
	}
		
	
	private void releaseImage() {
		releaseItemIf(image, 2, loadedMask, 1);
		loadedMask = 0;
	}
	
		
	////////////////////////////
	//		Public
	////////////////////////////
	
	
	@Override
	public void retainLevel(int levels, RetainListener listener) {

		//Load basic data
		if ((levels & 1) != 0) {
			if (retainLevelChecked(0)) {
				loadLinkFromDb();
			}
			
			notifyRetained(listener, 0);
		}
		
		//Load detailed data
		if ((levels & 2) != 0) {
			if (retainLevelChecked(1)) {
				// With no listener, the image loads on this thread.
				if (listener == null) {
					//Sync mode, load inside current thread
					loadImageFromDbAll();
				} else {
					//Queue async task
					if (startLoad(listener)) {	//Returns true if there are load pending. False otherwise
						//Notification from task callback
						return;
					}
				}
			} else if (pendingLoad != null) {
				if (listener != null) {
					// Joins the running task, which notifies this listener on completion.
					pendingLoad.getListeners().add(listener);
					return;	//Notify when task is complete.
				} else {
					Log.e("AppLog", getClass().getSimpleName() + " - " + item + " - Try to load level while image load pending");
				}
			}
			
			// Reached after a synchronous load, when nothing was queued, or when the image level
			// was already held with no task.
			notifyRetained(listener, 1);
		}
		
	}
	
	
	@Override
	public void loadDatabase(JGDatabase database, int levels) {
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			// Loads the selected levels straight from the given database and notifies no one.
			loadFromDb(database);
		}
		
		if ((levels & 2) != 0 && retainLevelChecked(1)) {
			loadImageFromDb(database);
		}
	}
	
	
	@Override
	public void loadCache(CursorReader rs, int levels) {
		if ((levels & 1) != 0 && retainLevelChecked(0)) {
			// Only the row level is read from the cursor; bit 2 is not handled here.
			readRow(rs);
		}
	}
	
	
	@Override
	public synchronized void onTaskComplete(LoadTask task) {
		if (task == this.pendingLoad) {
			// Marks the image as loaded before listeners are told level 1 is ready.
			this.loadedMask |= 1;
			
			for (RetainListener listener : task.getListeners()) {
				listener.onRetain(this, 1);
			}
			
			this.pendingLoad = null;
		}
		
	}


	@Override
	public void unloadLevel(int levels, RetainListener listener) {

		// Release runs image first, then the row, the reverse of retainLevel.
		levels = freeLevels(levels);
		
		//Unload detailed data
		if ((levels & 2) != 0) {
			if (tryReleaseLevel(1)) {
				//Stop pending load if any
				if (this.pendingLoad != null) {
					// The task is cancelled and dropped first, so its completion no longer matches
					// pendingLoad.
					this.pendingLoad.cancelLoad();
					pendingLoad = null;
				}
				
				releaseImage();
			} else if (pendingLoad != null && listener != null) {
				// The image level is still held elsewhere, so only this listener leaves the
				// pending task.
				this.pendingLoad.getListeners().remove(listener);
			}
			
			notifyReleased(listener, 1);
		}
		
		
		//Unload basic data
		if ((levels & 1) != 0) {
			if (tryReleaseLevel(0)) {
				reset2();
			}
			
			notifyReleased(listener, 0);
		}
		
		
	}

	@Override
	public int getLevelCount() {
		// Two levels, matching the mask 3 = 1 | 2.
		return 2;
	}

	@Override
	public int getLevelMask() {
		return 3;
	}
	

	public BitmapDrawable getImage() {
		// Null when no image resource was obtained from the row.
		return (image != null) ? image.getDisplayDrawable() : null;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getText() {
		return text;
	}

	public JGUrl getAction() {
		return action;
	}

	/**
	 * The area a "showpackage://<id>" action opens, retained at level 0 like LevelGroup.get;
	 * null for other actions or an area not in the cache.
	 */
	public LevelGroup getGroup() {
		if (action != null && action.getType() == 4 && action.matches(null))
			return LevelGroup.get(action.getParams().getIntOrZero("package"));
		return null;
	}

}
