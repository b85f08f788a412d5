/*
 * Reads an integer element's text as a long, starting from its start tag and leaving the parser on
 * its end tag.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LongValue implements PlistValue {

	private final long value;

	public LongValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		if (parser.next() == XmlPullParser.TEXT) {
			// Text that is not a valid long makes parseLong throw a NumberFormatException.
			this.value =Long.parseLong( parser.getText() );
			parser.nextTag();
		}else{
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
	 * The cast keeps only the low 32 bits, so 4294967297 gives 1.
	 */
	@Override
	public int asInt(){
		return (int)value ;
	}

}
