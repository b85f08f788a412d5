/*
 * Callbacks that a JGARView sends to its one listener: changes of the camera point, view movement
 * with the new horizontal and vertical orientation, zoom and field-of-view changes through
 * onViewTapped, and view updates through notifyViewUpdated.
 */
package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.geo.Point;

import java.util.ArrayList;

public interface ArViewListener
{
	void onCameraChanged(JGARView jgarView, Point newCameraPoint);
	boolean onLabelTapped(JGARView jgarView, ArItem item);
	void onLabelsChanged(JGARView jgarView, ArrayList<ArItem> labels);
	void onLabelsLoaded(JGARView jgarView, ArrayList<ArItem> labels);
	void onVisibilityChanged(JGARView jgarView, boolean visible);
	void onViewMoved(JGARView jgarView, float horizontalOrientation, float verticalOrientation);
	void onViewTapped(JGARView jgarView, float rangeOfVision, float offsetNorth);
	void onViewUpdated(JGARView jgarView);
}
