/*
 * Uses XmlResource's default parse, which reports success without reading anything.
 */
package com.meldetec.rutando.jg.resource;

public class SimpleXmlResource extends XmlResource
{
	public SimpleXmlResource(IconParams key, boolean cacheable)
	{
		super(key, cacheable);
	}
}
