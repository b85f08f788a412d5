/*
 * Runs submitted tasks one at a time, in submission order, on AsyncTask's shared thread pool.
 * execute queues a task and starts the chain only when nothing is running; each task's finally
 * calls runNext, which starts the next task or leaves current null once the queue is empty. Both
 * methods synchronize on the executor, so tasks and current change together.
 */
package com.meldetec.library.extensions;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private String			name;
	private Runnable 		current;
	private boolean			closed = false;

	public SerialExecutor(String alias) {
		name = alias;
	}

	private synchronized void runNext() {
		if ((current = tasks.poll()) != null) {
			final Runnable task = current;
			
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override 
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);					
					try {
						task.run();
					} 
					finally {
						// In finally so that a task that throws still lets the queue move on.
						runNext();
					}
				}
			});
		}
	}

	@Override
	public synchronized void execute(final Runnable r) {			
		if (closed) {
			Log.e("JGQueueExecutor", "can't execute runnable because " + name + " is closed");
			return;
		}	
		if (r == null) {
			Log.e("JGQueueExecutor", "try to execute null runnable in " + name);
			return;
		}	
		tasks.offer(r);
		if (current == null) {
			runNext();
		}
	}
}
