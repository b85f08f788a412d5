package com.meldetec.rutando.jg.map;

import com.meldetec.rutando.jg.map.RouteMarker;

/**
 * No-op PoiLoadListener callbacks, so subclasses override only the events they need.
 */
public abstract class ListenerAdapter implements PoiLoadListener {
	@Override
	public void onLoadProgress(Route route, int loaded, int total) {}

	@Override
	public void onMarkerLoaded(Route route, RouteMarker item, int loaded) {}

	@Override
	public void onMarkerUnloaded(Route route, RouteMarker item, int loaded) {}

	@Override
	public void onMarkerProgress(Route route, RouteMarker item, int loaded, int total) {}
}
