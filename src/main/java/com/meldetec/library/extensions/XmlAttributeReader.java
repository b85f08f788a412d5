/*
 * Reads typed attributes of the element a pull parser is on, and moves the parser forward by
 * tracking element depth. Each getter looks the attribute up without a namespace and returns the
 * given default when it is missing, while malformed numbers throw NumberFormatException. The
 * static findElement and skipSubtree work on any parser, and the instance methods delegate to them
 * with the wrapped one.
 */
package com.meldetec.library.extensions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributeReader {

    private XmlPullParser parser;

    public XmlAttributeReader(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * Depth 1 means inside the current element. A matching start tag returns true with the parser
     * on it; otherwise each start tag goes a level down and each end tag a level up, and consuming
     * the enclosing end tag returns false. Without Recursive only direct children match: in
     * <a><b/><c/></a>, searching c from a, b goes to depth 2 and back, then c matches.
     */
    public static boolean findElement(XmlPullParser parser, String elementId, boolean Recursive) throws IOException, XmlPullParserException {

        for (int depth = 1; depth != 0; ) {

            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    if ((Recursive || depth == 1) && parser.getName().equals(elementId)) {
                        return true;
                    }
                    depth++;
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.END_DOCUMENT:
                    return false;
            }
        }
        return false;
    }

    /**
     * From a start tag, consumes events up to and including its matching end tag; on an end tag it
     * does nothing.
     */
    public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            return;
        }

        for (int depth = 1; depth != 0; ) {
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

    public double getDouble(String name, double Default) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? Double.parseDouble(value) : Default;
    }

    public float getFloat(String name, float Default) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? Float.parseFloat(value) : Default;
    }
    public int getInt(String name, int Default) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? Integer.parseInt(value) : Default;
    }

    public String getString(String name, String Default) {
        String value = parser.getAttributeValue(null, name);
        return (value != null) ? value : Default;
    }

    public void skip() throws IOException, XmlPullParserException {
        skipSubtree(parser);
    }

    public boolean hasAttribute(String name) {
        return parser.getAttributeValue(null, name) != null;
    }

    /**
     * The attribute must be an integer: nonzero is true, and text such as "true" throws
     * NumberFormatException.
     */
    public boolean getBoolean(String value, boolean Default) {
        value = parser.getAttributeValue(null, value);

        if (value != null) {
            Default = Integer.parseInt(value) != 0;
        }
        return Default;
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    public boolean findElement(String elementId, boolean Recursive) throws IOException, XmlPullParserException {
        return findElement(parser, elementId, Recursive);
    }

}
