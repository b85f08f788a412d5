/*
 * Opens a card page of guide 1 through a link and checks what the card shows and what it starts.
 * Each test goes through card(), which installs the guide and waits for the card fragment; a
 * listener set before each test captures the media player the card creates, so the audio test can
 * ask it for its state. Web content is checked through the WebView shadow, using the data loaded
 * last and a page-finished call made by hand.
 */
package com.meldetec.rutando.help.JGView_05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.PhoneBackShadow;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.visita_alcala.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;

/** A guide's card page: its texts and HTML, font sizes, audio player and the route, video and pano buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port", shadows = PhoneBackShadow.class)
public class CardJobsTest extends ContentServerJobs {
    /**
     * The last player created in the test; a later card's player replaces it.
     */
    private MediaPlayer player;

    /**
     * Set before each test so the listener is in place before any card makes its player.
     */
    @Before
    public void keepThePlayer() {
        // The player of the card's five-second clip is kept for the checks.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** The main screen opened by a link to a card of guide 1, installed first. */
    public static Activity card(String cardId) {
        AppHarness.installGuide(1);
        Activity main = AppHarness.openLink("http://127.0.0.1/rutando/guia/1/ficha/" + cardId);
        assertTrue(AppHarness.runUntil(() -> main.getFragmentManager().findFragmentByTag("CardFragment") != null, 3000));
        AppHarness.run(500);
        return main;
    }

    private static String text(Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The WebView has the page, as the browser reports once it has loaded it. */
    private static String finishLoading(WebView view) {
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/");
        return html;
    }

    @Test
    public void cardShowsItsTextsAndHtmlAndResizesTheText() {
        Activity main = card("c_catedral");
        assertEquals("Alcalá histórica", text(main, R.id.bannerTitle));
        assertEquals("Casco histórico", text(main, R.id.bannerSubTitle));
        assertEquals("Catedral Magistral", text(main, R.id.descripTitle));
        assertEquals("40° 28' 51\" N, 3° 21' 51\" O", text(main, R.id.geoLabel));
        assertNotNull(((ImageView) main.findViewById(R.id.imgIcon)).getDrawable());
        WebView header = (WebView) main.findViewById(R.id.headerContent), info = (WebView) main.findViewById(R.id.infoContent);
        assertTrue(finishLoading(header).contains("<h1>Catedral Magistral</h1>"));
        assertTrue(finishLoading(info).contains("<b>Catedral Magistral</b> de los Santos Justo y Pastor"));

        // Size button 2 sets 150 percent, sent to the info page as a script URL and stored in the
        // preferences.
        View normal = main.findViewById(R.id.btnSize_0), large = main.findViewById(R.id.btnSize_2);
        assertTrue(normal.isSelected());
        large.performClick();
        assertTrue(large.isSelected());
        assertFalse(normal.isSelected());
        assertEquals("javascript:changeFontSize(150)", shadowOf(info).getLastLoadedUrl());
        assertEquals(150, AppSettings.getPreferences().getInt("htmlFontSizePercentage", 0));

        // Help from a card opens at the card's help page.
        main.findViewById(R.id.btnHelp).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("com.meldetec.rutando.JGHelpActivity.default", -1));
    }

    @Test
    public void audioPlaysPausesAndSeeks() {
        Activity main = card("c_catedral");
        View playPause = main.findViewById(R.id.btnPlayPause);
        assertEquals(View.VISIBLE, main.findViewById(R.id.audioPlayer).getVisibility());
        // With audio on (the default), the card's audio starts by itself.
        assertTrue(player.isPlaying());
        assertTrue(playPause.isSelected());

        playPause.performClick();
        assertFalse(player.isPlaying());
        assertFalse(playPause.isSelected());

        SeekBar bar = (SeekBar) main.findViewById(R.id.progressBar);
        SeekBar.OnSeekBarChangeListener seek = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
        // The seek goes through the bar's own listener, start, progress, stop, as a drag would;
        // 3000 ms into the five-second clip, and playback resumes even though it was paused.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(3000);
        seek.onStopTrackingTouch(bar);
        AppHarness.run(100);
        assertTrue(player.isPlaying());
        // The 100 ms run keeps the position within 500 ms of the seek.
        assertTrue(player.getCurrentPosition() >= 3000 && player.getCurrentPosition() < 3500);
        assertEquals("3 s / 5 s", text(main, R.id.audioProgressName));
    }

    @Test
    public void buttonsRouteToThePlacePlayTheVideoAndOpenThePano() {
        Activity main = card("c_catedral");
        // The cathedral card has neither, so both buttons are gone.
        assertEquals(View.GONE, main.findViewById(R.id.panoBtnView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.videoBtnView).getVisibility());
        main.findViewById(R.id.routeToBtnView).performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Coordinates carry six decimals, latitude first, and the title is percent-encoded.
        assertEquals("http://maps.google.com/maps?saddr=My+Location&daddr=40.480700,-3.364100(Catedral%20Magistral)",
                maps.getDataString());

        // A second card opens a new activity; the listener now holds this card's player.
        Activity museum = card("c_cervantes");
        museum.findViewById(R.id.videoBtnView).performClick();
        assertEquals("http://127.0.0.1:18765/rutando/video/casa_natal.mp4",
                shadowOf(museum).getNextStartedActivity().getDataString());

        // The pano page itself is the pano viewer's job; the card only pushes it.
        Activity college = card("c_universidad");
        college.findViewById(R.id.panoBtnView).performClick();
        assertTrue(AppHarness.runUntil(() -> college.getFragmentManager().findFragmentByTag("PanoFragment") != null, 2000));
    }
}
