/*
 * Produces an HTML string from a resource and inserts the shared templateHtml at the first
 * "<!--template-->" marker. An in-memory load decodes the bytes as UTF-8, applies the template and
 * drops the bytes. A file load reads lines, applies the template to each and joins them with "\n".
 * Releasing clears html, and the cache entry keeps the finished string.
 */
package com.meldetec.rutando.jg.resource;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HtmlResource extends CachedResource
{
	private String html;  //in level two, html converted from data/file
	/**
	 * Static, so the value set here applies to every instance loaded afterwards. Null turns
	 * substitution off.
	 */
	public static String templateHtml;  //inserted at the template marker

	private static class HtmlEntry extends ResourceCache.CacheEntry
	{
		private String html;
		private boolean released;
		HtmlEntry(String _html)
		{
			html = _html;
			released = false;
		}
		@Override
		protected int size() { return 40 + html.length() * 2; } //allocating the string object array
		@Override
		protected boolean isReleasable() { return released; }
		@Override
		protected void onReleased(boolean hidden)
		{
			// The entry can be evicted only after unload passes hidden=true.
			released = hidden;
		}
		@Override
		protected void recycle() { html = null; }

	}
	public HtmlResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
		html = null;
	}
	/**
	 * Only the first marker is replaced. For example, "<b><!--template--></b>" with templateHtml
	 * "X" becomes "<b>X</b>".
	 */
	private String applyTemplate(String _html)
	{
		if (templateHtml == null)
			return _html;
		int contentLocation = _html.indexOf("<!--template-->");
		if (contentLocation < 0)
			return _html;
		return _html.substring(0, contentLocation) + templateHtml + _html.substring(contentLocation + "<!--template-->".length());
	}
	private String decodeHtml()
	{
		// Before KITKAT, StandardCharsets is unavailable on Android, so the charset is looked up
		// by name and a lookup failure yields null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return new String(data, StandardCharsets.UTF_8);
		}
		else
		{
			try { return new String(data, "utf-8"); }
			catch(UnsupportedEncodingException e)
			{
				Log.e("VAlcala", "cannot convert BDResourceHTML, " + super.describe());
				return null;
			}
		}
	}
	@Override
	protected void onEntryLoaded(ResourceCache.CacheEntry _entry)
	{
		html = ((HtmlEntry)_entry).html;
	}

	@Override
	protected void onReleased(boolean external)
	{
		html = null;
	}

	@Override
	protected void onMemoryLoad()
	{
		html = applyTemplate(decodeHtml());
		data = null;
	}

	@Override
	protected void onLoadFromFile()
	{
		FileInputStream stream1;
		try
		{
			stream1 = new FileInputStream (file);
		}
		catch (FileNotFoundException e)
		{
			// If the file cannot be opened, html keeps whatever value it had before.
			return;
		}
		// No charset is given, so the platform default decodes the file.
		BufferedReader isReader = new BufferedReader (new InputStreamReader (stream1));
		String data;
		StringBuilder contents = new StringBuilder ();

		try
		{
			while((data = isReader.readLine()) != null)
			{
				// The template is applied line by line, so a marker split across two lines is not
				// matched. Every line, including the last, gets a trailing "\n".
				contents.append (applyTemplate(data));
				contents.append ("\n");
			}
		}
		catch(IOException e)
		{	Log.e("ResourceHTML", "Error reading from file, " + super.describe());	contents = null;	}

		try {	isReader.close();	}
		catch(IOException e)
		{	Log.e("ResourceHTML", "Error closing reader, " + super.describe());	}
		try {	stream1.close();	}
		catch(IOException e)
		{	Log.e("ResourceHTML", "Error closing file, " + super.describe());	}
		// A read error leaves contents null, and html is then left unchanged.
		if (contents != null)
			html = contents.toString();
	}

	@Override
	protected ResourceCache.CacheEntry createEntry()
	{
		if (html != null)
					return new HtmlEntry(html);
		else		return null;
	}
	public String getHtml()    {return html; }
}
