package com.meldetec.library.extensions.augmentedreality;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The AR view's limits: yaw (plain and across ±pi), pitch and zoom. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGARViewTest {
    private static final float PI = (float) Math.PI;

    private final JGARView view = new JGARView(RuntimeEnvironment.getApplication());

    @Test
    public void yawStaysWithinItsLimits() {
        // 0 to 180 degrees: pi is the upper limit, not -pi.
        view.setYawLimits(0, PI);
        view.setViewAngles(1.5f, 0);
        assertEquals(1.5f, view.getHorizontalOrientation(), 0);
        view.setViewAngles(-0.5f, 0);
        assertEquals(0, view.getHorizontalOrientation(), 0);
        // From 3 through pi to -3: outside, the nearer limit holds.
        view.setYawLimits(3, -3);
        view.setViewAngles(PI, 0);
        assertEquals(PI, view.getHorizontalOrientation(), 1e-6);
        view.setViewAngles(2, 0);
        assertEquals(3, view.getHorizontalOrientation(), 1e-6);
        view.setViewAngles(-2, 0);
        assertEquals(-3, view.getHorizontalOrientation(), 1e-6);
    }

    @Test
    public void pitchAndZoomStayWithinTheirLimits() {
        view.setPitchLimits(-2, 0.5f);
        view.setViewAngles(0, 1);
        assertEquals(0.5f, view.getVerticalOrientation(), 0);
        view.setViewAngles(0, -1.8f);
        assertEquals(-PI / 2 + 0.0001f, view.getVerticalOrientation(), 1e-6);
        // Zoom is the field of view over the width seen: fov 1 over widths 2 to 0.5.
        view.setFOV(1);
        view.setZoomLimitsFromFov(0.5f, 2);
        view.setZoom(5, false);
        assertEquals(2, view.getZoom(), 0);
        view.setZoom(0.1f, false);
        assertEquals(0.5f, view.getZoom(), 0);
    }
}
