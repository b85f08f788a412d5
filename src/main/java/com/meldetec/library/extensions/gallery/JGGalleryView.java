/*
 * Shows one adapter item at a time filling the view, and moves between items by horizontal drag,
 * by animation or on a timed slide show. Three Slot objects hold the previous, current and next
 * bound views. When a slide passes half an item, shiftSlots rotates them and rebinds only the slot
 * that fell out, while DataObserver rebinds all three from the first enabled item whenever the
 * data changes. slideOffset, in item widths, is the shared state: touch handling and the
 * ValueAnimator write it, and onLayout reads it to place the current view and the neighbour being
 * revealed. A main-thread Handler posts the auto-advance task, and views of each type are reused
 * through scrap stacks.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.meldetec.library.extensions.R;

import java.util.ArrayList;
import java.util.Stack;

public class JGGalleryView extends AdapterView<GalleryAdapter> {

  /**
   * REST means no gesture, CLICK follows a down event until the slop is crossed, and SCROLLING
   * follows a horizontal drag beyond touchSlop.
   */
  private static final int TOUCH_STATE_REST = 0;
  private static final int TOUCH_STATE_CLICK = 1;
  private static final int TOUCH_STATE_SCROLLING = 2;
  private static final int TOUCH_STATE_IGNORE = 3;

  /**
   * Given to every child added during layout; the real bounds come from itemWidth and itemHeight
   * in onLayout.
   */
  private static ViewGroup.LayoutParams defaultLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  /**
   * Posted by scheduleAutoAdvance, and the animation end posts it again. When there is no next
   * item slideToNext starts nothing, so no further advance is posted.
   */
  private final Runnable autoAdvanceTask = new Runnable() {
    @Override
    public void run() {
      slideToNext(900);
    }
  };
  /**
   * Drives slideOffset: a target of -1 means fully slid to the next item, 1 to the previous item,
   * and 0 back to rest.
   */
  private ValueAnimator slideAnimator;
  private GalleryAdapter adapter;
  /**
   * One stack of detached views per adapter view type, indexed by the value of getItemViewType.
   */
  private ArrayList<Stack<View>> scrapViews;
  private View.OnTouchListener userTouchListener;
  private DataObserver dataObserver;
  private GalleryListener galleryListener;
  /**
   * Slots trade roles in shiftSlots; a slot with position -1 is empty, which is how hasNext and
   * hasPrevious detect the ends.
   */
  private Slot previousSlot;
  private Slot currentSlot;
  private Slot nextSlot;
  /**
   * True between detachViews and reattachViews; while set, onAttachedToWindow does not resume the
   * show.
   */
  private boolean viewsReleased;
  private ScrollTouchListener scrollTouchListener;
  private boolean circular;
  /**
   * Fraction of an item width that a released swipe, plus its fling projection, must exceed to
   * change item; 0.1 by default.
   */
  private float changeThreshold;
  private boolean cancelSlideShowOnTouch;
  /**
   * Milliseconds between automatic advances; the XML attribute is given in seconds.
   */
  private long slideShowInterval;
  private boolean paused;
  private boolean autoStartSlideShow;
  private boolean slideShowActive;
  private Handler handler;
  private VelocityTracker velocityTracker;
  private boolean needsLayout;
  /**
   * Set when moveToPosition binds a non-adjacent target into nextSlot, so shiftSlots swaps current
   * and next and rebinds both neighbours instead of rotating.
   */
  private boolean slotSwapPending;
  /**
   * Displacement in item widths: negative while the next item slides in, positive for the previous
   * item, 0 at rest.
   */
  private float slideOffset;
  private float xVelocity;
  private float touchSlop;
  private float touchDownX;
  private float touchDownY;
  private int itemWidth;
  private int itemHeight;
  /**
   * Counts downs in the current gesture so only the first one is handled.
   */
  private int touchCount;
  private int touchState;
  /**
   * The view's own left edge, taken in onMeasure and subtracted from the layout left in onLayout.
   */
  private int parentLeft;

  public JGGalleryView(Context context) {
    super(context);
    init(context, null);
  }

  public JGGalleryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public JGGalleryView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * Stops the slide show and moves to the position, wrapped when circular, over 900 ms or at once;
   * a disabled or out-of-range target is ignored.
   */
  public void scrollToPosition(int position, boolean animate) {
    moveToPosition(position, 900, animate);
  }

  /**
   * Animates from the current offset to -1, and onAnimationEnd then shifts the slots forward. At
   * the last item this does nothing unless circular.
   */
  private void slideToNext(long duration) {
    if (hasNext()) {
      cancelAutoAdvance();
      cancelAnimation();
      slideAnimator.setFloatValues(slideOffset, -1);
      slideAnimator.setDuration(duration).start();
    }
  }

  public void slideToPrevious(long duration) {
    if (hasPrevious()) {
      cancelAnimation();
      cancelAutoAdvance();
      slideAnimator.setFloatValues(slideOffset, 1);
      slideAnimator.setDuration(duration).start();
    }
  }

  public boolean hasNext() {
    return nextSlot.position >= 0;
  }

  public boolean hasPrevious() {
    return previousSlot.position >= 0;
  }

  public boolean isSlideShowActive() {
    return slideShowActive;
  }

  /**
   * With no adapter or an empty one the show stays inactive, but the mode is still reported.
   */
  public void startSlideShow() {
    if (!slideShowActive) {
      slideShowActive = adapter != null && adapter.getCount() > 0;
      resumeSlideShow();
      notifyModeChanged();
    }
  }

  /**
   * Always pauses as well, so any pending advance is removed even when the show was already
   * inactive.
   */
  public void stopSlideShow() {
    if (slideShowActive) {
      slideShowActive = false;
      notifyModeChanged();
    }
    pauseSlideShow();
  }

  public void pauseSlideShow() {
    paused = true;
    cancelAutoAdvance();
  }

  /**
   * paused must be cleared first, because scheduleAutoAdvance posts only when the show is active
   * and not paused.
   */
  public void resumeSlideShow() {
    paused = false;
    scheduleAutoAdvance();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A show paused by detachViews waits for reattachViews.
    if (!viewsReleased) {
      resumeSlideShow();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Off the window the show stops advancing until the view is attached again.
    pauseSlideShow();
    super.onDetachedFromWindow();
  }

  /**
   * Returns -1 past either end unless circular. For example, with 5 items, -1 wraps to 4 and 5
   * wraps to 0. Without items it is always -1.
   */
  private int wrapPosition(int position) {
    if (position < 0) {
      return circular ? adapter.getCount() - 1 : -1;
    }
    else if (position >= adapter.getCount()) {
      return circular && adapter.getCount() > 0 ? 0 : -1;
    }
    return position;
  }

  private void notifyScroll(float relativeOffset) {
    if (galleryListener != null) {
      // The sign is flipped, so listeners see positive values while the next item comes in; for
      // example, a slideOffset of -0.3 is reported as 0.3.
      galleryListener.onScroll(-relativeOffset, previousSlot.item, currentSlot.item, nextSlot.item);
    }
  }

  /**
   * A target equal to the current position settles back to 0, and the previous neighbour slides
   * backward. Any other target goes through nextSlot. For example, at item 2 of 10 a jump to 7
   * binds 7 into nextSlot and slides forward, and shiftSlots then makes 7 current with 6 and 8
   * around it.
   */
  private void moveToPosition(int position, long duration, boolean animate) {
    if (position == -1) {
      return;
    }
    int target = findSelectable(position);
    if (target != -1) {
      cancelAnimation();
      stopSlideShow();
      if (target != currentSlot.position) {
        if (target == previousSlot.position) {
          if (animate) {
            slideToPrevious(duration);
          }
          else {
            shiftSlots(false);
          }
        }
        else {
          if (target != nextSlot.position) {
            // nextSlot will no longer hold the true neighbour, so both sides must be rebound after
            // the shift.
            slotSwapPending = true;
            bindSlot(nextSlot, target);
          }
          if (animate) {
            slideToNext(duration);
          }
          else {
            shiftSlots(true);
          }
        }
      }
      else {
        if (animate) {
          slideAnimator.setFloatValues(slideOffset, 0);
          slideAnimator.setDuration(duration).start();
        }
        else {
          slideOffset = 0;
          notifyScroll(slideOffset);
          requestLayout();
        }
      }
    }
  }

  /**
   * Defaults are set before XML is read, so each attribute overrides only what it names. The
   * animator is built even in the layout editor, where attributes are skipped.
   */
  private void init(Context context, AttributeSet attrs) {
    handler = new Handler(context.getMainLooper());
    needsLayout = false;
    touchCount = 0;
    userTouchListener = null;
    slideOffset = 0;
    itemWidth = 1;
    itemHeight = 1;
    scrapViews = null;
    previousSlot = new Slot();
    currentSlot = new Slot();
    nextSlot = new Slot();
    slotSwapPending = false;
    touchState = TOUCH_STATE_REST;
    slideShowActive = false;
    viewsReleased = false;
    circular = false;
    changeThreshold = 0.1f;
    cancelSlideShowOnTouch = true;
    slideShowInterval = 5000;
    autoStartSlideShow = true;

    // 10 dp in pixels; at density 2 a touch must travel 20 px before it counts as a drag.
    touchSlop = context.getResources().getDisplayMetrics().density * 10;
    initAnimator();
    if (isInEditMode()) {
      return;
    }
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.galleryAttr);
      int N = a.getIndexCount();
      int attr;
      for (int i = 0; i < N; i++) {
        attr = a.getIndex(i);
        if (attr == R.styleable.galleryAttr_circular) {
          circular = a.getBoolean(attr, circular);
        }
        else if (attr == R.styleable.galleryAttr_changeThreshold) {
          changeThreshold = a.getFloat(attr, changeThreshold);
        }
        else if (attr == R.styleable.galleryAttr_cancelSlideShowOnTouch) {
          cancelSlideShowOnTouch = a.getBoolean(attr, cancelSlideShowOnTouch);
        }
        else if (attr == R.styleable.galleryAttr_slideShowInterval) {
          // Seconds become milliseconds, so 2.5 gives 2500.
          slideShowInterval = (long) (a.getFloat(attr, (float) slideShowInterval) * 1000);
        }
        else if (attr == R.styleable.galleryAttr_autoStartSlideShow) {
          autoStartSlideShow = a.getBoolean(attr, autoStartSlideShow);
        }
      }
      a.recycle();
    }
    // The interval is a whole number of milliseconds, so this is true only for zero or negative
    // intervals.
    if (slideShowInterval < .01) {
      autoStartSlideShow = false;
    }
  }

  private void cancelAutoAdvance() {
    handler.removeCallbacks(autoAdvanceTask);
  }

  private void notifyPositionSelected() {
    if (galleryListener != null && currentSlot!=null) {
      galleryListener.onPositionSelected(currentSlot.position, currentSlot.item);
    }
  }

  /**
   * paused matters only while the show is active; an inactive show reports MODE_STOPPED whatever
   * paused holds.
   */
  private void notifyModeChanged() {
    if (galleryListener != null) {
      galleryListener.onModeChanged(slideShowActive ? (paused ? GalleryListener.MODE_PAUSED : GalleryListener.MODE_SHOWING) : GalleryListener.MODE_STOPPED);
    }
  }

  private void initAnimator() {
    slideAnimator = new ValueAnimator();
    slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        slideOffset = (float) animation.getAnimatedValue();
        // Moving toward an empty neighbour is clamped to 0 and the animation cancelled. Cancelling
        // also ends the animation, so onAnimationEnd sees 0 and shifts nothing.
        if ((previousSlot.position < 0 && slideOffset > 0) || (nextSlot.position < 0 && slideOffset < 0)) {
          slideOffset = 0;
          cancelAnimation();
        }
        notifyScroll(slideOffset);
        requestLayout();
      }
    });
    slideAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Beyond half an item the slide counts as done: below -0.5 the next item becomes current,
        // above 0.5 the previous one, and otherwise the slots stay as they are. The timer restarts
        // either way.
        if (slideOffset < -.5) {
          shiftSlots(true);
        }
        else if (slideOffset > .5) {
          shiftSlots(false);
        }
        scheduleAutoAdvance();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        // On a cancel this runs before onAnimationEnd, so the end handler never performs a pending
        // jump swap.
        slotSwapPending = false;
      }
    });
  }

  /**
   * Returns the view to the adapter and empties the view and item while keeping position and
   * viewType; used when the adapter is replaced.
   */
  private void clearSlot(Slot slot) {
    if (slot.view != null) {
      adapter.recycleView(slot.view, slot.viewType);
      slot.view = null;
      slot.item = null;
    }
  }

  /**
   * Reuses the slot's own view when the view type is unchanged. Otherwise the old view leaves the
   * layout and goes back to its type's scrap stack, and a view of the new type is taken from scrap.
   * A negative position empties the slot.
   */
  private void bindSlot(Slot slot, int position) {
    int type;
    if (position < 0) {
      type = -1;
    }
    else {
      type = adapter.getItemViewType(position);
    }
    // The same type, including both empty, lets the adapter rebind the existing view in place, so
    // it stays attached.
    if (type == slot.viewType) {
      if (type != -1) {
        slot.view = adapter.getView(position, slot.view, this);
        slot.item = adapter.getItem(position);
      }
    }
    else {
      if (slot.viewType != -1) {
        detachView(slot.view);
        if (adapter != null) {
          adapter.recycleView(slot.view, slot.viewType);
          scrapViews.get(slot.viewType).push(slot.view);
        }
        slot.view = null;
        slot.item = null;
      }
      if (type != -1) {
        Stack<View> stack = scrapViews.get(type);
        // An empty stack passes null, which asks the adapter for a new view.
        slot.view = adapter.getView(position, stack.isEmpty() ? null : stack.pop(), this);
        slot.item = adapter.getItem(position);
      }
      slot.viewType = type;
    }
    slot.position = position;
  }

  private void clearScrap() {
    if (scrapViews != null) {
      for (Stack<View> scrap : scrapViews) {
        scrap.clear();
      }
    }
  }

  private void prepareScrapViews() {

    int typeCount = adapter.getViewTypeCount();
    int start;

    if (scrapViews == null) {
      scrapViews = new ArrayList<Stack<View>>(typeCount);
      start = 0;
    }
    else {
      start = scrapViews.size();
      scrapViews.ensureCapacity(adapter.getViewTypeCount());
    }

    if (start < typeCount) {
      for (int i = start; i < typeCount; i++) {
        scrapViews.add(new Stack<View>());
      }
    }
    else if (start > typeCount) {
      // remove from the end so the remaining indices stay valid
      for (int i = start; i > typeCount; i--) {
        scrapViews.remove(i - 1);
      }
    }

  }

  private void measureSlot(Slot slot, int widthMeasureSpec, int heightMeasureSpec) {
    if (slot.view != null) {
      slot.view.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Rotates the slots so only the slot that left the window is rebound. For example, with previous
   * 3, current 4 and next 5, a forward shift gives 4, 5 and a next slot bound to 6, or to -1 at
   * the end. The offset is then reset and the selection reported.
   */
  private void shiftSlots(boolean forward) {

    // The jump target already sits in nextSlot, so it becomes current, the old current slot is
    // reused for next, and both neighbours are rebound around it.
    if (slotSwapPending) {
      Slot tmp = currentSlot;
      currentSlot = nextSlot;
      nextSlot = tmp;
      bindSlot(previousSlot, findNextSelectable(currentSlot.position, false));
      bindSlot(nextSlot, findNextSelectable(currentSlot.position, true));
      slotSwapPending = false;
    }
    else {
      Slot tmp;
      if (forward) {
        tmp = previousSlot;
        previousSlot = currentSlot;
        currentSlot = nextSlot;
        nextSlot = tmp;
        bindSlot(nextSlot, findNextSelectable(currentSlot.position, true));
      }
      else {
        tmp = nextSlot;
        nextSlot = currentSlot;
        currentSlot = previousSlot;
        previousSlot = tmp;
        bindSlot(previousSlot, findNextSelectable(currentSlot.position, false));
      }
    }
    slideOffset = 0;
    notifyScroll(slideOffset);
    requestLayout();
    notifyPositionSelected();
  }

  /**
   * Gives the wrapped position when its item is enabled, and -1 otherwise, including when the data
   * is invalidated or there is no adapter.
   */
  private int findSelectable(int position) {
    if (dataObserver.invalidated) {
      return -1;
    }
    if (adapter == null) {
      return -1;
    }
    position = wrapPosition(position);
    if (!adapter.areAllItemsEnabled()) {
      if (!adapter.isEnabled(position)) {
        position = -1;
      }
    }
    return position;
  }

  /**
   * Steps one position at a time, wrapping when circular, until it reaches an enabled item or -1.
   * For example, with 5 items, circular, and item 0 disabled, a forward step from 4 wraps to 0,
   * skips it and returns 1.
   */
  private int findNextSelectable(int fromPosition, boolean forward) {
    if (dataObserver.invalidated) {
      return -1;
    }
    if (adapter == null) {
      return -1;
    }
    if (adapter.areAllItemsEnabled()) {
      return wrapPosition(forward ? ++fromPosition : --fromPosition);
    }
    else {
      do {
        fromPosition = wrapPosition(forward ? ++fromPosition : --fromPosition);
      }
      while (fromPosition >= 0 && !adapter.isEnabled(fromPosition));
      return fromPosition;
    }

  }

  /**
   * Uses the in-layout removal because it is called from within onLayout.
   */
  private void detachView(View child) {
    if (child != null && child.getParent() != null) {
      removeViewInLayout(child);
    }
  }

  /**
   * A child that has just been added is always laid out. One already attached is laid out again
   * only after a size change, and otherwise the caller sets only its X.
   */
  private void layoutView(View child, int childLeft, int childTop) {

    if (child != null) {
      if (child.getParent() == null) {
        // Index 0 draws the neighbour beneath the current item.
        addViewInLayout(child, 0, defaultLayoutParams, true);
      }
      else if (!needsLayout) {
        return;
      }
      child.layout(childLeft, childTop, childLeft + itemWidth, childTop + itemHeight);
    }
  }

  /**
   * A second call in the same gesture returns early because touchCount is already zero. Resuming
   * has no effect if the touch stopped the show. The tracker is released only when the gesture got
   * past REST.
   */
  private void endTouch() {
    if (touchCount < 1) {
      return;
    }

    resumeSlideShow();

    touchCount = 0;
    if (touchState != TOUCH_STATE_REST) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
    touchState = TOUCH_STATE_REST;

  }

  private boolean shouldAutoAdvance() {
    return slideShowActive && !paused;
  }

  /**
   * Cancels first, so at most one advance is ever pending.
   */
  private void scheduleAutoAdvance() {
    if (shouldAutoAdvance()) {
      cancelAutoAdvance();
      handler.postDelayed(autoAdvanceTask, slideShowInterval);
    }
  }

  /**
   * Slot views get the same measure specs as the gallery, matching the full-size bounds given in
   * onLayout.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    parentLeft = this.getLeft();
    measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
    measureSlot(nextSlot, widthMeasureSpec, heightMeasureSpec);
    measureSlot(previousSlot, widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Every item takes the gallery's size, and needsLayout forces attached children to be laid out
   * again in the next onLayout.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    itemWidth = w;
    itemHeight = h;
    needsLayout = true;
  }

  /**
   * The current view sits slideOffset widths from the left. The revealed neighbour moves at half
   * the rate: with width 1000 and offset -0.4, current is at -400 and next at (-400+1000)*0.5 =
   * 300, and at -1 they reach -1000 and 0.
   */
  @Override
  protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);
    if (adapter == null) {
      return;
    }
    if (dataObserver.invalidated) {
      return;
    }
    float innerOffset = slideOffset * itemWidth;
    final int layoutLeft = l - parentLeft;
    if (currentSlot.view != null) {
      if (currentSlot.view.getParent() == null) {
        currentSlot.view.layout(layoutLeft, getTop(), layoutLeft + itemWidth, getTop() + itemHeight);
        addViewInLayout(currentSlot.view, getChildCount() - 1, defaultLayoutParams, false);
      }
      else if (needsLayout) {
        currentSlot.view.layout(layoutLeft, getTop(), layoutLeft + itemWidth, getTop() + itemHeight);
      }
      currentSlot.view.setX(layoutLeft + innerOffset);
    }
    // Only the neighbour on the side being revealed stays attached; the other is removed so it
    // does not draw.
    if (innerOffset > 0) {
      detachView(nextSlot.view);
      layoutView(previousSlot.view, layoutLeft, t);
      if (previousSlot.view != null) {
        previousSlot.view.setX(layoutLeft + (innerOffset - itemWidth) * .5f);
      }
    }
    else if (innerOffset < 0) {
      detachView(previousSlot.view);
      layoutView(nextSlot.view, layoutLeft, t);
      if (nextSlot.view != null) {
        nextSlot.view.setX(layoutLeft + (innerOffset + itemWidth) * .5f);
      }
    }
    else {
      detachView(previousSlot.view);
      detachView(nextSlot.view);
    }
    needsLayout = false;
  }

  /*
   * UI interaction components
   */

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Sees every touch before the children do. Once a horizontal drag passes the slop it returns
    // true, so the gallery takes the rest of the gesture.
    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        onTouchDown(ev);
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchState == TOUCH_STATE_CLICK) {
          beginTracking(ev);
        }
        if (touchState == TOUCH_STATE_SCROLLING) {
          return true;
        }
        if (touchState == TOUCH_STATE_IGNORE) {
          return false;
        }
        velocityTracker.addMovement(ev);
        break;
      case MotionEvent.ACTION_UP:
        endTouch();
        if (touchCount == 0) {
          // Rounds to whole pixels, so an offset under half a pixel counts as rest and starts no
          // animation; this settle uses no fling velocity.
          if (Math.round(slideOffset * itemWidth) != 0) {
            settleSwipe(slideOffset);
          }
        }
        break;
    }
    // The parent-scroll helper sees each event that passes through here.
    if (scrollTouchListener != null) {
      scrollTouchListener.handleTouch(this, ev);
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // With no children nothing is consumed, and events are refused while a slide animates.
    if (getChildCount() != 0) {
      if (slideAnimator.isRunning()) {
        return false;
      }
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          break;
        case MotionEvent.ACTION_MOVE:
          if (touchState == TOUCH_STATE_CLICK) {
            beginTracking(event);
          }
          if (touchState == TOUCH_STATE_SCROLLING) {
            // Drag distance in item widths; for example, dragging 250 px left on a 1000 px item
            // gives -0.25. It is clamped to 0 toward an empty neighbour.
            slideOffset = (event.getRawX() - touchDownX) / itemWidth;
            if ((previousSlot.position < 0 && slideOffset > 0) || (nextSlot.position < 0 && slideOffset < 0)) {
              slideOffset = 0;
            }
            notifyScroll(slideOffset);
            velocityTracker.addMovement(event);
            // Pixels per second, kept in xVelocity for the release.
            velocityTracker.computeCurrentVelocity(1000);
            xVelocity = velocityTracker.getXVelocity();
            requestLayout();
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
          endTouch();
          if (touchState == TOUCH_STATE_REST) {
            cancelAnimation();
            // Projects 0.2 s of fling ahead. For example, an offset of -0.05 with velocity -1000
            // px/s and width 1000 gives -0.25, which exceeds 0.1, so the view slides to the next
            // item.
            settleSwipe(slideOffset + (xVelocity * .2f) / itemWidth);
          }
          break;
        case MotionEvent.ACTION_CANCEL:
          // A cancelled gesture snaps back to rest without animating.
          endTouch();
          slideOffset = 0;
          notifyScroll(slideOffset);
          requestLayout();
          return true;
      }
      return true;
    }
    return false;
  }

  /**
   * The target comes from the projected offset, but the animation always starts from the current
   * slideOffset: within changeThreshold it returns to 0, otherwise it goes to ±1 over 300 ms. A
   * projection toward a missing neighbour counts as 0.
   */
  private void settleSwipe(float relativeOffset) {
    if ((previousSlot.position < 0 && relativeOffset > 0) || (nextSlot.position < 0 && relativeOffset < 0)) {
      relativeOffset = 0;
    }
    if (Math.abs(relativeOffset) <= changeThreshold) {
      slideAnimator.setFloatValues(slideOffset, 0);
    }
    else {
      if (relativeOffset > 0) {
        slideAnimator.setFloatValues(slideOffset, 1);
      }
      else {
        slideAnimator.setFloatValues(slideOffset, -1);
      }
    }
    slideAnimator.setDuration(300).start();
  }

  private void cancelAnimation() {
    if (slideAnimator.isRunning()) {
      slideAnimator.cancel();
    }
  }

  /**
   * Only the first down of a gesture counts. A touch stops the show when cancelSlideShowOnTouch is
   * set and the show is running, and otherwise only pauses it until endTouch resumes it.
   */
  private void onTouchDown(MotionEvent ev) {

    if (touchCount > 0) {
      return;
    }

    touchCount++;

    cancelAnimation();
    if (cancelSlideShowOnTouch && slideShowActive) {
      stopSlideShow();
    }
    else {
      pauseSlideShow();
    }

    touchDownX = ev.getRawX();
    touchDownY = ev.getRawY();

    if (touchState == TOUCH_STATE_REST) {
      xVelocity = 0;
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      }
      else {
        velocityTracker.clear();
      }
      velocityTracker.addMovement(ev);
    }

    if (userTouchListener != null) {
      userTouchListener.onTouch(this, ev);
    }

    // Stays CLICK until beginDrag sees horizontal travel beyond touchSlop.
    touchState = TOUCH_STATE_CLICK;

  }

  /**
   * The listener is also kept so onTouchDown can forward the down event to it.
   */
  @Override
  public void setOnTouchListener(OnTouchListener onTouchListener) {
    super.setOnTouchListener(onTouchListener);
    userTouchListener = onTouchListener;
  }

  private void beginDrag(MotionEvent event) {
    // Only horizontal travel counts, so vertical movement never starts a slide.
    if (Math.abs(touchDownX - event.getRawX()) > touchSlop) {
      touchState = TOUCH_STATE_SCROLLING;
    }
  }

  /*
   * Stops any running slide and checks whether the touch has turned into a drag.
   */
  private void beginTracking(MotionEvent event) {
    cancelAnimation();
    beginDrag(event);
  }

  @Override
  public GalleryAdapter getAdapter() {
    return adapter;
  }

  @Override
  public void setSelection(int position) {

  }

  @Override
  public View getSelectedView() {
    return null;
  }

  /**
   * Releases the old adapter's views and observer, sizes the scrap stacks for the new adapter and
   * binds the slots at once. Auto start then begins the show if there are items.
   */
  @Override
  public void setAdapter(GalleryAdapter adapter) {
    removeAllViewsInLayout();
    if (this.adapter != null && dataObserver != null) {
      clearSlot(nextSlot);
      clearSlot(previousSlot);
      clearSlot(currentSlot);
      slideOffset = 0;
      clearScrap();
      this.adapter.unregisterDataSetObserver(dataObserver);
    }
    this.adapter = adapter;
    if (this.adapter != null) {
      prepareScrapViews();
      dataObserver = new DataObserver();
      this.adapter.registerDataSetObserver(dataObserver);
      // Binds the first enabled item as current, with its neighbours, without waiting for a data
      // change.
      dataObserver.onChanged();
      if (autoStartSlideShow) {
        startSlideShow();
      }
    }
    else {
      if (scrapViews != null) {
        scrapViews.clear();
      }
      requestLayout();
    }
  }

  public void showNext() {
    slideToNext(400);
  }

  public void showPrevious() {
    slideToPrevious(400);
  }

  /**
   * Stops motion and the show and hands the neighbour views to the adapter while they stay in
   * their slots; the current view is left alone. Further calls do nothing until reattachViews.
   */
  public void detachViews() {
    if (!viewsReleased) {
      cancelAnimation();
      pauseSlideShow();
      if (adapter != null) {
        slideOffset = 0;
        notifyScroll(slideOffset);
        requestLayout();
        if (nextSlot.view != null) {
          adapter.recycleView(nextSlot.view, nextSlot.viewType);
        }
        if (previousSlot.view != null) {
          adapter.recycleView(previousSlot.view, previousSlot.viewType);
        }
        adapter.getItemCount();
      }
      viewsReleased = true;
    }
  }

  /**
   * Has the adapter rebind each kept neighbour view at its slot position before clearing the
   * released flag.
   */
  public void reattachViews() {
    if (viewsReleased) {
      resumeSlideShow();
      if (adapter != null) {
        adapter.onDetached();
        if (nextSlot.view != null) {
          nextSlot.view = adapter.getView(nextSlot.position, nextSlot.view, this);
        }
        if (previousSlot.view != null) {
          previousSlot.view = adapter.getView(previousSlot.position, previousSlot.view, this);
        }
      }
      viewsReleased = false;
    }
  }

  public void setCancelSlideShowOnTouch(boolean cancelSlideShowOnTouch) {
    this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
  }

  public void setChangeThreshold(float changeThreshold) {
    this.changeThreshold = changeThreshold;
  }

  /**
   * Only later position lookups see the new value; neighbours already bound are not recomputed.
   */
  public void setCircular(boolean circular) {
    this.circular = circular;
  }

  public void setGalleryListener(GalleryListener galleryListener) {
    this.galleryListener = galleryListener;
  }

  public GalleryListener getGalleryListener() {
    return galleryListener;
  }

  public float getChangeThreshold() {
    return changeThreshold;
  }

  /**
   * Makes vertical drags inside the gallery scroll the given ScrollView by hand; null removes the
   * helper. It also becomes the touch listener, so down events reach it through onTouchDown.
   */
  public void setParentScroll(ScrollView scrollView) {
    scrollTouchListener = scrollView != null ? new ScrollTouchListener(scrollView) : null;
    setOnTouchListener(scrollTouchListener);
  }

  /**
   * On every change all three slots are rebound from the first enabled item, so new data returns
   * the gallery to the start. invalidated makes position lookups and layout give up until the next
   * change.
   */
  class DataObserver extends DataSetObserver {

    boolean invalidated = false;

    @Override
    public void onChanged() {
      super.onChanged();
      invalidated = false;
      bindSlot(currentSlot, findNextSelectable(-1, true));
      // With one item or none the neighbours are emptied; in circular mode one item would wrap to
      // position 0 again.
      if (adapter.getCount() > 1) {
        bindSlot(previousSlot, findNextSelectable(currentSlot.position, false));
        bindSlot(nextSlot, findNextSelectable(currentSlot.position, true));
      }
      else {
        bindSlot(previousSlot, -1);
        bindSlot(nextSlot, -1);
      }
      slideOffset = 0;
      notifyScroll(slideOffset);
      requestLayout();
      notifyPositionSelected();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      invalidated = true;
    }
  }

  /**
   * viewType and position of -1 mark an empty slot; item keeps the adapter's item for listener
   * callbacks.
   */
  private static class Slot {
    private int viewType = -1;
    private int position = -1;
    private View view = null;
    private Object item = null;
  }

  /**
   * Scrolls a ScrollView by hand from vertical finger movement while its ancestors are kept from
   * intercepting, so the gallery still receives horizontal swipes.
   */
  private class ScrollTouchListener implements OnTouchListener {

    private final ScrollView scrollView;
    private boolean tracking;
    private boolean scrolling;
    private float startY;
    private int scrollStart;
    private float startX;

    ScrollTouchListener(ScrollView scrollView) {
      this.scrollView = scrollView;
      tracking = false;
      scrolling = false;
      startY = 0;
      startX = 0;
    }

    /**
     * The target is the starting scroll plus the upward finger travel; for example, scrollStart
     * 200 and a finger moved up 50 px gives 250.
     */
    private void scrollParent(MotionEvent event) {
      if (scrolling) {
        scrollView.scrollTo(0, scrollStart + (int) (startY - event.getRawY()));
      }
    }

    void handleTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (scrollView != null) {
            tracking = true;
            startY = event.getRawY();
            startX = event.getRawX();
            scrollStart = scrollView.getScrollY();
          }
          // Keeps ancestors, the ScrollView included, from taking the gesture; vertical scrolling
          // is done by hand instead.
          view.getParent().requestDisallowInterceptTouchEvent(true);
          return;
        case MotionEvent.ACTION_UP:
          scrollParent(event);
          tracking = false;
          scrolling = false;
          view.getParent().requestDisallowInterceptTouchEvent(false);
          return;
        case MotionEvent.ACTION_MOVE:
          if (tracking) {
            // Once vertical travel passes touchSlop the touch scrolls until it ends, and startY is
            // reset so the scroll does not jump by the slop distance.
            scrolling = Math.abs(startY - event.getRawY()) > touchSlop;
            tracking = !scrolling;
            if (scrolling) {
              startY = event.getRawY();
            }
          }
          scrollParent(event);
          return;
      }

    }

    /**
     * Used when set as the view's touch listener: it handles the event, passes it on to the view's
     * onTouchEvent and always reports it consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
      handleTouch(v, ev);
      v.onTouchEvent(ev);
      return true;
    }
  }
}
