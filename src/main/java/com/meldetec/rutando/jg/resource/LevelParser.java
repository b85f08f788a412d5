/*
 * Builds level-of-detail runs from XML whose niv elements hold pt elements, each pt naming an
 * index into a shared point list supplied through setPoints. The parsed runs are sorted and can be
 * stored as a LevelState cache entry. When an entry is loaded back from the cache, the runs are
 * restored directly and no points are needed.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.map.polyline.PointRun;
import com.meldetec.library.extensions.map.polyline.TrackPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelParser extends XmlResource {
    private ArrayList<PointRun> levels;
    private ArrayList<TrackPoint> points;

    public LevelParser(IconParams params, boolean usesWeb) {
        super(params, usesWeb);
    }

    @Override
    protected void onEntryLoaded(ResourceCache.CacheEntry name) {
        // Restores the runs from a cached entry without reparsing, so setPoints is not required on
        // this path.
        levels = ((LevelState) name).levels;
    }

    public void setPoints(ArrayList<TrackPoint> points) {
        this.points = points;
    }

    @Override
    protected void onReleased(boolean force) {
        this.levels = null;
        this.points = null;
    }

    @Override
    public boolean parse(XmlPullParser xmlIn) {
        // setPoints must be called before parse, because pt elements refer to that list by
        // position.
        if (points == null)
            throw new NullPointerException("points == null");
        try {
            if (xmlIn.nextTag() != XmlPullParser.START_TAG)
                return false;
            this.levels = new ArrayList<>();
            XmlAttributeReader reader = new XmlAttributeReader(xmlIn);
            PointRun run;
            int zoom, nver, index;
            while (reader.findElement("niv", false)) {
                // Missing attributes default to zoom 0 and nver 128.
                zoom = reader.getInt("zoom", 0);
                nver = reader.getInt("nver", 128);
                run = new PointRun(zoom, nver);
                while (reader.findElement("pt", false)) {
                    index = reader.getInt("i", 0);
                    // An index outside the shared list, e.g. 10 when it holds 10 points, makes the
                    // whole parse return false.
                    if (index < 0 || index >= points.size())
                        return false;
                    run.addPoint(points.get(index));
                    reader.skip();
                }
                // Releases the spare capacity of each finished run, since runs may stay cached.
                run.getPoints().trimToSize();
                levels.add(run);
                reader.skip();
            }
            // Sorted by PointRun's natural ordering.
            Collections.sort(levels);
            return true;

        } catch (XmlPullParserException | IOException e) {
        }
        return false;
    }

    @Override
    protected ResourceCache.CacheEntry createEntry() {
        if (levels != null)
            return new LevelState(levels);
        return null;
    }

    public ArrayList<PointRun> getLevels() {
        return this.levels;
    }

    // ---- CACHE ENTRY CLASS ----
    private static class LevelState extends ResourceCache.CacheEntry {
        private ArrayList<PointRun> levels;
        private boolean dirty;
        private int size;

        /**
         * The size estimate is 8 bytes per point plus 32 per run, e.g. runs of 10 and 5 points
         * give 112 + 72 = 184.
         */
        LevelState(ArrayList<PointRun> levels) {
            this.levels = levels;
            dirty = false;
            size = 0;
            for (PointRun p : levels)
                size += (p.getPointCount() * 8) + 32;
        }

        @Override
        protected int size() {
            return size;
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
            this.levels = null;
        }
    }
}
