/*
 * One stop on a route, read from the XML attributes p (code) and d (distance).
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.XmlAttributeReader;

public class RouteWaypoint
{
	private String code;
	private float distance;
	private Poi poi;
	
	public RouteWaypoint( XmlAttributeReader reader )
	{
		code = reader.getString("p", "").toLowerCase();
		distance = reader.getFloat("d", 0);
	}

	public String getCode()
	{
		return code;
	}
	
	/**
	 * Binding a POI replaces the lowercased code with the POI's id; null keeps the old code.
	 */
	public void setPoi( Poi poi )
	{
		this.poi = poi;
		if( this.poi != null )
			code = this.poi.getId();
	}
	
	public Poi getPoi() { return poi; }
}
