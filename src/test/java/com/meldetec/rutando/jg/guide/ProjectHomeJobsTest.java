/*
 * Drives the main screen's project home under Robolectric on a portrait phone configuration,
 * against the content that ContentServerJobs serves. home waits until the guide grid shows the
 * first package's two guides and three links and guide 1 reads state 3. Each test then taps
 * packages, rows or gallery pages, or swipes rows, and polls until the expected guide state or
 * screen appears. These tests read the guide states as follows: 2 is a paid guide still pending, 3
 * available, 4 installed, 6 queued, and 7 the running download waiting for a network.
 */
package com.meldetec.rutando.jg.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.PhoneBackShadow;
import com.meldetec.rutando.help.MainScreenJobsTest;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.visita_alcala.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The project home of the main screen: packages, guide grid, links gallery and the guide rows' actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port", shadows = PhoneBackShadow.class)
public class ProjectHomeJobsTest extends ContentServerJobs {
    private static RecyclerView list(Activity main, int id) {
        return (RecyclerView) main.findViewById(id);
    }

    /**
     * The position must be laid out on screen; otherwise findViewHolderForAdapterPosition gives
     * null and reading itemView throws.
     */
    private static View row(Activity main, int position) {
        return list(main, R.id.guideList).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Looks the guide up in the project data on each call, so polling sees its latest state.
     * release is called on the route before its state is read.
     */
    private static int state(int guideId) {
        Route route = ProjectManager.getInstance().getProjectData().findRouteById(guideId);
        route.release();
        return route.getState();
    }

    /** The main screen once the home lists the first package's two guides and the three links. */
    private static Activity home() {
        Activity main = AppHarness.enterMain();
        // Allows up to 20 s of harness time: two guides plus three links make five items, and
        // state 3 for guide 1 marks the grid as ready. The extra 300 ms lets the layout settle.
        assertTrue(AppHarness.runUntil(() -> list(main, R.id.guideList).getAdapter().getItemCount() == 5
                && state(1) == 3, 20000));
        AppHarness.run(300);
        return main;
    }

    /** Drags a row from right to left, as a finger uncovering its back view. */
    public static void swipeLeft(View row) {
        swipeLeft(row, 10, 25, 20);
    }

    /**
     * Starts 20 px in from the right edge at mid-height and moves px per step, ms apart. The
     * default of 10 × 25 px covers 250 px in 200 ms and lifts at 220 ms on the last point, so the
     * lift adds no distance.
     */
    private static void swipeLeft(View row, int moves, int px, int ms) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f, x = row.getWidth() - 20;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i, MotionEvent.ACTION_MOVE, x - px * i, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * (moves + 1), MotionEvent.ACTION_UP, x - px * moves, y, 0));
        AppHarness.run(300);
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** Answers yes to the confirmation on screen and returns its message. */
    public static String confirm() {
        // The message is read before the positive click, because the click's outcome can put a new
        // dialog on top and message reads only the latest one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = message();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.run(200);
        return message;
    }

    @Test
    public void packagesSwitchTheGuideGridAndTheLinksGalleryPages() {
        Activity main = home();
        assertEquals("Alcalá histórica", text(row(main, 0), R.id.titleLabel));
        assertEquals("Universidad de Alcalá", text(row(main, 1), R.id.titleLabel));
        assertEquals("La Catedral Magistral", text(row(main, 3), R.id.titleLabel));

        // Tapping the second package shows its one guide, above the same links.
        RecyclerView packages = list(main, R.id.guidePackageList);
        // The second package has one guide, so the grid drops to four items: that guide and the
        // same three links.
        packages.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppHarness.runUntil(() -> list(main, R.id.guideList).getAdapter().getItemCount() == 4, 3000));
        AppHarness.run(300);
        assertEquals("Ruta cervantina", text(row(main, 0), R.id.titleLabel));

        // Scrolling the strip back to rest on the first package selects it again.
        packages.smoothScrollBy(-packages.getWidth(), 0);
        assertTrue(AppHarness.runUntil(() -> list(main, R.id.guideList).getAdapter().getItemCount() == 5, 3000));

        // The links gallery has one indicator per link; tapping one pages the gallery there.
        JGGalleryView gallery = (JGGalleryView) main.findViewById(R.id.linksGallery);
        ViewGroup indicator = (ViewGroup) main.findViewById(R.id.imageIndicator);
        // Three links give three gallery pages and three indicators.
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals(3, indicator.getChildCount());
        // The 1000 ms lets the gallery finish paging before the indicator states are read.
        indicator.getChildAt(2).performClick();
        AppHarness.run(1000);
        assertTrue(indicator.getChildAt(2).isSelected());
        assertTrue(!indicator.getChildAt(0).isSelected());
        // Its page links to the second package: a tap shows that package's guide.
        assertEquals("Alcalá Premium", text(shownPage(gallery), R.id.titleLabel));
        shownPage(gallery).performClick();
        assertTrue(AppHarness.runUntil(() -> list(main, R.id.guideList).getAdapter().getItemCount() == 4, 3000));
        AppHarness.run(300);
        assertEquals("Ruta cervantina", text(row(main, 0), R.id.titleLabel));

        // Links naming no package open their action: the card of guide 1 through the pending page,
        // then guide 1 itself; the grid keeps its guide.
        assertEquals("La Catedral Magistral", text(row(main, 2), R.id.titleLabel));
        // Row 2 is the first link below the second package's single guide.
        row(main, 2).performClick();
        assertTrue(AppHarness.runUntil(() -> MainScreenJobsTest.shows(main, "GuidePendingFragment"), 3000));
        // Waits up to 60 s of harness time for the pending page to hand over to the card.
        assertTrue(AppHarness.runUntil(() -> MainScreenJobsTest.shows(main, "CardFragment"), 60000));
        main.onBackPressed();
        AppHarness.run(1000);
        // After back, the second package is still shown with its four items.
        assertEquals(4, list(main, R.id.guideList).getAdapter().getItemCount());
        indicator.getChildAt(0).performClick();
        AppHarness.run(1000);
        assertEquals("Alcalá histórica", text(shownPage(gallery), R.id.titleLabel));
        shownPage(gallery).performClick();
        assertTrue(AppHarness.runUntil(() -> main.getFragmentManager().findFragmentByTag("GuideFragment") != null, 3000));
    }

    /**
     * The page at rest is the one whose left edge plus translation sits at 0. While the gallery is
     * paging, no page may match and null comes back.
     */
    private static View shownPage(JGGalleryView gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View page = gallery.getChildAt(i);
            if (page.getLeft() + page.getTranslationX() == 0) return page;
        }
        return null;
    }

    @Test
    public void downloadButtonsQueueTheGuidesThenTheViewButtonOpensOne() {
        Activity main = home();
        // Tapping guides that are not installed starts their downloads. The second waits behind
        // the first, as its "En cola: 1" text shows.
        row(main, 0).performClick();
        row(main, 1).performClick();
        assertTrue(AppHarness.runUntil(() -> text(row(main, 1), R.id.titleProgress).equals("En cola: 1"), 5000));
        assertTrue(AppHarness.runUntil(() -> text(row(main, 0), R.id.titleProgress).startsWith("Descargando…"), 20000));
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.progressBar).getVisibility());
        // Both downloads must reach state 4 within 60 s. After 500 ms more, the row's progress
        // view is gone.
        assertTrue(AppHarness.runUntil(() -> state(1) == 4 && state(2) == 4, 60000));
        AppHarness.run(500);
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.progressView).getVisibility());

        // The guide page (its map is the map screen's job) is pushed.
        row(main, 0).performClick();
        assertTrue(AppHarness.runUntil(() -> main.getFragmentManager().findFragmentByTag("GuideFragment") != null, 2000));
    }

    @Test
    public void offlineQueueShowsItsTextAndCancelAsksFirst() {
        Activity main = home();
        Context ctx = AppHarness.context();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast puts the app offline before any
        // download is tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.run(200);

        // Without network the first guide waits as the running one, the second behind it.
        row(main, 0).performClick();
        assertTrue(AppHarness.runUntil(() -> state(1) == 7, 5000));
        row(main, 1).performClick();
        assertTrue(AppHarness.runUntil(() -> state(2) == 6, 5000));
        AppHarness.run(200);
        assertEquals("Sin conexión", text(row(main, 0), R.id.titleProgress));
        assertEquals("Sin conexión", text(row(main, 1), R.id.titleProgress));

        swipeLeft(row(main, 1));
        // The left swipe uncovers the row's back view and its delete button, which cancels a
        // queued guide.
        View cancel = row(main, 1).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals("¿Cancelar la descarga de Casco histórico - Universidad de Alcalá?", confirm());
        assertTrue(AppHarness.runUntil(() -> state(2) == 3, 5000));
        AppHarness.run(200);
        assertEquals("Se ha cancelado la descarga.", message());
        // Cancelling the queued guide leaves the first one waiting, still in state 7.
        assertEquals(7, state(1));
    }

    @Test
    public void installedGuideSwipesToDeleteAfterConfirmation() {
        // The guide is installed before home is entered, so the grid starts with guide 2 in state
        // 4.
        AppHarness.installGuide(2);
        Activity main = home();
        assertTrue(AppHarness.runUntil(() -> state(2) == 4, 3000));
        // A quick flick shorter than half the back view opens the row too.
        swipeLeft(row(main, 1), 4, 10, 10);
        // The flick above moves 4 × 10 px, 40 px in 40 ms, lifted at 50 ms, and it still uncovers
        // the delete button.
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.btnDelete).getVisibility());
        swipeLeft(row(main, 1));
        row(main, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals("¿Borrar la guía Casco histórico - Universidad de Alcalá del dispositivo?", confirm());
        assertTrue(AppHarness.runUntil(() -> state(2) == 3, 10000));
        AppHarness.run(200);
        assertEquals("La guía se ha borrado.", message());
    }

    @Test
    public void paidGuideOnlyTellsItIsPending() {
        Activity main = home();
        list(main, R.id.guidePackageList).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppHarness.runUntil(() -> list(main, R.id.guideList).getAdapter().getItemCount() == 4, 3000));
        AppHarness.run(300);
        // Guide 3, the second package's guide, is pending with state 2. A tap only shows a toast
        // and leaves that state unchanged.
        assertEquals(2, state(3));
        row(main, 0).performClick();
        AppHarness.run(200);
        assertEquals("La guía Ruta cervantina aún no está disponible.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, state(3));
    }
}
