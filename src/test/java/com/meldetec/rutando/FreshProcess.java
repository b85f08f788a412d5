package com.meldetec.rutando;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.project.ProjectManager;

import android.os.Environment;
import android.view.VelocityTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Every test starts in a new process, as on a phone: before Robolectric creates the manifest's
 * MainApp, the process-wide singletons that are only built when missing (those of MainApp.onCreate,
 * and SensorHub, built by the first screen that needs it) are dropped, so the test builds them again
 * on its own application and data folder. Robolectric keeps statics between the tests of one JVM.
 * Its external storage is mounted, as on a phone. Registered in META-INF/services.
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        clear(DatabaseManager.class, "instance");
        clear(JGTextManager.class, "instance");
        clear(BitmapManager.class, "instance");
        clear(LogManager.class, "instance");
        forgetScreens(ProjectManager.getInstance());
        clear(ProjectManager.class, "instance");
        clear(AppSettings.class, "preferences");
        clear(SensorHub.class, "instance");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        emptyPool(VelocityTracker.class, "sPool");
    }

    /**
     * Pooled objects outlive the test that recycled them; a velocity tracker keeps the event times of
     * that test, which lie ahead of the clock that each test starts again.
     */
    private static void emptyPool(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object pool = f.get(null);
            Method acquire = pool.getClass().getMethod("acquire");
            while (acquire.invoke(pool) != null) {
                // Dropped, so the next obtain makes a new one.
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screens of the test before died with its process, but its threads may still finish work
     * and post their news to them: run now, such a post would find this test's managers half built.
     */
    private static void forgetScreens(ProjectManager manager) {
        if (manager == null)
            return;
        try {
            Field f = ProjectManager.class.getDeclaredField("listeners");
            f.setAccessible(true);
            synchronized (manager) {
                ((List<?>) f.get(manager)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
