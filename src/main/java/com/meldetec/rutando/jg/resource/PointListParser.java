/*
 * Reads the pt elements under the first start tag into RouteWaypoints, each built straight from
 * the attribute reader. createEntry returns null, so nothing is cached and onEntryLoaded has
 * nothing to restore.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.rutando.jg.map.RouteWaypoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PointListParser extends XmlResource {

    private ArrayList<RouteWaypoint> points;

    public PointListParser(IconParams params) {
        super(params, false);
    }

    @Override
    protected void onEntryLoaded(ResourceCache.CacheEntry state) {
    }

    @Override
    protected void onReleased(boolean force) {
        points = null;
    }

    @Override
    public boolean parse(XmlPullParser xmlIn) {
        try {
            if (xmlIn.nextTag() != XmlPullParser.START_TAG)
                return false;
            XmlAttributeReader reader = new XmlAttributeReader(xmlIn);
            points = new ArrayList<>();

            // A root with no pt children still succeeds and leaves an empty list.
            while (reader.findElement("pt", false)) {
                points.add(new RouteWaypoint(reader));
                reader.skip();
            }
            return true;

        } catch (XmlPullParserException | IOException e) {
        }
        // Also reached on XML or I/O errors, so the caller sees false.
        return false;
    }

    @Override
    protected ResourceCache.CacheEntry createEntry() {
        return null; // Point List does not use cache
    }

    public ArrayList<RouteWaypoint> getPoints() {
        return this.points;
    }
}
