/*
 * Represents one image of a card, parsed from the XML in a card's imagenes column. parseImages
 * walks each img element, fetches its pois_imagenes row and builds a PoiImage. Each text field
 * comes from the element, from attributes inherited from the enclosing imagenes element, or from
 * the row. Each instance holds an ImageResource whose pixels load on demand: load either finds
 * them ready or starts a LoadTask, onTaskComplete marks completion, and release cancels a pending
 * task or unloads the loaded level. These three methods are synchronized, so a completing task and
 * a release cannot interleave.
 */
package com.meldetec.rutando.jg.guide.media;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.jg.retain.LoadTask;
import com.meldetec.rutando.jg.retain.RetainListener;
import com.meldetec.rutando.jg.retain.TaskListener;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PoiImage implements TaskListener {
	private String imageId;
	private String title;
	private String masInfo;
	private String pois;
	private String description;
	private String author;
	private String metadata;
	private LatLng location;
	private ImageResource resource;
	private LoadTask loadTask;
	private boolean loaded;

	/**
	 * The cursor must already sit on the matching pois_imagenes row and the reader on the img
	 * element.
	 */
	public PoiImage(String id, XmlAttributeReader reader, HashMap<String, String> attrs, CursorReader cursor, int mapId) {
		JGTextManager tm = JGTextManager.getInstance();

		loadTask = null;
		loaded = false;
		masInfo = resolveField("masinfo", tm.appendTertiaryLanguage("masinfo"), reader, cursor, attrs, true);
		metadata = resolveField("metadata", tm.appendTertiaryLanguage("metadata"), reader, cursor, attrs, true);
		description = resolveField("descrip", tm.appendTertiaryLanguage("descrip"), reader, cursor, attrs, false);
		title = resolveField("titulo", tm.appendTertiaryLanguage("titulo"), reader, cursor, attrs, false);
		author = resolveField("autor", tm.appendTertiaryLanguage("autor"), reader, cursor, attrs, false);
		// pois has no column fallback: it is the element attribute or the inherited one, and may
		// be null.
		pois = lookupValue("pois", reader, attrs);

        // gps uses the same string as key and name. Because empty is false, a missing attribute
        // goes straight to the column.
        String gps = resolveField("gps", "gps", reader, cursor, attrs, false);

		location = (gps != null) ? new LatLng(gps) : null;

		resource = (ImageResource) CachedResource.load(cursor.getLong("image_res"), mapId,
				0, true);
		imageId = id;
	}

    /**
     * Copies this image's texts onto the gallery item and clears its link; a null item is returned
     * as null.
     */
    private ImageItem applyInfo(ImageItem ii) {
    	if (ii != null) {
			ii.setTitle(title);
			ii.setDescription(author);
			ii.setSubtitle(description);
			ii.setLink(null);
		}
    	return ii;
    }

	// "@" marks an attribute that is missing on the element
	private String lookupValue(String name, XmlAttributeReader reader, HashMap<String, String> attrs) {
		String value = reader.getString(name, "@");
		return (value.equals("@")) ? attrs.get(name) : value;
	}

	// Element attribute first, then the inherited list attribute, then the database column
	private String resolveField(String key, String name, XmlAttributeReader reader, CursorReader values, HashMap<String, String> attrs, boolean empty) {
		// With empty true, a missing attribute reads as "@" and falls back to attrs, then to the
		// column; a present but empty attribute is kept. With empty false, a missing attribute
		// reads as null and goes straight to the column, so attrs is used only when the attribute
		// literally reads "@".
		String value = reader.getString(name, empty ? "@" : null);
		if (value != null && value.equals("@"))
			value = attrs.get(key);
		if (value == null || value.equals("@"))
			value = values.getStringOrEmpty(name);
		return value;
	}

	/**
	 * Returns null for null or empty text. Otherwise returns a list, possibly empty, of every img
	 * whose id_imagen has a row, in document order. A parse error is logged and the images read so
	 * far are returned.
	 */
	public static ArrayList<PoiImage> parseImages(String text, int mapId, String metadata, JGDatabase db) {
		if (text == null || text.length() == 0)
			return null;

		XmlPullParser parser = Xml.newPullParser();
		ArrayList<PoiImage> images = new ArrayList<>();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(text));
			XmlAttributeReader reader = new XmlAttributeReader(parser);

			if (reader.findElement("imagenes", false)) {
				JGTextManager tm = JGTextManager.getInstance();
				// A one-element argument array, reused for every query.
				String[] params = new String[1];
				HashMap<String, String> attrs = new HashMap<>();
				// Inherited values are stored under base names such as "titulo", while the
				// attribute that is read is the language-suffixed one.
				putIfNotNull("masinfo", reader.getAttribute(tm.appendTertiaryLanguage("masinfo")), attrs);
				putIfNotNull("descrip", reader.getAttribute(tm.appendTertiaryLanguage("descrip")), attrs);
				putIfNotNull("titulo", reader.getAttribute(tm.appendTertiaryLanguage("titulo")), attrs);
				putIfNotNull("pois", reader.getAttribute("pois"), attrs);
				putIfNotNull("gps", reader.getAttribute("gps"), attrs);

				// Every image inherits the card's metadata id unless its own img element sets one.
				if (metadata != null)
					putIfNotNull("metadata", metadata, attrs);

				while (reader.findElement("img", false)) {
					params[0] = reader.getAttribute("id_imagen");
					// An img without id_imagen, or whose id has no row, is skipped.
					if (params[0] != null) {
						CursorReader cursor = db.select("SELECT * FROM pois_imagenes WHERE id = ?",
								params);

						if (cursor.moveToNext())
							images.add(new PoiImage(params[0], reader, attrs, cursor, mapId));
						cursor.close();
					}
					reader.skip();
				}
				reader.skip();
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e("BDGuideCard", "error parsing images " + e.getMessage());
		}
		return images;
	}

	private static void putIfNotNull(String key, String value, HashMap<String, String> map) {
		if (value != null)
			map.put(key, value);
	}

	/**
	 * Uses the same database fallback as the card lookups. The id is lowercased before matching,
	 * and the result is false when no database opens.
	 */
	public static boolean imageExists(String id, int mapId) {
		JGDatabase db = DatabaseManager.getInstance().getCollectionDatabase(7, mapId);
		boolean closeDb = db == null;
		if (closeDb)
			db = MapLoader.openGuideDb(mapId);
		boolean result = false;
		if (db != null && db.open()) {
			CursorReader cursor = db.select("SELECT id FROM pois_imagenes WHERE id = ?",
					new String[]{id.toLowerCase()});
			result = cursor.moveToNext();
			cursor.close();
			db.release();
		}
		if (closeDb && db != null)
			MapLoader.releaseGuideDb(mapId);
		return result;
	}

	public String getTitle() {
		return title;
	}

	public void setResourceState(int level, int flags) {
		if (resource != null)
			resource.setSize(level, flags);
	}

	/**
	 * The listener gets onRetain(this, 0) at once in both cases; when a task starts, the listener
	 * is also passed to the LoadTask.
	 */
	public synchronized void load(RetainListener listener) {
		if (resource != null) {
			loaded = resource.ensureLoaded();
			if (!loaded) {
				loadTask = new LoadTask(7, this, listener);
				loadTask.start(Collections.singletonList(resource));
			}
		}
		if (listener != null)
			listener.onRetain(this, 0);
	}

	@Override
	public synchronized void onTaskComplete(LoadTask loadTask) {
		// release clears the field before a cancelled task completes, so that task's late
		// completion is ignored.
		if (loadTask == this.loadTask) {
			for (RetainListener listener : loadTask.getListeners())
				listener.onRetain(this, 0);
			this.loadTask = null;
			loaded = true;
		}
	}

	public boolean matchesId(String id) {
		// Compares case-insensitively; null never matches.
		return id != null && imageId.equalsIgnoreCase(id);
	}

    public String getAuthor() {
        return author;
    }

    public BitmapDrawable getDrawable() {
		if (resource != null)
			return resource.getDisplayDrawable();
		return null;
	}

	public ImageItem getImageItem() {
		return applyInfo(resource != null ? resource.getImageItem() : null);
	}

	public String getId() {
		return imageId;
	}

	/**
	 * Level 2 is unloaded only after loaded was set, either by ensureLoaded or by a completed
	 * task.
	 */
	public synchronized void release() {
		if (resource != null) {
			if (loadTask != null) {
				loadTask.cancelLoad();
				loadTask = null;
			}
			if (loaded)
				resource.unloadLevel(2);
		}
	}
}
