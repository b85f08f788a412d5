/*
 * Reads a string element's text, starting from its start tag and leaving the parser on its end
 * tag. An empty element gives an empty string.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringValue implements PlistValue {

	private final String value;

	public StringValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		if (parser.next() == XmlPullParser.TEXT) {
			this.value = parser.getText();
			parser.nextTag();
		}else{
			this.value = "";
		}
		
	}

	@Override
	public String asString() {
		return value;
	}
	
	@Override
	public boolean asBoolean(){
		// Only "true", in any case, gives true.
		return Boolean.parseBoolean(value);
	}
	
	@Override
	public int asInt(){
		// Text that is not a valid int, including an empty value, makes parseInt throw a
		// NumberFormatException.
		return Integer.parseInt(value);
	}

}
