/*
 * Binds a `Route` to a list row that shows its title, thumbnail, content counts, purchase or
 * download status and download progress. The front view can be swiped left to reveal a back view
 * with a delete button. `swipeTouchListener` tracks the gesture, and `animateOpen` or `setOpen`
 * move the front and delete button together through `slideAnimator`. All status display comes from
 * `downloadListener`: `bind` registers it on the route and replays the current state. While the
 * state is queued or downloading, `observeDownloads` also subscribes `downloadObserver` to
 * `ProjectManager`, whose flag changes replay the state again. `bind` calls `reset` whenever the
 * route changes, so the listeners, the thumbnail level and the connection observer are always
 * released from the old route before the new one is attached.
 */
package com.meldetec.rutando.visita_alcala.holder;

import android.animation.ValueAnimator;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.Global.BaseViewHolder;
import com.meldetec.rutando.jg.retain.NoOpRetainListener;
import com.meldetec.rutando.jg.map.PoiLoadListener;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.MapEventAdapter;
import com.meldetec.rutando.jg.project.MapEventListener;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.guide.HolderListener;
import com.meldetec.rutando.visita_alcala.R;

import java.util.Locale;

/**
 * A view holder for the guide items
 */
public class GuideItemViewHolder extends BaseViewHolder {

    // the id for swipe detection
    private int pointerId;
    // swipe position
    private float downY;
    /**
     * Raw screen coordinates of the ACTION_DOWN; every later move is measured from them.
     */
    private float downX;
    /**
     * Obtained on the first move of a swipe and recycled on ACTION_UP. It stays null while no
     * swipe is being tracked.
     */
    private VelocityTracker velocityTracker;
    // swipe thresholds
    private final float touchSlop;
    /**
     * Always negative because the constructor negates a dimension; it shifts the delete button
     * that many pixels left of the front view's right edge.
     */
    private final float backOffset;
    // flag pressed, swiping or dragging
    private boolean pressed, swiping, dragging;
    // interaction enabled
    private boolean frontEnabled;
    /**
     * True while the back view is meant to be revealed. It decides the drag range in slideTo() and
     * makes the row unclickable in refreshClickable().
     */
    private boolean open;
    /**
     * Whether the delete button may follow the back view's visibility; it is recomputed on each
     * state and download status.
     */
    private boolean deleteVisible;
    /**
     * Clickable flag from the last state, true for states below 6. The row is only really
     * clickable when this is true and the row is closed.
     */
    private boolean clickable;
    // highlighted lines
    private TextView titleView;
    private ImageView thumbView;
    // front
    private View selectedView;
    private ImageView statusImage;
    // progress
    private View progressView;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView progressText;
    /**
     * Set once the SeekBar max has been applied for the current download. Clearing it makes the
     * next progress update set the max again.
     */
    private boolean progressSet;
    // the download information
    private ImageView poiIcon, panoIcon, audioIcon;
    private TextView poiCount, panoCount, audioCount;
    // the disabled view
    private View disabledView;
    // the back and button
    private View frontView, backView;
    private ImageButton deleteButton;
    // the selection interface
    private HolderListener selectionListener;
    // listener to the update
    private PoiLoadListener downloadListener;
    // the item
    private Route guideItem;
    // the thumb listener
    private NoOpRetainListener thumbListener;
    // the connection to device
    private boolean offline;
    /**
     * Last connection flag seen from ProjectManager. It is only meaningful while `offline` is
     * true, that is, while the observer is registered.
     */
    private boolean available;
    // the translate animator
    private ValueAnimator slideAnimator;
    /**
     * Full slide distance in pixels; the front view's x stays between -backViewWidth and 0.
     */
    private final float backViewWidth;
    /**
     * Taken from route.hasNewVersion(); it picks the updating rather than downloading text keys.
     */
    private boolean updating;
    /**
     * Format with one integer placeholder for the percentage. It is null for statuses that show
     * fixed text, and then no percentage is written.
     */
    private String progressFormat;
    // the items to show
    private ImageView swipeIcon;
    /**
     * Action codes passed to HolderListener.onItemClicked(); -1 is the value set before a state
     * assigns one.
     */
    private int downloadStatusAction, frontAction;
    // the observe for connected flag
    private final MapEventListener downloadObserver = new MapEventAdapter() {
        // The flag changes the offline display, so the whole state is replayed through
        // onStateChanged() to rebuild texts and visibilities.
        @Override
        public void onFlagChanged(ProjectManager project, boolean value) {
            // refresh the flag
            available = value;
            // refresh the related
            if (guideItem != null) {
                downloadListener.onStateChanged(guideItem, guideItem.getState(), 0);
            }
        }
    };
    // the swipe listener
    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {

        // Clamps the finger offset into the slide range. With backViewWidth 100 and the row
        // closed, an offset of -40 gives -40, -150 gives -100 and +30 gives 0. With the row open,
        // +30 gives -70. The delete button is moved by the same amount so it stays attached to the
        // front view's right edge.
        void slideTo(float offset) {
            float target;
            if (open) {
                // moving right
                target = Math.max(Math.min(offset - backViewWidth, 0), -backViewWidth);
            } else {
                // moving left
                target = Math.min(Math.max(offset, -backViewWidth), 0);
            }
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + target + backOffset);
            frontView.setX(target);
        }


