/*
 * Shows a route marker's bitmap as a reference map that is scaled to fit the view. On top of it
 * sit POI icons and a rectangle that marks the area the main map currently shows, and the user can
 * drag that rectangle to pick a new centre. Coordinates pass through two stages: map coordinates
 * become bitmap pixels through geoBounds and scaleX/scaleY, and bitmap pixels become view pixels
 * through imageMatrix. Releasing a drag runs the same path backwards and reports a geographic
 * Point. Positions mean nothing until setSelectedMapRef supplies bounds, and onMeasure rebuilds
 * the matrix and moves every overlay again.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.MapRef;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapState;
import com.meldetec.library.extensions.map.MapStateTracker;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.RouteMarker;
import com.meldetec.rutando.visita_alcala.R;

import java.util.ArrayList;
import java.util.List;

public class MapRefView extends RelativeLayout {
	public interface OnPositionSelectedListener {
		void onPositionPicked(Point pos);
	}

	private List<Poi> pois;
	private ArrayList<ImageView> poiViews;
	private RelativeLayout poisLayout;

	private ImageView backgroundView;
	private View boundsView;
	private BoundingBox geoBounds;
	private RouteMarker selectedMapRef;
	private float mapWidth, mapHeight, minBoundsSize;
	private double scaleX, scaleY;
	private MapStateTracker mapArea;
	private Matrix imageMatrix, inverseMatrix;
	private boolean dragging;
	private float dragStartX, dragStartY;
	private RectF boundsRect, transformedBounds, clampedBounds;
	private OnPositionSelectedListener listener;

	public OnPositionSelectedListener getListener() {
		return listener;
	}

	public MapRefView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public MapRefView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MapRefView(Context context) {
		super(context);
		initViews(context);
	}

	private float toViewX(double mercatorX) {
		// Converts to bitmap pixels. For example, with minX 100 and scaleX 2, mercatorX 150
		// becomes 100.
		return (float) ((mercatorX - geoBounds.minX) * scaleX);
	}

	private float toViewY(double mercatorY) {
		// Flipped because bitmap y grows downward while map y grows upward, so maxY lands on row
		// 0.
		return (float) ((geoBounds.maxY - mercatorY) * scaleY);
	}

	private Point toGeo(float viewX, float viewY) {
		// Inverse of toViewX/toViewY: it takes bitmap pixels, not view pixels, so callers must
		// first undo imageMatrix.
		return new Point(geoBounds.minX + viewX / scaleX, geoBounds.maxY - viewY / scaleY);
	}

	// Enlarges the touch area of bounds smaller than minBoundsSize.
	private void clampBounds() {
		clampedBounds.set(transformedBounds);
		float dw = 0;
		float dh = 0;
		if (clampedBounds.width() < minBoundsSize) {
			// A negative inset grows the rectangle. A width of 20 with minBoundsSize 48 gives dw =
			// -14, widening it by 14 on each side to 48. transformedBounds is left as it is, so
			// only the hit area grows and the drawn rectangle keeps its size.
			dw = (clampedBounds.width() - minBoundsSize) / 2;
		}
		if (clampedBounds.height() < minBoundsSize) {
			dh = (clampedBounds.height() - minBoundsSize) / 2;
		}
		clampedBounds.inset(dw, dh);

	}

	private void updateImageMatrix(int width, int height) {
		if (width <= 0 || height <= 0 || backgroundView == null) return;
		// Dropped so that onDragEnd inverts the new matrix rather than one that is out of date.
		inverseMatrix = null;
		imageMatrix.reset();
		// CENTER keeps the aspect ratio: a 1000x500 bitmap in a 400x400 view scales by 0.4 to
		// 400x200 and is offset 100 px down.
		imageMatrix.setRectToRect(new RectF(0, 0, mapWidth, mapHeight), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		backgroundView.setImageMatrix(imageMatrix);
		updateBounds();
		updatePoiPositions();
	}

	private void initViews(Context context) {
		inflate(context, R.layout.jgview_04_maprefview, this);
		selectedMapRef = null;
		imageMatrix = new Matrix();
		inverseMatrix = null;
		mapArea = new MapStateTracker();
		scaleX = scaleY = 1;
		dragging = false;
		geoBounds = null;
		boundsRect = new RectF();
		transformedBounds = new RectF();
		clampedBounds = new RectF();
		backgroundView = (ImageView) findViewById(R.id.backgroundMap);
		boundsView = findViewById(R.id.boundsRect);
		poisLayout = (RelativeLayout) findViewById(R.id.poisLayout);
		// 48 dp minimum touch size in pixels; at density 2 this is 96 px.
		minBoundsSize = context.getResources().getDisplayMetrics().density * 48;
		poiViews = new ArrayList<>();
	}

	private void onDragStart(MotionEvent event) {
		if (dragging) return;
		// The hit test uses view-local coordinates, while drag deltas use raw screen coordinates.
		if (boundsView != null && clampedBounds.contains(event.getX(), event.getY())) {
			dragging = true;
			dragStartX = event.getRawX();
			dragStartY = event.getRawY();
			boundsView.setPressed(true);
		}
	}

	private void onDragMove(MotionEvent event) {
		if (dragging && boundsView != null) {
			// Resting position plus finger delta, so the rectangle follows the finger while the
			// stored bounds stay unchanged.
			boundsView.setTranslationX(transformedBounds.left + event.getRawX() - dragStartX);
			boundsView.setTranslationY(transformedBounds.top + event.getRawY() - dragStartY);
		}
	}

	private void updateBounds() {
		if (boundsView == null) return;
		if (mapArea.getState() == null) return;
		if (geoBounds == null) return;
		// boundsRect, in bitmap pixels, is rebuilt only when the tracker reports a view change.
		// The top edge uses cPos.y + halfHeight because toViewY flips y.
		if (mapArea.isViewChanged()) {
			Point cPos = mapArea.getState().getCenter();
			double halfWidth = 0.5 * mapArea.getState().getMapWidth();
			double halfHeight = 0.5 * mapArea.getState().getMapHeight();
			boundsRect.set(
					toViewX(cPos.x - halfWidth),
					toViewY(cPos.y + halfHeight),
					toViewX(cPos.x + halfWidth),
					toViewY(cPos.y - halfHeight)
			);
		}
		// Mapped on every call because imageMatrix may have been rebuilt by onMeasure even when
		// the map state did not change.
		imageMatrix.mapRect(transformedBounds, boundsRect);
		clampBounds();
		if (mapArea.isZoomChanged()) {
			ViewGroup.LayoutParams params = boundsView.getLayoutParams();
			// The rectangle is resized only on zoom changes; moves just translate it.
			params.width = (int) transformedBounds.width();
			params.height = (int) transformedBounds.height();
			boundsView.setLayoutParams(params);
		}
		boundsView.setTranslationX(transformedBounds.left);
		boundsView.setTranslationY(transformedBounds.top);
		if (mapArea.isRotationChanged()) {
			// State rotation is converted to degrees; for example, π/2 becomes 90.
			boundsView.setRotation((float) (mapArea.getState().getRotation() * (180 / Math.PI)));
		}
	}

	private void updatePoiPositions() {
		if (poiViews.size() <= 0 || geoBounds == null) return;
		float[] xy = new float[] {0, 0};
		for (int i = 0; i < poiViews.size(); ++i) {
			// poiViews[i] belongs to pois[i] because setPOIS builds the views in list order.
			Poi poi = pois.get(i);
			ImageView view = poiViews.get(i);
			xy[0] = toViewX(poi.getPosition().x);
			xy[1] = toViewY(poi.getPosition().y);
			// Bitmap pixels to view pixels. The negative margins from setPOIS then centre each
			// icon on its point.
			imageMatrix.mapPoints(xy);
			view.setTranslationX((int) xy[0]);
			view.setTranslationY((int) xy[1]);
		}
	}

	private void onDragEnd(MotionEvent event) {
		if (!dragging) return;
		dragging = false;
		boundsView.setTranslationX(transformedBounds.left + event.getRawX() - dragStartX);
		boundsView.setTranslationY(transformedBounds.top + event.getRawY() - dragStartY);
		boundsView.setPressed(false);
		if (listener != null) {
			// The inverse is built on first use and cached until updateImageMatrix clears it.
			if (inverseMatrix == null) {
				inverseMatrix = new Matrix();
				imageMatrix.invert(inverseMatrix);
			}
			// The centre of the dragged rectangle in view pixels, which is mapped back to bitmap
			// pixels and then to map coordinates.
			float[] xy = new float[] {
				 transformedBounds.centerX() + event.getRawX() - dragStartX,
				 transformedBounds.centerY() + event.getRawY() - dragStartY
			};
			inverseMatrix.mapPoints(xy);
			listener.onPositionPicked(toGeo(xy[0],xy[1]));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateImageMatrix(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The rectangle is left where it was dropped; the next updateBounds moves it to the
		// position computed from the map state.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				onDragStart(event);
			break;
			case MotionEvent.ACTION_MOVE:
				onDragMove(event);
			break;
			case MotionEvent.ACTION_UP:
				onDragEnd(event);
			break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag snaps the rectangle back to its stored position and reports
				// nothing.
				if (dragging) {
					dragging = false;
					boundsView.setTranslationX(transformedBounds.left);
					boundsView.setTranslationY(transformedBounds.top);
					boundsView.setPressed(false);
				}
			break;
		}
		// Always consumes the event, so this view receives the MOVE and UP events of any gesture
		// that starts on it.
		return true;
	}

	public void setDrawableArea(MapState area) {
		mapArea.update(area);
		// The rectangle is repositioned only when the tracker reports a view or rotation change.
		if (mapArea.isViewChanged() || mapArea.isRotationChanged()) {
			updateBounds();
		}
	}

	public void setListener(OnPositionSelectedListener listener) {
		this.listener = listener;
	}

	public void setPOIS(List<Poi> poiList) {
		this.pois = poiList;
		if (poisLayout == null) return;
		// Old icons are removed first; a null list leaves the overlay empty.
		poiViews.clear();
		poisLayout.removeAllViews();
		if (pois == null) return;
		poiViews.ensureCapacity(pois.size());
		Context context = getContext();
		for (Poi poi : pois) {
			ImageView  view = new ImageView(context);
			Drawable drawable = poi.getIconDrawable(1);
			view.setImageDrawable(drawable);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (drawable != null) {
				// A negative half-size margin centres the icon on its translated point; a 32x32
				// icon gets -16, -16.
				params.leftMargin = -drawable.getIntrinsicWidth() / 2;
				params.topMargin = -drawable.getIntrinsicHeight() / 2;
			}
			poisLayout.addView(view, params);
			poiViews.add(view);
		}
		updatePoiPositions();
	}

	public void setSelectedMapRef(RouteMarker ctrlPoint) {
		if (ctrlPoint == selectedMapRef) return;
		selectedMapRef = ctrlPoint;
		BitmapDrawable bitmap = selectedMapRef != null ? selectedMapRef.getDrawable() : null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(bitmap);
		}
		// Without a bitmap, the size, bounds and scale keep their previous values, and only the
		// background and the rectangle's visibility change.
		if (bitmap != null) {
			mapWidth = bitmap.getIntrinsicWidth();
			mapHeight = bitmap.getIntrinsicHeight();
			geoBounds = selectedMapRef.getBounds();
			if (geoBounds != null) {
				// Bitmap pixels per map unit; for example, 1000 px over 2000 units gives 0.5.
				scaleX = mapWidth / geoBounds.getWidth();
				scaleY = mapHeight / geoBounds.getHeight();
			}
		}
		boundsView.setVisibility(selectedMapRef != null ? View.VISIBLE : View.INVISIBLE);
		// Before layout the width and height are 0, so updateImageMatrix returns early and
		// onMeasure does the work later.
		updateImageMatrix(getWidth(), getHeight());
	}

}
