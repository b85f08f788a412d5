/*
 * Holds a route's reference bounding box and its map image, loaded from a cached image resource.
 * getDrawable keeps the image loaded only for the length of one call.
 */
package com.meldetec.rutando.jg.map;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

public class RouteMarker
{
	private ImageResource icon;
	private BoundingBox bounds;
	private int routeId;
	/**
	 * True only while lockIcon has retained level 2, so unlockIcon never unloads a level it did
	 * not retain.
	 */
	private boolean iconRetained;
	
	public RouteMarker( CursorReader reader, int mapId)
	{
		bounds = new BoundingBox( 
				reader.getDouble("xmin_ref"), reader.getDouble("ymin_ref"),
				reader.getDouble("xmax_ref"), reader.getDouble("ymax_ref")
				);
		routeId = reader.getInt("routeId");
		icon = (ImageResource)CachedResource.load(reader.getLong("mapa_ref_res"), mapId, 0, true);
	}
	
	private void lockIcon()
	{
		if( icon != null )
		{
			// When ensureLoaded already reports true, nothing is retained here or unloaded later.
			if( !icon.ensureLoaded() )
			{
				icon.retainLevel(2);
				iconRetained = true;
			}
		}
	}
	
	private void unlockIcon()
	{
		if( icon != null && iconRetained )
		{
			icon.unloadLevel(2);
			iconRetained = false;
		}
	}
	
	public BoundingBox getBounds()
	{
		return bounds;
	}
	
	public BitmapDrawable getDrawable()
	{
		lockIcon();

		BitmapDrawable result = null;
		if( icon != null )
		{
			result = icon.getDisplayDrawable();
		}

		unlockIcon();
		return result;
	}
}