        // Updates the pressed, swiping and dragging flags and the row position for one event.
        // onTouch() then adds the event to the velocity tracker, so UP uses velocity that does not
        // include the UP event itself.
        void handleTouch(View view, MotionEvent rawEvent) {
            MotionEvent event = rawEvent;
            switch (event.getAction()) {
                // Any running slide animation is stopped so the new gesture starts from where the
                // front view is now.
                case MotionEvent.ACTION_DOWN: {
                    // stop if it's running
                    cancelAnimation();
                    // Reset and start tracking the velocity
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    // pressed starts true and is narrowed to a swipe or nothing on the first move
                    // past touchSlop.
                    swiping = false;
                    dragging = false;
                    pressed = true;
                    downX = event.getRawX();
                    downY = event.getRawY();

                    break;
                }

                case MotionEvent.ACTION_UP: {

                    if (swiping) {
                        // Units of 1000 give the velocity in pixels per second, which is added
                        // directly to the pixel distance.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity(pointerId);
                        // The sign is flipped for a closed row, so a larger value always means a
                        // stronger swipe toward the other state. Closed, with dx -60 and vx -20,
                        // offset is 80. With backViewWidth 100 that passes 50, finalState is true,
                        // differs from open, and the row opens. Open, a right swipe past half
                        // closes it.
                        float offset = open ? event.getRawX() - downX + velocityX : -(event.getRawX() - downX + velocityX);
                        boolean finalState = offset > (backViewWidth * 0.5f);
                        recycleVelocityTracker();
                        animateOpen(finalState != open);
                    }
                    if (dragging) {
                        setBackVisibility(open ? View.VISIBLE : View.INVISIBLE);
                        dragging = false;
                        // Lets the parent list intercept touches again once the drag ends.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // finish
                    pressed = false;
                    swiping = false;

                    break;
                }
                // Once pressed is false the decision is fixed for the rest of the gesture. With
                // touchSlop 10, dx 12 makes a swipe. dx 4 with dy 15 clears pressed without
                // swiping, so the gesture is left as a vertical scroll.
                case MotionEvent.ACTION_MOVE: {
                    // if we are selecting/swiping
                    if (pressed) {
                        swiping = Math.abs(downX - event.getRawX()) > touchSlop;
                        pressed = !swiping && Math.abs(downY - event.getRawY()) < touchSlop;
                    }
                    if (swiping) {
                        // The first swipe move unselects the item, shows the back view and stops
                        // the parent from stealing the gesture. dragging keeps this from repeating
                        // on later moves.
                        if (!dragging) {
                            if (selectionListener != null) {
                                selectionListener.onItemUnselected(GuideItemViewHolder.this);
                            }
                            setBackVisibility(View.VISIBLE);
                            dragging = true;
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.applyVisibility(selectedView, View.INVISIBLE);
                        }
                        // A tracker is obtained on the first move of a swipe; onTouch adds this
                        // event to it after handling.
                        if (velocityTracker == null) {
                            startTracking();
                        }
                        // Follows the finger directly; the snap to a final state happens on UP.
                        slideTo(event.getRawX() - downX);
                    }
                    break;
                }

                // The tracker is cleared and a swiped row settles back to its current state.
                case MotionEvent.ACTION_CANCEL: {
                    // The tracker is only cleared here, not recycled, so it stays non-null until
                    // the next UP recycles it or startTracking() replaces it.
                    if (null != velocityTracker) {
                        velocityTracker.clear();
                    }
                    if (swiping) {
                        animateOpen(open);
                    }
                    if (dragging) {
                        setBackVisibility(open ? View.VISIBLE : View.INVISIBLE);
                        dragging = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    pressed = false;
                    swiping = false;
                    break;
                }
            }
        }

        // Always consumes the event but still passes it to the view's own onTouchEvent, so taps
        // still reach clickListener and the pressed state.
        @Override
        public boolean onTouch(View view, MotionEvent rawEvent) {
            // delegates in handle, the recycle always
            handleTouch(view, rawEvent);
            if (velocityTracker != null) {
                velocityTracker.addMovement(rawEvent);
            }
            view.onTouchEvent(rawEvent);
            return true;
        }
    };
    // click listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param view The view that was clicked.
         */
        @Override
        public void onClick(View view) {
            if (selectionListener != null) {
                // The same listener serves both views: the row itself reports frontAction and the
                // delete button reports downloadStatusAction.
                selectionListener.onItemClicked(GuideItemViewHolder.this, itemView.equals(view) ? frontAction : downloadStatusAction);
            }
        }
    };
    // listener to the item download
    {
        // Created in an instance initializer, which runs before the constructor body, so the field
        // is set before any view lookup. The callbacks can fire before views exist, which is why
        // most writes go through ViewUtils helpers.
        downloadListener = new PoiLoadListener() {
            // Keeps the delete button hidden unless deleteVisible is true, and otherwise matches
            // it to the back view so it never shows on a closed row.
            private void updateDeleteButton() {
                if (backView != null) {
                    ViewUtils.applyVisibility(deleteButton, deleteVisible ? backView.getVisibility() : View.INVISIBLE);
                }
            }

            // Status codes 3, 4 and 5 pick a percentage format and show the spinner. Code 6 shows
            // fixed finishing text and hides the bar and delete button. These four then fall
            // through to the shared refresh below. Codes 0 to 2, -1 and any other value return
            // early. When isUnavailable() is true, only -1 has an effect.
            @Override
            public void onDownloadStatus(Route guide, GuideDownload download, int statusCode) {
                // if unavailable do not update the text
                if (!isUnavailable(download)) {
                    // nullify the format
                    progressFormat = null;
                    // set as if the delete was visible
                    deleteVisible = true;
                    // set status from code (with some logic)
                    switch (statusCode) {
                        case 4:
                            ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                            progressFormat = JGTextManager.getInstance().getString(updating ?
                                    "download_status_updating_extra" : "download_status_downloading_extra");
                            break;

                        case 5:
                            ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                            progressFormat = JGTextManager.getInstance().getString(updating ?
                                    "download_status_updating_map" : "download_status_downloading_map");
                            break;

                        // deleteVisible false here also hides the progress bar in the shared step
                        // after the switch. progressFormat stays null, so the trailing progress
                        // call updates only the bar.
                        case 6:
                            // prepare to delete again
                            deleteVisible = false;
                            ViewUtils.applyText(progressText, JGTextManager.getInstance().getString(updating ?
                                    "finishing_status_updating_map" : "finishing_status_downloading_map"));
                            // remove the set flag
                            progressSet = false;
                            break;

                        case 3:
                            ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                            progressFormat = JGTextManager.getInstance().getString(updating ?
                                    "download_status_updating" : "download_status_downloading");
                            break;

                        // These codes never reach the shared refresh, so the delete button and
                        // progress text keep whatever they had.
                        case 0:
                        case 1:
                        case 2:
                            // still preparing: show the loading only
                            setFrontTouchEnabled(true);
                            ViewUtils.applyVisibility(progressBar, View.GONE);
                            ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                            ViewUtils.applyText(progressText, JGTextManager.getInstance().getString("download_status_preparing"));
                            return;

                        case -1:
                            // errors would skip the rest of the method
                            resetProgress();
                            progressSet = false;
                            return;

                        // Unknown codes only force the next progress update to set the bar max
                        // again.
                        default:
                            // remove the set flag
                            progressSet = false;
                            return;
                    }
                    // set the visibility
                    ViewUtils.applyVisibility(progressBar, deleteVisible ? View.VISIBLE : View.GONE);
                    // refresh the delete
                    updateDeleteButton();
                    // enable the swipe on the front
                    setFrontTouchEnabled(true);
                    // refresh the progress
                    onDownloadProgress(guide, download, download.getDownloadedBytes(), download.getTotalSize());
                } else if (statusCode == -1) {
                    // errors would skip the rest of the method
                    resetProgress();
                }
            }

            // Hides the bar and delete button and slides the row closed, because there is no
            // download left to delete.
            private void resetProgress() {
                // make sure to refresh the UI and the open state
                ViewUtils.applyVisibility(progressBar, View.GONE);
                closeIfOpen();
                deleteVisible = false;
            }

            // A positive position fills the queue format; zero or a negative position shows the
            // preparing text.
            @Override
            public void onQueuePosition(Route route, GuideDownload guide, int position) {
                if (!isUnavailable(guide)) {
                    TextView text;
                    String format;
                    if (position > 0) {
                        text = progressText;
                        format = String.format(Locale.ENGLISH, JGTextManager.getInstance().getString("download_status_queue"), position);
                    } else {
                        // preparing...
                        text = progressText;
                        format = JGTextManager.getInstance().getString("download_status_preparing");
                    }
                    ViewUtils.applyText(text, format);
                }
            }

            // The percentage is progress*100/max rounded, so 512 of 2048 shows 25. The bar takes
            // max only on the first update after progressSet was cleared and is skipped whenever
            // max is 0 or less.
            @Override
            public void onDownloadProgress(Route route, GuideDownload guide, int progress, int max) {
                // refresh the progress with the format
                if (progressFormat != null) {
                    int finished = Math.round((progress * 100f) / (float) max);
                    ViewUtils.applyText(progressText, String.format(Locale.ENGLISH, progressFormat, finished));
                }
                // set the seekBar info
                if (progressBar != null && max > 0) {
                    if (!progressSet) {
                        progressBar.setMax(max);
                        progressSet = true;
                    }
                    progressBar.setProgress(progress);
                }
            }

            // Rebuilds the whole row from a state value. It first resets actions, delete and front
            // touch, then the switch sets the image and actions for each state. States below 3
            // show the disabled overlay. States 6 and 7 start connection observing and show the
            // progress view, and state 9 also shows it. Only state 7 shows the bar. States below 6
            // make the row clickable.
            @Override
            public void onStateChanged(Route route, int newState, int error) {
                // the active download and the updating flag
                GuideDownload guide = route.getActiveRoute();
                // Defaults that the switch overrides. States with no case keep front touch on,
                // delete hidden and both actions at -1.
                frontEnabled = true;
                deleteVisible = false;
                updating = route.hasNewVersion();
                boolean itemNeedsChecking = false;
                // set the image by default
                ViewUtils.applyVisibility(statusImage, View.VISIBLE);
                ViewUtils.applyVisibility(loadingView, View.GONE);
                frontAction = -1;
                downloadStatusAction = -1;
                // depending on the state...
                switch (newState) {
                    // State 0 is the only one that turns swiping off.
                    case 0:
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_btn_comprar_guia);
                        frontEnabled = false;
                        frontAction = 0;
                        break;
                    case 2:
                        frontAction = 1;
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_btn_comprar_guia);
                        break;

                    case 3:
                        frontAction = 2;
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_btn_descargar_guia);
                        break;

                    case 9:
                        // animate the bar
                        ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                        // change to the preparing...
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_base_1_progreso);
                        break;

