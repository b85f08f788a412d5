/*
 * Parses a panorama list from XML and builds one Panorama per listed id that has a database row,
 * holding view limits, map position, six cube-face image files and per-poi display settings.
 * parseList walks the XML with a pull reader, collects list-level defaults, runs one query per
 * pano element and hands the reader and the open cursor to the constructor, which reads both
 * before the cursor is closed. After that the object only changes through setLinks and the lookup
 * set that hasPoi builds lazily.
 */
package com.meldetec.rutando.jg.guide.media;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.SelfKeyedMap;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.library.extensions.augmentedreality.ArItemConfig;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.FileResource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Panorama {

	// common attributes
	private String panoId;
	private String description;
	private String title;
	private int type;
	private float distance;
	private float fov; // current fov
	private float fovMin, fovMax; // min and max limits for fov
	private float hAngle, hAngleMin, hAngleMax; // view angle and horizontal range limits
	private float vAngle, vAngleMin, vAngleMax; // view angle and vertical range limits
	private Point position;
	private float offsetN; // rotation offset to north
	private BoundingBox bounds;
	private List<ArItem> links;
	private FileResource[] faceResources;
	// list of added poi
	private List<String> pois;
	private SelfKeyedMap<String> poiSet;
	// Details for each poi associated to this point
	// the key is the poi id
	private HashMap<String, ArItemConfig> poiMap;

	/**
	 * Runs while the reader sits on a pano element and the cursor on its joined row, and it also
	 * reads that element's poi children through the same reader.
	 */
	private Panorama(String panoId, XmlAttributeReader xmlReader,
			HashMap<String, String> defAttrs, CursorReader posReader,
			int quality) {
		final JGTextManager textMng = JGTextManager.getInstance();

		links = null;
		this.panoId = panoId;

		// List-level defaults win over this element's own attribute, which in turn wins over the
		// cursor column of the same language-suffixed name; the title follows the same order.
		description = defAttrs.get("descrip");
		if (description == null) {
			String trKey = textMng
					.appendTertiaryLanguage("descrip");
			if (xmlReader.hasAttribute(trKey)) {
				description = xmlReader.getAttribute(trKey);
			} else {
				// default lang
				trKey = textMng
						.appendTertiaryLanguage("descrip");
				description = posReader.getStringOrEmpty(trKey);
			}
		}
		// set Title
		// start with default title, then this element's attribute
		title = defAttrs.get("titulo");
		if (title == null) {
			// ends with Pos Title
			final String trKey2 = textMng
					.appendTertiaryLanguage("titulo");
			title = xmlReader.hasAttribute(trKey2) ? xmlReader.getAttribute(trKey2)
					: posReader.getStringOrEmpty(trKey2);
		}

		type = (xmlReader.hasAttribute("tipopoi")) ? xmlReader
				.getInt("tipopoi", 0) : posReader
				.getInt("tipo");

		// The poi ids are lowercased to match hasPoi, and a missing pois attribute gives a
		// one-element list holding the empty string, since splitting an empty string returns one
		// element.
		poiSet = null;

		// Process POI that are associated to this position
		pois = Arrays.asList(xmlReader.getString("pois", "")
				.toLowerCase().split(","));
		

		// Use specific coordinates if they are
		// added, if not use db values
		// (angles in the xml are in degrees, 0.017453292F converts them to radians)
		distance = (xmlReader.hasAttribute("distance")) ? xmlReader
				.getFloat("distance", 0) : posReader
				.getFloat("distance");
		// Example: fov="90" gives 90 * 0.017453292, about 1.5708; cursor values are taken
		// unconverted, and distance is never converted from either source.
		fov = (xmlReader.hasAttribute("fov")) ? xmlReader
				.getFloat("fov", 0) * 0.017453292F
				: posReader.getFloat("fov");
		fovMin = (xmlReader.hasAttribute("fovmin")) ? xmlReader
				.getFloat("fovmin", 0) * 0.017453292F : posReader
				.getFloat("fovMin");
		// Only a negative value is replaced, so a limit of 0 from either source is kept.
		if (fovMin < 0)
			fovMin = 0.5235988F; // 30 degrees
		fovMax = (xmlReader.hasAttribute("fovmax")) ? xmlReader
				.getFloat("fovmax", 0) * 0.017453292F : posReader
				.getFloat("fovMax");
		if (fovMax < 0)
			fovMax = 2.0943952F; // 120 degrees

		hAngle = (xmlReader.hasAttribute("hangle")) ? xmlReader
				.getFloat("hangle", 0) * 0.017453292F
				: posReader.getFloat("hAngle");
		hAngleMin = (xmlReader.hasAttribute("hanglemin")) ? xmlReader
				.getFloat("hanglemin", 0) * 0.017453292F
				: posReader.getFloat("hAngleMin");
		hAngleMax = (xmlReader.hasAttribute("hanglemax")) ? xmlReader
				.getFloat("hanglemax", 0) * 0.017453292F
				: posReader.getFloat("hAngleMax");
		
		vAngle = (xmlReader.hasAttribute("vangle")) ? xmlReader
				.getFloat("vangle", 0) * 0.017453292F
				: posReader.getFloat("vAngle");
		vAngleMin = (xmlReader.hasAttribute("vanglemin")) ? xmlReader
				.getFloat("vanglemin", 0) * 0.017453292F
				: posReader.getFloat("vAngleMin");
		vAngleMax = (xmlReader.hasAttribute("vanglemax")) ? xmlReader
				.getFloat("vanglemax", 0) * 0.017453292F
				: posReader.getFloat("vAngleMax");

		offsetN = (xmlReader.hasAttribute("offsetn")) ? xmlReader
				.getFloat("offsetn", 0) * 0.017453292F : posReader
				.getFloat("offsetN");
		// Position
		position = new Point(posReader.getDouble("x"), posReader.getDouble("y"));
		// bounds
		bounds = new BoundingBox(posReader.getDouble("xMinRef"),posReader.getDouble("yMinRef"),
				posReader.getDouble("xMaxRef"),posReader.getDouble("yMaxRef"));

		// Resources for the images
		faceResources = new FileResource[6];

		// Faces are indexed front 0, right 1, back 2, left 3, top 4, bottom 5, the order getFile
		// and getFiles use; the ids come from the level-0 pano_levels row that parseList joins in.
		faceResources[0] = (FileResource) CachedResource.load(posReader.getLong("front_res"), quality, 11, true);
		faceResources[1] = (FileResource) CachedResource.load(posReader.getLong("right_res"), quality, 11, true);
		faceResources[3] = (FileResource) CachedResource.load(posReader.getLong("left_res"), quality, 11, true);
		faceResources[2] = (FileResource) CachedResource.load(posReader.getLong("back_res"), quality, 11, true);
		faceResources[4] = (FileResource) CachedResource.load(posReader.getLong("top_res"), quality, 11, true);
		faceResources[5] = (FileResource) CachedResource.load(posReader.getLong("bottom_res"), quality, 11, true);

		poiMap = new HashMap<String, ArItemConfig>();
		// Process POI data for this pos (if any)
		try {
			// process the list of pois
			while (xmlReader.findElement(
					"poi", false)) {

				// Ids are lowercased before being used as keys, and a repeated id replaces the
				// earlier config.
				String poiId = xmlReader.getString("id", "")
						.toLowerCase();
				poiMap.put(poiId, new ArItemConfig(xmlReader));
				xmlReader.skip();
			}

		} catch (XmlPullParserException e) {
			// A parse error stops reading pois but still yields a Panorama holding the configs
			// found so far.
			Log.e("BDGuideCardPano", "Error parsing pano data: " + panoId + " message:" + e.getMessage());
		} catch (IOException e) {
			Log.e("BDGuideCardPano", "Error parsing pano data: " + panoId + " message:" + e.getMessage());
		}
	}
	static ArrayList<Panorama> parseList(String xml, int prevQuality,
			String metadata, JGDatabase db) {
	
		// Null or empty XML yields null, while XML with no panoramicas element yields an empty
		// list.
		if (xml == null || xml.length() == 0)
			return null;
		boolean vnList = false;
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Panorama> visitList = new ArrayList<Panorama>();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			XmlAttributeReader xmlReader = new XmlAttributeReader(parser);
			vnList = xmlReader.findElement(
					"panoramicas", false);
			if (vnList) {
				final JGTextManager textMng = JGTextManager.getInstance();
				// keys is reused as the single bound parameter of each query.
				String keys[] = new String[1];
				String key = null;
				// read defaults

				HashMap<String, String> defaultAttrs = new HashMap<String, String>();
				// Defaults come from the panoramicas element's own attributes, and empty values
				// are left out so the per-pano lookup falls through to the element and the cursor.
				putIfNotEmpty("descrip", xmlReader
								.getAttribute(textMng.appendTertiaryLanguage("descrip")),
						defaultAttrs);
				putIfNotEmpty("titulo", xmlReader
						.getAttribute(textMng.appendTertiaryLanguage("titulo")),
						defaultAttrs);
		
				if (metadata!=null)
					putIfNotEmpty("metadata", metadata, defaultAttrs);
				// process the list of panos

				while (xmlReader.findElement("pano", false)) {

					key = xmlReader.getAttribute("id");

					if (key != null) {
						// The id is lowercased before querying, and the same lowercase id becomes
						// the panorama id.
						key = key.toLowerCase();
						keys[0] = key;
						// Only the level-0 row of pano_levels is joined, giving one row per pano
						// with its six face resource ids, and a pano without such a row is
						// skipped.
						CursorReader cr = db
								.select("SELECT pano.*, pano_levels.front_res, pano_levels.right_res, "
										+ "pano_levels.left_res, pano_levels.back_res, pano_levels.top_res,"
										+ " pano_levels.bottom_res "
										+ "FROM pano INNER JOIN pano_levels ON pano.id_pano = pano_levels.id_pano "
										+ "AND pano_levels.level = 0 where pano.id_pano = ?",
										keys);
						// if we can load the panos (the row is read in place, so the cursor moves onto it)
						try {
							if (cr.moveToNext()) {
								visitList.add(new Panorama(key, xmlReader, defaultAttrs, cr, prevQuality));
							}
						} finally {
							// The cursor is closed even if the constructor throws, and only after
							// the constructor has read from it.
							cr.close();
						}
					}
					xmlReader.skip();
				}
				xmlReader.skip();
			}
		} catch (XmlPullParserException ex) {
			// Parse errors are logged, and the panoramas built so far are still returned.
			Log.e("BDGuideCard", "error parsing images " + ex.getMessage());
		} catch (IOException ex) {
			Log.e("BDGuideCard", "error parsing images " + ex.getMessage());
		}
		return visitList;
	}
	private static void putIfNotEmpty(String key, String value,
			HashMap<String, String> attrs) {
		if (value != null && value.length() > 0)
			attrs.put(key, value);
	}
	/**
	 * Keys were lowercased when stored, so the caller must pass a lowercase id.
	 */
	public ArItemConfig getPoi(String id) {
		return poiMap.get(id);
	}

	public File getFile(int i)
	{
		return FileResource.getFile(faceResources[i]);
	}
	
	public List<String> getPois(){
		return pois;
	}
	
	public void setLinks(List<ArItem> links) {
		this.links = links;
	}
	public String getDescription() {
		return description;
	}

	public boolean hasPoi(String id) {
		// The lookup set is built from pois on the first call and then reused, and the id is
		// lowercased to match the lowercased pois.
		if (poiSet==null && pois!=null){
			poiSet = new SelfKeyedMap<String>(pois.size());
			for (String poi : pois){
				poiSet.add(poi);
			}
		}
		return poiSet.containsKey(id.toLowerCase());
	}

	
	public int getType() {
		return type;
	}
	
	public float getDistance() {
		return distance;
	}
	public float getFov() {
		return fov;
	}
	public float getFovMin() {
		return fovMin;
	}
	public float getFovMax() {
		return fovMax;
	}
	public float getHAngle() {
		return hAngle;
	}
	public float getHAngleMin() {
		return hAngleMin;
	}
	public float getHAngleMax() {
		return hAngleMax;
	}
	public float getVAngle() {
		return vAngle;
	}
	public float getVAngleMin() {
		return vAngleMin;
	}
	public float getVAngleMax() {
		return vAngleMax;
	}

	public Point getPosition() {
		return position;
	}
	public float getOffsetN() {
		return offsetN;
	}

	/**
	 * Returns one File per face in the same index order, each taken through getFile.
	 */
	public File[] getFiles() {
		File files[] = new File[faceResources.length];
		for (int i = 0; i < faceResources.length; i++)
		{
			files[i] = getFile(i);
		}
		return files;
	}
	
	/**
	 * links stays null until setLinks is called, so this reports whether links were ever set.
	 */
	public boolean hasLinks(){
		return links!=null;
	}

	public List<ArItem> getLinks() {
		
		return links;
	}


	
}
