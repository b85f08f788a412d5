/*
 * Base fragment that ties itself to a host activity, which must implement MainScreen, and forwards
 * navigation, URL opening, item selection and the loading flag to it. The host is stored when the
 * fragment attaches and cleared when it detaches. Every forwarding method checks for a missing
 * host, so calls made while detached do nothing, and openUrl returns false. Whether the fragment
 * is hidden is saved with the instance state and restored in onCreate by hiding the fragment
 * again. The loading flag follows the transition: it is set to the enter value once the animation
 * ends, or at once when there is no animation.
 */
package com.meldetec.rutando.help.JGView_00;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.Global.UrlIds;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.MainScreen;

import java.lang.reflect.Field;

public abstract class BaseViewFragment extends Fragment {

    /**
     * Reflective handle to the base Fragment's child fragment manager field, looked up once for
     * the class; it stays null if the lookup fails, and onDetach then skips clearing it.
     */
    private static final Field childFragmentManagerField;
    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("VAlcala","Error getting mChildFragmentManager field", e);
        }
        childFragmentManagerField = f;
    }

    /**
     * Host activity seen as MainScreen; it is set by attachCallback and nulled in onDetach.
     */
    protected MainScreen activityCallback;
    /**
     * Mirrors the framework hidden state and is saved under "hiddenFragment", so a recreated
     * fragment can hide itself again.
     */
    protected boolean hidden;
    private UrlIds navigationParams;

    protected void notifyCallback(int newId) {
        if (activityCallback != null) {
            activityCallback.selectItem(newId);
        }
    }

    /**
     * Throws ClassCastException, naming this fragment's class, when the context does not implement
     * MainScreen. Running it again from the second onAttach overload only reassigns the same
     * value.
     */
    public void attachCallback(Context context) {
        activityCallback = context instanceof MainScreen ? (MainScreen)context : null;
        if (activityCallback == null) {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName());
        }
    }

    protected abstract String getNavigationKey();

    public void onBundleReceived(Bundle bundle, String schemaName) {
    }

    /**
     * Page type 255 treats the context string as a URL and hands it to openUrl. Any other type
     * saves a record that takes its ids and title from navItem, so navItem must be non-null in
     * that branch.
     */
    protected void dispatchNavigation(String context, int pageType, JGMainActivity.NavigationItem navItem, String title, String label) {
        if (activityCallback != null) {
            if (pageType == 255) {
                openUrl(new JGUrl(context));
            } else {
                activityCallback.saveRecord(context, pageType, navItem.getGuideId(), navItem.getPackageId(), navItem.getProgramId(), navItem.getTitle(), title, label);
            }
        }
    }

    protected void setActivityFlag(boolean loading) {
        if (activityCallback != null) {
            activityCallback.setLoading(loading);
        }
    }

    /**
     * The event is logged before the host is checked; when detached, the method returns false
     * without building the navigation params.
     */
    public boolean openUrl(JGUrl path) {
        LogManager.logEvent(79, path.getRawUrl());
        return activityCallback != null && activityCallback.openUrl(path, getNavigationParams());
    }

    protected void onAnimationCanceled() {
        Log.e("VAlcala", "animation Canceled" + getClass().getSimpleName());
    }

    protected JGMainActivity.NavigationItem getNavigationItem() {
        return activityCallback != null ? activityCallback.findNavigationItem(getNavigationKey()) : null;
    }

    public Bundle getSavedState() {
        return null;
    }

    public boolean isKeepAlive() {
        return false;
    }

    /**
     * Built lazily. The navigation item is looked up once, when the object is created, and reused
     * until onCreate clears navigationParams.
     */
    UrlIds getNavigationParams() {
        if (navigationParams == null) {
            navigationParams = new UrlIds() {
                private JGMainActivity.NavigationItem navigationItem = getNavigationItem();

                @Override
                public int getProgramId() { return navigationItem.getProgramId(); }

                @Override
                public int getPackageId() { return navigationItem.getPackageId(); }

                @Override
                public int getGuideId() { return navigationItem.getGuideId(); }

            };
        }
        return navigationParams;
    }

    @Override
    public Context getContext() {
        // Fragment.getContext exists only from API 23, so older devices get the hosting activity
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.getContext();
        } else {
            return getActivity();
        }
    }


    //region FRAGMENT LIFECYCLE
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachCallback(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallback(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidden = false;
        navigationParams = null;
        // A fragment saved while hidden commits a hide transaction on itself, so it comes back
        // hidden after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)) {
            hidden = true;
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource; the loading flag is then set straight away
        // and the default animator is returned. If inflation yields null, the method falls through
        // to the default without setting the flag.
        if (nextAnim != 0) {
            Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (anim != null) {
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flag takes the enter value when the animation ends: true after an
                        // entrance, false after an exit.
                        setActivityFlag(enter);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onAnimationCanceled();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                return anim;
            }
        } else {
            setActivityFlag(enter);
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityCallback = null;
        // Drops the base Fragment's reference to its child manager once the fragment is detached;
        // a failure is only logged.
        if (childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("VAlcala", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Keeps the field in step with the framework so that onSaveInstanceState writes the
        // current value.
        this.hidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hiddenFragment", hidden);
    }



    //endregion

}
