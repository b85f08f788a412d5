/*
 * Portrait-only, swipeable help carousel that shows one image per drawable name in the help_items
 * array, in an ImageSwitcher with a row of indicator buttons. showPage is the single entry point
 * for changing pages. Swipes wrap around, button taps jump directly, and both set the slide
 * direction first through animateTransition. Images are decoded on demand, with a retry after
 * memory recovery and a delayed last attempt held in pendingLoad, which is cancelled on page
 * changes and on destroy. LogManager is acquired while the activity is resumed and released when
 * it pauses.
 */
package com.meldetec.rutando.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.MiscUtils;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.visita_alcala.R;

@SuppressLint("Registered")
public class HelpActivity extends Activity implements ViewSwitcher.ViewFactory {
    /**
     * Cap on indicator width: 30 dp in pixels, rounded up, e.g. 60 at density 2. It is computed at
     * class load, so BitmapManager must be ready before this class is first used.
     */
    private static final int buttonSize = (int) Math.ceil(
            30f * BitmapManager.getInstance().getDensity());
    /**
     * Direction the switcher's animations are currently set for; animateTransition swaps
     * animations only when it changes.
     */
    protected boolean slideForward;
    protected ImageSwitcher imageSwitcher;
    private ImageButton[] indicatorButtons;
    private LinearLayout indicatorLayout;
    private GestureDetector gestureDetector;
    /**
     * Delayed retry posted on the switcher after repeated out-of-memory errors; null when none is
     * queued.
     */
    private Runnable pendingLoad;
    private int itemCount;
    /**
     * -1 until the first page is shown, so showPage knows there is no button to deselect.
     */
    private int currentIndex;
    /**
     * Resource ids resolved by name in onCreate, index-aligned with indicatorButtons; a name with
     * no matching drawable yields 0.
     */
    private int[] drawableIds;


    // =================================================================================================================
    // MARK: - Lifecycle
    // =================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();
        // Each entry names a drawable resource, and the array length fixes itemCount and the
        // number of indicator buttons.
        String[] drawables = this.getResources().getStringArray(R.array.help_items);
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        this.drawableIds = new int[drawables.length];
        this.pendingLoad = null;

        // Setup view
        this.setContentView(R.layout.activity_skhelp);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.indicatorLayout = (LinearLayout) this.findViewById(R.id.helpIndicator);
        this.itemCount = drawables.length;
        // With no items, indicatorButtons stays null, and showPage's range check rejects every
        // index before touching it.
        if (this.itemCount > 0) {
            this.indicatorButtons = new ImageButton[this.itemCount];
            for (int i = 0; i < drawables.length; i++) {
                this.drawableIds[i] = resources.getIdentifier(drawables[i], "drawable",
                        packageName);
                this.indicatorButtons[i] = this.createIndicatorButton(i);
                if (this.indicatorLayout != null) {
                    this.indicatorLayout.addView(this.indicatorButtons[i]);
                }
            }
        }

        // Buttons have no size until parent layout is created -> use listener to update them
        if (this.indicatorLayout != null) {
            ViewTreeObserver treeObserver = this.indicatorLayout.getViewTreeObserver();
            // The listener removes itself after the first pass in which the row has a nonzero
            // width.
            treeObserver.addOnGlobalLayoutListener(this.layoutListener);
        }

        // Display window
        this.currentIndex = -1;
        this.imageSwitcher = (ImageSwitcher) this.findViewById(R.id.imageSwitcher);
        if (this.imageSwitcher != null) {
            this.imageSwitcher.setFactory(this);
            // Starting from false makes the next call see a change and install the forward
            // animations.
            this.slideForward = false;
            this.animateTransition(true);
        }
        // Opens the page given by the intent extra, defaulting to 0. An out-of-range value leaves
        // the switcher empty with no button selected.
        this.showPage(this.getIntent().getIntExtra("com.meldetec.rutando.JGHelpActivity" +
                ".default", 0));

