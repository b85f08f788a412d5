/*
 * Checks how the main screen handles links and what happens on it. Each test opens a link or
 * enters the main screen through the harness, then reads fragments by tag, guide states from the
 * project data and the latest alert dialog. Page links go to the WebView client's
 * shouldOverrideUrlLoading by hand, which returns whether the screen took the URL. Waits on states
 * therefore wait on downloads from the content server, with long timeouts where a guide is
 * fetched.
 */
package com.meldetec.rutando.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.PhoneBackShadow;
import com.meldetec.rutando.jg.guide.ProjectHomeJobsTest;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKHelpActivity;
import com.meldetec.rutando.visita_alcala.SKIntroActivity;
import com.meldetec.rutando.visita_alcala.SKMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's navigation: links into it, the pending-guide page, action URLs, messages, back and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port", shadows = PhoneBackShadow.class)
public class MainScreenJobsTest extends ContentServerJobs {
    /**
     * Paths such as guia/2 or area/2 are appended to this base.
     */
    static final String LINK = "http://127.0.0.1/rutando/";

    static Fragment page(Activity main, String tag) {
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Visible, not just present: a fragment still held by the manager but hidden gives false.
     */
    public static boolean shows(Activity main, String tag) {
        Fragment page = page(main, tag);
        return page != null && page.isVisible();
    }

    static String title(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.descripTitle)).getText().toString();
    }

    /**
     * Fetches the route afresh by guide id on each call and returns its state number as the
     * project data reports it.
     */
    static int state(int guideId) {
        Route route = ProjectManager.getInstance().getProjectData().findRouteById(guideId);
        route.release();
        return route.getState();
    }

    /**
     * Null when no dialog was shown or the latest one is no longer showing, so runUntil can poll
     * it.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /**
     * The 1000 ms run lets the pop or the finish happen before the caller checks.
     */
    private static void back(Activity main) {
        main.onBackPressed();
        AppHarness.run(1000);
    }

    /**
     * Clears started activities first so the next one read belongs to this URL. True only if the
     * client handled the URL and, when opens is given, a fragment with that tag is then visible.
     */
    private static boolean click(Activity main, WebView page, String url, String opens) {
        shadowOf(main).clearNextStartedActivities();
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        AppHarness.run(1000);
        return handled && (opens == null || shows(main, opens));
    }

    @Test
    public void linkToAGuideNotInstalledDownloadsItOnThePendingPageThenOpensIt() {
        Activity main = AppHarness.openLink(LINK + "guia/2");
        assertTrue(AppHarness.runUntil(() -> shows(main, "GuidePendingFragment"), 3000));
        assertTrue(state(2) >= 6);
        // Guide 2 opens on its card once installed; the pending page is gone.
        assertTrue(AppHarness.runUntil(() -> shows(main, "CardFragment"), 60000));
        assertNull(page(main, "GuidePendingFragment"));
        assertEquals("Rectorado de la Universidad", title(page(main, "CardFragment")));

        // Back pops the card to the project home, then leaves the main screen for the intro.
        back(main);
        assertTrue(shows(main, "ProjectFragment"));
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelOnThePendingPageStopsItsDownloadAndClosesIt() {
        // Without network the first guide stays the running download, so the link's guide waits behind it.
        Activity home = AppHarness.enterMain();
        RecyclerView guides = (RecyclerView) home.findViewById(R.id.guideList);
        assertTrue(AppHarness.runUntil(() -> guides.getAdapter().getItemCount() == 5 && state(1) == 3, 20000));
        Context ctx = AppHarness.context();
        // Clearing the active network and broadcasting the change is what tells the app the
        // network is gone.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.run(300);
        // Position 0 is guide 1; its click starts the download, which reaches state 7 with no
        // network.
        guides.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppHarness.runUntil(() -> state(1) == 7, 3000));

        Activity main = AppHarness.openLink(LINK + "guia/2");
        assertTrue(AppHarness.runUntil(() -> shows(main, "GuidePendingFragment") && state(2) == 6, 3000));
        View row = page(main, "GuidePendingFragment").getView().findViewById(R.id.guideItemView);
        // The row must be swiped before its delete button is clicked.
        ProjectHomeJobsTest.swipeLeft(row);
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals("¿Cancelar la descarga de Casco histórico - Universidad de Alcalá?", ProjectHomeJobsTest.confirm());
        // Cancelling puts guide 2 back at state 3 and closes the pending page.
        assertTrue(AppHarness.runUntil(() -> page(main, "GuidePendingFragment") == null && state(2) == 3, 3000));
        assertTrue(shows(main, "ProjectFragment"));
    }

    @Test
    public void linkToAPaidGuideEndsInTheDownloadErrorMessage() {
        Activity main = AppHarness.openLink(LINK + "guia/3");
        assertTrue(AppHarness.runUntil(() -> dialogMessage() != null, 20000));
        assertEquals("La guía Premium - Ruta cervantina recibida no es válida.", dialogMessage());
        assertNull(page(main, "GuidePendingFragment"));
        assertTrue(shows(main, "ProjectFragment"));
        assertEquals(2, state(3));
    }

    @Test
    public void linksToInstalledContentOpenItAsTheFirstPage() {
        AppHarness.installGuide(1);
        Activity main = AppHarness.openLink(LINK + "guia/1/ficha/c_catedral");
        assertTrue(AppHarness.runUntil(() -> shows(main, "CardFragment"), 3000));
        assertEquals("Catedral Magistral", title(page(main, "CardFragment")));
        // The card is the screen's first page, not pushed on top of another.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

        // Each link opens a new activity; only the fragment's presence is checked, not its
        // visibility.
        assertTrue(AppHarness.openLink(LINK + "guia/1").getFragmentManager().findFragmentByTag("GuideFragment") != null);
        assertTrue(AppHarness.openLink(LINK + "guia/1/poi/p_catedral").getFragmentManager().findFragmentByTag("GuideFragment") != null);
        Activity program = AppHarness.openLink(LINK + "programa/1");
        assertTrue(AppHarness.runUntil(() -> shows(program, "ProjectFragment"), 3000));
        assertEquals(3, ((RecyclerView) program.findViewById(R.id.guidePackageList)).getAdapter().getItemCount());
        // An area link opens the home on that package: one guide and the three links.
        Activity area = AppHarness.openLink(LINK + "area/2");
        assertTrue(AppHarness.runUntil(() -> shows(area, "ProjectFragment")
                && ((RecyclerView) area.findViewById(R.id.guideList)).getAdapter().getItemCount() == 4, 3000));
    }

    @Test
    public void cardLinksDialBrowseAndOpenPages() {
        AppHarness.installGuide(1);
        Activity main = AppHarness.openLink(LINK + "guia/1/ficha/c_catedral");
        assertTrue(AppHarness.runUntil(() -> shows(main, "CardFragment"), 3000));
        WebView info = (WebView) main.findViewById(R.id.infoContent);

        // The showphone scheme becomes a dial intent with a tel: URI.
        assertTrue(click(main, info, "showphone://918881234", null));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:918881234", dial.getDataString());
        assertTrue(click(main, info, "http://127.0.0.1:18765/rutando/", null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // A guide the catalog does not know opens nothing.
        assertFalse(click(main, info, "showguide://99", null));
        assertTrue(shows(main, "CardFragment"));

        // A detail card of the same guide is stacked as its own page.
        assertTrue(click(main, info, "showcard://c_cervantes?guide=1&type=2", "Card2Fragment"));
        assertEquals("Museo Casa Natal de Cervantes", title(page(main, "Card2Fragment")));
        // A guide not installed is offered on the pending page.
        WebView detail = (WebView) page(main, "Card2Fragment").getView().findViewById(R.id.infoContent);
        assertTrue(click(main, detail, "showguide://2", "GuidePendingFragment"));
    }

    @Test
    public void helpShowsThePageOfTheMainScreen() {
        Activity main = AppHarness.enterMain();
        main.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(main).peekNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), help.getComponent().getClassName());
        // Extra 1 is the main screen's help page; a card sends 2.
        assertEquals(1, help.getIntExtra("com.meldetec.rutando.JGHelpActivity.default", -1));
        assertTrue(AppHarness.startNext() instanceof SKHelpActivity);
    }

    @Test
    public void finishedDownloadMessageOpensTheGuideOnConfirm() {
        Activity main = AppHarness.enterMain();
        RecyclerView guides = (RecyclerView) main.findViewById(R.id.guideList);
        assertTrue(AppHarness.runUntil(() -> guides.getAdapter().getItemCount() == 5 && state(2) == 3, 20000));
        AppHarness.run(300);
        // Position 1 is guide 2, waited for at state 3 above.
        guides.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppHarness.runUntil(() -> dialogMessage() != null, 60000));
        assertEquals("La guía Casco histórico - Universidad de Alcalá ya está lista.", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> shows(main, "CardFragment"), 3000));
        assertEquals("Rectorado de la Universidad", title(page(main, "CardFragment")));
    }

    @Test
    public void recreatedScreenRestoresItsPages() {
        AppHarness.installGuide(1);
        // A link to a card, keeping hold of the main screen's controller to recreate it as a rotation does.
        Activity intro = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "guia/1/ficha/c_catedral"))
                .setClass(AppHarness.context(), SKIntroActivity.class));
        assertTrue(AppHarness.runUntil(() -> shadowOf(intro).peekNextStartedActivity() != null, 20000));
        ActivityController<SKMainActivity> controller = Robolectric.buildActivity(SKMainActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup();
        Activity main = controller.get();
        assertTrue(AppHarness.runUntil(() -> shows(main, "CardFragment"), 3000));
        assertTrue(click(main, (WebView) main.findViewById(R.id.infoContent), "showcard://c_cervantes?guide=1", "CardFragment_2"));

        // recreate tears the activity down and rebuilds it from its saved state; the stacked card
        // must come back visible with the first card beneath it.
        Activity again = controller.recreate().get();
        AppHarness.run(1000);
        assertTrue(shows(again, "CardFragment_2"));
        assertEquals("Museo Casa Natal de Cervantes", title(page(again, "CardFragment_2")));
        back(again);
        assertTrue(shows(again, "CardFragment"));
        assertEquals("Catedral Magistral", title(page(again, "CardFragment")));
        back(again);
        assertTrue(again.isFinishing());
    }
}
