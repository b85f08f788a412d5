/*
 * Stand-in for Google Play services location: LocationListener (shrunk name location.c).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface c {
	/** onLocationChanged */
	void a(Location location);
}
