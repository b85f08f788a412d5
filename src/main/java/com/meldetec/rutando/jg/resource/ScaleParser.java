/*
 * Reads a scale definition: attributes on the root element give a capacity hint and default,
 * minimum and maximum values, and pt children become TrackPoints. A ScaleState cache entry stores
 * all of these, and onEntryLoaded copies them back without reparsing.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.map.polyline.TrackPoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScaleParser extends XmlResource {
    private ArrayList<TrackPoint> points;
    private float defaultValue, minValue, maxValue;

    public ScaleParser(IconParams params, boolean usesWeb) {
        super(params, usesWeb);
    }

    @Override
    protected void onEntryLoaded(ResourceCache.CacheEntry name) {
        ScaleState newState = (ScaleState) name;
        this.points = newState.points;
        this.defaultValue = newState.defaultValue;
        this.minValue = newState.minValue;
        this.maxValue = newState.maxValue;
    }

    @Override
    protected void onReleased(boolean force) {
        // Only the points are dropped; the three values stay readable after a release.
        this.points = null;
    }

    @Override
    public boolean parse(XmlPullParser xmlIn) {
        try {
            if (xmlIn.nextTag() != XmlPullParser.START_TAG)
                return false;
            XmlAttributeReader reader = new XmlAttributeReader(xmlIn);

            // nver is used only as the initial capacity; the list still grows with however many pt
            // elements follow.
            points = new ArrayList<>(reader.getInt("nver", 0));
            // Values missing from the root default to 1 for v, 0.5 for minV and 5 for maxV.
            defaultValue = reader.getFloat("v", 1);
            minValue = reader.getFloat("minV", 0.5f);
            maxValue = reader.getFloat("maxV", 5);

            // Each pt child becomes one TrackPoint, read in document order.
            while (reader.findElement("pt", false)) {
                points.add(new TrackPoint(reader));
                reader.skip();
            }
            return true;

        } catch (XmlPullParserException | IOException e) {
        }
        return false;
    }

    @Override
    protected ResourceCache.CacheEntry createEntry() {
        if (points != null)
            return new ScaleState(points, defaultValue, minValue, maxValue);
        return null;
    }

    public ArrayList<TrackPoint> getPoints() {
        return this.points;
    }

    public float getDefaultValue() {
        return this.defaultValue;
    }

    public float getMinValue() {
        return this.minValue;
    }

    public float getMaxValue() {
        return this.maxValue;
    }

    // ---- CACHE ENTRY CLASS ----
    private static class ScaleState extends ResourceCache.CacheEntry {
        private ArrayList<TrackPoint> points;
        private float defaultValue, minValue, maxValue;
        private boolean dirty;

        ScaleState(ArrayList<TrackPoint> points, float defaultValue, float minValue, float maxValue) {
            this.points = points;
            this.defaultValue = defaultValue;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.dirty = false;
        }

        @Override
        protected int size() {
            if (points != null)
                return (points.size() * 56) + 32;
            return 0;
        }

        @Override
        protected void onReleased(boolean force) {
            // The entry becomes releasable only after a forced release; a normal release clears
            // the mark again.
            dirty = force;
        }

        @Override
        protected boolean isReleasable() {
            return dirty;
        }

        @Override
        protected void recycle() {
            this.points = null;
        }
    }
}
