/*
 * Provides empty bodies for the MapListener callbacks on map loading, detaching, and the listed
 * layers or pano map becoming ready. A subclass then overrides only the events it handles.
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.map.layers.OverlayLayer;
import com.meldetec.library.extensions.map.layers.TileGridLayer;

public abstract class MapListenerAdapter implements MapListener {
	@Override
	public void onMapLoaded(MapLoader map) {
	}

	@Override
	public void onDetached(MapLoader mapLoader) {
	}

	@Override
	public void onPoiLayerReady(MapLoader mapLoader, OverlayLayer layer) {
	}

	@Override
	public void onPanoMapReady(MapLoader mapLoader, ImageListGL panoMap) {
	}

	@Override
	public void onIconLayerReady(MapLoader mapLoader, TileGridLayer layer) {
	}

	@Override
	public void onMapRefReady(MapLoader mapLoader, RouteMarker layer) {
	}

	@Override
	public void onLabelLayerReady(MapLoader mapLoader, TileGridLayer layer) {
	}
}
