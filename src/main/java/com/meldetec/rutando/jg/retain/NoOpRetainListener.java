/*
 * Gives both callbacks empty bodies, so subclasses override only what they need.
 */
package com.meldetec.rutando.jg.retain;

public abstract class NoOpRetainListener implements RetainListener {

	@Override
	public void onRetain(Object item, int retainLevel) {
	}

	@Override
	public void onRelease(Object item, int retainLevel) {
	}
}
