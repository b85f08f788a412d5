/*
 * Stand-in for the content server: the content side. It turns the SQL files of the
 * content folder into the SQLite files the server hands out (catalog, news, one per guide), keeps
 * every published catalog and news version, builds full and incremental update files, and answers
 * for the map tiles inside each guide map's areas.
 */
package com.meldetec.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentStore
{
	/** Half the Web-Mercator world width and the world width, in metres (as the app's TileRect). */
	private static final double HALF_WORLD = 2.0037508342789244E07;
	private static final double WORLD = 4.007501668557849E07;
	private static final Pattern ELEMENT = Pattern.compile( "<([A-Za-z_][\\w.-]*)([^<>]*?)/?>" );
	private static final Pattern ATTRIBUTE = Pattern.compile( "([A-Za-z_][\\w.-]*)\\s*=\\s*\"([^\"]*)\"" );

	private static final Pattern GUIDE_CODE = Pattern.compile( "g(\\d+)v(\\d+)" );
	private static final Pattern CATALOG_CODE = Pattern.compile( "cat(?:(\\d+)_)?(\\d+)" );
	private static final Pattern NEWS_CODE = Pattern.compile( "news(?:(\\d+)_)?(\\d+)" );

	/** A file handed out under a download code; guideId is -1 for catalog and news files. */
	static final class Download
	{
		final String code;
		final File file;
		final boolean full;
		final int guideId;

		Download( String code, File file, boolean full, int guideId )
		{
			this.code = code;
			this.file = file;
			this.full = full;
			this.guideId = guideId;
		}
	}

	private final File contentDir;
	private final File workDir;
	private final TreeMap<Integer, File> catalogs = new TreeMap<>();
	private final TreeMap<Long, File> news = new TreeMap<>();
	private final TreeMap<Integer, File> guides = new TreeMap<>();
	private final Map<Integer, Integer> guideMaps = new HashMap<>();
	private final Map<Integer, List<double[]>> mapAreas = new HashMap<>();
	private final Map<Integer, byte[]> mapTiles = new HashMap<>();
	private final Map<String, Download> downloads = new HashMap<>();
	private int fileCount;

	ContentStore( File contentDir ) throws IOException
	{
		this.contentDir = contentDir;
		workDir = Files.createTempDirectory( "content-server" ).toFile();
		try
		{
			File catalog = build( read( new File( contentDir, "catalog.sql" ) ), null );
			catalogs.put( Integer.parseInt( metadata( catalog, "timestamp", "0" ) ), catalog );
			File newsDb = build( read( new File( contentDir, "news.sql" ) ), null );
			news.put( (long)Double.parseDouble( metadata( newsDb, "timestamp", "0" ) ), newsDb );
			File[] sqlFiles = new File( contentDir, "guides" ).listFiles();
			String schema = read( new File( contentDir, "guides/schema.sql" ) );
			if( sqlFiles != null )
				for( File sql : sqlFiles )
					if( sql.getName().matches( "\\d+\\.sql" ) )
						loadGuide( Integer.parseInt( sql.getName().replace( ".sql", "" ) ), build( schema + read( sql ), null ) );
		}
		catch( SQLException e )
		{
			throw new IOException( "cannot build the content of " + contentDir, e );
		}
	}

	private void loadGuide( int guideId, File db ) throws SQLException, IOException
	{
		guides.put( guideId, db );
		int mapId = Integer.parseInt( metadata( db, "map", "-1" ) );
		guideMaps.put( guideId, mapId );
		File tile = new File( contentDir, "tiles/" + mapId + "/tile.png" );
		if( mapId < 0 || !tile.isFile() )
			return;
		mapTiles.put( mapId, Files.readAllBytes( tile.toPath() ) );
		List<double[]> areas = mapAreas.computeIfAbsent( mapId, k -> new ArrayList<>() );
		for( Map<String, String> area : elements( metadata( db, "area", "" ) ) )
			if( area.get( "" ).equals( "area" ) )
				areas.add( new double[]{ number( area, "xmin", 0 ), number( area, "ymin", 0 ), number( area, "xmax", 0 ),
						number( area, "ymax", 0 ), number( area, "zmin", 0 ), number( area, "zmax", 28 ) } );
	}

	// ============================================================================================
	// Databases from SQL
	// ============================================================================================

	static Connection open( File db ) throws SQLException
	{
		// The driver is called directly, so no DriverManager class-loader check is involved.
		return new org.sqlite.JDBC().connect( "jdbc:sqlite:" + db.getAbsolutePath(), new Properties() );
	}

	private static String read( File file ) throws IOException
	{
		return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
	}

	private File newFile( String suffix )
	{
		return new File( workDir, ( ++fileCount ) + suffix );
	}

	/** Runs the script on a copy of base (or on an empty database) and fills its BLOB columns. */
	private File build( String sql, File base ) throws SQLException, IOException
	{
		File db = newFile( ".db" );
		if( base != null )
			Files.copy( base.toPath(), db.toPath() );
		try( Connection c = open( db ) )
		{
			c.setAutoCommit( false );
			execute( c, sql );
			fillBlobs( c );
			c.commit();
		}
		return db;
	}

	/** Splits a script at the semicolons outside quotes and comments, and runs each statement. */
	static void execute( Connection c, String script ) throws SQLException
	{
		if( script == null )
			return;
		StringBuilder statement = new StringBuilder();
		boolean quoted = false;
		try( Statement st = c.createStatement() )
		{
			for( int i = 0; i < script.length(); i++ )
			{
				char ch = script.charAt( i );
				if( !quoted && ch == '-' && script.startsWith( "--", i ) )
				{
					int end = script.indexOf( '\n', i );
					i = end < 0 ? script.length() : end;
					statement.append( '\n' );
					continue;
				}
				if( ch == '\'' )
					quoted = !quoted;
				if( !quoted && ch == ';' )
				{
					if( statement.toString().trim().length() > 0 )
						st.execute( statement.toString() );
					statement.setLength( 0 );
				}
				else
					statement.append( ch );
			}
			if( statement.toString().trim().length() > 0 )
				st.execute( statement.toString() );
		}
	}

	/**
	 * In every BLOB column a text value 'file:path' becomes the bytes of content/path, and any
	 * other text its UTF-8 bytes; resources.dataSize is then set to the blob length.
	 */
	private void fillBlobs( Connection c ) throws SQLException, IOException
	{
		for( String table : tables( c, "main" ) )
			for( String[] column : columns( c, "main", table ) )
			{
				if( !column[1].toUpperCase().contains( "BLOB" ) )
					continue;
				List<Object[]> values = new ArrayList<>();
				try( Statement st = c.createStatement();
					 ResultSet rs = st.executeQuery( "SELECT rowid, [" + column[0] + "] FROM [" + table + "] WHERE typeof([" + column[0] + "]) = 'text'" ) )
				{
					while( rs.next() )
						values.add( new Object[]{ rs.getLong( 1 ), rs.getString( 2 ) } );
				}
				try( PreparedStatement update = c.prepareStatement( "UPDATE [" + table + "] SET [" + column[0] + "] = ? WHERE rowid = ?" ) )
				{
					for( Object[] value : values )
					{
						String text = (String)value[1];
						update.setBytes( 1, text.startsWith( "file:" )
								? Files.readAllBytes( new File( contentDir, text.substring( 5 ) ).toPath() )
								: text.getBytes( StandardCharsets.UTF_8 ) );
						update.setLong( 2, (Long)value[0] );
						update.executeUpdate();
					}
				}
			}
		if( tables( c, "main" ).contains( "resources" ) )
			try( Statement st = c.createStatement() )
			{
				st.execute( "UPDATE resources SET dataSize = length(data) WHERE data IS NOT NULL" );
			}
	}

	private static List<String> tables( Connection c, String schema ) throws SQLException
	{
		List<String> result = new ArrayList<>();
		try( Statement st = c.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT name FROM " + schema + ".sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY name" ) )
		{
			while( rs.next() )
				result.add( rs.getString( 1 ) );
		}
		return result;
	}

	/** Name, declared type and primary-key position of each column. */
	private static List<String[]> columns( Connection c, String schema, String table ) throws SQLException
	{
		List<String[]> result = new ArrayList<>();
		try( Statement st = c.createStatement();
			 ResultSet rs = st.executeQuery( "PRAGMA " + schema + ".table_info([" + table + "])" ) )
		{
			while( rs.next() )
				result.add( new String[]{ rs.getString( "name" ), rs.getString( "type" ), rs.getString( "pk" ) } );
		}
		return result;
	}

	static String metadata( File db, String key, String defaultValue ) throws SQLException
	{
		try( Connection c = open( db );
			 PreparedStatement st = c.prepareStatement( "SELECT value FROM metadata WHERE lower(id) = ?" ) )
		{
			st.setString( 1, key.toLowerCase() );
			try( ResultSet rs = st.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : defaultValue;
			}
		}
	}

	/** The elements of a small XML text: each map holds the attributes, and "" the tag name. */
	static List<Map<String, String>> elements( String xml )
	{
		List<Map<String, String>> result = new ArrayList<>();
		Matcher element = ELEMENT.matcher( xml == null ? "" : xml );
		while( element.find() )
		{
			Map<String, String> attributes = new HashMap<>();
			attributes.put( "", element.group( 1 ) );
			Matcher attribute = ATTRIBUTE.matcher( element.group( 2 ) );
			while( attribute.find() )
				attributes.put( attribute.group( 1 ), attribute.group( 2 ).replace( "&quot;", "\"" )
						.replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" ) );
			result.add( attributes );
		}
		return result;
	}

	private static double number( Map<String, String> attributes, String key, double defaultValue )
	{
		String value = attributes.get( key );
		return value == null ? defaultValue : Double.parseDouble( value );
	}

	// ============================================================================================
	// Catalog and news versions
	// ============================================================================================

	synchronized int catalogVersion()
	{
		return catalogs.lastKey();
	}

	synchronized boolean hasCatalog( int version )
	{
		return catalogs.containsKey( version );
	}

	synchronized long newsTimestamp()
	{
		return news.lastKey();
	}

	/** Applies sql (may be null) to a copy of the current catalog and publishes it as the next version. */
	synchronized int publishCatalog( String sql ) throws IOException, SQLException
	{
		int version = catalogVersion() + 1;
		catalogs.put( version, build( appendMetadata( sql, "timestamp", String.valueOf( version ) ), catalogs.lastEntry().getValue() ) );
		return version;
	}

	/** Applies sql (may be null) to a copy of the current news and publishes it one second later. */
	synchronized long publishNews( String sql ) throws IOException, SQLException
	{
		long timestamp = newsTimestamp() + 1;
		news.put( timestamp, build( appendMetadata( sql, "timestamp", String.valueOf( timestamp ) ), news.lastEntry().getValue() ) );
		return timestamp;
	}

	private static String appendMetadata( String sql, String key, String value )
	{
		// Only digits reach this statement.
		return ( sql == null ? "" : sql + ";\n" ) + "UPDATE metadata SET value = '" + value + "' WHERE lower(id) = '" + key + "'";
	}

	/**
	 * The file that brings a catalog at version "from" to the current version: an incremental
	 * file when "from" is a version this server published and the client called it compatible,
	 * else the whole catalog. Null when "from" is already current.
	 */
	synchronized Download catalogUpdate( int from, boolean compatible ) throws IOException, SQLException
	{
		int to = catalogVersion();
		if( from == to )
			return null;
		boolean full = !compatible || !catalogs.containsKey( from );
		String code = full ? "cat" + to : "cat" + from + "_" + to;
		Download download = downloads.get( code );
		if( download == null )
		{
			File file = full ? catalogs.get( to ) : incremental( catalogs.get( from ), catalogs.get( to ), false );
			download = register( new Download( code, file, full, -1 ) );
		}
		return download;
	}

	/** As catalogUpdate, for the news: incremental when "from" is a published timestamp. */
	synchronized Download newsUpdate( long from ) throws IOException, SQLException
	{
		long to = newsTimestamp();
		if( from == to )
			return null;
		boolean full = !news.containsKey( from );
		String code = full ? "news" + to : "news" + from + "_" + to;
		Download download = downloads.get( code );
		if( download == null )
		{
			File file = full ? news.get( to ) : incremental( news.get( from ), news.get( to ), true );
			download = register( new Download( code, file, full, -1 ) );
		}
		return download;
	}

	/** The guide file under the code "g<id>v<version>", version from the current catalog. */
	synchronized Download guideDownload( int guideId ) throws SQLException
	{
		String code = "g" + guideId + "v" + guideVersion( guideId );
		Download download = downloads.get( code );
		return download != null ? download : register( new Download( code, guides.get( guideId ), true, guideId ) );
	}

	private Download register( Download download )
	{
		downloads.put( download.code, download );
		return download;
	}

	/**
	 * The file of a download code. A code not handed out by this instance (the app resumes after
	 * a restart of the server) is honoured when it names the current version.
	 */
	synchronized Download download( String code ) throws IOException, SQLException
	{
		if( code == null || downloads.containsKey( code ) )
			return code == null ? null : downloads.get( code );
		Matcher guide = GUIDE_CODE.matcher( code ), catalog = CATALOG_CODE.matcher( code ), newsCode = NEWS_CODE.matcher( code );
		if( guide.matches() && guides.containsKey( Integer.parseInt( guide.group( 1 ) ) )
				&& guideVersion( Integer.parseInt( guide.group( 1 ) ) ) == Integer.parseInt( guide.group( 2 ) ) )
			return guideDownload( Integer.parseInt( guide.group( 1 ) ) );
		Download update = null;
		if( catalog.matches() && Integer.parseInt( catalog.group( 2 ) ) == catalogVersion() )
			update = catalogUpdate( catalog.group( 1 ) == null ? -1 : Integer.parseInt( catalog.group( 1 ) ), catalog.group( 1 ) != null );
		else if( newsCode.matches() && Long.parseLong( newsCode.group( 2 ) ) == newsTimestamp() )
			update = newsUpdate( newsCode.group( 1 ) == null ? -1 : Long.parseLong( newsCode.group( 1 ) ) );
		// A full file offered in place of an incremental one would not match the bytes already held.
		return update != null && update.code.equals( code ) ? update : null;
	}

	/**
	 * The newer database less its unchanged tables, with import_data(table, pk, fields[, type])
	 * naming each changed table and del_<table> holding the keys of rows gone since the older one;
	 * resources keeps only rows the older one did not have. The app merges it with
	 * JGDatabase.synchronizeFrom.
	 */
	private File incremental( File older, File newer, boolean typed ) throws IOException, SQLException
	{
		File file = newFile( ".upd" );
		Files.copy( newer.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
		try( Connection c = open( file ); Statement st = c.createStatement() )
		{
			st.execute( "ATTACH DATABASE '" + older.getAbsolutePath().replace( "'", "''" ) + "' AS old" );
			List<String> oldTables = tables( c, "old" );
			st.execute( "CREATE TABLE import_data ([table] TEXT, pk TEXT, fields TEXT" + ( typed ? ", type INTEGER)" : ")" ) );
			for( String table : tables( c, "main" ) )
			{
				if( table.equals( "metadata" ) || table.equals( "resources" ) || table.equals( "import_data" ) )
					continue;
				StringBuilder fields = new StringBuilder(), all = new StringBuilder();
				TreeMap<Integer, String> keys = new TreeMap<>();
				for( String[] column : columns( c, "main", table ) )
				{
					fields.append( fields.length() > 0 ? "," : "" ).append( '[' ).append( column[0] ).append( ']' );
					all.append( all.length() > 0 ? "," : "" ).append( column[0] );
					if( !column[2].equals( "0" ) )
						keys.put( Integer.parseInt( column[2] ), column[0] );
				}
				String pk = keys.isEmpty() ? all.toString() : String.join( ",", keys.values() );
				if( oldTables.contains( table ) )
				{
					String select = "SELECT " + fields + " FROM main.[" + table + "]", oldSelect = "SELECT " + fields + " FROM old.[" + table + "]";
					if( !exists( st, select + " EXCEPT " + oldSelect ) && !exists( st, oldSelect + " EXCEPT " + select ) )
					{
						st.execute( "DROP TABLE main.[" + table + "]" );
						continue;
					}
					String keyList = "[" + pk.replace( ",", "],[" ) + "]";
					String gone = "SELECT " + keyList + " FROM old.[" + table + "] EXCEPT SELECT " + keyList + " FROM main.[" + table + "]";
					if( exists( st, gone ) )
						st.execute( "CREATE TABLE main.[del_" + table + "] AS " + gone );
				}
				try( PreparedStatement insert = c.prepareStatement( "INSERT INTO import_data VALUES (?, ?, ?" + ( typed ? ", 0)" : ")" ) ) )
				{
					insert.setString( 1, table );
					insert.setString( 2, pk );
					insert.setString( 3, fields.toString() );
					insert.executeUpdate();
				}
			}
			if( oldTables.contains( "resources" ) )
				st.execute( "DELETE FROM main.resources WHERE id_resource IN (SELECT id_resource FROM old.resources)" );
			st.execute( "DETACH DATABASE old" );
			st.execute( "VACUUM" );
		}
		return file;
	}

	private static boolean exists( Statement st, String select ) throws SQLException
	{
		try( ResultSet rs = st.executeQuery( "SELECT EXISTS (" + select + ")" ) )
		{
			return rs.next() && rs.getInt( 1 ) != 0;
		}
	}

	// ============================================================================================
	// Guides, packages and subscriptions
	// ============================================================================================

	synchronized List<Integer> guideIds()
	{
		return new ArrayList<>( guides.keySet() );
	}

	synchronized File guide( int guideId )
	{
		return guides.get( guideId );
	}

	synchronized int mapOf( int guideId )
	{
		return guideMaps.getOrDefault( guideId, -1 );
	}

	/** The guide's version in the current catalog (Senda.dataVersion), 1 when it has none. */
	synchronized int guideVersion( int guideId ) throws SQLException
	{
		try( Connection c = open( catalogs.lastEntry().getValue() );
			 PreparedStatement st = c.prepareStatement( "SELECT dataVersion FROM Senda WHERE id_senda = ?" ) )
		{
			st.setInt( 1, guideId );
			try( ResultSet rs = st.executeQuery() )
			{
				return rs.next() ? rs.getInt( 1 ) : 1;
			}
		}
	}

	synchronized String guideTitle( int guideId ) throws SQLException
	{
		try( Connection c = open( catalogs.lastEntry().getValue() );
			 PreparedStatement st = c.prepareStatement( "SELECT titleES FROM Senda WHERE id_senda = ?" ) )
		{
			st.setInt( 1, guideId );
			try( ResultSet rs = st.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : String.valueOf( guideId );
			}
		}
	}

	/** True when a package of the current catalog covers the guide (paquetes.suscriptions). */
	synchronized boolean isSold( int guideId ) throws SQLException
	{
		try( Connection c = open( catalogs.lastEntry().getValue() ) )
		{
			if( !tables( c, "main" ).contains( "paquetes" ) )
				return false;
			List<String> packages = new ArrayList<>();
			try( Statement st = c.createStatement(); ResultSet rs = st.executeQuery( "SELECT suscriptions FROM paquetes" ) )
			{
				while( rs.next() )
					packages.add( rs.getString( 1 ) );
			}
			for( String xml : packages )
				if( covers( c, xml, guideId, false ) )
					return true;
		}
		return false;
	}

	/** True when an entry of the subscriptions XML covers the guide, active now unless dates are ignored. */
	synchronized boolean covers( String subscriptionsXml, int guideId ) throws SQLException
	{
		try( Connection c = open( catalogs.lastEntry().getValue() ) )
		{
			return covers( c, subscriptionsXml, guideId, true );
		}
	}

	private static boolean covers( Connection c, String xml, int guideId, boolean dated ) throws SQLException
	{
		List<Map<String, String>> entries = elements( xml );
		double now = System.currentTimeMillis() / 1000.0;
		// The first element is the list itself; the entries are the ones after it.
		for( Map<String, String> entry : entries.subList( Math.min( 1, entries.size() ), entries.size() ) )
		{
			if( dated && ( number( entry, "desde", 0 ) >= now || number( entry, "hasta", 2.533759704E11 ) <= now ) )
				continue;
			String query = filterQuery( entry );
			if( query == null )
				return true;
			try( PreparedStatement st = c.prepareStatement( "SELECT 1 FROM (" + query + ") WHERE id_senda = ?" ) )
			{
				st.setInt( 1, guideId );
				try( ResultSet rs = st.executeQuery() )
				{
					if( rs.next() )
						return true;
				}
			}
		}
		return false;
	}

	/** The routes an entry selects, as the app builds it (SubscriptionList); null selects all. */
	private static String filterQuery( Map<String, String> entry )
	{
		List<String> filters = new ArrayList<>();
		String guide = filter( entry.get( "guia" ), "id_senda" ), area = filter( entry.get( "area" ), "id_area" ),
				program = filter( entry.get( "programa" ), "id_program" );
		if( guide != null )
			filters.add( guide );
		if( area != null )
			filters.add( area );
		if( program != null )
			filters.add( "id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE " + program + ")" );
		return filters.isEmpty() ? null : "SELECT DISTINCT id_senda FROM Area_Senda WHERE " + String.join( " AND ", filters );
	}

	/** "3|4" gives "ref IN (3,4)"; "*|-5|-7" gives "ref != 5 AND ref != 7"; "" and "*" none. */
	private static String filter( String raw, String ref )
	{
		if( raw == null || raw.isEmpty() || raw.equals( "*" ) )
			return null;
		List<String> parts = new ArrayList<>();
		for( String id : raw.split( "\\|" ) )
			if( !id.contains( "*" ) )
				parts.add( raw.contains( "*" ) ? ref + " != " + -Integer.parseInt( id.trim() ) : String.valueOf( Integer.parseInt( id.trim() ) ) );
		if( parts.isEmpty() )
			return null;
		return raw.contains( "*" ) ? String.join( " AND ", parts ) : ref + " IN (" + String.join( ",", parts ) + ")";
	}

	// ============================================================================================
	// Map tiles
	// ============================================================================================

	synchronized boolean hasMap( int mapId )
	{
		return mapTiles.containsKey( mapId );
	}

	/** Tile x,y range of an area at a zoom, as the app's TileRect.fromMercator (edges included). */
	private static int[] tileRect( double[] area, int zoom )
	{
		double scale = Math.pow( 2, zoom ) / WORLD;
		return new int[]{ (int)Math.floor( ( area[0] + HALF_WORLD ) * scale ), (int)Math.floor( ( HALF_WORLD - area[3] ) * scale ),
				(int)Math.ceil( ( area[2] + HALF_WORLD ) * scale ), (int)Math.ceil( ( HALF_WORLD - area[1] ) * scale ) };
	}

	/** The tile image when (zoom, x, y) lies in an area of the map, else null. */
	synchronized byte[] tile( int mapId, int zoom, int x, int y )
	{
		for( double[] area : mapAreas.getOrDefault( mapId, new ArrayList<>() ) )
		{
			if( zoom < area[4] || zoom > area[5] )
				continue;
			int[] rect = tileRect( area, zoom );
			if( x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3] )
				return mapTiles.get( mapId );
		}
		return null;
	}

	/** Bytes of all the map's tiles, counted per area and zoom as the app's downloader does. */
	synchronized long tilesSize( int mapId )
	{
		long count = 0;
		for( double[] area : mapAreas.getOrDefault( mapId, new ArrayList<>() ) )
			for( int zoom = (int)area[4]; zoom <= (int)area[5]; zoom++ )
			{
				int[] rect = tileRect( area, zoom );
				count += (long)( rect[2] - rect[0] + 1 ) * ( rect[3] - rect[1] + 1 );
			}
		return count * mapTiles.get( mapId ).length;
	}

	void delete()
	{
		File[] files = workDir.listFiles();
		if( files != null )
			for( File file : files )
				file.delete();
		workDir.delete();
	}
}
