package com.meldetec.rutando.jg.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.rutando.jg.data.route.RouteDataManager;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.user.SubscriptionList;
import com.meldetec.rutando.jg.user.UserRepository;
import com.meldetec.rutando.visita_alcala.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A route's state from its catalog status, the user's subscriptions and its download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteStateTest {
    private RouteDataManager data;

    @Before
    public void setUp() throws Exception {
        Context ctx = TestApp.init();
        TestApp.catalog(TestApp.dataFile(ctx, "datosProyectos.db"), 1);
        TestApp.installed(TestApp.dataFile(ctx, "datosAplicacion.db"));
        data = new RouteDataManager();
        data.update(true);
    }

    private int state(int id) {
        return data.findRouteById(id).getState();
    }

    @Test
    public void subscriptionsPutUninstalledRoutesInProgress() {
        Route.applySchedule(new SubscriptionList("<s><i area='1'/></s>", false));
        assertEquals(3, state(13));
        assertEquals(1, state(12));
        assertEquals(4, state(10));

        Route.applySchedule(new SubscriptionList("<s><i/></s>", false));
        assertEquals(3, state(12));

        // Without subscriptions, the package covering area 1 leaves route 13 purchasable.
        Route.applySchedule(null);
        assertEquals(2, state(13));
        assertEquals(1, state(12));
    }

    @Test
    public void expiredSubscriptionsChangeNothing() {
        double past = System.currentTimeMillis() / 1000.0 - 60;
        Route.applySchedule(new SubscriptionList("<s><i hasta='" + past + "'/></s>", false));
        assertEquals(1, state(12));
        assertEquals(0, state(13));
    }

    @Test
    public void downloadDrivesTheStateUntilInstalled() {
        Route route = data.findRouteById(12);
        UserRepository users = new UserRepository();
        users.loadUser(DatabaseManager.getInstance().getDatabase(0), 0);
        GuideDownload download = GuideDownload.create(route, users.getUser(), -1);
        assertEquals(6, route.getState());
        download.setResultCode(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, route.getState());
        download.setResultCode(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, route.getState());
        route.refreshStatus();
        assertEquals(4, route.getState());
    }
}
