/*
 * Drives a card's images through the running app against the shared content server: the slideshow
 * controls, a tap that opens all the card's images full screen in SKGalleryActivity, swipes,
 * indicator taps and a double tap there, and a showimage link in the card text that opens one
 * image alone. PhoneSwitcherShadow lets the switcher's current view change, and the helpers
 * dispatch real touch events, then run the looper so animations and loads can finish.
 */
package com.meldetec.rutando.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.JGTouchImageView;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.PhoneBackShadow;
import com.meldetec.rutando.PhoneSwitcherShadow;
import com.meldetec.rutando.help.JGGallery.GalleryImageView;
import com.meldetec.rutando.help.JGView_05.CardJobsTest;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A card's images: its slideshow, and the full-screen gallery they open in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port", shadows = {PhoneBackShadow.class, PhoneSwitcherShadow.class})
public class ImageGalleryJobsTest extends ContentServerJobs {
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // The gallery page in the switcher's current view; its info title and scaled image are read
    // from it.
    private static GalleryImageView shown(Activity gallery) {
        return (GalleryImageView) ((ViewSwitcher) gallery.findViewById(R.id.imageSwitcher)).getCurrentView();
    }

    // The slide whose left edge, after its translation, sits at x 0, which is the one on screen
    // once the slides are at rest.
    private static View onScreen(ViewGroup slides) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            View child = slides.getChildAt(i);
            if (child.getLeft() + child.getTranslationX() == 0) {
                return child;
            }
        }
        throw new AssertionError("no image on screen");
    }

    private static boolean indicated(Activity gallery, int index) {
        return ((ViewGroup) gallery.findViewById(R.id.imageIndicator)).getChildAt(index).isSelected();
    }

    /** A quick horizontal fling across the screen; dx below 0 flings to the left. */
    private static void fling(Activity gallery, int dx) {
        // A left fling starts at x 300 and ends at 50; four moves 15 ms apart and an up at 60 ms
        // make it quick, and the second of running lets the page animation end.
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? 300 : 50, y = 300;
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 15 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y, 0));
        }
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHarness.run(1000);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 30 ms, at the same point.
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        AppHarness.run(100);
    }

    @Test
    public void cardImagesSlideThenOpenFullScreenToSwipeZoomAndClose() {
        Activity main = CardJobsTest.card("c_catedral");
        JGGalleryView slides = (JGGalleryView) main.findViewById(R.id.cardImageGallery);
        View playPause = main.findViewById(R.id.btnSlideshowPlayPause);
        // The slideshow may or may not run when the card opens, so the click is checked as a
        // toggle.
        boolean playing = slides.isSlideShowActive();
        playPause.performClick();
        assertEquals(!playing, slides.isSlideShowActive());
        main.findViewById(R.id.btnSlideshowNext).performClick();
        AppHarness.run(1000);
        // Stepping by hand stops the slideshow; with two images, next shows 2 / 2 and the info
        // title follows the slide.
        assertFalse(slides.isSlideShowActive());
        assertEquals("2 / 2", text(main.getWindow().getDecorView(), R.id.slideshowProgress));
        assertEquals("Puerta de la Catedral", text(main.findViewById(R.id.cardImageInfo), R.id.infoTitle));
        main.findViewById(R.id.btnSlideshowPrevious).performClick();
        AppHarness.run(1000);
        assertEquals("1 / 2", text(main.getWindow().getDecorView(), R.id.slideshowProgress));

        // A tap on the image opens both images full screen, at that one.
        onScreen(slides).performClick();
        Activity gallery = AppHarness.startNext();
        assertTrue(gallery instanceof SKGalleryActivity);
        // Images load in the background, so the test waits for a drawable before reading the page.
        assertTrue(AppHarness.runUntil(() -> shown(gallery).getImageDrawable() != null, 5000));
        assertTrue(indicated(gallery, 0));
        assertEquals("Catedral Magistral", text(shown(gallery), R.id.infoTitle));

        fling(gallery, -250);
        assertTrue(AppHarness.runUntil(() -> shown(gallery).getImageDrawable() != null, 5000));
        assertTrue(indicated(gallery, 1));
        assertFalse(indicated(gallery, 0));
        assertEquals("Puerta de la Catedral", text(shown(gallery), R.id.infoTitle));
        // Back to the first image, from the cache: the one on screen is not free for reuse.
        fling(gallery, 250);
        assertTrue(indicated(gallery, 0));
        assertFalse(shown(gallery).getImageDrawable().isRecycled());
        ((ViewGroup) gallery.findViewById(R.id.imageIndicator)).getChildAt(1).performClick();
        AppHarness.run(1000);
        assertTrue(indicated(gallery, 1));

        JGTouchImageView image = (JGTouchImageView) shown(gallery).findViewById(R.id.imageViewScaled);
        // mapRadius(1) reads the matrix scale; a double tap must scale the fitted image by 2.5.
        float fitted = image.getImageMatrix().mapRadius(1f);
        doubleTap(image);
        assertEquals(2.5f * fitted, image.getImageMatrix().mapRadius(1f), 0.01f);

        gallery.findViewById(R.id.btnBack).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void imageLinkInTheCardTextOpensThatImageAlone() {
        Activity main = CardJobsTest.card("c_catedral");
        WebView info = (WebView) main.findViewById(R.id.infoContent);
        // The card's web client claims showimage links, returning true, and starts the gallery for
        // that one image.
        assertTrue(shadowOf(info).getWebViewClient().shouldOverrideUrlLoading(info, "showimage://i_catedral_2"));
        Activity gallery = AppHarness.startNext();
        assertNotNull(gallery);
        assertTrue(AppHarness.runUntil(() -> shown(gallery).getImageDrawable() != null, 5000));
        assertEquals("Puerta de la Catedral", text(shown(gallery), R.id.infoTitle));
        // With a single image the indicator row is hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.imageIndicator).getVisibility());
    }
}
