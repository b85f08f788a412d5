/*
 * Receives this item and the level from RetainableItem's notifyRetained and notifyReleased.
 */
package com.meldetec.rutando.jg.retain;

public interface RetainListener {
	void onRetain(Object item, int retainLevel);
	void onRelease(Object item, int retainLevel);
}
