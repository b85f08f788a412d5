/*
 * Stand-in for Google Play services location: LocationServices (shrunk name location.d), with API
 * (d.a) and FusedLocationApi (d.b). The fused provider here is Android's LocationManager: fixes of
 * the GPS and network providers, taken on the main looper, are handed to the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;

public class d {

	public static final com.google.android.gms.common.api.d.Api a = new com.google.android.gms.common.api.d.Api();

	public static final FusedLocationApi b = new FusedLocationApi();

	public static class FusedLocationApi {

		private final HashMap<c, LocationListener> updates = new HashMap<c, LocationListener>();

		private static LocationManager manager(com.google.android.gms.common.api.d client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		/** requestLocationUpdates: GPS only with high accuracy priority; network always. */
		public synchronized void a(com.google.android.gms.common.api.d client, final LocationRequest request, final c listener) {
			LocationManager lm = manager(client);
			List<String> providers = lm.getAllProviders();

			a(client, listener);
			LocationListener forward = new LocationListener() {
				private Location last;

				@Override
				public void onLocationChanged(Location location) {
					// Fusing: a fix less accurate than the last one given is dropped while that
					// one is younger than the request's interval.
					if (last != null && location.getAccuracy() > last.getAccuracy()
							&& location.getTime() - last.getTime() < request.interval) {
						return;
					}
					last = location;
					listener.a(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			updates.put(listener, forward);

			if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && providers.contains(LocationManager.GPS_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0.0f, forward, Looper.getMainLooper());
			}
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0.0f, forward, Looper.getMainLooper());
			}
		}

		/** removeLocationUpdates */
		public synchronized void a(com.google.android.gms.common.api.d client, c listener) {
			LocationListener forward = updates.remove(listener);

			if (forward != null) {
				manager(client).removeUpdates(forward);
			}
		}

		/** getLastLocation: the newer of the GPS and network last known fixes, or null. */
		public Location a(com.google.android.gms.common.api.d client) {
			LocationManager lm = manager(client);
			Location best = null;

			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.getAllProviders().contains(provider)) {
					Location l = lm.getLastKnownLocation(provider);

					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				}
			}
			return best;
		}
	}
}
