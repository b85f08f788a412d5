/*
 * Checks that a JGMainActivity.NavigationItem written to a Parcel and read back through CREATOR
 * keeps its ids, page name, text fields and string params, and that takeString consumes params set
 * with withParam. Each round-trip test builds an item with one of the create factories, passes it
 * through roundTrip, then reads the copy's getters.
 */
package com.meldetec.rutando.help;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Navigation items survive the parcel that saves the stack, and keep the params set on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationItemTest {

    /**
     * Writes the item into a fresh Parcel and rewinds it with setDataPosition(0) so CREATOR reads
     * from the start instead of from the end of the written data. The Parcel is recycled only
     * after the copy is built.
     */
    private static JGMainActivity.NavigationItem roundTrip(JGMainActivity.NavigationItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        JGMainActivity.NavigationItem copy = JGMainActivity.NavigationItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void namedPageKeepsItsIdsAndTrailingFields() {
        JGMainActivity.NavigationItem item = JGMainActivity.NavigationItem.createPage(3, 4, 5, "GuidePendingFragment")
                .withParam("poi", "p7");
        JGMainActivity.NavigationItem copy = roundTrip(item);
        assertEquals("GuidePendingFragment", copy.getPageName());
        assertEquals(3, copy.getProgramId());
        assertEquals(4, copy.getPackageId());
        assertEquals(5, copy.getGuideId());
        assertEquals("p7", copy.takeString("poi", null));
    }

    @Test
    public void cardPageKeepsRecordAndBannerTags() {
        // The asserts map createByType's arguments onto getters: 9 comes back as the guide id,
        // "card12" as the description, "open" as the title, and "Title" and "Sub" as tag and extra
        // tag.
        JGMainActivity.NavigationItem copy = roundTrip(JGMainActivity.NavigationItem.createByType(1, 2, "", 9, "open", "card12", 0, "Title", "Sub"));
        assertEquals(9, copy.getGuideId());
        assertEquals("card12", copy.getDescription());
        assertEquals("open", copy.getTitle());
        assertEquals("Title", copy.getTag());
        assertEquals("Sub", copy.getExtraTag());
    }

    @Test
    public void guideKeepsItsIdsAndThePoiToSelect() {
        JGMainActivity.NavigationItem copy = roundTrip(JGMainActivity.NavigationItem.createGuide(3, 4, "", 9, "open")
                .withParam("poi", "p_catedral"));
        assertEquals(3, copy.getProgramId());
        assertEquals(4, copy.getPackageId());
        assertEquals(9, copy.getGuideId());
        assertEquals("open", copy.getTitle());
        assertEquals("p_catedral", copy.takeString("poi", null));
    }

    @Test
    public void paramIsTakenOnceAndEmptyValueRemovesIt() {
        // takeString returns the stored value once and then the fallback, so the second call gets
        // "none". Setting "b" and then "" on the same key leaves nothing to take.
        JGMainActivity.NavigationItem item = JGMainActivity.NavigationItem.createProject().withParam("poi", "a");
        assertEquals("a", item.takeString("poi", "none"));
        assertEquals("none", item.takeString("poi", "none"));
        item.withParam("poi", "b").withParam("poi", "");
        assertEquals("none", item.takeString("poi", "none"));
    }
}
