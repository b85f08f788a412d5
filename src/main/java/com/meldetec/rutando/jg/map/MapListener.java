package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.map.layers.OverlayLayer;
import com.meldetec.library.extensions.map.layers.TileGridLayer;

/**
 * Each stage is reported once, when MapLoader reaches it. A listener added later gets every stage
 * already reached at once, with onMapLoaded last.
 */
public interface MapListener
{
	/**
	 * Informs that the map is completely loaded
	 *  @param source The MapLoader that changes its loading state
	 */
	public void onMapLoaded(MapLoader source);

	/**
	 * Informs that the panorama icons are ready
	 *  @param source The MapLoader that changes its loading state
	 *  @param panoMap The loaded panorama icons
	 */
	public void onPanoMapReady(MapLoader source, ImageListGL panoMap);
	
	/**
	 * Informs about the new overlay layer
	 *  @param source The MapLoader that changes its loading state
	 *  @param labels The new overlay layer
	 */
	public void onPoiLayerReady(MapLoader source, OverlayLayer labels);
	
	/**
	 * Informs about the new POI tile layer
	 *  @param source The MapLoader that changes its loading state
	 *  @param icons The new POI tile layer
	 */
	public void onIconLayerReady(MapLoader source, TileGridLayer icons);
	
	/**
	 * Informs about the reference point
	 *  @param source The MapLoader that changes its loading state
	 *  @param ref The reference point, or null if the guide has none
	 */
	public void onMapRefReady(MapLoader source, RouteMarker ref);
	
	/**
	 * Informs that the accesses have been loaded
	 *  @param source The MapLoader that changes its loading state
	 */
	public void onDetached(MapLoader source);
	
	/**
	 * Informs about the map object layer
	 *  @param source The MapLoader that changes its loading state
	 *  @param pois The new layer, or null if the guide has no map objects
	 */
	public void onLabelLayerReady(MapLoader source, TileGridLayer pois);
}
