package com.meldetec.rutando;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * ViewAnimator (ViewSwitcher, ImageSwitcher) runs its own framework code, as on a phone: Robolectric's
 * shadow keeps the displayed child apart from the field ViewSwitcher.getNextView reads, so the "next" view
 * never changes. Tests name it in @Config(shadows = PhoneSwitcherShadow.class).
 */
@Implements(ViewAnimator.class)
public class PhoneSwitcherShadow extends ShadowViewGroup {
}
