/*
 * Displays an OpenGL-drawn map inside a layout and turns touch gestures, programmatic moves and
 * item selection into changes of a shared MapCoords object. Pinch, scroll and fling gestures
 * change the coordinates directly or start pan and zoom animators. Each change ends in updateView,
 * which asks the GLSurfaceView to redraw only while rendering is enabled. Animation frames are not
 * timed here: they advance when the renderer calls getCoords, and completion callbacks are posted
 * to the renderer's handler. Selected overlays are tracked in two parallel lists, and their
 * floating views are repositioned on each state update from the renderer.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.layers.Layer;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.overlay.OverlayLink;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;

import java.util.ArrayList;

public class JGMapView extends RelativeLayout implements MapHost {
  /**
   * Receives true when a move finished normally and false when a later move, gesture or stop
   * cancelled it first.
   */
  public interface OnAnimationEndListener {
    void onAnimationEnd(JGMapView view, boolean completed);
  }

  GLSurfaceView glView;
  MapRenderer renderer;
  MapCoords coords;

  private boolean longTapEnabled;

  private DoubleAnimator panXAnimator;
  private DoubleAnimator panYAnimator;
  private DoubleAnimator zoomAnimator;

  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;

  /**
   * Requested target as given to setTarget; pendingCenter and pendingZoom hold the same target
   * after MapCoords has clamped it for the current view size.
   */
  private Point targetCenter;
  private double targetZoom;
  
  private double pendingZoom;
  private Point pendingCenter;
  
  private OnAnimationEndListener pendingCallback;
  private boolean multipleItemSelection;
  private boolean deselectOnTouchOutside;
  /**
   * Parallel to itemViews: index n in one list always pairs with index n in the other, because
   * entries are added and removed together.
   */
  private ArrayList<MapOverlay> selectedItems;
  private ArrayList<AnimatedOverlay> itemViews;
  private boolean touchMovementEnabled;
  private int animationMode;
  private Rect padding;
  private RectF visibleBounds;
  private boolean animating;
  private boolean canTouchObjects;
  private MapListener listener;
  /**
   * Stays false until enableRendering is called, so updateView sends no redraw requests before
   * that.
   */
  private boolean renderRequested;
  private boolean doubleTouchEnabled;
  private boolean zooming;
  private boolean panning;
  
  private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
    // Reused on every scale step so pinching does not allocate a new Point per event.
    private Point center = new Point(0, 0);
    
    private PointF focus = new PointF();
    
    private void applyScale(ScaleGestureDetector detector) {
      if (detector.isInProgress()) {
        // Scales the gesture's change by screen density, e.g. a factor of 1.1 at density 2 gives
        // (0.1 * 2) + 1 = 1.2; the floor below keeps the divisor positive.
        double scale = (detector.getScaleFactor() - 1.0f) * renderer.getDensity() + 1.0f;
      
        if (scale < 0.00001) scale = 0.00001;
        
        // A larger scale gives a smaller resolution value, which zooms in.
        coords.setResolution(coords.getScale() / scale);
        if (!coords.isRememberCenter()) {
        focus.set(detector.getFocusX() / renderer.getDensity(), 
                  detector.getFocusY() / renderer.getDensity());
        coords.screenToMap(focus, center);
        // Moves the center toward the pinch focus so the map point under the fingers stays in
        // place: focus x 100, center x 0 and scale 2 give 100 + (0 - 100) / 2 = 50.
        center.x += (coords.getCenter().x - center.x) / scale;
        center.y += (coords.getCenter().y - center.y) / scale;

        coords.setCenter(center);
        }
        // Passing true cancels any running pan or zoom animation, so the pinch takes over from it.
        updateView(true);
      }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      applyScale(detector);
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      applyScale(detector);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      applyScale(detector);
    }    
  };

  private final GestureDetector.OnGestureListener gestureListener = 
    new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (touchMovementEnabled && !coords.isRememberCenter()) {
          // Velocities are converted to density-independent pixels before animateFling turns them
          // into a pan target.
          animateFling(velocityX / renderer.getDensity(), velocityY / renderer.getDensity());
          // Only the pan animators were started, so zooming is false and no callback is attached.
          startAnimation(true, false, null);
        }
        return true;
      }
      
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
          float distanceY) {
        if (touchMovementEnabled && !coords.isRememberCenter()) {
          // Scroll distances are already the finger's movement since the last event, so the center
          // shifts by them directly.
          coords.offsetCenterByPixels(distanceX / renderer.getDensity(), distanceY / renderer.getDensity());
          updateView(true);
        }
        return true;
      }
      
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean update = false;
        if (deselectOnTouchOutside) {
          clearSelection(false);
          update = true;
        }
        
        // When a feature is hit, the redraw requested by deselection is dropped here.
        if (canTouchObjects)  {
          if (renderer.pickFeature(new PointF(e.getX() / renderer.getDensity(), e.getY() / renderer.getDensity())) != null) {
            update = false;
          }
        }
        
        if (update) updateView(false);
        return true;
      }
      
      @Override
      public void onLongPress(MotionEvent e) {
        if (longTapEnabled && listener != null)
          listener.onCenterChanged(renderer.fromScreen2(new PointF(e.getX() / renderer.getDensity(), e.getY() / renderer.getDensity())));
        super.onLongPress(e);
      }
    };
      
  public JGMapView(Context context) {
    super(context);
    init(context, null);
  }
  
  public JGMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  
    init(context, attrs);
  }
  
  public JGMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    init(context, attrs);
  }
  
  private void animateZoom(double zoom) {
    long time = AnimationUtils.currentAnimationTimeMillis();
    // The zoom animator runs in resolution units from the current scale; callers convert a zoom
    // level first with resolutionAt.
    zoomAnimator.start(coords.getScale(), zoom, time, 500);
  }
  
  private void animateCenter(double x, double y) {
    long time = AnimationUtils.currentAnimationTimeMillis();
    Point center = coords.getCenter();
    // Both axes get the same start time and length, so they stay in step and onAnimationFrame can
    // check the X animator alone.
    panXAnimator.start(center.x, x, time, 500);
    panYAnimator.start(center.y, y, time, 500);
  }
  
  private void updateBounds(int width, int height) {
    // A view that is not laid out yet has no usable area, so the bounds are emptied.
    if (width == 0 || height == 0) {
      visibleBounds.set(0, 0, 0, 0);
      return ;
    }
    // Insets the padded area by a 4-pixel margin scaled by density, e.g. width 1080, density 3 and
    // no padding give left 12 and right 1068.
    float border = 4.0f * getContentScale();
    visibleBounds.set(padding.left + border, padding.top + border, width - padding.right - border, height - padding.bottom - border);
    // Padding larger than the view would invert the rectangle, so it is treated as empty.
    if (visibleBounds.left >= visibleBounds.right || visibleBounds.top >= visibleBounds.bottom)
      visibleBounds.set(0, 0, 0, 0);
  }
  
  private void onAnimationFrame(long time) {
    // Batches the center and resolution changes so MapCoords applies them as one update at
    // resumeUpdates.
    coords.suspendUpdates();
    
    boolean animComplete = false;
    
    if (panning) {
      coords.setCenter(new Point(panXAnimator.getValue(time), panYAnimator.getValue(time)));
      // The pan counts as finished from the X animator only, since both axes were started with the
      // same timing.
      panning = !panXAnimator.isFinished(time);
      animComplete = !panning;
    }
    
    if (zooming) {
      coords.setResolution(zoomAnimator.getValue(time));
      zooming = !zoomAnimator.isFinished(time);
      animComplete |= !zooming;
    }
    
    // The callback fires only once neither pan nor zoom remains active, so a pan that ends before
    // its zoom does not report completion early.
    if (animComplete && !isAnimating()) dispatchCallback(true);

    coords.resumeUpdates();

  }
  
  private void init(Context context, AttributeSet attrs) {
    longTapEnabled = false;
    pendingCallback = null;
    canTouchObjects = true;
    animating = false;
    padding = new Rect();
    visibleBounds = new RectF();
    selectedItems = new ArrayList<MapOverlay>();
    itemViews = new ArrayList<AnimatedOverlay>();
    deselectOnTouchOutside = true;
    multipleItemSelection = false;
    
    scaleDetector = new ScaleGestureDetector(context, scaleListener);
    gestureDetector = new GestureDetector(context, gestureListener);
    touchMovementEnabled = true;
    
    coords = new MapCoords();

    renderer = new MapRenderer(context);
    glView = new GLSurfaceView(context);
    renderer.setListener(this);
    renderer.setSurfaceView(glView);
    // The EGL settings must be made before setRenderer; GLSurfaceView rejects some of them once a
    // renderer is set.
    glView.setPreserveEGLContextOnPause(true);
    glView.setEGLContextClientVersion(2); 
    glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    glView.setRenderer(renderer);
    // Drawing happens only on requestRender, which is why every change goes through updateView.
    glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    if (!isInEditMode()) glView.setZOrderOnTop(false);
    // Index 0 keeps the GL surface behind any item views attached to this layout later.
    addView(glView, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    
    zooming = false;
    panning = false;
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    panXAnimator = new DoubleAnimator(interpolator);
    panYAnimator = new DoubleAnimator(interpolator);
    zoomAnimator = new DoubleAnimator(interpolator);
    
    // Default mode handed to AnimatedOverlay.animateTo when a selected item's view is animated.
    animationMode = 1;
  }
  
  private void moveTo(Point p, double zoom, boolean checkBounds, int mode, OnAnimationEndListener callback) {
    if (checkBounds) {
    // Lets MapCoords clamp the requested center and zoom to its limits before any animation target
    // is chosen.
    Pair<Point, Double> target = coords.simulate(p, zoom);
    zoom = target.second;
    p = target.first;
    }

    prepareChange();
    
    // Mode 0 animates only when the target is close enough, mode 1 always animates
    boolean animate = mode == 0 ? canMoveTo(p, zoom) : mode == 1;
    
    if (animate) {
      final boolean panning = !p.equals(getCenter());
      // A tolerance is used because zoom levels are doubles; a smaller difference is treated as no
      // zoom.
      final boolean zooming = Math.abs(zoom - (getZoom())) > 1e-07;

      stopAnimations();
      
      if (panning) animateCenter(p.x, p.y);
      // The target zoom level is turned into a resolution because the zoom animator works in
      // resolution units.
      if (zooming) animateZoom(coords.resolutionAt(zoom));
      
      startAnimation(panning, zooming, callback);
    } else {
      coords.suspendUpdates();
      coords.setCenter(p);
      coords.setZoom(zoom);      
      coords.resumeUpdates();

      // This cancels any earlier animation first, which posts its pending callback with false
      // before the new callback is stored.
      updateView(true);
      
      pendingCallback = callback;
      // A jump reports completion at once, still through the handler post.
      dispatchCallback(true);

    }
  }
  
  private void startAnimation(boolean panning, boolean zooming, OnAnimationEndListener callback) {
    // Any previous callback is reported as cancelled before the new flags and callback replace it.
    stopAnimations();

    this.zooming = zooming;
    this.panning = panning;
    
    pendingCallback = callback;

    // With neither flag set there is nothing to animate, so the callback is dispatched
    // immediately.
    if (isAnimating())
      updateView(false);
    else
      dispatchCallback(true);
      
  }
  
  /**
   * Returns true when the item's screen bounds are not fully usable: mode 0 tests only for overlap
   * with the visible area, mode 1 also pans to bring the item inside, and other modes only report.
   */
  private boolean fitItemOnScreen(AnimatedOverlay item, int mode) {
    PointF pos = renderer.toScreen(item.getGeoCenter());
    RectF bs = item.boundsAt(pos);             
    boolean insufficientSpace = false;
    if (mode == 0) {
      insufficientSpace = !RectF.intersects(visibleBounds, bs);
    } else if (!visibleBounds.contains(bs)) {
      if (mode == 1) {
        // Shifts the item's screen position by the overflow on each axis, e.g. visible left 12 and
        // item left 2 move it 10 pixels right.
        if (visibleBounds.left > bs.left) {   
          pos.x += visibleBounds.left - bs.left;
        } else if (bs.right > visibleBounds.right) {
          pos.x += visibleBounds.right - bs.right;
        } 
        if (visibleBounds.top > bs.top) {
          pos.y += visibleBounds.top - bs.top;
        } else if (bs.bottom > visibleBounds.bottom) {
          pos.y += visibleBounds.bottom - bs.bottom;
        }

        // c is the map point at the shifted position; it differs from the item's map point by the
        // desired shift.
        Point c = renderer.fromScreen(pos);

        // To correctly center the item, counter position correction is needed
        c.x = getCenter().x + (item.getGeoCenter().x - c.x);
        c.y = getCenter().y + (item.getGeoCenter().y - c.y);
        
        // Mode 0 with no bounds check animates only if the target is near, otherwise it jumps.
        moveTo(c, coords.getZoom(), false, 0, null);
      }
      insufficientSpace = true;
    }
    
    return insufficientSpace;
  }

  private void animateFling(float velocityX, float velocityY) {
    long time = AnimationUtils.currentAnimationTimeMillis();
    Point center = coords.getCenter();
    float exp = 500;
    // Offsets the center opposite to the fling by velocity * 0.25 pixels, e.g. 1000 pixels per
    // second gives a 250-pixel pan.
    Point target = coords.offsetByPixels(center, -velocityX * exp * 0.0005f, -velocityY * exp * 0.0005f);
    panXAnimator.start(center.x, target.x, time, 500);
    panYAnimator.start(center.y, target.y, time, 500);
  }

  
  private void updateView(boolean prepare) {
    // User- or code-driven changes pass true, which cancels animations and reports their callback
    // as not completed.
    if (prepare) stopAnimations();
    if (renderRequested) {
      // Level data is refreshed before the redraw request so the frame uses the current zoom.
      renderer.requestLevelUpdate();
      glView.requestRender();
    }
  }
  
  private void dispatchCallback(final boolean animated) {
    if (pendingCallback != null) {
      final OnAnimationEndListener listener = pendingCallback;
      // The listener is captured and the field cleared before the post, so each callback runs at
      // most once.
      renderer.getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onAnimationEnd(JGMapView.this, animated);
        }
      });
      pendingCallback = null;
    }
  }
  
  private void clearSelection(boolean update) {
    if (selectedItems.size() > 0) {
      // Each deselected item is unhidden and reported to the listener through onItemTap.
      for (MapOverlay p : selectedItems) {
        p.setHidden(false);        
        if (listener != null) listener.onItemTap(this, p);
      }      
      for (AnimatedOverlay e : itemViews) {
        // The item views are handed back to the view with animation enabled so they can animate
        // out.
        e.setAnimated(true);
        e.attachTo(this);
      }
      selectedItems.clear();
      itemViews.clear();
      if (update) updateView(false);
    }
  }
  
  private boolean isAnimating() {
    // Also refreshes the animating field, which updateState and getCoords read to decide whether
    // to keep driving frames.
    animating = panning || zooming;
    return animating;
  }
  
  private void stopAnimations() {
    dispatchCallback(false);
    zooming = false;
    panning = false;
    isAnimating();
  }
  
  private void prepareChange() {
  }
  
  private void savePendingTarget() {
    // Clamped with the current view size, which is why onSizeChanged recomputes it.
    Pair<Point, Double> target = coords.simulate(targetCenter, targetZoom);
    pendingCenter = target.first;
    pendingZoom = target.second;
  }
  
  private void updateItemPositions() {
    if (itemViews.size() > 0) {
      PointF pos = new PointF();
      // Keeps each floating item view over its map position after the map moves or zooms.
      for (AnimatedOverlay e : itemViews)          
        e.setPosition(renderer.toScreen(e.getGeoCenter(), pos));
    }
  }

  public void stopRendering() {
    // Stops only future redraw requests; enableRendering restores them.
    renderRequested = false;
  }
   
  public void animateToZoom(double zoom, int mode) {
    moveTo(coords.getCenter(), zoom, true, mode, null);
  }
  
  @Override
  public void onSizeChanged(float width, float height) {
    coords.setViewSize(width, height);
    // Limits depend on view size, so the clamped target must be recomputed here.
    savePendingTarget();
  }

  public void animateToTarget(int mode) {
    // Uses the already clamped target, so no second bounds check is needed.
    moveTo(pendingCenter, pendingZoom, false, mode, null);
  }

  public void setContentPadding(int left, int top, int right, int bottom) {
    padding.set(left, top, right, bottom);
    // Uses the current width and height; before layout both are 0 and the bounds stay empty until
    // onMeasure.
    updateBounds(getWidth(), getHeight());
  }

  public void setTarget(Point center, double zoom) {
    targetCenter = new Point(center);
    targetZoom = zoom;
    savePendingTarget();
  }

  public void moveToWithMode(Point p, double zoom, int mode) {
    moveTo(p, zoom, true, mode, null);
  }

  public void moveToWithCallback(Point p, double zoom, int mode, OnAnimationEndListener callback) {
    moveTo(p, zoom, true, mode, callback);
  }
  
  public void panTo(Point p, int mode) {
    moveTo(p, coords.getZoom(), true, mode, null);
  }

  /**
   * Adds a layer to this view.
   * @param layer The layer to be added.
   */
  public void addLayer(Layer layer) {
    renderer.addLayer(layer);
    updateView(false);
  }
  
  /**
   * Adds a layer to this view.
   * @param layer The layer to be added.
   * @param position The layer position.
   */
  public void addLayerAt(Layer layer, int position) {
    renderer.addLayer(layer, position);
    updateView(false);
  }

  /**
   * Adds a marker to this view.
   * 
   * @param marker The marker to be added.
   */
  public void addMarker(AnimatedMarker marker) {
    renderer.addOverlay(marker);
    updateView(false);
  }

  /**
   * Adds a marker and title to this view.
   * 
   * @param marker The marker to be added.
   * @param title The title to be added.
   */
  public void addMarkerWithTitle(AnimatedMarker marker, String title) {
    renderer.addOverlay(marker, title);
    updateView(false);
  }
  
  /**
   * Adds an Overlay to this view.
   * 
   * @param link The overlay to be added.
   */
  public void addOverlay(OverlayLink link) {
    renderer.addMarker(link);
    updateView(false);
  }
  
  /**
   * Repositions the selected item views, redraws while animating and notifies the listener
   * of the new state.
   */
  @Override
  public void updateState(MapStateTracker state) {
    updateItemPositions();
    if (animating) { 
      updateView(false);
    }
    
    if (listener != null) listener.onStateChanged(this, state);
  }

  /**
   * Registers a texture with the renderer.
   * @param texturePath The path to the texture file.
   * @param context The android context.
   * @param textureIds The texture IDs.
   */
  public void loadTexture(String texturePath, Context context, int[] textureIds) {
    renderer.registerTexture(texturePath, context, textureIds);
  }

  /**
   * Enables rendering.
   * 
   * @param update Whether to immediately update the view.
   */
  public void enableRendering(boolean update) {
    renderRequested = true;
    if (update) updateView(false);
  }

  /**
   * Checks whether the given position is in bounds.
   * @param p The position to be checked.
   * @return Whether p is in bounds or not.
   */
  public boolean isWithinBounds(Point p) {
    return coords.isPointVisible(p);
  }

  @Override
  public boolean onItemClick(MapOverlay p) {
    // Items without a tag are not selectable and the click is not consumed.
    if (p.getTag() == null)
      return false;

    // A hidden item is already selected; the click is consumed without selecting it again.
    if (p.isHidden())
      return true;

    // In single-selection mode, tapping another item first deselects the current one without a
    // separate redraw.
    if (!multipleItemSelection && selectedItems.size() > 0) clearSelection(false);
    
    if (listener != null) {
      final AnimatedOverlay a = listener.getItemInfo(this, p);
      
      // Without a view or a map position to place it at, nothing is selected.
      if (a == null || a.getGeoCenter() == null) return false;
            
      p.setHidden(true);
      selectedItems.add(p);
      itemViews.add(a);      
      // The listener's return value is the fit mode passed to fitItemOnScreen once the item
      // animation ends.
      final int b = listener.onItemTouch(this, p);
      a.animateTo(this, animationMode, new Runnable() {
        @Override
        public void run() {
          // The item view stays animated only if it fits on screen.
          a.setAnimated(!fitItemOnScreen(a, b));
        }
      });
      
      // Places the view at the item's current screen position before the first redraw.
      a.setPosition(renderer.toScreen(a.getGeoCenter()));
      updateView(false);
      return true;
    }
    
    return false;
  }
  

  /**
   * Requests a redraw of the view.
   */
  public void refresh() {
    updateView(false);
  }
  
  /**
   * Deselects an item on the view.
   */
  public void deselectItem(MapOverlay p) {
    // The same index addresses both parallel lists, so the view and its item are removed as a
    // pair.
    int n = selectedItems.indexOf(p);
    if (n != -1) {
      if (listener != null) listener.onItemTap(this, p);

      itemViews.get(n).setAnimated(true);
      itemViews.get(n).attachTo(this);
      itemViews.remove(n);
      selectedItems.get(n).setHidden(false);
      selectedItems.remove(n);
      
      updateView(false);
    }
  }
  
  public void removeOverlay(OverlayLink link) {
    renderer.removeMarker(link);
    updateView(false);
  }
  
  @Override
  public void setInteractive(boolean value) {
    if (value) updateView(false);
  }

  public boolean canMoveTo(Point p, double zoom) {
    // Near targets are animated: from zoom 10, a target of 12 animates but 13 jumps, and the point
    // must lie inside the visible area grown by 1.0.
    return Math.abs(zoom - getZoom()) < 2.5 && coords.isInsideInflated(p, 1.0);
  }
  
  /**
   * Pauses the GL view.
   */
  public void pause() {
    glView.onPause();
  }
  
  /**
   * Resumes the GL view.
   */
  public void resume() {
    glView.onResume();
  }
  
  public BitmapLoader getBitmapLoaderListener() {
    return renderer.getDrawContext();
  }

  public Point getCenter() {
    return coords.getCenter();
  }

  public float getContentScale() {
    return renderer.getDensity();
  }

  @Override
  public MapCoords getCoords() {
    // Animations advance here, lazily, each time the renderer reads the coordinates during a
    // frame.
    if (animating) onAnimationFrame(AnimationUtils.currentAnimationTimeMillis());
    return coords;
  }

  public int getDrawMode() {
    return renderer.getCurrentLevel();
  }

  public MapState getDrawableArea() {
    return coords.getState();
  }


  public MapListener getListener() {
    return listener;
  }


  public int getMaxTextureSize() {
    return renderer.getMaxTextureSize();
  }

  @Override
  public float getRotation() {
    return coords.getRotation();
  }

  public double getZoom() {
    return coords.getZoom();
  }

  public double getZoomMax() {
    return coords.getMaxZoomLimit();
  }

  public double getZoomMin() {
    return coords.getMinZoomLimit();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    updateBounds(getMeasuredWidth(), getMeasuredHeight());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean processed = false;
    try {
      // The scale detector sees every event first; the || order below still passes each event to
      // the gesture detector even when scaling already handled it.
      processed = scaleDetector.onTouchEvent(event);
      processed = gestureDetector.onTouchEvent(event) || processed;
    } catch (Exception e) {
      // A detector failure is logged and the event falls through to the layout's own handling.
      Log.e("Motion Error", String.valueOf(e.getMessage()));
    }
    
    if (processed) return true;
    
    if (super.onTouchEvent(event)) return true;
    
    return false;
  }
  
  @Override
  public void setBackgroundColor(int backgroundColor) {
    // Sends the color to the GL renderer instead of setting the layout's background.
    renderer.setPendingState(backgroundColor);
  }

  /**
   * Sets the current BitmapLoaderListener.
   * @param listener The current bitmap loader listener.
   */
  public void setBitmapLoaderListener(BitmapLoader listener) {
    renderer.setDrawContext(listener);
  }

  public void setCanTouchObjects(boolean canTouchObjects) {
    this.canTouchObjects = canTouchObjects;
  }

  public void setCenter(Point p) {
    prepareChange();
    coords.setCenter(p);
    updateView(true);
  }

  public void setClipBounds(ArrayList<MapItem> clipBounds) {
    coords.setItems(clipBounds);
    // The coordinates become interactive only with a non-empty clip list; null or empty turns it
    // off.
    coords.setInteractive(clipBounds != null && clipBounds.size() > 0);
  }

  public void setDeselectItemIfTouchOutside(boolean clear) {
    this.deselectOnTouchOutside = clear;
  }

  public void setDoubleTouchEnabled(boolean doubleTouchEnabled) {
    this.doubleTouchEnabled = doubleTouchEnabled;
  }

  /**
   * Sets the current draw level.
   * @param level The draw level.
   */
  public void setDrawMode(int level) {
    renderer.setCurrentLevel(level);
  }
  
  public void setFixedCenter(boolean value) {
    // With a fixed center, scroll, fling and pinch focus no longer move the center; pinching only
    // changes zoom.
    coords.setRememberCenter(value);
  }
  
  public void setListener(MapListener listener) {
    this.listener = listener;
  }

  public void setLongTapEnabled(boolean value) {
    this.longTapEnabled = value;
  }

  public void setMultipleItemSelection(boolean multiple) {
    this.multipleItemSelection = multiple;
  }

  @Override
  public void setRotation(float rotation) {
    // Rotates the map content rather than the View itself.
    coords.setRotation(rotation);
    updateView(false);
  }

  public void setTouchMovementEnabled(boolean touchMovementEnabled) {
    this.touchMovementEnabled = touchMovementEnabled;
  }
  
  public void setZoom(double zoom) {
    prepareChange();
    
    coords.setZoom(zoom);
    // Cancels running animations, so a direct zoom overrides an animated move.
    updateView(true);
  }
  
  public void setZoomMax(double zoom) {
    coords.setMaxZoomLimit(zoom);
  }
  
  public void setZoomMin(double zoom) {
    coords.setMinZoomLimit(zoom);
  }


}
