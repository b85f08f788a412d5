/*
 * Loads one point of interest's card from the guide database. The constructor reads a pois_fichas
 * row by lowercased id and pulls the language-specific text columns through JGTextManager. It then
 * loads the linked metadata, images and videos and keeps the rest for the getters. Static helpers
 * answer lighter questions without building a card: which screen type a card id uses, whether it
 * exists, and what its panoramas are. Each lookup uses the map's collection database when one is
 * registered, and otherwise opens the guide database through MapLoader and releases it afterwards;
 * each query sits between open() and release().
 */
package com.meldetec.rutando.jg.guide.media;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.plist.PlistDict;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.PackageManager;
import com.meldetec.rutando.jg.map.PoiIconLoader;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.io.File;
import java.util.ArrayList;

public class PoiCard {
	/**
	 * Maps a card's ficha value to a controller name. It is read once when the class loads and may
	 * be null, which screenTypeOf treats as no mapping.
	 */
	private static final PlistDict cardControllers = SettingsManager.getInstance().getDict("cardViewControllers");

	private int mapId;
	private String poiId;
	private float altitude;
	private String title;
	private String type;
	private LatLng location;
	private boolean useLocation;
	private boolean hasPano;
	private String iconPath;
	private long audioRes;
	private ArrayList<PoiImage> images;
	private ArrayList<VideoItem> videos;
	private String category;
	private PoiMetadata metadata;

	public PoiCard(Context context, int mapId, String id, PackageManager packages) {
		this.mapId = mapId;
		poiId = id;
		JGDatabase db = openDatabase();
		// True when no collection database exists, so the guide database opened next belongs to
		// this constructor and must be released through MapLoader at the end.
		boolean closeDb = db == null;
		if (closeDb)
			db = MapLoader.openGuideDb(mapId);

		if (db != null && db.open()) {
			JGTextManager tm = JGTextManager.getInstance();
			CursorReader cursorPoi = db.select("SELECT * FROM pois_fichas WHERE id = ?",
					new String[]{ id.toLowerCase() });

			// When no row matches, every field except mapId and poiId keeps its default, so
			// getImageCount and getVideoCount return 0 and getLocationText returns an empty
			// string.
			if (cursorPoi.moveToNext()) {
				altitude = cursorPoi.getFloat("altura");
				useLocation = cursorPoi.getBoolean("useLocation");
				// altitude and useLocation must be read first, because hasLocation tests both.
				location = (hasLocation()) ?
						new LatLng(cursorPoi.getDouble("longitud"),
								cursorPoi.getDouble("latitud")) : null;
				iconPath = cursorPoi.getStringOrEmpty("icono");
				audioRes = cursorPoi.getLong(tm.appendTertiaryLanguageRes("audio"));
				title = cursorPoi.getStringOrEmpty(tm.appendTertiaryLanguage("titulo"));
				type = cursorPoi.getStringOrEmpty(tm.appendTertiaryLanguage("tipo"));
				category = cursorPoi.getStringOrEmpty(tm.appendTertiaryLanguage("categoria"));
				// Metadata is loaded before images and videos because its id is passed to both
				// parsers.
				metadata = loadMetadata(context,
						cursorPoi.getStringOrEmpty(tm.appendTertiaryLanguage("metadata")), db);

				hasPano = cursorPoi.getStringOrEmpty("pano").length() > 0;
				images = PoiImage.parseImages(
						cursorPoi.getStringOrEmpty("imagenes"), mapId,
						(metadata != null) ? metadata.getId() : null, db);
				videos = VideoItem.parseList(cursorPoi.getStringOrEmpty("videos"), mapId,
						(metadata != null) ? metadata.getId() : null, db);
				// Only a null list falls back; defaultVideos reads type, which is assigned above.
				if (videos == null)
					videos = defaultVideos();
				if (packages != null) {
					if (!packages.isBlocked(audioRes, 15))
						audioRes = 0;
				}
			}

			cursorPoi.close();
			db.release();
		}
		// The db != null check covers a guide database that could not be opened, so MapLoader is
		// released only when it actually handed one out.
		if (closeDb && db != null)
			MapLoader.releaseGuideDb(mapId);
	}

	/**
	 * Returns null for an empty id or when pois_metadata has no row. The id is matched as stored,
	 * not lowercased, and the caller's already open database is reused.
	 */
	private PoiMetadata loadMetadata(Context context, String id, JGDatabase db) {
		if (id == null || id.length() == 0)
			return null;

		PoiMetadata metadata = null;
		CursorReader cursor = db.select("SELECT * FROM pois_metadata WHERE id = ?",
				new String[] { id } );
		if (cursor.moveToNext())
			metadata = new PoiMetadata(context, cursor, mapId);
		cursor.close();
		return metadata;
	}

	/**
	 * Returns 255 for URL ids, the value of screenTypeOf for a found row, and -1 when id is null,
	 * no database is available, or no row matches.
	 */
	public static int fichaType(String id, int mapId) {
		if (id != null) {
			// Cards given as URLs are not looked up in the database
			if (isUrl(id))
				return 255;
			JGDatabase db = DatabaseManager.getInstance().getCollectionDatabase(7, mapId);
			boolean closeDb = db == null;
			if (closeDb)
				db = MapLoader.openGuideDb(mapId);
			if (db != null) {
				int type = queryFichaType(id, db);
				if (closeDb)
					MapLoader.releaseGuideDb(mapId);
				return type;
			}
		}
		return -1;
	}

