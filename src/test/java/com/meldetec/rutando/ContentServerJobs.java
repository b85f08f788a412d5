package com.meldetec.rutando;

import com.meldetec.stub.server.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job tests whose class shares one content server stand-in, serving on its port from the first test
 * to the last.
 */
public abstract class ContentServerJobs {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void giveMediaALength() {
        // Cards play their audio; the host's media player gets a five-second length for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }
}
