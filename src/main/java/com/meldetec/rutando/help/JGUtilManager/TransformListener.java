/*
 * Base for receivers of ZoomPanController events. Every callback is an empty default, so a
 * subclass overrides only what it needs. The controller owns the flags field and uses it to route
 * orientation and location events.
 */
package com.meldetec.rutando.help.JGUtilManager;

import com.meldetec.library.extensions.geo.LatLng;

public abstract class TransformListener {
	/**
	 * Bit 1 subscribes to orientation events (onZoom and scaling state), and bit 2 to location
	 * events (onFocusMove, onAttach and panning state). The controller writes this field when the
	 * listener is added or updated.
	 */
	protected int flags = 0;
	public void onZoom(ZoomPanController controller, float zoom) {}
	public void onRotate(ZoomPanController controller, float rotation) {}
	public void onFocusMove(ZoomPanController controller, LatLng focus, float zoom) {}
	public void onAttach(ZoomPanController controller) {}
	public void onStateChange(ZoomPanController controller, boolean scaling, boolean panning) {}
}
