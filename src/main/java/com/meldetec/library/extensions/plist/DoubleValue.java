/*
 * Reads a real element's text as a double, starting from its start tag and leaving the parser on
 * its end tag.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoubleValue implements PlistValue {
	private final double value;

	public DoubleValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		if (parser.next() == XmlPullParser.TEXT) {
			this.value =Double.parseDouble( parser.getText() );
			parser.nextTag();
		}else{
			// An empty real element yields 0, and the parser is already on its end tag.
			this.value = 0;
		}
		
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}
	
	@Override
	public boolean asBoolean(){
		return value != 0;
	}
	
	/**
	 * The cast truncates toward zero, so 2.9 gives 2.
	 */
	@Override
	public int asInt(){
		return (int)value ;
	}
	
}
