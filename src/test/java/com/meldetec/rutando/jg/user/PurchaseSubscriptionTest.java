/*
 * Checks how PurchaseList and SubscriptionList read the server's XML. It covers which purchases
 * count as active by their desde and hasta times against now, when a re-parse reports a change,
 * and which routes a subscription's filter query selects. The routes helper runs each filter
 * against a tiny in-memory database and returns the matching route ids joined by semicolons. That
 * way a filter is judged by the routes it selects, not by its SQL text. All XML times are Unix
 * seconds.
 */
package com.meldetec.rutando.jg.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Purchase and subscription XML from the server, and the route filters subscriptions make. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchaseSubscriptionTest {

    /**
     * Fractional seconds since the epoch, read once when the class loads. Offsets of 60 s and 3600
     * s keep every item well clear of its start or end boundary while the tests run.
     */
    private static final double NOW = System.currentTimeMillis() / 1000.0;

    /** Area 1 holds routes 10, 11; area 2 holds 11, 12; area 3 holds 13. Program 7 has areas 2, 3. */
    private static String routes(String filterSql) {
        // A null path gives an in-memory database, so every call starts from the same rows and
        // nothing carries over to the next call.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER)");
        db.execSQL("INSERT INTO Area_Senda VALUES (1,10,0),(1,11,1),(2,11,0),(2,12,1),(3,13,0)");
        db.execSQL("CREATE TABLE Program_Area (id_program INTEGER, id_area INTEGER, orden INTEGER)");
        db.execSQL("INSERT INTO Program_Area VALUES (7,2,0),(7,3,1),(8,1,0)");
        // The filter must return the route id as its first column and must take an appended ORDER
        // BY. Sorting makes the result string independent of row order.
        Cursor c = db.rawQuery(filterSql + " ORDER BY id_senda", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // A separator goes only between ids, so a filter that matches nothing yields an empty
            // string.
            sb.append(sb.length() > 0 ? ";" : "").append(c.getInt(0));
        }
        c.close();
        db.close();
        return sb.toString();
    }

    /**
     * Wraps the attributes in one item of an s element and parses it as a non-package list. The
     * size check fails if the parser dropped the item, for example as expired.
     */
    private static SubscriptionList.Subscription single(String attrs) {
        ArrayList<SubscriptionList.Subscription> list =
                new SubscriptionList("<s><i " + attrs + "/></s>", false).getSubscriptions();
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    public void purchasesKeepOnlyUnexpiredAndActiveOnesCount() {
        // Pack1 runs from a minute ago to an hour ahead, old ended a minute ago, and later only
        // starts in an hour.
        PurchaseList list = new PurchaseList("<p>"
                + "<i id='Pack1' desde='" + (NOW - 60) + "' hasta='" + (NOW + 3600) + "'/>"
                + "<i id='old' desde='0' hasta='" + (NOW - 60) + "'/>"
                + "<i id='later' desde='" + (NOW + 3600) + "'/>"
                + "</p>");
        // The lookup uses "pack1" for the id 'Pack1', so matching ignores case.
        assertTrue(list.isPurchased("pack1"));
        assertFalse(list.isPurchased("old"));
        assertFalse(list.isPurchased("later"));
        assertEquals(1, list.getActivePurchases().size());
        assertFalse(list.isEmpty());
    }

    @Test
    public void purchasesReportOnlyRealChanges() {
        // Item a only starts in an hour, so it is not active and before is an empty active list.
        String xml = "<p><i id='a' desde='" + (NOW + 3600) + "'/></p>";
        PurchaseList list = new PurchaseList(xml);
        ArrayList<PurchaseList.Purchase> before = list.getActivePurchases();
        // Re-parsing identical XML reports no change, and null is refused without touching the
        // list.
        assertFalse(list.parseXml(xml));
        assertFalse(list.parseXml(null));
        assertTrue(list.sameActive(before));

        // Item b has desde 0 and no hasta, so it is active now; the active set grows and the parse
        // reports a change.
        assertTrue(list.parseXml("<p><i id='a' desde='" + (NOW + 3600) + "'/><i id='b' desde='0'/></p>"));
        assertFalse(list.sameActive(before));
        // Unlike null, an empty string counts as a change and clears the list.
        assertTrue(list.parseXml(""));
        assertTrue(list.isEmpty());
    }

    @Test
    public void subscriptionFiltersSelectTheirRoutes() {
        // This is the union of areas 1 (10, 11) and 2 (11, 12); route 11 appears once, so the
        // filter must not repeat rows.
        assertEquals("10;11;12", routes(single("area='1|2'").getFilterQuery()));
        // Every area except 3 leaves areas 1 and 2, and drops route 13.
        assertEquals("10;11;12", routes(single("area='*|-3'").getFilterQuery()));
        // Program 7 covers areas 2 and 3, which gives routes 11, 12 and 13.
        assertEquals("11;12;13", routes(single("programa='7'").getFilterQuery()));
        // Guides 11 and 13 intersected with area 1 (10, 11) leave only 11.
        assertEquals("11", routes(single("guia='11|13' area='1'").getFilterQuery()));
        // Area 2 (11, 12) and program 7 (11, 12, 13) together give 11 and 12; excluding guide 11
        // leaves 12.
        assertEquals("12", routes(single("area='2' programa='7' guia='*|-11'").getFilterQuery()));
        // A bare wildcard area restricts nothing, so there is no filter query at all.
        assertNull(single("area='*'").getFilterQuery());
        assertTrue(single("").isAllPrograms());
    }

    @Test
    public void subscriptionsSortDropExpiredAndDetectChanges() {
        // Four items: priority 2 for area 1, priority 1 for area 2, a locked priority 1 for area
        // 3, and one for area 1 that ended a minute ago.
        String xml = "<s><i prioridad='2' area='1'/><i prioridad='1' area='2'/>"
                + "<i prioridad='1' locked='1' area='3'/>"
                + "<i hasta='" + (NOW - 60) + "' area='1'/></s>";
        SubscriptionList list = new SubscriptionList(xml, false);
        ArrayList<SubscriptionList.Subscription> subs = list.getSubscriptions();
        // The expired item is dropped.
        assertEquals(3, subs.size());
        // The locked item comes before the unlocked one of equal priority, and priority 1 comes
        // before priority 2, giving the order area 3, area 2, area 1.
        assertTrue(subs.get(0).isLocked());
        assertEquals("13", routes(subs.get(0).getFilterQuery()));
        assertEquals("11;12", routes(subs.get(1).getFilterQuery()));
        assertEquals("10;11", routes(subs.get(2).getFilterQuery()));
        // isActiveAt takes milliseconds, while the XML holds seconds.
        assertTrue(subs.get(1).isActiveAt(System.currentTimeMillis()));

        assertFalse(list.parseXml(xml, false));
        assertTrue(list.parseXml("<s><i prioridad='1' area='2'/></s>", false));
        assertEquals(1, list.getSubscriptions().size());
    }

    @Test
    public void packageSubscriptionsIgnoreTheirDates() {
        // Built as a package list (true), an item that ended a minute ago is still kept and still
        // active.
        SubscriptionList list = new SubscriptionList(
                "<s><i desde='0' hasta='" + (NOW - 60) + "' area='1'/></s>", true);
        assertEquals(1, list.getSubscriptions().size());
        assertTrue(list.getSubscriptions().get(0).isActiveAt(System.currentTimeMillis()));
    }
}
