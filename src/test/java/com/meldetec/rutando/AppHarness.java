package com.meldetec.rutando;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.visita_alcala.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as a phone starts it: Robolectric creates the manifest's Application, the launcher activity is
 * resolved from the manifest's MAIN/LAUNCHER intent, and activities the app starts are started from the
 * intents it sends. The main looper runs on a clock that advances with real time, so background work
 * (database, server requests) can complete.
 */
public final class AppHarness {

    private AppHarness() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity launch() {
        Context ctx = context();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        ResolveInfo info = ctx.getPackageManager().resolveActivity(main, 0);
        main.setClassName(ctx, info.activityInfo.name);
        return start(main);
    }

    /** Starts the activity an intent names, through its whole start-up (create, start, resume, layout). */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            run(100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the next activity the app asked for, or returns null when it asked for none. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /**
     * Starts the app from its launcher and enters the main screen as a person does: waits for the intro's
     * entry controls, taps Enter and starts the activity the intro asked for.
     */
    public static Activity enterMain() {
        Activity intro = launch();
        View enter = intro.findViewById(R.id.viewEnter);
        if (!runUntil(() -> enter.getVisibility() == View.VISIBLE, 20000)) {
            throw new AssertionError("the intro shows no Enter");
        }
        intro.findViewById(R.id.btnEnterApp).performClick();
        return startNext();
    }

    /**
     * Opens a web link to the app (ACTION_VIEW on the launcher, as a browser hands it over) and returns the
     * main screen the intro opens for it.
     */
    public static Activity openLink(String url) {
        Context ctx = context();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(ctx, ctx.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        Activity intro = start(view);
        if (!runUntil(() -> shadowOf(intro).peekNextStartedActivity() != null, 20000)) {
            throw new AssertionError("the intro opened nothing for " + url);
        }
        return startNext();
    }

    /** Lets the main looper and the background threads run for about ms milliseconds. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs until the condition holds or maxMs has passed, on the looper's clock and on the wall clock
     * both (a busy machine runs the background threads slower than the looper); returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        for (long t = 0; (t < maxMs || System.currentTimeMillis() < end) && !condition.getAsBoolean(); t += 50) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Downloads and installs a guide of the content server through the app's own download queue (what the
     * download button of its row does), and waits until it is installed (route state 4).
     */
    public static void installGuide(int guideId) {
        ProjectManager manager = ProjectManager.getInstance();
        if (!runUntil(() -> manager.getProjectData().getRouteCount() > 0, 60000)) {
            throw new AssertionError("catalog not loaded");
        }
        Route route = manager.getProjectData().findRouteById(guideId);
        try {
            // The queue takes a guide once the server has given the app its user.
            if (!runUntil(() -> route.getState() == 4 || manager.enqueueDownload(route), 60000)
                    || !runUntil(() -> route.getState() == 4, 120000)) {
                throw new AssertionError("guide " + guideId + " not installed, state " + route.getState());
            }
        } finally {
            route.release();
        }
    }

    /** Draws the activity's window into a PNG file (real pixels in Robolectric's NATIVE graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
