package com.meldetec.rutando;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as a phone does it: Activity.onBackPressed first pops the activity's fragment back stack and only
 * finishes the activity when there is nothing to pop. Robolectric's own shadow always finishes. Tests that
 * go back through fragment pages name it in @Config(shadows = PhoneBackShadow.class).
 */
@Implements(Activity.class)
public class PhoneBackShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = realActivity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
