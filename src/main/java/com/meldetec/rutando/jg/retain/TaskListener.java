package com.meldetec.rutando.jg.retain;

/**
 * Invoked from onPostExecute on the UI thread. It is never called for a cancelled task.
 */
public interface TaskListener {

	/**
	 * Called when a load task has finished.
	 *
	 * @param task the finished task
	 */
	void onTaskComplete(LoadTask task);

}
