/*
 * Video entries of a guide: a MediaItem whose url comes from the video_url attribute or column, or
 * else from the file resource named in video_res. parseList reads list-level defaults from the
 * videos element, then for each video element looks up its id in pois_videos and, when a row
 * exists, builds the item from the element, the defaults and that row.
 */
package com.meldetec.rutando.jg.guide.media;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoItem extends MediaItem {
	
	
	private VideoItem(String mediaId,XmlAttributeReader xmlReader, HashMap<String, String> defAttrs,
				CursorReader posReader, int quality) {
		super(mediaId,xmlReader, defAttrs, posReader, quality);
	}
	VideoItem(String mediaId, HashMap<String, String> attrs){
		super(mediaId, attrs);
	}
	static ArrayList<VideoItem> parseList(String xml, int prevQuality,
			String metadata, JGDatabase db) {

		// Null or empty XML yields null, while XML with no videos element yields an empty list.
		if (xml == null || xml.length() == 0)
			return null;
		boolean vnList = false;
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<VideoItem> visitList = new ArrayList<VideoItem>();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			XmlAttributeReader xmlReader = new XmlAttributeReader(parser);
			vnList = xmlReader.findElement("videos", false);
			if (vnList) {
				final JGTextManager textMng = JGTextManager.getInstance();
				String keys[] = new String[1];
				String key = null;
				// read defaults

				HashMap<String, String> defaultAttrs = new HashMap<String, String>();
				// Unlike Panorama, empty strings are stored as defaults too, and pois and gps are
				// read without a language suffix.
				putIfNotNull("masinfo", xmlReader.getAttribute(textMng.appendTertiaryLanguage("masinfo")), defaultAttrs);
				putIfNotNull("descrip", xmlReader.getAttribute(textMng.appendTertiaryLanguage("descrip")), defaultAttrs);
				putIfNotNull("titulo", xmlReader.getAttribute(textMng.appendTertiaryLanguage("titulo")), defaultAttrs);
				putIfNotNull("pois", xmlReader.getAttribute("pois"), defaultAttrs);
				putIfNotNull("gps", xmlReader.getAttribute("gps"), defaultAttrs);
				if (metadata!=null)
					putIfNotNull("metadata", metadata, defaultAttrs);
				// process the list of videos
				while (xmlReader.findElement("video", false)) {
					// search the video on the database
					key = xmlReader.getAttribute("id_video");

					if (key != null) {
						keys[0] = key;
						CursorReader cr = db
								.select("SELECT * FROM pois_videos WHERE id = ?",
										keys);
						try {
							// A video with no pois_videos row is skipped, and the cursor is closed
							// after the constructor has read it.
							if (cr.moveToNext()) {
								visitList.add(new VideoItem(key,xmlReader, defaultAttrs, cr, prevQuality));
							}
						} finally {
							cr.close();
						}
					}
					xmlReader.skip();
				}
				xmlReader.skip();
			}
		} catch (XmlPullParserException ex) {
			// Errors are logged, and the videos parsed so far are still returned.
			Log.e("BDGuideCard", "error parsing videos " + ex.getMessage());

		} catch (IOException ex) {
			Log.e("BDGuideCard", "error parsing videos " + ex.getMessage());
		}
		return visitList;
	}

	private static void putIfNotNull(String key, String value,
			HashMap<String, String> attrs) {
		if (value != null)
			attrs.put(key, value);
	}

	/**
	 * Called from the MediaItem constructor before any VideoItem state is set, so these overrides
	 * return constants only.
	 */
	@Override
	public String getUrlKey(){
		return "video_url";
	}
	@Override
	public String getResKey(){
		return "video_res";
	}
}
