/*
 * Exercises ArItem. Listeners hear about distance changes, the distance label rounds and only
 * reports a change when its text differs, and sorting puts the farthest item first. The config
 * helper parses a one-element XML string into an ArItemConfig, so items can be built with offsets
 * and the text attribute.
 */
package com.meldetec.library.extensions.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.geo.Point;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** AR items: their distance events, distance label and far-to-near order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArItemTest {

    /**
     * Feeds "<poi .../>" to a pull parser, moves to the start tag with nextTag, and hands the
     * attributes to ArItemConfig.
     */
    private static ArItemConfig config(String attrs) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader("<poi " + attrs + "/>"));
        p.nextTag();
        return new ArItemConfig(new XmlAttributeReader(p));
    }

    /**
     * Returns a one-element array because the anonymous listener cannot change a local int. The
     * listener increments the array, and the test reads the count afterward.
     */
    private static int[] countEvents(ArItem item) {
        final int[] count = {0};
        item.addListener(new ArItem.ArItemListenerAdapter() {
            @Override
            public void onDistanceChanged(ArItem i, float d) {
                count[0]++;
            }
        });
        return count;
    }

    @Test
    public void distanceEventsOnlyForTextItemsOnChange() throws Exception {
        ArItem item = new ArItem(new Point(10, 20), 1, null, null, null, null);
        int[] events = countEvents(item);
        // The repeated 12 fires no event, so the three calls produce two events.
        item.setDistance(12);
        item.setDistance(12);
        item.setDistance(30);
        assertEquals(2, events[0]);

        // text="0" turns distance events off. offsetx 5 and offsety -3 shift the point (10, 20) to
        // (15, 17), and the distance is still stored.
        ArItem silent = new ArItem(new Point(10, 20), 1, null, null, config("text=\"0\" offsetx=\"5\" offsety=\"-3\""), null);
        int[] none = countEvents(silent);
        silent.setDistance(12);
        assertEquals(0, none[0]);
        assertEquals(12, silent.getDistance(), 0);
        assertEquals(15, silent.getPosition().x, 0);
        assertEquals(17, silent.getPosition().y, 0);
    }

    @Test
    public void labelFollowsTheRoundedDistance() {
        ArItem item = new ArItem(new Point(0, 0), 1, null, null, null, null);
        // 750.4 rounds to 750, so the label reads "750 m" and updateLabel reports a change.
        item.setDistance(750.4f);
        assertTrue(item.updateLabel());
        assertEquals("750 m", item.label);
        item.setDistance(750.2f);
        // With updateCount set to 1, 750.2 rounds to the same 750, and updateLabel returns false.
        item.updateCount = 1;
        assertFalse(item.updateLabel());
        // 60400 m is shown in kilometres, with 60.4 cut to "60 Km".
        item.setDistance(60400);
        assertTrue(item.updateLabel());
        assertEquals("60 Km", item.label);
    }

    @Test
    public void sortsFarthestFirst() {
        ArItem near = new ArItem(new Point(0, 0), 1, null, null, null, null);
        ArItem mid = new ArItem(new Point(0, 0), 1, null, null, null, null);
        ArItem far = new ArItem(new Point(0, 0), 1, null, null, null, null);
        near.setDistance(5);
        mid.setDistance(50);
        far.setDistance(500);
        ArrayList<ArItem> items = new ArrayList<>(Arrays.asList(near, far, mid));
        // Collections.sort uses ArItem's own ordering, which gives descending distance: 500, then
        // 50, then 5.
        Collections.sort(items);
        assertSame(far, items.get(0));
        assertSame(mid, items.get(1));
        assertSame(near, items.get(2));
    }
}
