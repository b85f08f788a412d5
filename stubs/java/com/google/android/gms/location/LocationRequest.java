/*
 * Stand-in for Google Play services location: LocationRequest, with its setters under their
 * shrunk names.
 */
package com.google.android.gms.location;

public class LocationRequest {
	/** PRIORITY_HIGH_ACCURACY: GPS as well as the network provider. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000L;
	long fastestInterval = 600000L;
	int priority = 102;

	/** setInterval (ms) */
	public LocationRequest a(long millis) {
		interval = millis;
		return this;
	}

	/** setFastestInterval (ms) */
	public LocationRequest b(long millis) {
		fastestInterval = millis;
		return this;
	}

	/** setPriority */
	public LocationRequest a(int priority) {
		this.priority = priority;
		return this;
	}
}
