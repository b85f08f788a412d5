/*
 * AsyncTask that loads CachedResources at level 2 from one database on a background thread. start
 * turns the collection into an array and executes the task, which AsyncTask allows only once.
 * onPostExecute then marks the task finished and notifies the TaskListener. A cancelled run skips
 * that step and unloads level 2 of whatever it had already loaded.
 */
package com.meldetec.rutando.jg.retain;

import android.os.AsyncTask;

import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.ArrayDeque;
import java.util.Collection;

public class LoadTask extends AsyncTask {

	private final int databaseType;
	private final TaskListener listener;
	/**
	 * Holds the constructor's listener when it is not null; getListeners exposes this same deque
	 * to callers.
	 */
	private final ArrayDeque<RetainListener> listeners;
	private boolean finished;

	public LoadTask(int _databaseType, TaskListener _listener, RetainListener __listener) {
		databaseType = _databaseType;
		listener = _listener;
		listeners = new ArrayDeque<RetainListener>(1);
		if (__listener != null)
			listeners.add(__listener);

		finished = false;
	}

	public ArrayDeque<RetainListener> getListeners() {
		return listeners;
	}

	protected ArrayDeque<CachedResource> loadItems(CachedResource... items) {
		JGDatabase db;
		ArrayDeque<CachedResource> queue = new ArrayDeque<CachedResource>();
		if (items != null && items.length > 0) {
			// Database type 7 is opened for the collection of the first item
			if (databaseType==7) {
				db = DatabaseManager.getInstance().getCollectionDatabase(databaseType, items[0].getItem().getCollectionId());
			} else {
				db = DatabaseManager.getInstance().getDatabase(databaseType);
			}

			// If the database is missing or will not open, the queue stays empty and the task
			// still completes normally.
			if (db != null && db.open()) {
				for (CachedResource item : items) {
					item.loadDatabase(db, 2);
					queue.add(item);
					// Checked after queueing, so an item loaded before the cancel is still in the
					// queue that onCancelled releases.
					if (isCancelled()) break;
				}
				db.release();
			}
		}

		return queue;
	}

	protected void finish(ArrayDeque<CachedResource> result) {
		finished = true;

		if (listener != null)
		{
			listener.onTaskComplete(this);
		}
	}

	public void start(Collection<CachedResource> resourceList) {
		CachedResource[] tmpArray = new CachedResource[resourceList.size()];
		resourceList.toArray(tmpArray);
		execute(tmpArray);
	}

	protected void releaseItems(ArrayDeque<CachedResource> items) {
		if (items != null) for (CachedResource item : items) item.unloadLevel(2);
	}

	public boolean cancelLoad() {
		// Returns false once finished and true otherwise; cancel(false) does not interrupt, so the
		// load stops at its next per-item check.
		if (finished) return false;

		if (!isCancelled())
		{
			cancel(false);
		}

		return true;
	}

	//
	// AsyncTask implementation
	@Override
	protected Object doInBackground(Object[] params) {
		return loadItems((CachedResource[])params);
	}

	@Override
	protected void onCancelled(Object result) {
		releaseItems((ArrayDeque<CachedResource>)result);
	}

	@Override
	protected void onPostExecute(Object result) {
		finish((ArrayDeque<CachedResource>)result);
	}

}
