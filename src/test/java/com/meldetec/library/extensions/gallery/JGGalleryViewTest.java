/*
 * Puts JGGalleryView into a Robolectric activity with a simple text adapter, then drives it with
 * data changes, touch events and the main looper's clock. show() attaches the listener, lays the
 * gallery out at 400 by 300, sets the adapter and runs pending work, so it has to come before any
 * touch or timing check. The tests check that children follow shrinking data, that a cancelled
 * drag returns the item to x 0, and that the timed advance pauses while detached and resumes when
 * reattached.
 */
package com.meldetec.library.extensions.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery's slots when its data shrinks, a cancelled drag, and its show off the window. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGGalleryViewTest {
    /**
     * An adapter over a mutable list, which the tests edit before calling notifyDataSetChanged.
     * Item ids are positions, and getView reuses a convertView as a TextView.
     */
    private static class Items extends GalleryAdapter {
        final List<String> items;

        Items(String... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(items.get(position));
            return view;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);
    private final JGGalleryView gallery = new JGGalleryView(activity);
    /**
     * A one-element array so the listener can record the last selected position; -1 means nothing
     * has been selected yet.
     */
    private final int[] selected = {-1};

    private void show(Items items) {
        gallery.setGalleryListener(new GalleryListenerAdapter() {
            @Override
            public void onPositionSelected(int position, Object item) {
                selected[0] = position;
            }
        });
        // The gallery gets a parent and a fixed 400 by 300 size so it can lay out its items.
        root.addView(gallery, 400, 300);
        activity.setContentView(root);
        gallery.setAdapter(items);
        // Running the main looper for 100 ms lets layout and posted work complete.
        idle(100);
    }

    /**
     * Robolectric's main looper runs queued and delayed tasks only when advanced, so every wait in
     * these tests is explicit.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Finds the child showing "a" wherever it sits among the children, and fails the test if none
     * is attached.
     */
    private View shownItem() {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if ("a".equals(((TextView) gallery.getChildAt(i)).getText().toString())) {
                return gallery.getChildAt(i);
            }
        }
        throw new AssertionError("item a not shown");
    }

    @Test
    public void slotsFollowTheDataDownToNoItems() {
        // A circular gallery with no items binds nothing.
        gallery.setCircular(true);
        // The empty adapter is set on a circular gallery that is not attached to any window.
        gallery.setAdapter(new Items());
        assertFalse(gallery.hasNext());

        gallery.setCircular(false);
        Items items = new Items("a", "b", "c");
        show(items);
        // Removes "b" and "c" from the list in place, leaving one item with nothing after it.
        items.items.subList(1, 3).clear();
        items.notifyDataSetChanged();
        assertFalse(gallery.hasNext());
        items.items.clear();
        items.notifyDataSetChanged();
        // After a short pass of looper time, an empty adapter leaves no children.
        idle(20);
        assertEquals(0, gallery.getChildCount());
    }

    @Test
    public void aCancelledDragPutsTheItemBack() {
        show(new Items("a", "b", "c"));
        long t = SystemClock.uptimeMillis();
        // A leftward drag of 100 px from x 300 moves the shown item away from 0 before the cancel.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 100, 0));
        idle(20);
        assertNotEquals(0, shownItem().getX(), 0);
        // With ACTION_CANCEL instead of ACTION_UP, the item goes back to x 0 rather than settling
        // on a neighbour.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, 200, 100, 0));
        idle(20);
        assertEquals(0, shownItem().getX(), 0);
    }

    @Test
    public void theShowWaitsOffTheWindowAndGoesOnWhenBack() {
        show(new Items("a", "b", "c"));
        // While the gallery is detached for 12 s the selection stays at 0, so the timed advance
        // does not run off the window.
        root.removeView(gallery);
        idle(12000);
        assertEquals(0, selected[0]);
        // Once reattached, 7 s of looper time moves the show on to position 1.
        root.addView(gallery, 400, 300);
        idle(7000);
        assertEquals(1, selected[0]);
    }
}
