/*
 * Holds one media entry, built either from a flat attribute map or by merging the current XML
 * element, a map of list-level defaults and a database cursor row. The merging constructor needs
 * the cursor already on the entry's row. Subclasses override getUrlKey and getResKey to choose
 * which attribute and columns supply the url and its file resource.
 */
package com.meldetec.rutando.jg.guide.media;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.FileResource;

import java.io.File;
import java.util.HashMap;

public class MediaItem {
	// This class can be filled from a XML or from the DB

	private String url;
	private String description;
	private String masInfo;
	private String title;
	private String author;
	private String metadata;
	private String pois;
	private LatLng gps;
	private String mediaId;

	/**
	 * Texts use the language-suffixed key for the XML attribute and the cursor column, but the
	 * plain key for the defaults map; gps uses the plain key everywhere.
	 */
	public MediaItem(String mediaId, XmlAttributeReader xmlReader,
			HashMap<String, String> defAttrs, CursorReader posReader,
			int quality) {

		final JGTextManager textMng = JGTextManager.getInstance();
		masInfo = readField("masinfo", textMng.appendTertiaryLanguage("masinfo"), xmlReader,
				posReader, defAttrs, true);
		metadata = readField("metadata", textMng.appendTertiaryLanguage("metadata"), xmlReader,
				posReader, defAttrs, true);
		description = readField("descrip", textMng.appendTertiaryLanguage("descrip"), xmlReader,
				posReader, defAttrs, false);
		title = readField("titulo", textMng.appendTertiaryLanguage("titulo"), xmlReader,
				posReader, defAttrs, false);
		author = readField("autor", textMng.appendTertiaryLanguage("autor"), xmlReader,
				posReader, defAttrs, false);
		pois = readAttribute("pois", xmlReader, defAttrs);
		String gpsRaw = readField("gps", "gps", xmlReader,
				posReader, defAttrs, false);
		// An empty or missing gps value leaves gps null instead of building a LatLng.
		gps = gpsRaw != null && !gpsRaw.isEmpty() ? new LatLng(gpsRaw) : null;
		
		this.url = readField("url", getUrlKey(),
				xmlReader, posReader, defAttrs, true);
		// When no url text is found, the file resource whose id sits in the getResKey column
		// supplies its absolute path instead, and the resource is released once the path has been
		// read.
		if (url == null || url.isEmpty()) {
			FileResource resource = (FileResource) CachedResource.load(posReader.getLong(getResKey()), quality,
					11, true);
			if (resource != null) {
				File file = FileResource.getFile(resource);
				if (file != null)
					url = file.getAbsolutePath();
				resource.release();
			}
		}
		this.mediaId = mediaId;
	}
	/**
	 * Map values are taken as they are, with no language suffix, database or file fallback; gps
	 * stays null.
	 */
	public MediaItem(String mediaId, HashMap<String, String> attrs){
		this.url = attrs.get("url");
		this.description = attrs.get("descrip");
		this.title = attrs.get("titulo");
		this.author = attrs.get("autor");
		this.metadata = attrs.get("metadata");
		this.masInfo = attrs.get("masinfo");
		this.pois = attrs.get("pois");
		this.mediaId = mediaId;
	}
	
	private String readAttribute(String key,XmlAttributeReader xmlReader,
			HashMap<String, String> defAttrs){
		String field = xmlReader.getString(key, "@");
		if (field.equals("@"))
			field = defAttrs.get(key);
		return field;
	}
	private String readField(String key, String trKey, XmlAttributeReader xmlReader,
			CursorReader posReader, HashMap<String, String> defAttrs,
			boolean isStringField) {

		// A missing attribute returns "@" when isStringField is true, which sends the lookup to
		// the defaults map, but null otherwise, which goes straight to the cursor; anything still
		// null or "@" is read from the cursor column trKey.
		String field = xmlReader.getString(trKey, isStringField ? "@" : null);
		if (field != null && field.equals("@")) {
			// if not found look in default attrs
			field = defAttrs.get(key);
		}
		// if not found look in the db for default language value
		if (field == null || field.equals("@")) {
			field = posReader.getStringOrEmpty(trKey);
		}
		return field;
	}
	public String getUrlKey(){
		return "url";
	}
	public String getResKey(){
		return "url_res";
	}

	public String getUrl() {
		return url;
	}
}
