/*
 * Holds the head and body HTML resources of one pois_metadata row and returns their HTML on
 * request. On first construction it also loads the shared page template.
 */
package com.meldetec.rutando.jg.guide.media;

import android.content.Context;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.HtmlResource;
import com.meldetec.rutando.visita_alcala.R;

public class PoiMetadata {
	private String id;
	private HtmlResource headTemplate;
	private HtmlResource htmlTemplate;

	/**
	 * The cursor must sit on a pois_metadata row.
	 */
	PoiMetadata(Context context, CursorReader cursor, int mapId) {
		// The shared HTML template is read once from the raw resources
		if (HtmlResource.templateHtml == null) {
			try {
				java.io.InputStream stream = context.getResources().openRawResource(R.raw.plantilla);
				HtmlResource.templateHtml = JGTextManager.readStream(stream);
				stream.close();
			} catch (Exception e) {
				Log.e("BDGuideCardMetadata", "error reading template " + e.getMessage());
			}
		}
		id = cursor.getStringOrEmpty("id");
		// When emptyHead is set, headTemplate is null and getHead returns null.
		headTemplate = !cursor.getBooleanOrDefault("emptyHead", false) ?
				(HtmlResource) CachedResource.load(cursor.getLong("head_res"), mapId, 5, true) : null;
		htmlTemplate = (HtmlResource) CachedResource.load(cursor.getLong("html_res"), mapId, 5, true);
	}

	/**
	 * Holds level 2 only while reading the HTML and then drops it; a null resource gives null.
	 */
	private String renderTemplate(HtmlResource resource) {
		if (resource == null)
			return null;
		resource.retainLevel(2);
		String result = resource.getHtml();
		resource.unloadLevel(2);
		return result;
	}

	public String getId() {
		return id;
	}

	public String getHead() {
		return renderTemplate(headTemplate);
	}

	public String getHtml() {
		return renderTemplate(htmlTemplate);
	}
}
