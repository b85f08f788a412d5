/*
 * Parses a resource with an XmlPullParser that has namespace processing off and passes it to the
 * overridable parse, whose result goes into valid. The memory path parses the bytes and then drops
 * them, and the file path parses from a stream it opens. No createEntry override exists, so
 * attachEntry turns caching off after the first load.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResource extends CachedResource
{
	private boolean valid;
	public XmlResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
		valid = false;
	}
	public boolean parse(XmlPullParser parser)
	{
		return true;
	}
	private void parseStream(InputStream stream)
	{
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the document's encoding itself.
			parser.setInput(stream, null);
			valid = parse(parser);
		}
		catch (XmlPullParserException e) {	valid = false;	}
	}
	@Override
	protected void onReleased(boolean external) {	}

	@Override
	protected void onMemoryLoad()
	{
		parseStream(new ByteArrayInputStream(data));
		data = null;
	}

	@Override
	protected void onLoadFromFile()
	{
		try
		{
			FileInputStream stream = new FileInputStream(file);
			parseStream(stream);
			stream.close();
		} catch (IOException e)
		{
			// Failures to open or close the file mark the resource invalid. Parser errors are
			// already handled inside parseStream.
			valid = false;
		}
	}
}
