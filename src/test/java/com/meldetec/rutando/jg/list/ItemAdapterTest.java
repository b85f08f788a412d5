/*
 * Checks the order ItemAdapter gives to panorama POI items. Items whose config reads text="1" come
 * first, nearest first, and the rest follow in the order they were given. item builds each ArItem
 * from a one-tag XML config and sets its distance.
 */
package com.meldetec.rutando.jg.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.library.extensions.augmentedreality.ArItemConfig;
import com.meldetec.library.extensions.geo.Point;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** The order of the panorama's POI list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ItemAdapterTest {

    private static ArItem item(boolean text, float distance) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // nextTag moves the parser onto the poi tag, so the attribute reader sees its text
        // attribute.
        p.setInput(new StringReader("<poi text=\"" + (text ? 1 : 0) + "\"/>"));
        p.nextTag();
        ArItem item = new ArItem(new Point(0, 0), 1, null, null, new ArItemConfig(new XmlAttributeReader(p)), null);
        item.setDistance(distance);
        return item;
    }

    @Test
    public void itemsWithDistanceComeFirstNearestFirst() throws Exception {
        // Expected order: near (50) before far (500), then plainA (10) and plainB (5) in their
        // input order, even though plainB is nearer.
        ArItem plainA = item(false, 10), far = item(true, 500), plainB = item(false, 5), near = item(true, 50);
        ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication());
        adapter.setItems(new ArrayList<>(Arrays.asList(plainA, far, plainB, near)));
        assertEquals(4, adapter.getCount());
        assertSame(near, adapter.getItem(0));
        assertSame(far, adapter.getItem(1));
        assertSame(plainA, adapter.getItem(2));
        assertSame(plainB, adapter.getItem(3));
    }
}
