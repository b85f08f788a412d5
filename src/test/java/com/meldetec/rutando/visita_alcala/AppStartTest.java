package com.meldetec.rutando.visita_alcala;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.meldetec.rutando.AppHarness;
import com.meldetec.stub.server.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the content server stand-in, then the app as a phone starts it (MainApp from the
 * manifest, then its launcher); the main looper runs and the screen is saved as a PNG whose path is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStartTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(18765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsTheIntroScreen() throws Exception {
        Activity intro = AppHarness.launch();
        AppHarness.run(Long.getLong("start.runMs", 3000));
        View content = intro.findViewById(android.R.id.content);
        assertNotNull(content);
        assertTrue(content.getWidth() > 0 && content.getHeight() > 0);
        File png = AppHarness.screenshot(intro, new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("Screen saved to " + png);
    }
}
