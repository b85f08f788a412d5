/*
 * Runs a card's 360° panorama through the whole app on a landscape phone configuration. openPano
 * enters the main screen, installs guide 1, opens card c_universidad, adds a rotation-vector
 * sensor and taps the 360° button. Each test calls openPano first, since every helper uses the
 * main, ar and renderer fields it fills. No GL thread runs, so attach reaches the view's renderer
 * by reflection, sizes its surface and draws frames by hand. Touch helpers advance the harness
 * clock 20 ms before each event, and sensor feeds rotation-vector readings.
 */
package com.meldetec.rutando.jg.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.library.extensions.augmentedreality.ArRenderer;
import com.meldetec.library.extensions.augmentedreality.JGARView;
import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.rutando.AppHarness;
import com.meldetec.rutando.ContentServerJobs;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.MainScreen;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.widget.PanoItemView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The 360° panorama of a card, from the app's start: intro → Enter → main screen → guide 1 installed →
 * card c_universidad → its 360° button. The GL thread does not run here, so the tests draw the frames
 * of the view's renderer themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = PanoJobsTest.BackActivity.class)
public class PanoJobsTest extends ContentServerJobs {
    /** As on a phone, back pops the fragment back stack first (Robolectric's only finishes the activity). */
    @Implements(Activity.class)
    public static class BackActivity extends ShadowActivity {
        /**
         * Robolectric fills this with the activity the shadow stands for.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // popBackStackImmediate returns false on an empty back stack, and only then does back
            // finish the activity.
            if (!activity.getFragmentManager().popBackStackImmediate())
                super.onBackPressed();
        }
    }

    private static final float DEG = (float) (Math.PI / 180);
    private Activity main;
    private JGARView ar;
    private ArRenderer renderer;

    @Before
    public void freshSensorHub() throws Exception {
        // A new process has no SensorHub yet (it keeps the context of the first view that asked).
        field(SensorHub.class, "instance").set(null, null);
        // Every media source reports a 2000 ms duration with no preparation delay, so the players
        // used for POI audio can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Walks up the class chain until a class declares the field. A name that no class declares
     * ends in a NullPointerException once the chain runs out.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                return (T) field(c, name).get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private void openPano() throws Exception {
        main = AppHarness.enterMain();
        // Guide 1 is installed before its card is opened.
        AppHarness.installGuide(1);
        ((MainScreen) main).openUrl(new JGUrl("showCard://c_universidad?guide=1"), null);
        AppHarness.run(1000);
        // The phone has a rotation sensor.
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the 360° button is tapped, so it exists when the panorama
        // starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        main.findViewById(R.id.panoBtnView).performClick();
        AppHarness.run(1000);
        attach();
    }

    private void attach() throws Exception {
        ar = (JGARView) main.findViewById(R.id.arView);
        renderer = get(ar, "renderer");
        // Passes no GL object, along with the view's own size, as a real surface would.
        renderer.onSurfaceChanged(null, ar.getWidth(), ar.getHeight());
        frames(2);
    }

    /** Draws n frames of the GL view, 50 ms apart. */
    private void frames(int n) {
        // Each frame is followed by 50 ms of harness time, so animations and flings advance
        // between frames.
        for (int i = 0; i < n; i++) {
            renderer.onDrawFrame(null);
            AppHarness.run(50);
        }
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /**
     * Collects items in adapter order, not only the rows that are laid out.
     */
    private static ArrayList<ArItem> items(ListView list) {
        ArrayList<ArItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((ArItem) list.getAdapter().getItem(i));
        return items;
    }

    private ArItem item(String poiId) {
        for (ArItem item : items((ListView) view(R.id.listView)))
            if (((Poi) item.getData()).getId().equals(poiId))
                return item;
        throw new AssertionError(poiId);
    }

    /**
     * Searches depth-first for a shown TextView with exactly this text. isShown also requires
     * every ancestor to be visible.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }

    /** One finger (x, y) or two (x1, y1, x2, y2); the clock runs 20 ms before each event. */
    private void touch(long down, int action, float... xy) {
        AppHarness.run(20);
        // Coordinates come in x, y pairs, one pair per pointer, and pointer ids run 0, 1 in pair
        // order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events of a gesture share its down time. Each event's time is the clock after its 20
        // ms step.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        ar.dispatchTouchEvent(e);
        // The event is recycled once it has been dispatched.
        e.recycle();
    }

    /** A finger moved from (x0, y0) to (x1, y1) in steps of 20 ms, lifted at once (a fling) or after a pause. */
    private void swipe(float x0, float x1, float y0, float y1, int steps, boolean pause) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x0, y0);
        // Moves in linear steps: with 20 steps, each move covers one twentieth of the path, 20 ms
        // apart.
        for (int i = 1; i <= steps; i++)
            touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        // Ten moves on the spot hold the finger still for 200 ms, so the lift has no speed and no
        // fling follows.
        if (pause)
            for (int i = 0; i < 10; i++)
                touch(down, MotionEvent.ACTION_MOVE, x1, y1);
        touch(down, MotionEvent.ACTION_UP, x1, y1);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
        // Gives the tap 400 ms to be handled before the next step.
        AppHarness.run(400);
    }

