/*
 * Parses a plist dict element into a map from lower-cased keys to typed values, recursing into
 * nested dicts, and answers typed lookups that fall back to caller defaults. The constructor needs
 * the parser on the dict start tag. Each pair is read by readKey and then by one value reader.
 * Each reader ends on its own end tag, so the loop's next() reaches the following key or the
 * dict's closing tag. Unknown value elements are logged and skipped.
 */
package com.meldetec.library.extensions.plist;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistDict implements PlistValue{
	
	/**
	 * Stays null when the dict holds no readable pairs; every getter checks for this and returns
	 * its default.
	 */
	private HashMap<String,PlistValue> entries;
	

	public PlistDict(XmlPullParser parser) throws IOException,
			XmlPullParserException  {
		
		Vector<String> keys = new Vector<String>(1);
		Vector<PlistValue> values = new Vector<PlistValue>(1);
		
		parser.require(XmlPullParser.START_TAG, null, "dict");
		
		// Whitespace text between elements is passed over by the continue below.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			// Every child start tag must be a key, or require throws; the key reader leaves the
			// parser on the value's start tag.
			String key = readKey (parser);
			String name = parser.getName();
			PlistValue value;
			
			// The numeric code only links the name tests to the switch, so a new element type
			// needs both a test and a case.
			int type = -1;
			
			if (name.compareTo("real")==0) type=2;
			else if (name.compareTo("dict")==0) type=6;
			else if (name.compareTo("integer")==0) type=0;
			else if (name.compareTo("string")==0) type=1;
			else if (name.compareTo("true")==0) type=4;
			else if (name.compareTo("false")==0) type=5;
			else if (name.compareTo("boolean")==0) type=3;
			
			switch(type){
				case 6:value = new PlistDict(parser);break;
				// true and false are empty elements, so nextTag moves straight to their end tag.
				case 5:value = new BooleanValue(false);   parser.nextTag();break;
				case 4:value = new BooleanValue(true);   parser.nextTag();break;
				// A boolean element is true only if its text equals "true" in any case.
				case 3:value = new BooleanValue( new StringValue(parser).asString().equalsIgnoreCase("true") );break;
				case 2:value = new DoubleValue(parser);break;
				case 1:value = new StringValue(parser);break;
				case 0:value = new LongValue(parser);break;
				default:
					value = null;
					Log.w("JGSettingsManager", "skip plist Item "+ name);
					// Moves to the unknown element's end tag so its children are not read as keys.
					skipElement(parser);
					break;
			}
		
			if (value != null){
				keys.add(key);
				values.add(value);
			}
		}
		
		// A repeated key keeps its last value, because later puts overwrite earlier ones.
		if (keys.size()>0){
			int size = values.size();
			entries = new HashMap<String,PlistValue>(size,1);
			for (int i=0;i<size; i++){
				entries.put(keys.get(i), values.get(i));
			}
		}
		
	}
	
	/**
	 * Returns the key text lower-cased, or an empty string for an empty key element.
	 */
	private String readKey(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, null, "key");
		String key = "";
		
		if (parser.next() == XmlPullParser.TEXT) {
			key = parser.getText();
			parser.nextTag();
		}
		
		// Steps past the key's end tag to the value's start tag.
		if (parser.getEventType()==XmlPullParser.END_TAG){
			parser.nextTag();
		}
		
        return key.toLowerCase();
	}
	
    /**
     * Counts nesting depth from 1 at the start tag and returns on the matching end tag. For
     * example, <a><b/></a> goes 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }

	public int getInt(String key, int defaultValue) {

		if (entries==null) return defaultValue;
		
		// Keys were stored lower-cased, so the lookup ignores case.
		PlistValue value = entries.get(key.toLowerCase());
		return (value != null) ? value.asInt() : defaultValue;
	}
	
	public PlistDict getDict(String key) {

		if (entries==null) return null;
		
		PlistValue value = entries.get(key.toLowerCase());
		return (value instanceof PlistDict) ? (PlistDict) value : null;
	}

	@Override
	public String asString() {
		// A dict has no scalar form, so asString gives null, asBoolean false and asInt 0.
		return null;
	}

	public String getString(String key, String defaultValue) {
		if (entries==null) return defaultValue;
		
		PlistValue v = entries.get(key.toLowerCase());
		return (v != null) ? v.asString() : defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		if (entries==null) return defaultValue;
		
		PlistValue v = entries.get(key.toLowerCase());
		return (v != null) ? v.asBoolean() : defaultValue;
	}	
	
	@Override
	public boolean asBoolean() {
		return false;
	}
	
	@Override
	public int asInt(){
		return 0;
	}
	
}
