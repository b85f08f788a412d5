/*
 * Checks redeeming a code through a web link. Before each test a local ContentServer is started
 * and given the code REGALO2024 for id 3. The app is then launched with an ACTION_VIEW intent
 * whose path is the app's pathToken followed by show and the code. The test polls until the latest
 * toast matches the expected server message. A known code must leave route 3 in state 3; an
 * unknown one must bring the invalid-package message with empty text.
 */
package com.meldetec.rutando.jg.user;

import static com.meldetec.rutando.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.stub.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A redeem code opened as a .../show/CODE web link: the intro hands it to the server and toasts the answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RedeemCodeTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // The 3 is the same id the test later passes to findRouteById.
        server.addRedeemCode("REGALO2024", 3);
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the port for the next test, even when a test fails.
        server.stop();
    }

    private static void openLink(String code) {
        Context ctx = AppHarness.context();
        // Takes the app's own launch intent and turns it into a view of the link, so the launcher
        // activity receives it the way a tapped link would.
        Intent link = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://rutando.example/" + ctx.getString(R.string.pathToken) + "/show/" + code));
        AppHarness.start(link);
    }

    private static boolean toasted(int message, String text) {
        // Fills the message text into the resource's placeholder and compares the result with the
        // latest toast; an empty text simply removes the placeholder.
        String shown = AppHarness.context().getString(message).replace("$[message]", text);
        return shown.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showLinkRedeemsAKnownCodeAndRefusesAnUnknownOne() {
        openLink("REGALO2024");
        // Polls for up to 20 s; "Ruta cervantina" is the text the server answers with for this
        // code.
        assertTrue(runUntil(() -> toasted(R.string.package_redeemed_server_message, "Ruta cervantina"), 20000));
        // The code subscribed the user to the paid guide.
        Route paid = ProjectManager.getInstance().getProjectData().findRouteById(3);
        assertEquals(3, paid.getState());

        openLink("NOEXISTE");
        assertTrue(runUntil(() -> toasted(R.string.package_invalid_server_message_message, ""), 20000));
    }
}