        // Setup gesture listener
        this.gestureDetector = new GestureDetector(this, new MiscUtils.SwipeListener() {
            @Override
            public void onSwipeRight() {
                // A right swipe goes back, wrapping from the first page to the last; with 5 items,
                // index 0 becomes 4.
                HelpActivity.this.animateTransition(false);
                HelpActivity.this.showPage(
                        (HelpActivity.this.currentIndex == 0 ? HelpActivity.this.itemCount :
                                HelpActivity.this.currentIndex) - 1);
                LogManager.logEvent(63, String.valueOf(HelpActivity.this.currentIndex));
            }

            @Override
            public void onSwipeLeft() {
                // A left swipe advances and wraps from the last page to 0 through the modulo; with
                // 5 items, index 4 becomes 0.
                HelpActivity.this.animateTransition(true);
                HelpActivity.this.showPage((HelpActivity.this.currentIndex + 1) %
                        HelpActivity.this.itemCount);
                LogManager.logEvent(63, String.valueOf(HelpActivity.this.currentIndex));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LogManager.getInstance() != null) {
            // Paired with release() in onPause, so acquire and release bracket the time this
            // activity is resumed.
            LogManager.getInstance().acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (LogManager.getInstance() != null) {
            LogManager.getInstance().release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Drops a queued retry so it cannot run after the activity is destroyed.
        if (this.pendingLoad != null && this.imageSwitcher != null) {
            this.imageSwitcher.removeCallbacks(this.pendingLoad);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Logs the back action before the default handling finishes the activity.
        LogManager.logEvent(6);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the portrait lock after any configuration change.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    // =================================================================================================================
    // MARK: - Listeners
    // =================================================================================================================
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Width is 0 until layout has measured the row, so earlier passes are ignored and the
            // listener stays registered.
            if (HelpActivity.this.indicatorLayout.getWidth() > 0) {
                // Shares the row among all buttons but never exceeds buttonSize; e.g. 300 px over
                // 5 items gives 60 before the cap.
                int width = HelpActivity.this.indicatorLayout.getWidth() / HelpActivity
                        .this.itemCount;
                if (width > buttonSize) {
                    width = buttonSize;
                }

                for (ImageButton button : HelpActivity.this.indicatorButtons) {
                    ViewGroup.LayoutParams current = button.getLayoutParams();

                    current.width = width;
                    button.setLayoutParams(current);
                }

                // Auto remove listener
                ViewUtils.removeLayoutListener(HelpActivity.this.indicatorLayout, this);
            }
        }
    };
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the page index set in createIndicatorButton.
            int index = (Integer) v.getTag();

            if (index != HelpActivity.this.currentIndex) {
                // Slides forward when the target comes after the current page; tapping the current
                // page does nothing.
                HelpActivity.this.animateTransition(index > HelpActivity.this.currentIndex);
                HelpActivity.this.showPage(index);

                LogManager.logEvent(64, String.valueOf(index));
            }
        }
    };


    // =================================================================================================================
    // MARK: - Private
    // =================================================================================================================
    private Drawable loadDrawable(int id, Resources resources) {
        // Decodes the full bitmap on every call, so it can throw OutOfMemoryError, which showPage
        // handles.
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources,
                id));
    }

    private ImageButton createIndicatorButton(int index) {
        // Width is buttonSize until the layout listener recomputes it, and the tag links the
        // button to its page for buttonClickListener.
        ImageButton button = new ImageButton(this.getApplicationContext());
        button.setImageResource(R.drawable.view_help_button);
        button.setTag(index);
        // A null background leaves only the indicator image visible.
        ViewUtils.setBackgroundCompat(button, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);
        button.setOnClickListener(this.buttonClickListener);
        return button;
    }

    /**
     * Ignores indices outside 0 to itemCount-1. Moves the selected indicator from the old page to
     * the new one, and cancels any queued retry for an earlier page before loading.
     */
    private void showPage(int index) {
        if (index >= this.itemCount || index < 0) {
            return;
        }

        // Update indicator
        if (this.currentIndex != -1) {
            ViewUtils.applySelected(this.indicatorButtons[this.currentIndex], false);
        }

        this.currentIndex = index;
        if (this.imageSwitcher != null) {
            // Cancel pending image
            if (this.pendingLoad != null) {
                this.imageSwitcher.removeCallbacks(this.pendingLoad);
                this.pendingLoad = null;
            }

            // On out-of-memory, objects are recycled through MemoryManager and the load is retried
            // once. If that also fails, the switcher is cleared and one last attempt is posted 250
            // ms later.
            try {
                this.imageSwitcher.setImageDrawable(
                        this.loadDrawable(this.drawableIds[index],
                                this.imageSwitcher.getResources()));
            } catch (OutOfMemoryError e) {
                // Try again after collecting
                MemoryManager.getInstance().recycleObjects();

                try {
                    this.imageSwitcher.setImageDrawable(
                            this.loadDrawable(this.drawableIds[index],
                                    this.imageSwitcher.getResources()));
                } catch (OutOfMemoryError e2) {
                    this.imageSwitcher.setImageDrawable(null);

                    // Try after a delay
                    this.pendingLoad = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HelpActivity.this.imageSwitcher.setImageDrawable(
                                        HelpActivity.this.loadDrawable(
                                                HelpActivity.this.drawableIds[index],
                                                HelpActivity.this.imageSwitcher
                                                        .getResources()));
                            } catch (OutOfMemoryError e3) {
                                Log.e("Help Activity", "unable to load Drawable: " +
                                        index);
                            }
                            // Set to null regardless
                            HelpActivity.this.pendingLoad = null;
                        }
                    };
                    this.imageSwitcher.postDelayed(this.pendingLoad, 250);
                }
            }
        }

        // Runs even when the image failed to load, so the indicator still shows the requested
        // page.
        ViewUtils.applySelected(this.indicatorButtons[this.currentIndex], true);
    }

    /**
     * Updates animations only when the direction changes. Forward brings the new image in from the
     * right and sends the old one out to the left; backward does the reverse.
     */
    protected void animateTransition(boolean forward) {
        if (this.slideForward != forward) {
            this.slideForward = forward;
            this.imageSwitcher.setInAnimation(this, forward ? R.anim.slide_in_right : R.anim
                    .slide_in_left);
            this.imageSwitcher.setOutAnimation(this, forward ? R.anim.slide_out_left : R.anim
                    .slide_out_right);
        }
    }


    // =================================================================================================================
    // MARK: - ViewFactory
    // =================================================================================================================
    @Override
    public View makeView() {
        // Each switcher child fills the switcher and scales its image to fit, centered.
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }


    // =================================================================================================================
    // MARK: - Actions
    // =================================================================================================================
    public void onPressBack(View sender) {
        // Routes through onBackPressed so this path is logged the same way as the system back key.
        this.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches consumed by the swipe detector stop here; all others get the default handling.
        return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
