/*
 * Exercises Route's state logic with in-memory one-row cursors instead of catalogue queries. Each
 * test creates routes by id through getOrCreateFromCursor, then changes one input and checks the
 * resulting state code, access level and listener events. The input is either the installed Guias
 * row, the subscription schedule or an attached GuideDownload. Each test uses its own ids, 101 to
 * 104. setUp reinitialises the fixture and turns singleGuide off first.
 */
package com.meldetec.rutando.jg.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.user.SubscriptionList;
import com.meldetec.rutando.visita_alcala.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The guide state machine: stored status, installed version, subscriptions and an attached download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteStateTest {

    @Before
    public void setUp() throws Exception {
        GuideFixture.setUp();
        // singleGuide changes the access level of guides with a pending update, so each test
        // starts with it off.
        AppSettings.singleGuide = false;
    }

    /** A one-row reader of alternating column names and values. */
    static CursorReader row(Object... kv) {
        // Arguments are read as name, value pairs, and an odd trailing name is ignored because the
        // division rounds down. For example, row("status", 4, "dataVersion", 3) builds columns
        // status and dataVersion with the values 4 and 3.
        String[] names = new String[kv.length / 2];
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) kv[2 * i];
            values[i] = kv[2 * i + 1];
        }
        MatrixCursor c = new MatrixCursor(names);
        c.addRow(values);
        CursorReader r = new CursorReader(c, null);
        // The reader is left positioned on its only row, so callers read values without moving it
        // first.
        r.moveToNext();
        return r;
    }

    @Test
    public void installedVersionDecidesUpdateStateAndAccess() {
        // The catalogue status 4 becomes the state. With no installed Guias row, the test expects
        // access level 2 for this id and 0 for an id never created.
        Route r = Route.getOrCreateFromCursor(101, row("status", 4, "dataVersion", 3));
        assertEquals(4, r.getState());
        assertEquals(2, Route.getAccessLevel(101));
        assertEquals(0, Route.getAccessLevel(9999));

        // The installed guide is version 2 while the catalogue offers 3: an update is pending.
        TestApp.sql(GuideFixture.appDb(), "INSERT INTO Guias (id_guia, dataVersion, base, openType) VALUES (101, 2, 'g.db', -1)");
        // reloadAll rereads the installed rows and updates the Route object already held. r moves
        // from 4 to 5 because installed version 2 is below catalogue version 3.
        Route.reloadAll();
        assertEquals(5, r.getState());
        assertTrue(r.hasNewVersion());
        assertEquals(1, Route.getAccessLevel(101));
        // Only a single-guide app opens a guide whose update is pending.
        AppSettings.singleGuide = true;
        // With singleGuide on, the same pending update gives access level 2 instead of 1.
        assertEquals(2, Route.getAccessLevel(101));
        AppSettings.singleGuide = false;
    }

    @Test
    public void subscriptionsApplyOnlyToGuidesWithVisibleExtraData() {
        // The two routes differ only in extraDataType, 0 versus 2, so only the first is affected
        // by the schedule.
        Route shown = Route.getOrCreateFromCursor(102, row("status", 1, "extraData", 1, "extraDataType", 0));
        Route hidden = Route.getOrCreateFromCursor(103, row("status", 1, "extraData", 1, "extraDataType", 2));
        // A list with one unlocked entry moves shown to state 3 and leaves hidden at 1.
        Route.applySchedule(new SubscriptionList("<subs><s/></subs>", true));
        assertEquals(3, shown.getState());
        assertEquals(1, hidden.getState());
        // A locked global subscription takes the schedule away again.
        Route.applySchedule(new SubscriptionList("<subs><s locked=\"1\"/></subs>", true));
        // After the locked schedule is applied, shown falls back to its stored state 1.
        assertEquals(1, shown.getState());
    }

    @Test
    public void downloadDrivesStateAndListenerEvents() {
        final List<String> events = new ArrayList<>();
        Route r = Route.getOrCreateFromCursor(104, row("status", 1));
        // Each callback is logged as text, so the assertions can search the list and print it on
        // failure.
        r.addListener(new ListenerAdapter() {
            @Override
            public void onStateChanged(Route route, int newState, int oldState) {
                events.add("state " + newState);
            }

            @Override
            public void onQueuePosition(Route route, GuideDownload download, int position) {
                events.add("queue " + position);
            }

            @Override
            public void onDownloadStatus(Route route, GuideDownload download, int status) {
                events.add("status " + status);
            }
        });
        // idItem 104 matches the route's id, toVersion 1 is the target version, and the download
        // has no data yet.
        GuideDownload d = new GuideDownload(row("idItem", 104, "codDownload", "c", "toVersion", 1));
        r.setActiveRoute(d);
        assertEquals(7, r.getState()); // data not downloaded yet: phase 3
        // Idling delivers the events posted by attaching. Clearing afterwards leaves only the
        // events caused by the later status changes.
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();

        // After status 2 and result code 6, the test expects state 9 and events for queue position
        // 2, download status 6 and state 9, all delivered once the looper idles.
        d.setStatus(2);
        d.setResultCode(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, r.getState());
        assertTrue(events.toString(), events.contains("queue 2"));
        assertTrue(events.toString(), events.contains("status 6"));
        assertTrue(events.toString(), events.contains("state 9"));

        // A cancelled download is detached after its listeners have seen it.
        d.setResultCode(-1);
        // Result code -1 is delivered to listeners as "status -1" before the download is detached,
        // and the route returns to its stored state 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, r.getState());
        assertTrue(events.toString(), events.contains("status -1"));
    }
}
