/*
 * Describes a block of consecutive ids from a database row: description, short description and
 * search keys in the current language, plus a first id and a count.
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;

public class PoiInfo
{
	private String description;
	private String shortDescription;
	private String keys;
	private int firstId;
	private int range;
	
	PoiInfo( CursorReader reader, int mapId )
	{
		JGTextManager jgText = JGTextManager.getInstance();
		
		description = reader.getStringOrEmpty( jgText.appendTertiaryLanguage("descrip") );
		keys = reader.getStringOrEmpty( jgText.appendTertiaryLanguage( "keys" ) );
		// Keys fall back to the description when empty; the short description falls back to it
		// when its column is absent.
		if( keys.isEmpty() )
			keys = description;
		shortDescription = reader.getStringOrDefault( jgText.appendTertiaryLanguage("descrip_short"), description );
		firstId = reader.getInt( "id" );
		range = reader.getInt( "range" );
	}
	
	public String getDescription() { return description; }

	/**
	 * endId is exclusive, so setRange(15) with firstId 10 gives range 5.
	 */
	public void setRange( int endId )
	{
		range = endId - firstId;
	}
	
	public String getShortDescription()
	{
		return shortDescription;
	}

	/**
	 * Half-open range: firstId 10 with range 5 covers ids 10 to 14, and getEnd gives 15.
	 */
	public boolean containsId( int id )
	{
		return id >= firstId && id - firstId < range;
	}

	public int getRange() { return range; }
	public int getId() { return firstId; }
	public int getEnd() { return firstId + range; }
	
	public void reset()
	{
	}
}