    /** Two fingers around the center, their distance going from span0 to span1. */
    private void pinch(float span0, float span1) {
        float cx = ar.getWidth() / 2f, cy = ar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, cx - span0 / 2, cy);
        // The second finger comes down as pointer index 1, with both fingers listed.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span0 / 2, cy, cx + span0 / 2, cy);
        for (int i = 1; i <= 10; i++) {
            // Uses ten equal steps: from 400 to 150 dp, each step shrinks the span by 25 dp.
            float span = span0 + (span1 - span0) * i / 10;
            touch(down, MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy);
        }
        // The second finger lifts first, then the first finger alone.
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - span1 / 2, cy, cx + span1 / 2, cy);
        touch(down, MotionEvent.ACTION_UP, cx - span1 / 2, cy);
    }

    /** A rotation-vector reading of a phone held upright, its back camera facing the azimuth. */
    private void sensor(float azimuth) {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The quaternion, in x, y, z, w order, is a 90° turn about x that stands the phone
        // upright, followed by a turn of minus the azimuth about z. At azimuth 0 it is (s, 0, 0,
        // s), with s = sin 45°.
        double half = -azimuth / 2, s = Math.sin(Math.PI / 4);
        float[] q = {(float) (Math.cos(half) * s), (float) (Math.sin(half) * s), (float) (Math.sin(half) * s), (float) (Math.cos(half) * s)};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(q).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private float dp(float v) {
        // Converts dp to pixels: for example, 20 dp is 40 px at density 2.
        return v * main.getResources().getDisplayMetrics().density;
    }

    private PanoFragment fragment() {
        return (PanoFragment) main.getFragmentManager().findFragmentByTag("PanoFragment");
    }

    /** Turns the view to the item and taps its label, which stands just above the view's center. */
    private void tapLabel(ArItem item) {
        // One frame is drawn after the turn, so the labels are placed before the tap.
        ar.moveToItem(item, false);
        frames(1);
        tap(ar.getWidth() / 2f, ar.getHeight() / 2f - dp(20));
        frames(2);
    }

    @Test
    public void showsThePanoramasOfTheCard() throws Exception {
        openPano();
        // The first panorama is ready once the loading frame is gone.
        assertTrue(AppHarness.runUntil(() -> view(R.id.loadingFrame).getVisibility() == View.GONE, 2000));
        File[] patio = get(renderer, "files");
        // Expects six face files, each present on disk.
        assertEquals(6, patio.length);
        for (File face : patio)
            assertTrue(face.isFile());
        // The first panorama opens at fov 75°, zoom 1 and yaw 0 as panorama 1 of 2, so previous is
        // disabled.
        assertEquals(75 * DEG, renderer.getFov(), 1e-5);
        assertEquals(1, ar.getZoom(), 0);
        assertEquals(0, ar.getHorizontalOrientation(), 0);
        assertEquals("1 / 2", ((TextView) view(R.id.progressText)).getText().toString());
        assertFalse(view(R.id.btnPrevious).isEnabled());

        view(R.id.btnNext).performClick();
        AppHarness.run(100);
        // Moving to the next panorama shows the loading frame again until its frames are drawn.
        assertEquals(View.VISIBLE, view(R.id.loadingFrame).getVisibility());
        frames(2);
        assertTrue(AppHarness.runUntil(() -> view(R.id.loadingFrame).getVisibility() == View.GONE, 2000));
        File[] claustro = get(renderer, "files");
        assertTrue(claustro[0].isFile());
        assertNotEquals(patio[0], claustro[0]);
        assertEquals("2 / 2", ((TextView) view(R.id.progressText)).getText().toString());
        assertFalse(view(R.id.btnNext).isEnabled());
        // The second panorama opens at its own fov of 60°, yaw of 90° and pitch of 10°.
        assertEquals(60 * DEG, renderer.getFov(), 1e-5);
        assertEquals(90 * DEG, ar.getHorizontalOrientation(), 1e-5);
        assertEquals(10 * DEG, ar.getVerticalOrientation(), 1e-5);
        // Type 1 shows every POI but the listed one; p_cervantes is beyond the 150 m range.
        assertEquals(3, items((ListView) view(R.id.listView)).size());
        assertTrue(item("p_cervantes").isCulled());
        assertFalse(item("p_catedral").isCulled());
        // Limits: yaw 0..170, pitch -30..30, zoom from fov 60 / fovmax 90.
        float w = ar.getWidth(), h = ar.getHeight();
        for (int i = 0; i < 4; i++) {
            // Each swipe drags across the full width from right to left and 300 px down, pausing
            // so no fling follows. Four swipes push past both limits, which clamp yaw at 170° and
            // pitch at 30°.
            swipe(w - 10, 10, h / 2 - 150, h / 2 + 150, 20, true);
        }
        assertEquals(170 * DEG, ar.getHorizontalOrientation(), 1e-5);
        assertEquals(30 * DEG, ar.getVerticalOrientation(), 1e-5);
        pinch(dp(400), dp(150));
        pinch(dp(400), dp(150));
        // Pinching in twice clamps zoom at fov / fovmax = 60 / 90, about 0.667.
        assertEquals(60f / 90, ar.getZoom(), 1e-5);

        view(R.id.btnPrevious).performClick();
        frames(2);
        assertEquals("1 / 2", ((TextView) view(R.id.progressText)).getText().toString());
        assertEquals(patio[0], ((File[]) get(renderer, "files"))[0]);
        // The first panorama's list holds two items.
        assertEquals(2, items((ListView) view(R.id.listView)).size());
    }

    @Test
    public void looksAroundByTouchAndByTheSensor() throws Exception {
        openPano();
        float w = ar.getWidth(), h = ar.getHeight();
        // A slow drag to the left turns the view right; dragging down looks up.
        swipe(w / 2 + 100, w / 2 - 100, h / 2 - 50, h / 2 + 50, 20, true);
        float yaw = ar.getHorizontalOrientation();
        assertTrue(yaw > 0.3f);
        assertTrue(ar.getVerticalOrientation() > 0.1f);
        // A fling goes on turning while frames are drawn, and stops.
        swipe(w / 2 + 100, w / 2 - 200, h / 2, h / 2, 3, false);
        // The fling lifts after three quick moves, so the view keeps turning over the next frames.
        float lifted = ar.getHorizontalOrientation();
        frames(4);
        float moving = ar.getHorizontalOrientation();
        assertTrue(moving > lifted);
        frames(12);
        float stopped = ar.getHorizontalOrientation();
        frames(2);
        // After 12 more frames of 50 ms each, the turn has stopped exactly.
        assertEquals(stopped, ar.getHorizontalOrientation(), 0);
        // Spreading two fingers zooms in, up to fov 75 / fovmin 30.
        pinch(dp(200), dp(400));
        assertTrue(ar.getZoom() > 1.5f);
        pinch(dp(150), dp(600));
        // Zoom clamps at fov / fovmin = 75 / 30 = 2.5.
        assertEquals(2.5f, ar.getZoom(), 1e-5);
        // The turning phone turns the view (the first reading is skipped, the first jump absorbed).
        for (int a = 0; a <= 20; a += 2)
            sensor(a * DEG);
        float followed = ar.getHorizontalOrientation();
        assertTrue(followed > stopped);
        for (int a = 22; a <= 40; a += 2)
            sensor(a * DEG);
        // Readings 22 to 40 add 20° to the last reading at 20°, and the view follows them one to
        // one.
        assertEquals(followed + 20 * DEG, ar.getHorizontalOrientation(), 1e-3);
    }

    @Test
    public void tapsOnLabelsSelectAndOpenTheirCards() throws Exception {
        openPano();
        ArItem cathedral = item("p_catedral");
        View minicard = view(R.id.minicardView);
        tapLabel(cathedral);
        assertTrue(cathedral.isSelected());
        AppHarness.run(500);
        assertTrue(shows(minicard, "Catedral Magistral"));
        // Audio is on: the name of the POI is played.
        assertNotNull(get(fragment(), "mediaPlayer"));

        // A tap beside the labels clears the selection.
        tap(dp(30), ar.getHeight() / 2f);
        frames(2);
        AppHarness.run(500);
        assertFalse(cathedral.isSelected());
        assertFalse(minicard.isShown());
        // Clearing the selection also releases the audio player.
        assertNull(get(fragment(), "mediaPlayer"));

        // The first tap selects the label; the second tap, on the selected label, opens its card.
        tapLabel(cathedral);
        tapLabel(cathedral);
        AppHarness.run(1000);
        assertEquals("c_catedral", ((MainScreen) main).findNavigationItem("CardFragment").getDescription());
    }

    @Test
    public void listsThePoisAndSelectsOne() throws Exception {
        openPano();
        View panel = view(R.id.listViewFrame);
        assertFalse(panel.isShown());
        view(R.id.btnShowItemList).performClick();
        AppHarness.run(1000);
        assertTrue(panel.isShown());
        // Once shown, the panel sits at the bottom of its parent, within 1 px.
        assertEquals(((View) panel.getParent()).getHeight() - panel.getHeight(), panel.getY(), 1);
        ListView list = (ListView) view(R.id.listView);
        // The first panorama has two POIs, so the list has two rows.
        assertEquals(2, list.getChildCount());
        // Nearest first, with icon and distance.
        PanoItemView row = (PanoItemView) list.getChildAt(1);
        assertTrue(shows(list.getChildAt(0), "Plaza de Cervantes"));
        assertTrue(shows(row, "Catedral Magistral"));
        assertTrue(shows(row, "a 280 m"));
        assertNotNull(((ImageView) row.findViewById(R.id.imgIcon)).getDrawable());

        // Tapping a row selects its item, shows its minicard and hides the list.
        row.performClick();
        frames(2);
        AppHarness.run(1000);
        assertTrue(row.getItem().isSelected());
        assertTrue(shows(view(R.id.minicardView), "Catedral Magistral"));
        assertFalse(panel.isShown());

        view(R.id.btnShowItemList).performClick();
        AppHarness.run(1000);
        view(R.id.btnHideItemList).performClick();
        AppHarness.run(1000);
        assertFalse(panel.isShown());
    }

    @Test
    public void audioToggleAndStateComeBackFromACard() throws Exception {
        openPano();
        View audio = view(R.id.btnAudio);
        // The audio button starts selected, which means audio is on.
        assertTrue(audio.isSelected());
        tapLabel(item("p_catedral"));
        assertNotNull(get(fragment(), "mediaPlayer"));
        // Turning audio off releases the player at once.
        audio.performClick();
        assertFalse(audio.isSelected());
        assertNull(get(fragment(), "mediaPlayer"));

        view(R.id.btnNext).performClick();
        frames(2);
        pinch(dp(200), dp(300));
        ArItem cathedral = item("p_catedral");
        tapLabel(cathedral);
        // Audio stays off on the next panorama, so selecting a label plays nothing.
        assertNull(get(fragment(), "mediaPlayer"));
        float yaw = ar.getHorizontalOrientation(), pitch = ar.getVerticalOrientation(), zoom = ar.getZoom();
        // The second tap opens the card; back comes to the same view.
        tapLabel(cathedral);
        AppHarness.run(1000);
        assertEquals("c_catedral", ((MainScreen) main).findNavigationItem("CardFragment").getDescription());
        main.onBackPressed();
        AppHarness.run(1500);
        // After back, the view and renderer are looked up again and frames are drawn before the
        // restored state is read.
        attach();
        assertEquals("2 / 2", ((TextView) view(R.id.progressText)).getText().toString());
        assertEquals(yaw, ar.getHorizontalOrientation(), 1e-5);
        assertEquals(pitch, ar.getVerticalOrientation(), 1e-5);
        assertEquals(zoom, ar.getZoom(), 1e-5);
        assertTrue(item("p_catedral").isSelected());
        assertTrue(shows(view(R.id.minicardView), "Catedral Magistral"));
        // The minicard also shows the distance to the POI from this panorama.
        assertTrue(shows(view(R.id.minicardView), "Distancia: 116 m"));
        assertFalse(view(R.id.btnAudio).isSelected());
    }
}
