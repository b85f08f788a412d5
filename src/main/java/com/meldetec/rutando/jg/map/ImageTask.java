/*
 * Tracks a map image across two retain levels: level 0 reads the record (zoom and an ImageResource
 * handle) from a cursor, and level 1 loads the image pixels. Without a listener, level 1 loads
 * synchronously from database 1. With a listener, it loads in a background LoadTask whose
 * listeners are notified on completion. state records what was loaded so that release frees only
 * that.
 */
package com.meldetec.rutando.jg.map;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.RetainableItem;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.util.ArrayDeque;

public class ImageTask extends RetainableItem<Integer> {
	private ImageResource resource;
	private float zoom;
	private LoadTask task;
	private int state = 0;

	public ImageTask(CursorReader cursor) {
		// id_image is the key, and level 0 is read from the same cursor straight away.
		super(cursor.getInt("id_image"));
		loadCache(cursor, 1);
	}

	@Override
	public void retainLevel(int level, RetainListener listener) {
		// Only bit 2, the image level, is handled here; bit 1 is handled by loadCache.
		if ((level & 2) != 0) {
			if (tryRetainLevel(1)) {
				// Without a listener the image loads synchronously. With one, a started background
				// load returns early and onTaskComplete sends the notification.
				if (listener == null) {
					loadDefault();
				} else if (startLoad(listener))
					return;
			} else if (task != null) {
				// A load is already running: the listener is notified when it completes
				if (listener != null) {
					task.getListeners().add(listener);
					return;
				}
				// Retaining without a listener while a load is pending only logs, then reports
				// level 1 as retained.
				Log.e("VAlcala", getClass().getSimpleName() + " - " +  String.valueOf(item) + " - Try to load level while package load pending");
			}
			// Reached in every case except a deferred notification or a listener added to a
			// pending task.
			notifyRetained(listener, 1);
		}
	}

	/**
	 * Does nothing, because the record is read from the cursor in loadCache.
	 */
	@Override
	public void loadDatabase(JGDatabase database, int level) {
	}

	@Override
	public void loadCache(CursorReader cursor, int level) {
		if ((level & 1) == 0)
			return;
		if (tryRetainLevel(0))
			readRecord(cursor);
	}

	@Override
	public synchronized void onTaskComplete(LoadTask loadTask) {
		if (loadTask == task) {
			// Records the load in state so that releaseImage can free it.
			state |= 1;
			for (RetainListener listener : loadTask.getListeners())
				listener.onRetain(this, 1);
			task = null;
		}
	}

	@Override
	public int getLevelMask() {
		return 3;
	}

	// Returns true when the resource has to be loaded in the background
	protected boolean startLoad(RetainListener listener) {
		ArrayDeque<CachedResource> deque = new ArrayDeque<>(1);
		// queueIfNeeded sets state and adds the resource to the deque only when it still needs
		// loading.
		state = queueIfNeeded(resource, deque, 1);
		if (deque.size() > 0) {
			task = new LoadTask(1, this, listener);
			task.start(deque);
		}
		return deque.size() > 0;
	}

	@Override
	public int getLevelCount() {
		return 2;
	}

	@Override
	public void unloadLevel(int level, RetainListener listener) {
		level = freeLevels(level);
		// Level 1 is released before level 0, so the image is freed before its record.
		if ((level & 2) != 0) {
			if (tryReleaseLevel(1)) {
				if (task != null) {
					task.cancelLoad();
					task = null;
				}
				releaseImage();
			} else if (task != null && listener != null) {
				task.getListeners().remove(listener);
			}
			notifyReleased(listener, 1);
		}
		if ((level & 1) != 0) {
			if (tryReleaseLevel(0))
				unloadImage();
			notifyReleased(listener, 0);
		}
	}

	protected void loadFromDatabase(JGDatabase db) {
		state = loadIfNeeded(resource, db, 1);
	}

	protected void readRecord(CursorReader cursor) {
		zoom = cursor.getFloat("zoom");
		resource = (ImageResource) CachedResource.obtain(cursor.getLong("image_res"), 0, 0, true);
	}

	protected void loadDefault() {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			loadFromDatabase(db);
			db.release();
		}
	}

	protected void unloadImage() {
		releaseItem(resource, 1);
	}

	protected void releaseImage() {
		releaseItemIf(resource, 2, state, 1);
		state = 0;
	}
}
