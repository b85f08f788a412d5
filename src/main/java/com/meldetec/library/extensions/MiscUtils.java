/*
 * Holds small static helpers: trimming a file extension, copying a SparseArray's values into a
 * list, and a fling listener that reports horizontal swipes.
 */
package com.meldetec.library.extensions;

import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MiscUtils {

	public static String stripExtension(String fileName) {
		if (fileName == null)
			return null;

		// Cuts at the last dot anywhere in the string, so "a.tar.gz" gives "a.tar", and a dot in a
		// folder name such as "v1.2/readme" cuts into the path, giving "v1".
		int pos = fileName.lastIndexOf(".");
		if (pos < 0)
			return fileName;
		return fileName.substring(0, pos);
	}

	static public <C> ArrayList<C> toList(SparseArray<C> source) {
		if (source == null)
			return null;

		int count = source.size();
		ArrayList<C> result = new ArrayList<C>(count);

		// Values are copied in index order, which is ascending key order; the keys themselves are
		// dropped.
		for (int i = 0; i < count; i += 1)
			result.add(source.valueAt(i));

		return result;
	}

	public static abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private int minDistance;
		private int minVelocity;
		private int maxDuration;

		public SwipeListener() {
			minDistance = 120;
			minVelocity = 120;
			maxDuration = 1000;
		}

		public SwipeListener(int distance, int velocity, int duration) {
			minDistance = distance;
			minVelocity = velocity;
			maxDuration = duration;
		}

		abstract public void onSwipeLeft();
		abstract public void onSwipeRight();

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				// Duration is measured on the second event alone, from its down time to its event
				// time.
				long duration = e2.getEventTime() - e2.getDownTime();

				//descarta gestos que duran demasiado
				if (duration > maxDuration)
					return false;

				float distance = Math.abs(e1.getX() - e2.getX());

				//descarta gestos cortos
				if (distance < minDistance)
					return false;

				// A fling that passes both filters but whose absolute velocityX is not above
				// minVelocity calls neither callback.
				if (velocityX > minVelocity)
					onSwipeRight();
				else if (velocityX < -minVelocity)
					onSwipeLeft();
			} catch (Exception e) {
				Log.e("SwipeGestureDetector", e.toString());
			}
			// Always false, so the fling is never reported as consumed, even after a callback ran.
			return false;
		}
	}
}
