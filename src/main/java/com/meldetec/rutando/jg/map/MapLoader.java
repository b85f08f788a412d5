/*
 * Loads one guide's map data from its guide database in the background and hands each finished
 * stage to registered listeners. The constructor reads the guide's row from the main database,
 * opens the guide database and sets up languages and services mode. startLoading then runs
 * LoadTask, which fills POIs, icon atlases, groups, the reference point, accesses, routes and map
 * objects in a fixed order, publishing a stage bit after each step. Each bit is added to
 * loadedFlags on the UI thread and dispatched, so a listener added later is replayed every stage
 * already reached. release cancels a running task or frees every loaded resource.
 */
package com.meldetec.rutando.jg.map;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.MiscUtils;
import com.meldetec.library.extensions.SelfKeyedMap;
import com.meldetec.library.extensions.atlas.AtlasCacheCreator;
import com.meldetec.library.extensions.atlas.AtlasEntry;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapItem;
import com.meldetec.library.extensions.map.layers.OverlayLayer;
import com.meldetec.library.extensions.map.layers.TileGridLayer;
import com.meldetec.library.extensions.map.overlay.poi.PoiObject;
import com.meldetec.library.extensions.map.polyline.TextureCache;
import com.meldetec.library.extensions.map.polyline.ZoomLayer;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.IconParams;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MapLoader
{
	/**
	 * Runs loadAll on a background thread and delivers progress, completion and cancellation on
	 * the UI thread, where loadedFlags and loadTask are changed.
	 */
	private class LoadTask extends AsyncTask<MapLoader,Integer,Boolean>
	{

		@Override
		protected Boolean doInBackground(MapLoader... params)
		{
			return loadAll(params);
		}


		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			onProgress(progress);
		}


		@Override
		protected void onPostExecute(Boolean result)
		{
			onLoaded(result);
		}


		@Override
		protected void onCancelled(Boolean result)
		{
			onLoadCancelled(result);
		}


		/**
		 * Each step depends on earlier ones: poiMap must exist before loadPois builds tiles from
		 * it, loadPois fills styles and pois before updateStyles, loadPoiFichas, assignPoiGroups,
		 * loadAccesses and loadSendas use them. After every step a cancellation check releases db
		 * through abortLoad and returns false.
		 */
		protected Boolean loadAll(MapLoader... params)
		{
			if (db==null || !db.open()) return false;

			poiMap=loadLayer(db.getResourceFile("poimap"),"SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id",this);
			if (poiMap==null || isCancelled()) return abortLoad();

			loadPois(db.selectRaw(buildPoisQuery()));
			if (isCancelled()) return abortLoad();
			
			updateStyles(db.selectRaw("SELECT id, image_res FROM iconos"));
			if (isCancelled()) return abortLoad();
			
			loadPoiFichas();
			if (isCancelled()) return abortLoad();

            if (db.tableExists("pois_grupos"))
            {
                loadGroups(db.selectRaw("SELECT * FROM pois_grupos ORDER BY id"));
                assignPoiGroups();
                if (isCancelled()) return abortLoad();
            }

			// Stage bits are published even when the table behind a stage is absent, so listeners
			// always get that callback, possibly with a null or empty layer.
			publishProgress(2);
			
			if (db.hasColumn("mapRef", "default"))
            {
                CursorReader cursor = db.selectRaw("SELECT * FROM mapRef");
                // With more than one reference row, only the row marked default is used; with
                // exactly one row, that row is taken whatever its default value.
                if (cursor.getCount()>1)
                {
                    cursor.close();
                    cursor = db.selectRaw("SELECT * FROM mapRef where [default] = 1");
                }
                loadMapRef(cursor);
            }
			if (isCancelled()) return abortLoad();

			publishProgress(64);

			if (db.tableExists("accesos"))
			{
				loadAccesses(db.selectRaw("SELECT * FROM accesos ORDER BY id"));
				if (isCancelled()) return abortLoad();
			}
			publishProgress(16);

			if (db.tableExists("sendas"))
			{
				loadSendas(db.selectRaw("SELECT * FROM sendas ORDER BY id"));
				if (isCancelled()) return abortLoad();
			}
			else
			{
				poiLayer=new OverlayLayer(null);
				zones=new SparseArray<RouteLayer>(0);
				activeId=-1;
			}
			publishProgress(8);

			if (!db.tableExists("obj_carto"))
			{
				iconLayer=null;
			}
			else
			{
				cartoMap=loadLayer(db.getResourceFile("cartomap"),"SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id",this);
				if (cartoMap==null || isCancelled()) return abortLoad();

				loadIconLayer(db.selectRaw("SELECT * FROM obj_carto ORDER BY icono"));
				if (isCancelled()) return abortLoad();
			}

			publishProgress(4);

			db.release();
			return !isCancelled();
		}


		/**
		 * Ignores results from a task that is no longer the current one. Bit 1 is set whether
		 * result is true or false.
		 */
		protected void onLoaded(Boolean result)
		{
			if (loadTask==this)
			{
				loadTask=null;
				loadedFlags|=1;
				dispatchAll(1);
			}
		}
		
		
		/**
		 * The guard makes each stage bit dispatch at most once, even if the same bit is published
		 * again.
		 */
		protected void onProgress(Integer[] flags)
		{
			if ((loadedFlags&flags[0])==0)
			{
				loadedFlags|=flags[0];
				dispatchAll(flags[0]);
			}
		}

		
		/**
		 * release() returns early while a task is still cancellable; this callback finishes that
		 * cleanup by clearing loadTask first, so the second release() call skips the cancel branch
		 * and frees resources.
		 */
		protected void onLoadCancelled(Boolean result)
		{
			if (loadTask==this)
			{
				loadTask=null;
				release();
			}
		}
		
		
		private boolean abortLoad()
		{
			db.release();
			return false;
		}
		
	}

	
	/**
	 * Shared by all instances: used for area parsing, tile layer scale (baseScale/scaleDivisor),
	 * route zoom levels and atlas export, so both must be set before construction and loading.
	 */
	public static float baseScale,scaleDivisor;
	
	private SparseArray<RouteLayer> zones;
	private HashMap<String,Poi> pois;
	private ArrayList<PoiInfo> groups;
	private SparseArray<PoiEntry> accesses;
	private HashMap<String,PoiIconLoader> styles;
	private ImageListGL poiMap,cartoMap,panoMap;
	private TileGridLayer iconLayer,labelLayer;
	private OverlayLayer poiLayer;
	/**
	 * loadedFlags accumulates the stage bits described at dispatchFlags; servicesMode is a bitmask
	 * tested by hasService.
	 */
	private int loadedFlags,servicesMode;
	private boolean disposed;
	private LoadTask loadTask;
	private Point origin;
	private double originZoom;
	private float minZoom,maxZoom;
    private boolean defaultProfile,showProfile;
	private ArrayList<MapItem> areas,visibleAreas;
	/**
	 * activeId is the route id of the first loaded route, or -1 when none.
	 */
	private int mapId,mapType,activeId;
	private final int guideId;
	private String basePath;
	private ArrayList<MapListener> listeners;
	private RouteMarker mapRef;
	private PackageManager profile;
	private JGDatabase mapDb,db;

	
	/**
	 * Locale.ENGLISH keeps the %d digits ASCII regardless of the device locale.
	 */
	private static String buildGuideQuery(int guideId)
	{
		return String.format(Locale.ENGLISH,"SELECT * FROM Guias WHERE id_guia = %d",guideId);
	}
	

	/**
	 * Unless cleanup is enabled, POIs whose card type, compared in lowercase, is 'vistaficha360'
	 * are left out of the map.
	 */
	private static String buildPoisQuery()
	{
		if(AppSettings.cleanupEnabled)
			return "SELECT * FROM pois ORDER BY icono";
		return "SELECT * FROM pois WHERE NOT id IN ("+
		"SELECT pois.id FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id "+ 
		"WHERE lower(pois_fichas.ficha) = 'vistaficha360'"+
		") ORDER BY pois.icono";	
	}

	
	/**
	 * The audio column name comes from the text manager's tertiary language, which the constructor
	 * sets first, so this must be built after construction. Column order 0 id, 1 fichaId, 2 ficha,
	 * 3 imageCount, 4 panoCount, 5 audio is relied on by updatePoiStates.
	 */
	private static String buildPoiFichaQuery()
	{
		return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount,pois_fichas.panoCount, pois_fichas."+JGTextManager.getInstance().appendTertiaryLanguageRes("audio")+
			" FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";
	}


	/**
	 * If the main database cannot open, construction stops early, leaving db null, so loadAll
	 * later returns false.
	 */
	public MapLoader(int guideId)
    {
		this.guideId=guideId;
		disposed=false;
		listeners=new ArrayList<MapListener>();
		servicesMode=0;
		labelLayer=iconLayer=null;
		pois=null;
		accesses=null;
		groups=null;
		poiMap=cartoMap=null;
		loadedFlags=0;
		mapRef=null;

		JGDatabase mainDB=DatabaseManager.getInstance().getDatabase(0);
		if (!mainDB.open()) return;
			
		CursorReader cr=mainDB.selectRaw(buildGuideQuery(guideId));
		if (cr.moveToNext())
		{
			mapType=cr.getInt("tipo");
			mapId=cr.getInt("map");
			basePath=cr.getStringOrEmpty("base");
            defaultProfile=cr.getBoolean("defaultPerfil");
            showProfile=cr.getBoolean("showPerfil");
			minZoom=cr.getFloat("zMin");
			maxZoom=cr.getFloat("zMax");
			origin=new Point(cr.getDouble("xOrig"),cr.getDouble("yOrig"));
			originZoom=cr.getFloat("zOrig");
			
			areas=(mapId<0)?null:MapItem.parse(cr.getStringOrEmpty("area"),baseScale);
			if (areas!=null && areas.size()>0)
			{
				visibleAreas=new ArrayList<MapItem>(areas.size());
				for(MapItem ar:areas) if (ar.isClip()) visibleAreas.add(ar);

				// an origin of (-1,-1) means it is taken from the first visible area
				if (visibleAreas.size()>0 && (Math.abs(origin.x+1)<0.0001)&&(Math.abs(origin.y+1)<0.0001))
					origin=visibleAreas.get(0).getCenter();
			}
			else
				visibleAreas=null;
				
			ContentValues cv=new ContentValues(1);
			// lastAccess is stored as seconds since the epoch, as a double with millisecond
			// fraction.
			cv.put("lastAccess",(double)(new Date().getTime())*0.001);
			mainDB.update("Guias",cv,"id_guia = "+guideId);
		}
		cr.close();
		mainDB.release();
		
		if (mapType==1 && mapId>=0)
			mapDb=DatabaseManager.getInstance().openCollectionDatabase(8,mapId,null);
		else
			mapDb=null;

        // The settings value is the default; a services row with id 1 in a modes table overrides
        // it.
        servicesMode=SettingsManager.getInstance().getInt("services_mode_map",0);
		String fullPath=DatabaseManager.getInstance().buildResourcePath(7, basePath);
		db=DatabaseManager.getInstance().openCollectionDatabase(7,guideId,fullPath);
		if (db.open())
		{
			profile=new PackageManager(db,null);
			
			// Collects language codes whose id passes profile.isBlocked with kind 0, and passes
			// that list, after key normalisation, to setTertiaryLanguage.
			cr=db.selectRaw("SELECT code, id_lang FROM languages order by id_lang");
			if (cr.hasRows())
			{
				ArrayList<String> removeLang=new ArrayList<String>(cr.getCount());
				while (cr.moveToNext())
					if (profile.isBlocked(cr.getStringAt(1),0))
						removeLang.add(cr.getStringAt(0));
			
				JGTextManager.getInstance().setTertiaryLanguage(JGTextManager.getInstance().normalizeKeys(removeLang));
			}
			cr.close();
			
			if (db.tableExists("modes"))
			{
				cr=db.selectRaw("SELECT services FROM modes WHERE id = 1");
				if (cr.moveToNext()) servicesMode=cr.getIntOrDefault("services", servicesMode);
				cr.close();
			}
			db.release();
		}
	}
	
	
	/**
	 * An empty table gives an empty overlay and route map with activeId -1, like a guide without
	 * routes.
	 */
	private void loadSendas(CursorReader ladata)
	{
		if (ladata.getCount()==0)
		{
			ladata.close();
			poiLayer=new OverlayLayer(null);
			zones=new SparseArray<RouteLayer>(0);
			activeId=-1;
			return;
		}
		
		// Texture count covers the screen in 256-pixel tiles twice over, with at least 16: for
		// 1080x1920, (4+1)*(7+1)*2 = 80.
		int ntex=BitmapManager.getInstance().getScreenWidth()/256+1;
		ntex=ntex*((BitmapManager.getInstance().getScreenHeight()/256)+1)*2;
		ntex=Math.max(16,ntex);
		
		TextureCache routeTextures=new TextureCache(ntex,256);
		poiLayer=new OverlayLayer(routeTextures);
        zones=new SparseArray<RouteLayer>(ladata.getCount());
        boolean otherLayers=false;
		activeId=-1;
		
		while(ladata.moveToNext())
        {
			// Rows for which profile.isBlocked returns false are skipped; the same test with other
			// kind numbers filters accesses, POIs and cards.
			if (!profile.isBlocked(ladata.getStringOrEmpty("id"),10)) continue;

		    RouteLayer zone=new RouteLayer(ladata,guideId);
			ZoomLayer zoom=zone.getLayer();
			if (zoom!=null)
			{
				if (zone.hasWaypoints()) zone.bindPoints(pois);
				// Only the first route with a zoom layer is left unsuspended; every later one is
				// added suspended, and the first also becomes activeId.
				zoom.setSuspended(otherLayers);
				zoom.buildLevels(routeTextures,minZoom,maxZoom,scaleDivisor);
				poiLayer.addItem(zoom);

				if (activeId<0) activeId=zone.getRouteId();
			    zones.append(zone.getRouteId(),zone);
                otherLayers = true;
			}
		}

		ladata.close();
	}

	
	/**
	 * Runs after loadPois because each PoiEntry is built with the pois map; entries are keyed by
	 * their own id, so a duplicate id keeps the last row.
	 */
	private void loadAccesses(CursorReader ladata)
	{
		accesses=new SparseArray<PoiEntry>(ladata.getCount());
		while(ladata.moveToNext())
		{
			if (!profile.isBlocked(ladata.getStringOrEmpty("id"),12)) continue;
			PoiEntry acc=new PoiEntry(ladata,pois,guideId);
			accesses.put(acc.getId(),acc);
		}

		ladata.close();
	}

	
	private static String buildPoiFichaBaseQuery()
	{
		return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois "+
			"INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";
	}

    /**
     * Sorts POIs by group number and walks groups once in list order, which relies on groups being
     * sorted by id as loadGroups' query does. While a POI's group is at or past the current
     * group's end, the walk advances; e.g. groups [1,5) and [5,MAX): POI group 3 matches the
     * first, POI group 7 moves to the second. Once groups run out, remaining POIs are left without
     * info.
     */
    private void assignPoiGroups()
    {
        if (groups==null || groups.size()<=0) return;

        ArrayList<Poi> values = new ArrayList<Poi>(pois.values());
        Collections.sort(values, new Comparator<Poi>() {
            @Override
            public int compare(Poi o1, Poi o2) {
                return (o1.getGroup()-o2.getGroup());
            }
        });

        PoiInfo grp=groups.get(0);
        int cg=0;
        for(Poi poi:values)
        {
            if (grp.getId()<=poi.getGroup())
                while (grp.getEnd()<=poi.getGroup())
                {
                    cg++;
                    if (cg>=groups.size())
                    {
                        grp=null;
                        break;
                    }
                    grp=groups.get(cg);
                }

            if (grp==null) return;

            if (grp.containsId(poi.getGroup())) poi.setInfo(grp);
        }
    }
	
	
	private static String buildBaseQuery(int guideId)
	{
		return String.format(Locale.ENGLISH,"SELECT base FROM Guias WHERE id_guia = %d",guideId);
	}
	
	
	/**
	 * Returns null when the main database cannot be opened or the guide has no row.
	 */
	public static String queryBasePath(int guideId)
	{
		JGDatabase mainDB=DatabaseManager.getInstance().getDatabase(0);
		if (!mainDB.open()) return null;
			
		CursorReader cr=mainDB.selectRaw(buildBaseQuery(guideId));
		String res=null;
		if (cr.moveToNext()) res=cr.getStringAt(0);
		cr.close();
		mainDB.release();
			
		return res;
	}
	
	/**
	 * Opens the guide database at its resource path, or returns null when the base path is
	 * unknown; pair with releaseGuideDb.
	 */
	public static JGDatabase openGuideDb(int guideId)
	{
		String base=MapLoader.queryBasePath(guideId);
		if (base==null) return null;
			
		return DatabaseManager.getInstance().openCollectionDatabase(7,guideId,DatabaseManager.getInstance().buildResourcePath(7,base));
	}

	public static void releaseGuideDb(int guideId)
	{
		DatabaseManager.getInstance().releaseCollectionDatabase(7,guideId);
	}

	
	/**
	 * Only the first row is used; with no rows mapRef stays null.
	 */
	private void loadMapRef(CursorReader ladata)
	{
		if (ladata.moveToNext())
			mapRef=new RouteMarker(ladata,guideId);

		ladata.close();
	}
	
	
	public PackageManager getProfile()
	{
		return profile;
	}
	
	
	/**
	 * Starts hidden. Rows whose icon is not in cartoMap are skipped.
	 */
	private void loadIconLayer(CursorReader ladata)
	{
		iconLayer=new TileGridLayer(cartoMap,minZoom,maxZoom,ladata.getCount(),baseScale/scaleDivisor);
		iconLayer.setVisible(false);

		while (ladata.moveToNext())
		{
			AtlasEntry ec=cartoMap.getTexture(ladata.getStringOrEmpty("icono"));
			if (ec==null) continue;

			// Missing or negative zoom bounds mean unlimited: zoom_min becomes 0 and zoom_max 28.
			float zoomMin=ladata.getFloatOrDefault("zoom_min",-1.0f);
			float zoomMax=ladata.getFloatOrDefault("zoom_max",-1.0f);
			if (zoomMin<0.0f) zoomMin=0.0f;
			if (zoomMax<0.0f) zoomMax=28.0f;
			
			PoiObject item;
			String bounds=ladata.getStringOrEmpty("intervalos");
			// With intervalos, tipo 0 builds an object from the bounds alone, any other tipo adds
			// the xp/yp point; without intervalos only the point is used.
			if (bounds.length()>0)
			{
				if (ladata.getInt("tipo")==0)
					item=new PoiObject(bounds,zoomMin,zoomMax);
				else
					item=new PoiObject(bounds,new Point(ladata.getDouble("xp"),ladata.getDouble("yp")),zoomMin,zoomMax);
			}
			else
				item=new PoiObject(new Point(ladata.getDouble("xp"),ladata.getDouble("yp")),zoomMin,zoomMax);
				
			// Angle is stored in degrees; e.g. 90 gives about 1.5708 radians.
			item.setRotation((float)(ladata.getFloat("ag")*(Math.PI/180.0)));
			item.setIcon(ec);
			iconLayer.addTile(item);
		}
	
		ladata.close();
	}
	
	
	/**
	 * Guides whose card table has an imageCount column get full counts; others only get the card
	 * type.
	 */
	private void loadPoiFichas()
	{
		if (db.hasColumn("pois_fichas","imageCount"))
			updatePoiStates(db.selectRaw(buildPoiFichaQuery()));
		else
			updatePoiIcons(db.selectRaw(buildPoiFichaBaseQuery()));
	}

	
	private void updatePoiIcons(CursorReader reader)
	{
		while(reader.moveToNext())
		{
			Poi poi=pois.get(reader.getStringAt(0));  
			if (poi==null || !profile.isBlocked(reader.getStringAt(1),3)) continue;
			
			poi.setFichaType(PoiCard.screenTypeOf(reader.getStringAt(2)));
		}
		
		reader.close();
	}

	
	/**
	 * A card failing the profile test sets card type -1. A POI already at 0xFF keeps that type;
	 * its counts are still updated. A non-zero audio column gives a path count of 1.
	 */
	private void updatePoiStates(CursorReader reader)
	{
		while(reader.moveToNext())
		{
			Poi poi=pois.get(reader.getStringAt(0));  
			if (poi==null) continue;
	
			if (!profile.isBlocked(reader.getStringAt(1),3))
			{
				poi.setFichaType(-1);
				continue;
			}
			
			if (poi.getFichaType()!=0xFF)
				poi.setFichaType(PoiCard.screenTypeOf(reader.getStringAt(2)));
			
			poi.setArCount(reader.getIntAt(3));
			poi.setExtraCount(reader.getIntAt(4));
			poi.setPathCount((reader.getLongAt(5)!=0)?1:0);
		}
		
		reader.close();
	}
	
	
	/**
	 * A group with range 0 is open-ended: when the next row arrives, the previous list entry's
	 * range is set to that row's id, and an open last group gets Integer.MAX_VALUE. The list holds
	 * a separate PoiInfo built from the same row as g.
	 */
	private void loadGroups(CursorReader ladata)
	{
		groups=new ArrayList<PoiInfo>(ladata.getCount());
		boolean allCats=false;
		while (ladata.moveToNext())
		{
			PoiInfo g=new PoiInfo(ladata,guideId);
			if (allCats) groups.get(groups.size()-1).setRange(g.getId());
			
			allCats=(g.getRange()==0);
			groups.add(new PoiInfo(ladata, guideId));
		}
		if (allCats) groups.get(groups.size()-1).setRange(Integer.MAX_VALUE);
		
		ladata.close();
	}
	
	
	/**
	 * Poi construction fills styles and dicStyles as it goes; each kept POI adds its zoom range as
	 * a tile, and a repeated id replaces the map entry but still adds a tile.
	 */
	private void loadPois(CursorReader ladata)
	{
        styles=new HashMap<String,PoiIconLoader>();
		SelfKeyedMap<String> dicStyles=new SelfKeyedMap<String>();
		pois=new HashMap<String,Poi>(ladata.getCount());
		labelLayer=new TileGridLayer(poiMap,minZoom,maxZoom,ladata.getCount(),baseScale/scaleDivisor);
		labelLayer.setVisible(true);

		while (ladata.moveToNext())
		{
			if (!profile.isBlocked(ladata.getStringOrEmpty("id"),2))
				continue;

			Poi p=new Poi(ladata,guideId,poiMap,styles,dicStyles,profile);
			pois.put(p.getId(),p);
			labelLayer.addTile(p.getZoomRange());
		}
		
		ladata.close();
	}
	
	
	/**
	 * Only icon ids already referenced by a loaded POI style get their cache loaded from column 1.
	 */
	private void updateStyles(CursorReader ladata)
	{
		while (ladata.moveToNext())
		{
			PoiIconLoader pil=styles.get(ladata.getStringAt(0));
			if (pil==null) continue;
			
			pil.loadCache(ladata,1);
		}

		ladata.close();
	}
	
	/**
	 * Returns null so callers can release and clear a field in one assignment.
	 */
	private ImageListGL releaseLayer(ImageListGL layer)
	{
		if (layer!=null) layer.release();
		return null;
	}
	
	private void shiftItem(AtlasEntry item,int amount)
	{
		if (item!=null) item.trim(0.0f,amount,0.0f,-amount);
	}

	/**
	 * Builds all three atlas files up front with no task, so it cannot be cancelled; the
	 * map-object atlas only if obj_carto exists.
	 */
	public static void loadIcons(JGDatabase db,int guideId)
    {
        if (!db.tableExists("iconos")) return;

        exportIconBitmaps(db.getResourceFile("poimap"), db.selectRaw("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id"), guideId, null);

        if (db.tableExists("obj_carto"))
            exportIconBitmaps(db.getResourceFile("cartomap"), db.selectRaw("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id"), guideId, null);
        exportIconBitmaps(db.getResourceFile("panomap"),db.selectRaw("SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id"),guideId,null);
    }

	/**
	 * Writes an atlas file from each row's image resource and returns writer.finish(). Images with
	 * a scale above baseScale are shrunk: baseScale 2 and scale 4 give a factor 0.5, and the entry
	 * is recorded at baseScale. Each resource is unloaded after use. On cancellation the cursor is
	 * closed and false returned without finishing the file.
	 */
	private static boolean exportIconBitmaps(File targetFile, CursorReader cr, int guideId, AsyncTask task)
	{
		JGDatabase db=cr.getDatabase();
		AtlasCacheCreator writer=new AtlasCacheCreator(targetFile,AppSettings.maxCacheWidth,AppSettings.maxCacheHeight);
		writer.setBitmapProvider(BitmapManager.getInstance());

		while(cr.moveToNext())
		{
			ImageResource imr=new ImageResource(new IconParams(cr.getLong("image_res"),guideId,0),false);
			imr.loadDatabase(db, 2);
			AtlasEntry ae;

			if (imr.getDrawable()!=null)
			{
				// images larger than the base scale are scaled down to it
				if (imr.getScale()<=MapLoader.baseScale)
				{
					ae=new AtlasEntry(
						cr.getStringOrEmpty("id"),
						cr.getFloat("offsetX"), cr.getFloat("offsetY"), cr.getInt("rotate"),
						imr.getScale());
					writer.addImage(ae, imr.getDrawable().getBitmap());
				}
				else
				{
					ae=new AtlasEntry(
						cr.getStringOrEmpty("id"),
						cr.getFloat("offsetX"), cr.getFloat("offsetY"), cr.getInt("rotate"),
						MapLoader.baseScale);
					writer.addScaledImage(ae, imr.getDrawable().getBitmap(), MapLoader.baseScale/imr.getScale());
				}
			}
			imr.unloadLevel(3);

			if (task!=null && task.isCancelled())
			{
				cr.close();
				return false;
			}
		}
		cr.close();
		return writer.finish();
	}

	
	/**
	 * Reads the cached atlas file; when reading fails, regenerates the file from the query and
	 * reads again. Returns null only when export fails.
	 */
	private ImageListGL loadLayer(File target, String query, AsyncTask task)
	{
		ImageListGL layer=new ImageListGL(target);
		if (!layer.readFile())
		{
			// The caller releases db on failure.
			if (!exportIconBitmaps(target, db.selectRaw(query),guideId,task))
				return null;
			
			layer.readFile();
		}
		
		layer.setCallback(BitmapManager.getInstance());
		return layer;
	}

	
	private void dispatchAll(int flag)
	{
		for (MapListener listener:listeners)
			dispatchFlags(listener,flag);
	}

	// flags: 1 loaded, 2 POI tiles, 4 map objects, 8 routes, 16 accesses, 32 panorama icons, 64 reference point
	private void dispatchFlags(MapListener listener,int flags)
	{
		flags&=loadedFlags;
		if ((flags&2)!=0) listener.onIconLayerReady(this,labelLayer);
		if ((flags&0x10)!=0) listener.onDetached(this);
		if ((flags&8)!=0) listener.onPoiLayerReady(this,poiLayer);
		if ((flags&4)!=0) listener.onLabelLayerReady(this,iconLayer);
		if ((flags&0x20)!=0) listener.onPanoMapReady(this,panoMap);
		if ((flags&0x40)!=0) listener.onMapRefReady(this,mapRef);
		if ((flags&1)!=0) listener.onMapLoaded(this);
	}

	
	/**
	 * Returns null before POIs are loaded or after release.
	 */
	public Poi getPoi(String id)
	{
		if (pois!=null) return pois.get(id);
		return null;
	}
	
	public List<Poi> findPois(Poi.PoiFilter filter)
	{
		if (filter==null) return new ArrayList<Poi>(pois.values());
		return filter.filter(pois.values());
	}
	
	/**
	 * If the running task accepts cancellation, cleanup is deferred to onLoadCancelled. Otherwise
	 * styles, POIs, accesses, groups and the three atlases are freed and the guide and map
	 * collection databases released.
	 */
	public void release()
	{
		if (loadTask!=null)
			if (loadTask.cancel(false)) return;
		
		if (styles!=null)
		{
			for (PoiIconLoader icon : styles.values()) icon.releaseLevel(0);
			styles=null;
		}
		
		if (pois!=null)
		{
			for (Poi poi:pois.values()) poi.dispose();
			pois=null;
		}
		
		if (accesses!=null)
		{
			int count=accesses.size();
			for (int f=0;f<count;f++)
				accesses.valueAt(f).recycle();
			accesses=null;
		}
		
		if (groups!=null)
		{
			for(PoiInfo grp:groups) grp.reset();
			groups=null;
		}
		
		cartoMap=releaseLayer(cartoMap);
		poiMap=releaseLayer(poiMap);
		panoMap=releaseLayer(panoMap);
		
		DatabaseManager dbManager=DatabaseManager.getInstance();
		dbManager.releaseCollectionDatabase(7,guideId);
		if (mapType==1 && mapId>=0) dbManager.releaseCollectionDatabase(8,mapId);
        profile=null;
		db=null;
		mapDb=null;

		CachedResource.releaseById(guideId);
	}
	
	/**
	 * Replays every stage already reached to the new listener only, so late registration misses
	 * nothing.
	 */
	public void addListener(MapListener listener)
	{
		if (listener==null) return;
		listeners.add(listener);
		dispatchFlags(listener,0xFF);
	}
	
	public void setLayersVisible(boolean visible)
    {
        for(Poi poi:pois.values())
            poi.getZoomRange().setDisabled(!visible);
    }

    /**
     * Does nothing while a task runs or after a load has completed, so a finished loader is never
     * reloaded.
     */
    public void startLoading()
    {
        if (loadTask==null)
        {
            if ((loadedFlags&1)!=0) return;
            loadTask=new LoadTask();
            loadTask.execute(this);
        }
    }

	
	/**
	 * Runs synchronously on the caller's thread, opening db again; it is skipped once bit 0x20 is
	 * set and dispatches 32 only when the atlas loaded.
	 */
	public void loadPanoramas()
	{
		if ((loadedFlags&0x20)!=0) return;
		if (db==null || !db.open()) return;
		
		panoMap=loadLayer(db.getResourceFile("panomap"),"SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id",null);
		db.release();
		if (panoMap!=null)
		{
			// The two selected and final entries are trimmed with amount 1 and the text bases with
			// -1, through trim(0, amount, 0, -amount).
			shiftItem(panoMap.getTexture("ra_final_selec"),1);
			shiftItem(panoMap.getTexture("ra_final"),1);
			shiftItem(panoMap.getTexture("ra_base_textos"),-1);
			shiftItem(panoMap.getTexture("ra_base_textos_selec"),-1);
			loadedFlags|=0x20;
			dispatchAll(32);
		}
	}
	
	public int getGuideId()
	{
		return guideId;
	}
	
	/**
	 * True only when every bit of mask is set: servicesMode 5 gives true for mask 4 and false for
	 * mask 6.
	 */
	public boolean hasService(int mask)
	{
		return (servicesMode&mask)==mask;
	}
	
	public double getMinZoom()
	{
		return minZoom;
	}
	
	public double getMaxZoom()
	{
		return maxZoom;
	}
	
	public double getOriginZoom()
	{
		return originZoom;
	}
	
	public Point getOrigin()
	{
		return origin;
	}
	
	public ArrayList<MapItem> getAreas()
	{
		return areas;
	}
	
	public ArrayList<MapItem> getVisibleAreas()
	{
		return visibleAreas;
	}
	
	public JGDatabase getMapDb()
	{
		return mapDb;
	}

	
	/**
	 * Re-enables or disables each POI's tile according to its current hidden state, unlike
	 * setLayersVisible which applies one value to all.
	 */
	public void refreshLabels()
	{
		for(Poi poi:pois.values())
			poi.getZoomRange().setDisabled(poi.isHidden());
	}

	
	public ArrayList<PoiEntry> getAccesses()
	{
		return MiscUtils.toList(accesses);
	}
	
	public boolean hasAccesses()
	{
		return accesses!=null && accesses.size()>0;
	}

	public ImageListGL getPanoMap()
	{
		return panoMap;
	}

	
	/**
	 * With no routes activeId is -1, so the lookup returns null.
	 */
	public RouteLayer getActiveZone()
	{
		return zones.get(activeId);
	}

    public RouteMarker getMapRef()
    {
        return mapRef;
    }
}
