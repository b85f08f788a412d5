/*
 * Holds one point of interest read from a guide database row: texts, flags, positions, up to six
 * icon loaders and two GL icon names, a zoom-range map object, and cached audio and image
 * resources. The main constructor resolves icon names through shared name and loader maps, so POIs
 * with the same icon share one PoiIconLoader, and asks PackageManager whether its audio is loaded.
 * The copy constructor makes a shifted twin that shares the prototype's icons, resources and zoom
 * object. The card image is counted through acquireImage and releaseImage, and dispose releases
 * all three resources. Nested filters pick POIs by hidden state plus one extra condition each.
 */
package com.meldetec.rutando.jg.map;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.SelfKeyedMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.overlay.poi.PoiObject;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Poi
{
	/**
	 * Number of outstanding acquireImage calls, changed only inside the synchronized image
	 * methods.
	 */
	private int loadCount;
	private AudioResource nameFile;
	private AudioResource autoguideFile;
	private ImageResource imageFicha;
	/**
	 * Fixed slots 0 to 5: icono_desp, icono_ref, icono_ar, icono_ar_selec, icono_ficha,
	 * icono_brujula; a slot is null when its column is empty.
	 */
	private PoiIconLoader[] icons;
	/**
	 * Slot 0 comes from icono_gl, slot 1 from icono_gl_selec; getIconName exposes them as indices
	 * 6 and 7.
	 */
	private String iconGlNames[];
	private PoiObject zoomRange;
	private Point position; 
	private Point origin;
	private float z;
	/**
	 * A negative value means the row has no separate origin; otherwise it replaces the zoom
	 * maximum in getZoomMax.
	 */
	private double originZ;

	private String description;
	private int group;
	/**
	 * -1 by default, 0xff when the card is a URL, or a value given through setFichaType;
	 * FichaTypeFilter keeps only 1.
	 */
	private int fichaType;
	private String id;
	private Spannable text;
	private String ficha;
	private boolean showFicha;
	private boolean gpsEnabled;
	private boolean arEnabled;	// SHOW AR
	private boolean refEnabled; // SHOW REFERENCE
	private boolean hidden;

	private boolean insideAr;
	private boolean outsideAr;
	private float arMin;
	private float arMax;
	
	private int routeId;
	private int pathCount;
	private int extraCount;
	private int arCount;

	private int miniFlags;

	private PoiInfo info;
	
	private String iconName;
	
	/**
	 * Treats any negative value as missing: orDefault(-1, 28) gives 28, while orDefault(0, 28)
	 * gives 0.
	 */
	static private float orDefault( float value, float defaultValue )
	{
		return value < 0 ? defaultValue : value;
	}
	
	/**
	 * The default applies both when the column is absent and when it holds a negative number.
	 */
	private float readFloat( CursorReader reader, String column, float defaultValue )
	{
		return orDefault( reader.getFloatOrDefault( column, defaultValue ), defaultValue);
	}
	
	/**
	 * A missing icon gives 0. Otherwise the value is the id of the loader's icon resource.
	 */
	static private long resourceId( PoiIconLoader icon )
	{
		long result = 0;
		if( icon != null )
			result = icon.getResourceId();
		return result;
	}

	Poi( CursorReader reader, int mapId, ImageListGL atlas, HashMap<String, PoiIconLoader> loaderMap, SelfKeyedMap<String> glNames, PackageManager packages )
	{
		JGTextManager jgText = JGTextManager.getInstance();
		 description = reader.getStringOrEmpty( jgText.appendTertiaryLanguage( "descrip" ) );
		 id = reader.getStringOrEmpty("id");
		 loadCount = 0;
		 // POIs without a group get Integer.MAX_VALUE; a missing route gives -1.
		 group = reader.getIntOrDefault("grupo", Integer.MAX_VALUE);
		 routeId = reader.getIntOrDefault("routeId", -1);
		 ficha = null;
		 showFicha = reader.getBoolean( "showFicha" );

		 fichaType = -1;
		 if(showFicha)
		 {
			 ficha = reader.getStringOrEmpty( "ficha" );
			 // A card that is switched on but has empty text is switched off here.
			 showFicha = !ficha.isEmpty();
			 
			 if( PoiCard.isUrl( ficha ) )
				 fichaType = 0xff;
		 }
		 hidden = reader.getBoolean( "hidden" );
		 gpsEnabled = reader.getBoolean( "showGPS" );
		 arEnabled = reader.getBoolean( "showAR" );
		 refEnabled = reader.getBoolean( "showRef" );
		 miniFlags = reader.getInt( "miniFlags" );
		 pathCount = extraCount = arCount = 0;
		 text = JGTextManager.fromHtml( reader.getStringOrEmpty( jgText.appendTertiaryLanguage( "info" ) ) );

		 iconGlNames = new String[2];

		 int i = 0;
		 // An empty GL name resolves to null.
		 iconGlNames[i++] = resolveName( reader.getStringOrEmpty("icono_gl").toLowerCase(), glNames );
		 iconGlNames[i++] = resolveName( reader.getStringOrEmpty("icono_gl_selec").toLowerCase(), glNames );

		 // This lowercased icono name is what CodeFilter matches against.
		 iconName = reader.getStringOrEmpty("icono").toLowerCase();
		 icons = new PoiIconLoader[6];
		 i = 0;
		 icons[i++] = loadIcon( reader.getStringOrEmpty("icono_desp").toLowerCase(), loaderMap, glNames, mapId );
		 icons[i++] = loadIcon( reader.getStringOrEmpty("icono_ref").toLowerCase(), loaderMap, glNames, mapId );
		 icons[i++] = loadIcon(
				 reader.getStringOrEmpty("icono_ar").toLowerCase(), loaderMap, glNames, mapId );
		 icons[i++] = loadIcon(
				 reader.getStringOrEmpty("icono_ar_selec").toLowerCase(), loaderMap, glNames, mapId );
		 icons[i++] = loadIcon(
				 reader.getStringOrEmpty("icono_ficha").toLowerCase(), loaderMap, glNames, mapId );
		 icons[i++] = loadIcon(
				 reader.getStringOrEmpty("icono_brujula").toLowerCase(), loaderMap, glNames, mapId );

		 // The AR columns are read only when outsideAR exists; otherwise AR is off on both sides
		 // and arMax is -1.
		 if( reader.hasColumn( "outsideAR" ) )
		 {
			 insideAr = reader.getBoolean( "insideAR" );
			 outsideAr = reader.getBoolean( "outsideAR" );
			 arMin = reader.getFloatOrDefault( "ar_min", 0 );
			 arMax = reader.getFloatOrDefault( "ar_max", -1 );
		 }
		 else
		 {
			 insideAr = outsideAr = false;
			 arMin = 0;
			 arMax = -1;
		 }
		 
		 position = new Point( reader.getDouble("xp"), reader.getDouble("yp") );
		 z = reader.getFloat( "zp" );
		 originZ = reader.getDoubleOrDefault( "origZ", -1 );

		 // Without an origin, origin is the very same Point object as position; the copy
		 // constructor relies on that identity.
		 origin = (originZ < 0) ?
				 position :
					 new Point( reader.getDouble("origX"), reader.getDouble("origY") );

				 String intervals = reader.getStringOrEmpty("intervalos");
				 // A non-empty intervalos string gives the zoom object its own geometry; otherwise
				 // it is built at the POI's position. Missing or negative zoom bounds fall back to
				 // 0 and 28.
				 if( intervals.length() > 0 )
				 {
					 zoomRange = new PoiObject(
							 intervals,
							 readFloat( reader, "zoom_min", 0 ),
							 readFloat( reader, "zoom_max", 28 ) );
				 }
				 else
				 {
					 zoomRange = new PoiObject( 
							 position,
							 readFloat( reader, "zoom_min", 0 ),
							 readFloat( reader, "zoom_max", 28 ) );				 
				 }
				 zoomRange.setIcon( atlas.getTexture( reader.getStringOrEmpty("icono") ) );
				 // The tag lets code holding only the PoiObject reach this Poi.
				 zoomRange.setTag( this );
				 zoomRange.setDisabled( hidden );

				 // Both audio files go through PackageManager.loadResource and may come back null;
				 // the card image below is loaded without that check.
				 nameFile = (AudioResource)PackageManager.loadResource(packages,
						 reader.getLong( jgText.appendTertiaryLanguageRes( "name" ) ), mapId, 1, true );

				 autoguideFile = (AudioResource)PackageManager.loadResource(packages,
						 reader.getLong( jgText.appendTertiaryLanguageRes( "autoguide" ) ), mapId, 1, true );

				 imageFicha = (ImageResource)CachedResource.load( reader.getLong( "image_ficha_res" ), mapId, 0, true );
	}
	
	/**
	 * Shares arrays, text, info, the zoom object and the resources with the prototype; only
	 * position, and origin when it tracks position, are new objects, and loadCount starts at 0.
	 */
	public Poi( Poi prototype, double xOfs, double yOfs )
	{
		id = prototype.id;
		description = prototype.description;
		text = prototype.text;
		group = prototype.group;
		info = prototype.info;
		fichaType = prototype.fichaType;
		miniFlags = prototype.miniFlags;
		pathCount = prototype.pathCount;
		extraCount = prototype.extraCount;
		arCount = prototype.arCount;

		icons = prototype.icons;
		iconGlNames = prototype.iconGlNames;
		iconName = prototype.iconName;
		loadCount = 0;
		routeId = prototype.routeId;
		 ficha = prototype.ficha;
		 showFicha = prototype.showFicha;
		 hidden = prototype.hidden;
		 gpsEnabled = prototype.gpsEnabled;
		 arEnabled = prototype.arEnabled;
		 refEnabled = prototype.refEnabled;

		 insideAr = prototype.insideAr;
		 outsideAr = prototype.outsideAr;
		 arMin = prototype.arMin;
		 arMax = prototype.arMax;
		 
		position = new Point( prototype.position.x + xOfs, prototype.position.y + yOfs );
		// Without a separate origin the origin follows the shifted position, as in the prototype.
		originZ = prototype.originZ;
		origin = prototype.origin == prototype.position ? position : prototype.origin;
		z = prototype.z;
		// The zoom object is shared, so its tag still points at the prototype.
		zoomRange = prototype.zoomRange;
		nameFile = prototype.nameFile;
		autoguideFile = prototype.autoguideFile;
		imageFicha = prototype.imageFicha;
	}

	/**
	 * Returns one loader per resolved name, creating it and caching it in loaderMap on first use,
	 * or null for an empty name.
	 */
	private PoiIconLoader loadIcon( String iconName, HashMap<String, PoiIconLoader> loaderMap, SelfKeyedMap<String> globalNames, int mapId )
	{
		PoiIconLoader result = null;
		
		iconName = resolveName( iconName, globalNames );
		if( iconName != null )
		{
			result = loaderMap.get( iconName );
			if( result == null )
			{
				result = new PoiIconLoader( iconName, mapId );
				loaderMap.put( iconName, result );
			}
		}
		
		return result;
	}

	/**
	 * Interns names in globalNames: the first occurrence is stored and returned, and later equal
	 * names return that stored instance. Null or empty input gives null.
	 */
	private String resolveName( String glName, SelfKeyedMap<String> globalNames )
	{
		if( glName == null || glName.length() == 0 )
			return null;
		String stored = globalNames.get( glName );
		if( stored == null )
		{
			globalNames.add( glName );
			return glName;
		}
		
		return stored;
	}
	
	public static List<String> namesOf( List<Poi> src )
	{
		if( src == null )
			return null;

		List<String> names = new ArrayList<String>( src.size() );
		for( Poi poi : src )
			names.add( poi.getId() );
		return names;
	}

	/**
	 * Uses the collection database when one is available; otherwise it opens the guide database
	 * and releases it afterwards, only in that case. The id is lowercased before the lookup.
	 */
	public static boolean hasPoi( String poiId, int mapId )
	{
		JGDatabase db = DatabaseManager.getInstance().getCollectionDatabase( 7, mapId );
		
		boolean guideOpenedHere = db == null;
		if( guideOpenedHere )
			db = MapLoader.openGuideDb(mapId);
		
		boolean found = false;
		
		if( db != null && db.open() )
		{
			CursorReader cursor = db.select( "SELECT id FROM pois WHERE id = ?", new String[] { poiId.toLowerCase() } );
			found = cursor.moveToNext();
			cursor.close();
			
			db.release();
		}
		
		if( guideOpenedHere && db != null )
			MapLoader.releaseGuideDb(mapId);
		
		return found;
	}
	
	/**
	 * Retains level 2 only for the length of getDrawable and unloads it right after, so this call
	 * leaves no level retained.
	 */
	private BitmapDrawable loadDrawable( PoiIconLoader loader )
	{
		if( loader == null )
			return null;
		
		loader.retainLevel( 2 );
		BitmapDrawable result = loader.getDrawable();
		loader.unloadLevel( 2 );
		return result;
	}
		
	public String getDescription() { return description; }
	
	public PoiIconLoader getIcon( int iconId )
	{
		if( iconId < 0 || iconId >= 6 )
			return null;
		return icons[iconId];
	}
	
	public void setInfo( PoiInfo introInfo )
	{
		info = introInfo;
	}

	public BitmapDrawable getIconDrawable(int i)
	{
		return loadDrawable( getIcon(i) );
	}
	
	public File getFile()
	{
		if( nameFile != null )
			return AudioResource.getFile( nameFile );
		return null;
	}
	
	public File getAudioFile()
	{
		if( autoguideFile != null )
			return AudioResource.getFile( autoguideFile );
		return getFile();
	}
	
	public BitmapDrawable getImage(){ return imageFicha != null ? imageFicha.getDisplayDrawable() : null; }

	public Point getPosition(){ return position; }
	
	public int getTotalCount() { return pathCount + arCount + extraCount; }

	public PoiObject getZoomRange() { return zoomRange; }

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isFichaShown()
	{
		return showFicha;
	}
	
	/**
	 * Indices 0 to 5 name the icon loaders, and 6 and 7 the GL names: index 7 returns
	 * iconGlNames[1], and 8 or more gives null.
	 */
	public String getIconName( int index )
	{
		if( index < 0 )
			return null;
		if( index >= 8 )
			return null;
		if( index >= 6 )
			return iconGlNames[index-6];
		return icons[index] != null ? icons[index].getItem() : null;
	}

	/**
	 * Bits 0x1 and 0x2 of miniFlags count only together with their own enable flags; bits 0x10 and
	 * 0x20 stand alone.
	 */
	public boolean isGpsVisible() { return ( miniFlags & 1 ) != 0 && gpsEnabled; }
	public boolean isFichaVisible() { return ( miniFlags & 2 ) != 0 && showFicha; }
	public boolean isMiniHidden() { return ( miniFlags & 0x10 ) != 0; }
	public boolean isMiniFlag20() { return ( miniFlags & 0x20 ) != 0; }
	
	public float getZ() { return z; }
	
	public int getFichaType() { return fichaType; }
	
	public String getFicha() { return ficha; }
	
	public String getId() { return id; }
	public Spannable getText() { return text; }
	
	public int getGroup() { return group; }
	
	long getResourceId( int index )
	{
		return resourceId( getIcon( index ) );
	}
	
	void setArCount( int count ) { arCount = count; }
	void setPathCount( int count ) { pathCount = count; }
	void setExtraCount( int count ) { extraCount = count; }
	void setFichaType( int type ) { fichaType = type; }
	
	boolean isHidden()
	{
		return hidden;
	}
	
	public PoiInfo getInfo()
	{
		return info;
	}
	
	/**
	 * Only the first acquire loads: if ensureLoaded reports false, level 2 is retained, and later
	 * calls just count. Each call must be paired with releaseImage.
	 */
	public synchronized void acquireImage()
	{
		if( imageFicha != null )
		{
			if( loadCount == 0 && !imageFicha.ensureLoaded() )
				imageFicha.retainLevel(2);
			++loadCount;
		}
	}
	
	/**
	 * When the count returns to 0, level 2 is unloaded.
	 */
	public synchronized void releaseImage()
	{
		if( imageFicha != null )
		{
			--loadCount;
			if( loadCount == 0 )
				imageFicha.unloadLevel(2);
		}
	}
	
	/**
	 * Releases and clears the three resources, so getFile, getAudioFile and getImage then return
	 * null; a second call only clears info again.
	 */
	public synchronized void dispose()
	{
		 if(nameFile != null)
		 {
			 nameFile.release();
			 nameFile = null;
		 }
		 
		 if(autoguideFile != null)
		 {
			 autoguideFile.release();
			 autoguideFile = null;
		 }
		 
		 if(imageFicha != null)
		 {
			 imageFicha.release();
			 imageFicha = null;
		 }
		 
		 info = null;
	}

	public Point getOrigin()
	{
		return origin;
	}

	/**
	 * A POI with an origin uses originZ; otherwise the zoom object's maximum, or 28 when there is
	 * no zoom object.
	 */
	public double getZoomMax()
	{
		if( originZ < 0 )
			return zoomRange != null ? zoomRange.getMaxZoom() : 28;
		
		return originZ;
	}

	/**
	 * Base filter: keeps every POI, or only visible ones when excludeHidden is set; each subclass
	 * adds one condition with AND.
	 */
	public static class PoiFilter
	{
		private boolean excludeHidden;
		
		public PoiFilter( boolean excludeHidden )
		{
			this.excludeHidden = excludeHidden;
		}
		
		public boolean accepts( Poi poi )
		{
			return !excludeHidden || !poi.hidden;
		}
		
		/**
		 * Keeps the source order and returns a new list.
		 */
		final List<Poi> filter( Collection<Poi> src )
		{
			List<Poi> result = new ArrayList<Poi>( src.size() );
			
			for( Poi poi : src )
				if( accepts( poi ) )
					result.add( poi );
			
			return result;
		}
	}
	
	public static class MiniFlagFilter extends PoiFilter
	{
		public MiniFlagFilter( boolean excludeHidden )
		{
			super( excludeHidden );
		}
		
		@Override
		public boolean accepts( Poi poi )
		{
			// Keeps only POIs with miniFlags bit 0x10 set.
			return poi.isMiniHidden() && super.accepts( poi );
		}
	}
	
	public static class ExcludeFlagFilter extends PoiFilter
	{
		public ExcludeFlagFilter( boolean excludeHidden )
		{
			super( excludeHidden );
		}
		
		@Override
		public boolean accepts( Poi poi )
		{
			// Drops POIs with miniFlags bit 0x20 set.
			return !poi.isMiniFlag20() && super.accepts( poi );
		}
	}	
	
	public static class ReferenceFilter extends PoiFilter
	{
		public ReferenceFilter( boolean excludeHidden )
		{
			super( excludeHidden );
		}
		
		@Override
		public boolean accepts( Poi poi )
		{
			return poi.refEnabled && super.accepts( poi );
		}
	}	
	
	public static class CodeFilter extends PoiFilter
	{		
		private HashSet<String> codes;
		
		public CodeFilter( boolean excludeHidden, String codes )
		{
			super( excludeHidden );
			
			// Tokens are trimmed, blanks skipped and the rest lowercased: " Bar; museo ;" gives
			// the set {bar, museo}.
			String[] tokens = codes.split( ";" );
			this.codes = new HashSet<String>( tokens.length );
			for( String s : tokens )
			{
				s = s.trim();
				if( s.length() > 0 )
					this.codes.add( s.toLowerCase() );
			}
		}
		
		@Override
		public boolean accepts( Poi poi )
		{
			return this.codes.contains( poi.iconName ) && super.accepts( poi );
		}
	}
	
	public static class FichaTypeFilter extends PoiFilter
	{
		public FichaTypeFilter( boolean excludeHidden )
		{
			super( excludeHidden );			
		}
		
		@Override
		public boolean accepts( Poi poi )
		{
			return poi.fichaType == 1 && super.accepts( poi );
		}
	}
}
