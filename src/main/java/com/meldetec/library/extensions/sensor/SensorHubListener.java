package com.meldetec.library.extensions.sensor;

/**
 * The listener interface to use with the SensorHub.
 */
public interface SensorHubListener {
	public void onOrientationStateChanged(SensorHub m, int newState);
	public void onLocationStateChanged(SensorHub m, int newState);
	/**
	 * Longitude comes before latitude.
	 */
	public void onLocation(SensorHub m, double lon, double lat, double alt);
	/**
	 * The angles are in radians, as SensorManager.getOrientation gives them.
	 */
	public void onOrientation(SensorHub m, float azimuth, float pitch, float roll);
}
