/*
 * Turns profile XML into a ProfileView.Profile and caches it as a SegmentState sized by the
 * profile's own byte count. parse calls ProfileView.parseWithPoints when a point list is held and
 * ProfileView.parse otherwise. onEntryLoaded restores the profile from the cache, and onReleased
 * drops both the profile and the points.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.ProfileView;
import com.meldetec.library.extensions.map.polyline.TrackPoint;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class SegmentParser extends XmlResource {
    private ProfileView.Profile segment;
    private ArrayList<TrackPoint> points;

    public SegmentParser(IconParams params, boolean usesWeb) {
        super(params, usesWeb);
        this.points = null;
    }

    @Override
    protected void onEntryLoaded(ResourceCache.CacheEntry name) {
        this.segment = ((SegmentState) name).segment;
    }

    @Override
    protected void onReleased(boolean force) {
        this.segment = null;
        this.points = null;
    }

    @Override
    public boolean parse(XmlPullParser xmlIn) {
        // The return value does not depend on the result; a null profile only shows up later, when
        // createEntry produces no cache entry.
        segment = (points != null) ? ProfileView.parseWithPoints(xmlIn, points) : ProfileView.parse(xmlIn);
        return true;
    }

    @Override
    protected ResourceCache.CacheEntry createEntry() {
        if (segment != null)
            return new SegmentState(segment);
        return null;
    }

    private static class SegmentState extends ResourceCache.CacheEntry {
        private ProfileView.Profile segment;
        private boolean dirty;

        SegmentState(ProfileView.Profile segment) {
            this.segment = segment;
            this.dirty = false;
        }

        @Override
        protected int size() {
            // Size comes from the profile's own estimate, and 0 is reported once the entry has
            // been recycled.
            if (segment != null)
                return segment.sizeInBytes();
            return 0;
        }

        @Override
        protected void onReleased(boolean force) {
            // Releasable only after a forced release, matching the other parser entries.
            this.dirty = force;
        }

        @Override
        protected boolean isReleasable() {
            return dirty;
        }

        @Override
        protected void recycle() {
            this.segment = null;
        }
    }
}
