/*
 * Decides, from the package tables of a guide database, which item ids count as blocked. Each
 * packages row becomes a PackageEntry with its own ItemIndex of items by type and priority.
 * allItems gathers every distinct package item, plus the audio resource ids of type 1 items under
 * level 15. Packages named in the constructor's set are selected and their sub-packages enabled
 * recursively. rebuildActive then copies allItems into activeItems and strips the items of each
 * enabled package. isBlocked answers from activeItems, and loadResource uses it to decide whether
 * a resource id is loaded.
 */
package com.meldetec.rutando.jg.map;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PackageManager
{
	/**
	 * Keeps, for each type level 0 to 15, the highest priority seen for each item key; a key that
	 * is absent reads as BLOCKED (-2).
	 */
	private class ItemIndex
	{
		@SuppressWarnings("unchecked")
		private HashMap<Object,Integer>[] levels = new HashMap[ 16 ];

		ItemIndex()
		{
			for( int i=0; i<levels.length; ++i )
			{
				levels[i] = new HashMap<Object, Integer>();
			}
		}

		/**
		 * Copies other's keys in at the given priority, never its stored priorities, and only
		 * where the present value is lower. From a fresh index with priority -1, every key reads
		 * -2 beforehand, so each one is stored as -1.
		 */
		void merge( ItemIndex other, int priority )
		{
			for( int i=0; i< levels.length; ++i )
			{
				if( other.levels[i] == null )
					continue;
				if( levels[i] == null )
				{
					levels[i] = new HashMap<Object, Integer>( other.levels[i] );
					continue;
				}
				for( Map.Entry<Object,Integer> item : other.levels[i].entrySet() )
				{
					if( getLevel( item.getKey(), i ) < priority )
						levels[i].put( item.getKey(), priority );
				}
			}
		}
		
		/**
		 * Out-of-range levels are dropped silently, and a stored priority only rises: put2 with 5
		 * and then with 3 keeps 5.
		 */
		void put2( Object itemId, int level, int priority )
		{
			if( !isValidLevel( level ) )
				return;
			if( levels[level] == null )
				levels[level] = new HashMap<Object, Integer>();
			if( getLevel( itemId, level ) < priority )
				levels[level].put( itemId, priority );
		}
		
		boolean isValidLevel( int level )
		{
			return level >= 0 && level < levels.length; 
		}

		boolean contains( Object itemId, int level )
		{
			return getLevel( itemId, level ) != PackageEntry.BLOCKED;
		}
		
		int getLevel( Object itemId, int level )
		{
			Integer entry = isValidLevel( level ) ? levels[level].get( itemId ) : null;
			return entry != null ? entry : PackageEntry.BLOCKED;
		}

		/**
		 * Removes each key of other whose priority here is below the given one. With activeItems
		 * at -1, a package of priority 0 removes all its keys, while one of priority -1 removes
		 * none.
		 */
		void removeLower( ItemIndex other, int priority )
		{
			for( int i=0; i< levels.length; ++i )
			{
				if( levels[i] == null || other.levels[i] == null )
					continue;
				
				for( Map.Entry<Object,Integer> item : other.levels[i].entrySet() )
				{
					if( getLevel( item.getKey(), i ) < priority )
						levels[i].remove( item.getKey() );
				}
			}
		}
	}

	/**
	 * One row of the packages table; selected comes from the enable set, enabledByParent from
	 * propagate, and either one makes the package enabled.
	 */
	private class PackageEntry
	{		
		private int priority;
		private boolean selected;
		private boolean enabledByParent;
		private int packageId;
		private String[] subPackages;
		private String code;
		private ItemIndex items;

		/**
		 * Prioridad devuelta para elementos que no están en el índice
		 */
		private static final int BLOCKED = -2;
		
		PackageEntry( CursorReader data )
		{
			selected = false;
			enabledByParent = false;
			load( data );
		}
		
		/**
		 * Runs one query per package while the outer packages cursor is still open; each item is
		 * stored at its type level with the package's priority, which defaults to 0.
		 */
		void loadItemsFrom( JGDatabase db )
		{
			items = new ItemIndex();
			CursorReader data = db.selectRaw( String.format( Locale.ENGLISH, "SELECT * FROM packageItems WHERE packageId = %d", packageId ) );
			while( data.moveToNext() )
				items.put2( data.getStringOrEmpty( "itemId" ), data.getInt( "type" ), priority );
			data.close();
		}
		
		void load( CursorReader data )
		{
			priority = data.getIntOrDefault("priority", 0);
			packageId = data.getInt("id");
			code = data.getStringOrEmpty("code");
			String subPackageData = data.getStringOrEmpty("subPackages");
			// An empty column gives null rather than an empty array, which hasSubPackages tests;
			// codes are split on commas without trimming.
			subPackages = subPackageData.length() > 0 ? subPackageData.split(",") : null;
			loadItemsFrom( data.getDatabase() );
		}
		
		boolean isEnabled()
		{
			return selected || enabledByParent;
		}
		
		boolean hasSubPackages()
		{
			return subPackages != null;
		}
	}
	
	private ItemIndex activeItems;
	private ItemIndex allItems;
	private CaseInsensitiveMap<PackageEntry> packages;
	
	/**
	 * Returns null when a manager is given and the id is still in its active set at level 15; with
	 * no manager, or with a blocked id, the resource is loaded.
	 */
	static CachedResource loadResource( PackageManager packages, long rsdId, int mapId, int levels, boolean now )
	{
		if( packages != null && !packages.isBlocked( rsdId, 15 ) )
			return null;
		return CachedResource.load( rsdId, mapId, levels, now );
	}
	
	PackageManager( JGDatabase db, Set<String> enablePackages )
	{
		allItems = new ItemIndex();
		packages = new CaseInsensitiveMap<PackageManager.PackageEntry>();
		
		// Without a packages table no package exists, so both indexes stay empty and isBlocked is
		// true for every item.
		if( db.tableExists("packages") )
		{
			CursorReader data = db.selectRaw( "SELECT * FROM " + "packages" );
			while( data.moveToNext() )
			{
				PackageEntry entry = new PackageEntry( data );
				packages.putIgnoreCase( entry.code, entry );
			}
			data.close();
			
			if( db.tableExists("packageItems") )
			{
				data = db.selectRaw( "SELECT DISTINCT itemId, type FROM packageItems" );
				while( data.moveToNext() )
				{
					int type = data.getIntAt(1);
					// Type 15 ids are stored as Long keys, matching the long ids that loadResource
					// passes; other types keep String keys.
					allItems.put2( type == 15 ? data.getLongAt(0) : data.getStringAt(0), type, -1 );
				}
				data.close();
				
				// Also registers, at level 15, the audio resource ids behind every type 1 item.
				data = db.selectRaw( String.format( Locale.ENGLISH, 
						"SELECT DISTINCT audio.data_res FROM " + "packageItems" + " INNER JOIN " + "audio" + " ON audio.id = packageItems.itemId where type = %d", 1 ) );				
				loadItems( data );
			}
		}
		
		if( enablePackages != null )
		{
			for( String code : enablePackages )
			{
				setEnabledByCode( code, true );
			}
		}

		// Must run after all enabling, since isBlocked reads only activeItems and nothing else
		// rebuilds it.
		rebuildActive();
	}

	private void rebuildActive()
	{
		activeItems = new ItemIndex();
		
		activeItems.merge( allItems, -1 );
		
		for( Map.Entry<String, PackageEntry> entry : packages.entrySet() )
		{
			PackageEntry package_ = (PackageEntry)entry.getValue();
			if( package_.isEnabled() )
				activeItems.removeLower( package_.items, package_.priority );
		}
	}
	
	private void loadItems( CursorReader data )
	{
		while( data.moveToNext() )
			allItems.put2( data.getLongAt(0), 15, -1 );
		data.close();		
	}
	
	/**
	 * Sets enabledByParent on every descendant reachable through subPackages codes; codes with no
	 * matching package are skipped.
	 */
	private void propagate( PackageEntry parent, boolean enabled )
	{
		if( parent.hasSubPackages() )
		{
			for( String code : parent.subPackages )
			{
				PackageEntry child = packages.get( code );
				if( child != null )
				{
					child.enabledByParent = enabled;
					propagate( child, enabled );
				}
			}
		}
	}
	
	private boolean setEnabledByCode( String code, boolean enabled )
	{
		PackageEntry package_ = packages.get( code );
		if( package_ != null )
		{
			package_.selected = enabled;
			propagate( package_, enabled );
			return true;
		}
		return false;
	}

	public boolean isBlocked( Object item, int type )
	{
		return !activeItems.contains( item, type );
	}
}
