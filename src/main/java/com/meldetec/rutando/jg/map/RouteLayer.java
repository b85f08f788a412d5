/*
 * Builds one route from a routes row: track points from one cached resource, zoom levels from
 * another that needs those points, a ZoomLayer combining both, and a list of waypoints. If the
 * track or the levels are missing or empty, the constructor stops early and leaves layer and
 * waypoints null. bindPoints later joins waypoints to Poi objects by code, and getPois returns
 * them in route order.
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.map.polyline.PointRun;
import com.meldetec.library.extensions.map.polyline.TrackPoint;
import com.meldetec.library.extensions.map.polyline.ZoomLayer;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.LevelParser;
import com.meldetec.rutando.jg.resource.PointListParser;
import com.meldetec.rutando.jg.resource.ScaleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RouteLayer
{
	private ArrayList<RouteWaypoint> waypoints = null;
	private ZoomLayer layer = null;
	private int routeId;
	private float minZoom, maxZoom;
	private float zoomStep;
	
	RouteLayer( CursorReader routeData, int mapId )
	{
		routeId = routeData.getInt( "id" );
		ArrayList<TrackPoint> pointData = loadTrackPoints( routeData, mapId );
		if( pointData == null || pointData.size() == 0 )
			return;
		
		// Levels are loaded after the points because the level parser is given the point list
		// before it reads.
		ArrayList<PointRun> levelData = loadLevels( pointData, routeData, mapId );
		if( levelData == null || levelData.size() == 0 )
			return;
		
		layer = new ZoomLayer( pointData, levelData );
		layer.setColor( routeData.getInt( "color" ) );
		String levelSpec = routeData.getStringOrEmpty( "escalas" );
		if( levelSpec.length() > 0 )
			layer.setLevelSpec( levelSpec );
		
		//Cargar datos del recorrido
		PointListParser parser = (PointListParser)CachedResource.load(routeData.getLong( "infos_res" ), mapId, 9, true );
		// A missing infos resource leaves waypoints null, which hasWaypoints and getPois both
		// handle.
		if( parser != null )
		{
			parser.loadDatabase( routeData.getDatabase(), 2 );
			waypoints = parser.getPoints();
			parser.unloadLevel( 3 );
		}
	}
	
	/**
	 * Also sets minZoom, maxZoom and zoomStep from the parser. The database is read only when
	 * ensureLoaded reports false, and level 3 is unloaded once the points are taken.
	 */
	private ArrayList<TrackPoint> loadTrackPoints( CursorReader routeData, int mapId )
	{
		ScaleParser parser = (ScaleParser)CachedResource.load(routeData.getLong( "recorrido_res" ), mapId, 8, true );
		if( parser != null )
		{
			if( !parser.ensureLoaded() )
				parser.loadDatabase( routeData.getDatabase(), 2 );
			ArrayList<TrackPoint> result = parser.getPoints();
			minZoom = parser.getMinValue();
			maxZoom = parser.getMaxValue();
			zoomStep = parser.getDefaultValue();
			parser.unloadLevel( 3 );
			return result;
		}
		
		return null;
	}
	
	private ArrayList<PointRun> loadLevels( ArrayList<TrackPoint> pointData, CursorReader routeData, int mapId )
	{
		LevelParser parser = (LevelParser)CachedResource.load(routeData.getLong( "niveles_res" ), mapId, 10, true );
		if( parser != null)
		{
			parser.setPoints( pointData );
			if( !parser.ensureLoaded() )
				parser.loadDatabase( routeData.getDatabase(), 2 );
			ArrayList<PointRun> levels = parser.getLevels();
			parser.unloadLevel( 3 );
			return levels;
		}
		return null;
	}
	
	public int getRouteId()
	{
		return routeId;
	}
	
	/**
	 * Requires waypoints to be non-null. Waypoints whose code has no POI are removed, so after
	 * this call getPois returns no nulls.
	 */
	void bindPoints( HashMap<String,Poi> pois )
	{
		Iterator<RouteWaypoint> iter = waypoints.iterator();
		while( iter.hasNext() )
		{
			RouteWaypoint waypoint = iter.next();
			waypoint.setPoi( pois.get( waypoint.getCode() ) );
			if( waypoint.getPoi() == null )
				iter.remove();
		}
	}
	
	/**
	 * The POIs of the route's stops, in route order.
	 */
	public ArrayList<Poi> getPois()
	{
		ArrayList<Poi> result = new ArrayList<Poi>();
		if( waypoints != null )
			for( RouteWaypoint waypoint : waypoints )
				result.add( waypoint.getPoi() );
		return result;
	}
	
	public ZoomLayer getLayer()
	{
		return layer;
	}

	public boolean hasWaypoints()
	{
		return waypoints != null && waypoints.size() > 0;
	}
}