	/**
	 * id must be non-null because isUrl calls contains on it. Returns -1 when the database will
	 * not open or has no matching row.
	 */
	public static int queryFichaType(String id, JGDatabase db) {
		if (isUrl(id))
			return 255;

		int type = -1;
		if (db.open()) {
			CursorReader cursor = db.select("SELECT ficha FROM pois_fichas WHERE id = ?",
					new String[] { id.toLowerCase() } );
			if (cursor.moveToNext())
				type = screenTypeOf(cursor.getStringAt(0));
			cursor.close();
			db.release();
		}
		return type;
	}

	public static boolean isUrl(String ficha) {
		return ficha.contains("://");
	}

	/**
	 * For example, a ficha mapped to "PanoScreen" gives 1 and one mapped to "CardScreen2" gives 2.
	 * An unmapped ficha, any other controller name or a missing dictionary gives 0.
	 */
	public static int screenTypeOf(String ficha) {
		String value = (cardControllers != null) ? cardControllers.getString(ficha, null) : null;
		if (value != null)
		switch (value) {
			case "PanoScreen":
				return 1;
			case "CardScreen2":
				return 2;
		}
		return 0;
	}

	/**
	 * URL ids count as present, because fichaType returns 255 for them without a lookup.
	 */
	public static boolean hasFicha(String id, int mapId) {
		return fichaType(id, mapId) != -1;
	}

	/**
	 * Returns null for a null id, an unavailable database or a missing row; otherwise returns
	 * whatever Panorama.parseList yields for the pano column.
	 */
	public static ArrayList<Panorama> loadPanos(String id, int mapId) {
		ArrayList<Panorama> result = null;
		if (id != null) {
			JGDatabase db = DatabaseManager.getInstance().getCollectionDatabase(7, mapId);
			boolean closeDb = db == null;
			if (closeDb)
				db = MapLoader.openGuideDb(mapId);
			if (db != null && db.open()) {
				CursorReader cursor = db.select("SELECT pano FROM pois_fichas WHERE id = ?",
						new String[] { id.toLowerCase() } );
				if (cursor.moveToNext())
					result = Panorama.parseList(cursor.getStringAt(0), mapId, null, db);
				cursor.close();
				db.release();
			}
			if (closeDb && db != null)
				MapLoader.releaseGuideDb(mapId);
		}
		return result;
	}

	/**
	 * When type starts with "http" in any letter case, it is used as the url of a single video
	 * named "default". Otherwise this returns null and the card has no videos.
	 */
	private ArrayList<VideoItem> defaultVideos() {
		if (!type.isEmpty() && type.toLowerCase().startsWith("http")) {
			ArrayList<VideoItem> result = new ArrayList<>();
			result.add(new VideoItem("default",
					JGTextManager.buildMap(new String[]{"url", type})));
			return result;
		} else
			return null;
	}

	public JGDatabase openDatabase() {
		return DatabaseManager.getInstance().getCollectionDatabase(7, mapId);
	}

	public boolean hasLocation() {
		// An altitude above -9990 counts as a location. At or below it, for example -9999, only
		// the useLocation flag gives one.
		return altitude > -9990.0F || useLocation;
	}

	public String getPoiId() {
		return poiId;
	}

	public String getTitle() {
		return title;
	}

	public String getLocationText() {
		return (location != null) ?
				JGTextManager.getInstance().formatCoordinates(location.lng, location.lat) : "";
	}

	public LatLng getLocation() {
		return location;
	}

	public boolean isUseLocation() {
		return useLocation;
	}

	public boolean canShowPano() {
		// Requires both the global AppSettings flag and a non-empty pano column.
		return AppSettings.cleanupEnabled && hasPano;
	}

	public ArrayList<PoiImage> getImages() {
		return images;
	}

	public int getImageCount() {
		return (images != null) ? images.size() : 0;
	}

	public ArrayList<VideoItem> getVideos() {
		return videos;
	}

	public int getVideoCount() {
		return (videos != null) ? videos.size() : 0;
	}

	/**
	 * Creates a new loader on each call and holds level 3 only while fetching the drawable.
	 * Returns null when the card has no icon path.
	 */
	public BitmapDrawable getIcon() {
		if (iconPath != null && iconPath.length() != 0) {
			PoiIconLoader loader = new PoiIconLoader(iconPath, mapId);
			loader.retainLevel(3);
			BitmapDrawable icon = loader.getDrawable();
			loader.unloadLevel(3);
			return icon;
		} else
			return null;
	}

	/**
	 * Returns null when audioRes is 0, including when the constructor cleared it, or when the
	 * resource cannot be loaded. The resource is released once its file has been obtained.
	 */
	public File getAudioFile() {
		if (audioRes == 0)
			return null;

		File file = null;
		AudioResource resource = (AudioResource) CachedResource.load(audioRes, mapId,
				1, true);
		if (resource != null) {
			file = AudioResource.getFile(resource);
			resource.release();
		}
		return file;
	}

	public PoiMetadata getMetadata() {
		return metadata;
	}
}
