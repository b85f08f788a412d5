/*
 * Loads a text resource as either a plain String or, for formats 1 and 2, a Spanned built by
 * Html.fromHtml. For any non-zero format, lines are wrapped in <p> tags before conversion.
 * Conversion happens at load time, so textFormat must be set before the level-1 load. A cached
 * entry carries the format along with the text.
 */
package com.meldetec.rutando.jg.resource;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TextResource extends CachedResource
{
	private Object text;				//String or Spannable, loaded on level two
	private int textFormat;	// 0 is plain text, otherwise lines are wrapped as html paragraphs
	private static class TextEntry extends ResourceCache.CacheEntry
	{
		private Object text;
		private int format;
		private boolean released;
		TextEntry(Object _text, int _format)
		{
			text = _text;
			format = _format;
		}
		/**
		 * For example, 50 characters give 40 + 100 = 140 units.
		 */
		@Override
		protected int size() { return 40 + 2*(format == 1 || format == 2 ? ((Spannable)text).length() : ((String)text).length() ); }
		@Override
		protected boolean isReleasable() { return released; }
		@Override
		protected void onReleased(boolean external) { released = external; }
		@Override
		protected void recycle() { text = null; }

	}
	public TextResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
		text = null;
		textFormat = 0;
	}
	/**
	 * Carriage returns are dropped, and split discards trailing empty strings. For example,
	 * "a\r\nb\n" becomes "<p>a</p><p>b</p>".
	 */
	private String wrapParagraphs(String data)
	{
		String[] lines = data.replace("\r", "").split("\n");
		StringBuilder b = new StringBuilder(data.length());
		for (String line : lines)
		{
			b.append("<p>");
			b.append(line);
			b.append("</p>");
		}
		return b.toString();
	}
	private void setText(String source)
	{
		// Other non-zero formats still get paragraph wrapping but stay a plain String.
		switch (textFormat)
		{
			case 1:
			case 2:	text = Html.fromHtml(source); break;
			default: text = source;
		}
	}
	private String decodeText()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return new String(data, StandardCharsets.UTF_8);
		}
		else
		{
			try { return new String(data, "utf-8"); }
			catch(UnsupportedEncodingException e)
			{
				Log.e("VAlcala", "cannot convert BDResourceText, " + super.describe());
				return null;
			}
		}
	}
	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		TextEntry entry = (TextEntry)_entry;
		text = entry.text;
		textFormat = entry.format;
	}

	@Override
	protected void onReleased(boolean external) {	text = null;}

	@Override
	protected void onMemoryLoad()
	{
		// decodeText runs once for format 0 and once inside wrapParagraphs otherwise.
		setText (textFormat == 0 ? decodeText() : wrapParagraphs(decodeText()));
		data = null;
	}

	@Override
	protected void onLoadFromFile()
	{
		FileInputStream stream1;
		try {	stream1 = new FileInputStream (file);}
		catch (FileNotFoundException e)
		{
			// A missing file clears text, unlike HtmlResource, which keeps the old value.
			text = null;
			return;
		}
		BufferedReader isReader = new BufferedReader (new InputStreamReader (stream1));
		String data;
		StringBuilder contents = new StringBuilder ();

		try
		{
			// readLine already strips "\r", so lines are wrapped directly without wrapParagraphs.
			if (textFormat == 0) while ((data = isReader.readLine())		!= null)	{	contents.append (data).append ("\n");	}
			else                 while ((data = isReader.readLine())		!= null)	{	contents.append ("<p>").append (data).append ("</p>");	}
		}
		catch(IOException e)
		{	Log.e("ResourceText", "Error reading from file, " + super.describe());	}

		try {	isReader.close();	}
		catch(IOException e)
		{	Log.e("ResourceText", "Error closing reader, " + super.describe());	}
		try {	stream1.close();	}
		catch(IOException e)
		{	Log.e("ResourceText", "Error closing file, " + super.describe());	}

		setText(contents.toString());
	}

	/**
	 * Takes effect only on the next load. Restoring from the cache overwrites it with the entry's
	 * format.
	 */
	public void setTextFormat(int formatType) { textFormat = formatType; }

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (text != null)
					return new TextEntry(text, textFormat);
		else		return null;
	}
}
