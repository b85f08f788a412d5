/*
 * Checks the help activity that opens when btnHelp is clicked on the launched intro, by starting
 * the activity that the click queued. The current page is read from the helpIndicator children:
 * exactly one child must be selected, and its index is the page. Swipes are sent as down, move and
 * up touch events at a fixed height. After each swipe the looper runs so the page change is in
 * place before the indicator is read.
 */
package com.meldetec.rutando.visita_alcala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.meldetec.rutando.AppHarness;
import com.meldetec.stub.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The help screen as the intro's Help button opens it: pages from R.array.help_items, indicator taps,
 * swipes that wrap around, back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class HelpJobsTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(18765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Activity openHelp() {
        AppHarness.launch().findViewById(R.id.btnHelp).performClick();
        // The click only queues the intent; startNext starts that activity and returns the help
        // screen.
        return AppHarness.startNext();
    }

    private static ViewGroup indicator(Activity help) {
        return (ViewGroup) help.findViewById(R.id.helpIndicator);
    }

    /** The page whose indicator is selected, checking that it is the only one. */
    private static int page(Activity help) {
        // If no child is selected, -1 remains, and any comparison with a real page index then
        // fails. A second selected child fails the inner assertion.
        int page = -1;
        for (int i = 0; i < indicator(help).getChildCount(); i++) {
            if (indicator(help).getChildAt(i).isSelected()) {
                assertEquals(-1, page);
                page = i;
            }
        }
        return page;
    }

    private static void swipe(Activity help, float fromX, float toX) {
        // The three events share the down time t and come 0, 20 and 40 ms after it, all at y =
        // 300.
        long t = SystemClock.uptimeMillis();
        help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        // Gives the switcher 500 ms to finish the page change before the test reads the indicator.
        AppHarness.run(500);
    }

    @Test
    public void helpShowsOnePagePerHelpItemFromTheFirst() {
        Activity help = openHelp();
        int items = help.getResources().getStringArray(R.array.help_items).length;
        // Three help items mean pages 0 to 2.
        assertEquals(3, items);
        assertEquals(items, indicator(help).getChildCount());
        assertEquals(0, page(help));
        ImageView shown = (ImageView) ((ImageSwitcher) help.findViewById(R.id.imageSwitcher)).getCurrentView();
        // A positive intrinsic width shows that the first page's image was actually loaded.
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void indicatorTapShowsThatPage() {
        Activity help = openHelp();
        indicator(help).getChildAt(2).performClick();
        AppHarness.run(500);
        assertEquals(2, page(help));
    }

    @Test
    public void swipesWrapAroundBothEnds() {
        Activity help = openHelp();
        // Dragging from left to right on page 0 wraps back to the last page, 2. The next two
        // right-to-left drags wrap forward to 0 and then go on to 1.
        swipe(help, 100, 500);
        assertEquals(2, page(help));
        swipe(help, 500, 100);
        assertEquals(0, page(help));
        swipe(help, 500, 100);
        assertEquals(1, page(help));
    }

    @Test
    public void backClosesHelp() {
        Activity help = openHelp();
        help.findViewById(R.id.btnBack).performClick();
        // The back button finishes the activity at once, with no looper run needed.
        assertTrue(help.isFinishing());
    }
}