                    case 8: {
                        // stop the animation
                        closeIfOpen();
                        // Show a gif as a process
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_base_1_progreso);
                        ViewUtils.applyVisibility(loadingView, View.VISIBLE);
                        break;
                    }

                    case 6:
                        // queued: show the position
                        downloadStatusAction = 11;
                        deleteVisible = true;
                        // The queue position passed here is the active download's getStatus()
                        // value.
                        onQueuePosition(guideItem, guide, guide.getStatus());
                        itemNeedsChecking = true;
                        break;

                    // Progress itself arrives through onDownloadStatus(), which is replayed after
                    // the switch.
                    case 7:
                        downloadStatusAction = 11;
                        itemNeedsChecking = true;
                        break;

                    // States 4 and 5 show the delete button only when the route reports itself
                    // removable.
                    case 5:
                        downloadStatusAction = 10;
                        frontAction = 2;
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_btn_actualizar_guia);
                        deleteVisible = route.isRemovable();
                        break;

                    case 4:
                        // show the [ VER ]
                        downloadStatusAction = 10;
                        frontAction = 3;
                        ViewUtils.applyImageResource(statusImage, R.drawable.p2_btn_ver_guia);
                        deleteVisible = route.isRemovable();
                        // stop any open state
                        closeIfOpen();
                        break;

                }
                // Set disabled visible
                ViewUtils.applyVisibility(disabledView, newState < 3 ? View.VISIBLE : View.GONE);
                // activate observers if needed
                observeDownloads(itemNeedsChecking);
                // show the progress view while downloading or waiting
                ViewUtils.applyVisibility(progressView, itemNeedsChecking || newState == 9 ? View.VISIBLE : View.GONE);
                // show the progress bar while downloading
                ViewUtils.applyVisibility(progressBar, newState == 7 ? View.VISIBLE : View.GONE);
                // Set front enabled
                setFrontTouchEnabled(frontEnabled);
                // if is not loaded or finished, trigger refresh events
                if (itemNeedsChecking) {
                    // State 7 with an active download replays its result code so the bar and text
                    // show at once. Otherwise isUnavailable() is called only for its offline
                    // message. Both cases then switch to the progress image.
                    if (guide != null && newState == 7) {
                        onDownloadStatus(route, guide, guide.getResultCode());
                    } else {
                        isUnavailable(guide);
                    }
                    ViewUtils.applyImageResource(statusImage, R.drawable.p2_base_1_progreso);
                }
                // set the delete visibility
                updateDeleteButton();
                // refresh the clickable state
                clickable = newState < 6;
                // Must follow the clickable assignment, and it also refreshes the selected overlay
                // for the new state.
                refreshClickable();
            }
        };
    }

    /**
     * setupAnimator() runs first because later steps, and any touch, may cancel or start
     * slideAnimator.
     */
    public GuideItemViewHolder(View view) {
        super(view);
        // init the animator
        setupAnimator();
        // set the click listener and the swipe separation
        view.setOnClickListener(clickListener);
        // Horizontal or vertical movement must exceed this many pixels before a touch counts as a
        // swipe or a scroll.
        touchSlop = view.getContext().getResources().getDimension(R.dimen.view_padding_5);
        backOffset = -view.getContext().getResources().getDimension(R.dimen.view_padding_2);
        velocityTracker = null;
        // front touch disabled by default
        frontEnabled = false;
        // closed
        open = false;
        // Starts true, so the first setBackVisibility() call lets the delete button follow the
        // back view; both are INVISIBLE at that point.
        deleteVisible = true;
        clickable = false;
        // selection listener null
        selectionListener = null;
        // the progress
        progressSet = false;
        // the title
        titleView = (TextView) view.findViewById(R.id.titleLabel);
        thumbView = (ImageView) view.findViewById(R.id.thumbImage);
        // touch listener view
        frontView = view.findViewById(R.id.frontView);
        backView = view.findViewById(R.id.backView);
        disabledView = view.findViewById(R.id.disabledView);
        selectedView = view.findViewById(R.id.selectedView);
        // the delete assets
        deleteButton = (ImageButton) view.findViewById(R.id.btnDelete);
        // the guide generic status
        statusImage = (ImageView) view.findViewById(R.id.statusImage);
        // progress
        progressView = view.findViewById(R.id.progressView);
        progressBar = (SeekBar) view.findViewById(R.id.progressBar);
        loadingView = (ProgressBar) view.findViewById(R.id.loadingView);
        progressText = (TextView) view.findViewById(R.id.titleProgress);
        poiIcon = (ImageView) view.findViewById(R.id.icnPOI);
        panoIcon = (ImageView) view.findViewById(R.id.icnPano);
        audioIcon = (ImageView) view.findViewById(R.id.icnAudio);
        poiCount = (TextView) view.findViewById(R.id.poiCount);
        panoCount = (TextView) view.findViewById(R.id.panoCount);
        audioCount = (TextView) view.findViewById(R.id.audioCount);
        swipeIcon = (ImageView) view.findViewById(R.id.icnSwipe);
        // calc the backViewWidth
        backViewWidth = view.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);
        // -1 to all actions for init
        frontAction = -1;
        downloadStatusAction = -1;
        // initial visibility back view
        setBackVisibility(View.INVISIBLE);
        // initially disable the progress (ignore any touch)
        if (progressBar != null) {
            // The SeekBar is display only; consuming every touch stops the user from dragging it.
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume always
                    return true;
                }
            });
        }
        // set listener to the delete button
        if (deleteButton != null) {
            // Sharing clickListener makes a delete tap report downloadStatusAction instead of
            // frontAction.
            deleteButton.setOnClickListener(clickListener);
        }
        // the thumbnail may be missing in the layout
        if (thumbView != null) {
            // initialize the listener
            thumbListener = new NoOpRetainListener() {
                // The retained content is not used; the drawable is read from the currently bound
                // route, so a late callback after reset() does nothing.
                @Override
                public void onRetain(Object content, int level) {
                    // just set the icon
                    if (guideItem != null) {
                        thumbView.setImageDrawable(guideItem.getPreviewDrawable());
                    }
                }
            };
        }
    }

    /**
     * Recycling returns the tracker to the system pool; nulling it makes the next swipe obtain a
     * fresh one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void cancelAnimation() {
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
    }

    /**
     * Each animation frame moves the front view and keeps the delete button aligned to its right
     * edge plus backOffset, the same placement slideTo() uses.
     */
    private void setupAnimator() {
        slideAnimator = new ValueAnimator();
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float dstX = (Float) animation.getAnimatedValue();
                frontView.setX(dstX);
                ViewUtils.setViewX(deleteButton, frontView.getWidth() + dstX + backOffset);
            }
        });
    }

    /**
     * Level 2 is the same level that reset() unloads, so every bind has a matching release.
     */
    private void registerThumbListener() {
        // retain the thumbnail level
        guideItem.retainLevel(2, thumbListener);
    }

    /**
     * When the row is open, clicks are off and the selected overlay is left untouched. When
     * closed, the overlay is shown only if the row is clickable.
     */
    private void refreshClickable() {
        itemView.setClickable(clickable && !open);
        if (!open) {
            ViewUtils.applyVisibility(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    private void closeIfOpen() {
        if (open) {
            animateOpen(false);
        }
    }

    /**
     * The swipe hint shows only when swiping is enabled and the back view is not visible.
     */
    private void refreshSwipeIcon() {
        ViewUtils.applyVisibility(swipeIcon, frontEnabled && backView.getVisibility() != View.VISIBLE ?
                View.VISIBLE : View.GONE);
    }

    /**
     * With a count of 3 the icon is enabled and the text reads "3". With 0 or a negative count the
     * icon is disabled and the text is GONE.
     */
    private void bindCount(ImageView icon, TextView text, int count) {
        // the image if count > 0
        ViewUtils.applyEnabled(icon, count > 0);
        // the text if count > 0
        ViewUtils.applyVisibility(text, count <= 0 ? View.GONE : View.VISIBLE);
        if (count > 0) {
            ViewUtils.applyText(text, String.valueOf(count));
        }
    }

    /**
     * Only the state and clickability change unless animate is true. With animate true, doOpen
     * chooses a 100 ms slide from the current x over a jump to -backViewWidth or 0. The selection
     * listener is not notified here.
     */
    private void setOpen(boolean opened, boolean doOpen, boolean animate) {
        open = opened;

        refreshClickable();
        if (animate) {
            if (doOpen) {
                cancelAnimation();
                slideAnimator.setFloatValues(frontView.getX(), open ? -backViewWidth : 0f);
                slideAnimator.setDuration(100).start();
            } else if (open) {
                frontView.setX(-backViewWidth);
            } else {
                frontView.setX(0f);
            }
        }
    }

    /**
     * Writes the offline message and hides both progress views when the connection is being
     * observed and reported down. Otherwise it changes nothing on screen and reports only whether
     * there is no active download.
     */
    private boolean isUnavailable(GuideDownload guide) {
        if (offline && !available) {
            ViewUtils.applyText(progressText, JGTextManager.getInstance().getString("download_offline"));
            ViewUtils.applyVisibility(progressBar, View.GONE);
            ViewUtils.applyVisibility(loadingView, View.GONE);
            return true;
        }
        return guide == null;
    }

    /**
     * The listener is added before the state replay so that later changes also reach the row.
     */
    private void bindItem(Route item) {
        // reset the progress set
        progressSet = false;
        // sign the download listener
        guideItem.addListener(downloadListener);
        // Set the current status
        downloadListener.onStateChanged(guideItem, guideItem.getState(), 0);
        // text
        ViewUtils.applyText(titleView, item.getText());
        registerThumbListener();
    }

    /**
     * Sets the state without moving anything, then slides from the current x to the new target and
     * tells the selection listener. Swipe release and closeIfOpen() both use this path.
     */
    private void animateOpen(boolean doOpen) {
        setOpen(doOpen, false, false);
        // configure and run the animator
        slideAnimator.setFloatValues(frontView.getX(), open ? -backViewWidth : 0f);
        slideAnimator.setDuration(100).start();
        if (selectionListener != null) {
            selectionListener.onItemSelectedChanged(this, open);
        }
    }

    private void bindCounts(Route item) {
        bindCount(poiIcon, poiCount, item.getPoisCount());
        bindCount(audioIcon, audioCount, item.getAudioCount());
        bindCount(panoIcon, panoCount, item.getPanoCount());
    }

    /**
     * Registers or unregisters only when the value changes, so the observer is never added twice.
     * On registration, available is seeded from the current connection state.
     */
    private void observeDownloads(boolean doObserve) {
        // if the value differs...
        if (doObserve != offline) {
            offline = doObserve;
            if (offline) {
                // observe connection
                ProjectManager.getInstance().addListener(downloadObserver);
                available = ProjectManager.getInstance().isConnected();
            } else {
                ProjectManager.getInstance().removeListener(downloadObserver);
            }

        }
    }

    /**
     * The delete button is placed only when showing. Front width 300, x -100 and backOffset -8 put
     * it at 192.
     */
    private void setBackVisibility(int visibility) {
        ViewUtils.applyVisibility(backView, visibility);
        ViewUtils.applyVisibility(deleteButton, deleteVisible ? visibility : View.INVISIBLE);
        refreshSwipeIcon();

        if (visibility == View.VISIBLE) {
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + frontView.getX() + backOffset);
        }
    }

    /**
     * Swiping is turned off by removing the touch listener, which also stops the row from seeing
     * gestures through it.
     */
    private void setFrontTouchEnabled(boolean enabled) {
        frontEnabled = enabled;
        itemView.setOnTouchListener(frontEnabled ? swipeTouchListener : null);
        refreshSwipeIcon();
    }

    /**
     * A tracker left from an earlier gesture is recycled before a new one is obtained.
     */
    private void startTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Rebinding the same route is a no-op. A different route, or null, first releases the old one.
     * Null leaves the row unbound with its last texts.
     */
    public void bind(Route item) {
        // if the new item is not the same, set up the listener and refresh the UI
        if (item != this.guideItem) {
            reset();
            // store the guide
            guideItem = item;
            if (guideItem != null) {
                // show info
                bindItem(item);
                // bind the count and features
                bindCounts(item);
            }
        }
    }

    public void setSelectionListener(HolderListener listener) {
        this.selectionListener = listener;
    }

    /**
     * The animated flag is passed as doOpen to setOpen() and animate is always true, so false
     * jumps the row to place instead of sliding.
     */
    public void setOpenAnimated(boolean doOpen, boolean animated) {
        setOpen(doOpen, animated, true);
    }

    /**
     * Undoes what bindItem() set up: the download listener, the level 2 thumbnail retain and the
     * connection observer. The open state and the displayed views are left as they are.
     */
    @Override
    public void reset() {
        if (guideItem != null) {
            // unregister from listener
            guideItem.removeListener(downloadListener);
            // stop loading the thumbnail
            guideItem.unloadLevel(2, thumbListener);
            // stop observing the connection
            observeDownloads(false);
            // invalidate guide
            guideItem = null;
        }

    }

}
