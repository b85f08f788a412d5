package com.meldetec.library.extensions.augmentedreality;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.atlas.AtlasEntry;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.WebMercator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the panorama view's GL renderer (the cube-face panorama and the label drawing),
 * which is not part of this source tree and is not rebuilt here. It keeps what JGARView gives it
 * (angles, zoom, field of view, camera point, range, north offset, items, files, mode, sizes) and
 * answers from those values. Per frame it does the non-drawing work the view and its listener
 * rely on: it advances the view's animations (tick), reports the camera pose
 * (onTrackedPoseUpdated), gives the items their distance, bearing and culling, sends the label
 * callbacks (onLabelsLoaded with the items, onLabelsChanged with [selected] or []) and tells
 * onViewUpdated once a new panorama has been through a frame. pickAt hit-tests a tap against the
 * labels' projected positions, asking onLabelTapped first. The GL calls only clear the surface;
 * the texture and matrix members that ArLabelRenderer uses draw nothing.
 */
public class ArRenderer implements GLSurfaceView.Renderer {

	/** Touch box of a label, in dp: it stands above the item's projected point. */
	private static final float LABEL_WIDTH_DP = 60;
	private static final float LABEL_HEIGHT_DP = 60;

	private final JGARView view;
	private final float density;

	private float yaw, pitch;
	private float scale = 1;
	private float fov = (float) WebMercator.quarterPi;
	private float viewRotation;
	private int width, height;

	private Point cameraPoint;
	private float range;
	private float northOffset;
	private final ArPose pose = new ArPose();
	private final ArTrackedPose trackedPose = new ArTrackedPose();

	private final ArrayList<ArItem> items = new ArrayList<ArItem>();
	private final ArrayList<PointF> projected = new ArrayList<PointF>();
	private ArItem selected;
	private ArItem reported;
	private boolean labelsPending;
	private boolean viewUpdatePending;
	private File[] files;

	private int mode;
	private float minSize, maxSize, minDistance, maxDistance;
	private Typeface typeface;
	private float labelScale = 12;
	private BitmapLoader textureLoader;
	private ImageListGL drawable;
	private final float[] matrix = new float[16];

	public ArRenderer(Context context, JGARView view) {
		this.view = view;
		this.density = context.getResources().getDisplayMetrics().density;
		android.opengl.Matrix.setIdentityM(matrix, 0);
	}

	/* ---------------- view angles and zoom ---------------- */

	/** Pitch, in radians. */
	public float getX() {
		return pitch;
	}

	/** Yaw, in radians. */
	public float getY() {
		return yaw;
	}

	public synchronized boolean pan(float yaw, float pitch) {
		if (this.yaw == yaw && this.pitch == pitch)
			return false;
		this.yaw = yaw;
		this.pitch = pitch;
		return true;
	}

	public float getScale() {
		return scale;
	}

	public synchronized boolean setScale(float scale) {
		if (this.scale == scale)
			return false;
		this.scale = scale;
		return true;
	}

	public float getFov() {
		return fov;
	}

	public void setFov(float fov) {
		this.fov = fov;
	}

	/** Horizontal angle of view: the field of view divided by the zoom. */
	public float getAngleX() {
		return fov / scale;
	}

	/** Vertical angle of view, from the horizontal one and the surface's aspect. */
	public float getAngleY() {
		float w = viewWidth(), h = viewHeight();
		if (w <= 0 || h <= 0)
			return getAngleX();
		return (float) (2 * Math.atan(Math.tan(getAngleX() * 0.5) * h / w));
	}

	/** tan of the angle one pixel right of the center spans: atan(pixels * this) is an angle. */
	public float getScaleX() {
		float w = viewWidth();
		return w > 0 ? (float) (Math.tan(getAngleX() * 0.5) / (w * 0.5)) : 0;
	}

	public float getScaleY() {
		return getScaleX();
	}

	/** Screen rotation in radians. */
	public void setViewScale(float rotation) {
		viewRotation = rotation;
	}

	/**
	 * The factor from an item's offsetZ to the units of its distance, which JGARView.moveToItem
	 * uses to aim at a label. Both are metres here.
	 */
	public float getHeading() {
		return 1;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/* ---------------- camera ---------------- */

	public synchronized boolean setCameraPoint(Point point) {
		if (point == null || point.equals(cameraPoint))
			return false;
		cameraPoint = new Point(point);
		return true;
	}

	/** Range of vision in metres; items farther away are culled (0: no limit). */
	public void setRange(float range) {
		this.range = range;
	}

	/** Yaw of north in the panorama, in radians. */
	public void setNorthOffset(float value) {
		northOffset = value;
	}

	public void setAltitude(float value) {
		trackedPose.setAltitude(value);
	}

	/* ---------------- scene ---------------- */

	public synchronized void setObjects(List<ArItem> list) {
		items.clear();
		projected.clear();
		if (list != null) {
			items.addAll(list);
			for (int i = 0; i < items.size(); i++)
				projected.add(null);
			labelsPending = true;
			// New items have their distance at once, before any frame (a restored minicard shows it).
			placeItems();
		}
		if (selected != null && !items.contains(selected))
			setSelected(null);
	}

	public synchronized void clearLabels() {
		items.clear();
		projected.clear();
		labelsPending = false;
	}

	public synchronized void setFiles(File[] files) {
		this.files = files;
		viewUpdatePending = true;
	}

	/** Drops the textures of the last panorama; this stand-in holds none. */
	public void clearTextures() {
	}

	/**
	 * Selects the item (null for none). Returns whether the selection changed; the next frame
	 * reports a change that the listener has not been told of with onLabelsChanged.
	 */
	public synchronized boolean setSelected(ArItem item) {
		if (item == selected)
			return false;
		if (selected != null)
			selected.setSelected(false);
		selected = item;
		if (item != null)
			item.setSelected(true);
		return true;
	}

	/**
	 * A tap at view pixel (x, y). The nearest label under it that the listener accepts is
	 * reported with onLabelsChanged([item]), and the listener selects it through the view. A tap
	 * on no label drops the selection and reports [].
	 */
	public void pickAt(float x, float y) {
		ArrayList<ArItem> hits = new ArrayList<ArItem>();
		synchronized (this) {
			float halfWidth = LABEL_WIDTH_DP * density * 0.5f, labelHeight = LABEL_HEIGHT_DP * density;
			for (int i = 0; i < items.size(); i++) {
				PointF p = projected.get(i);
				ArItem item = items.get(i);
				if (p != null && !item.isCulled() && Math.abs(x - p.x) <= halfWidth && y <= p.y && y >= p.y - labelHeight)
					hits.add(item);
			}
		}
		// compareDistance puts farther items first, so the nearest, drawn on top, is asked first.
		Collections.sort(hits);
		Collections.reverse(hits);
		ArViewListener listener = view.getListener();
		for (ArItem hit : hits) {
			if (listener == null || listener.onLabelTapped(view, hit)) {
				synchronized (this) {
					reported = hit;
				}
				if (listener != null)
					listener.onLabelsChanged(view, labels(hit));
				view.requestFrame();
				return;
			}
		}
		boolean cleared;
		synchronized (this) {
			cleared = setSelected(null);
			reported = null;
		}
		if (cleared) {
			if (listener != null)
				listener.onLabelsChanged(view, labels(null));
			view.requestFrame();
		}
	}

	private static ArrayList<ArItem> labels(ArItem item) {
		ArrayList<ArItem> list = new ArrayList<ArItem>(1);
		if (item != null)
			list.add(item);
		return list;
	}

	/* ---------------- values kept for the view ---------------- */

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public float getLabelSize() {
		return labelScale;
	}

	public void setLabelScale(float value) {
		labelScale = value;
	}

	public BitmapLoader getTextureLoader() {
		return textureLoader;
	}

	public void setTextureLoader(BitmapLoader loader) {
		textureLoader = loader;
	}

	public ImageListGL getDrawable() {
		return drawable;
	}

	public void setDrawable(ImageListGL list) {
		drawable = list;
	}

	public float getMinSize() {
		return minSize;
	}

	public void setMinSize(float value) {
		minSize = value;
	}

	public float getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(float value) {
		maxSize = value;
	}

	public float getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(float value) {
		minDistance = value;
	}

	public float getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(float value) {
		maxDistance = value;
	}

	/* ---------------- GL members used by ArLabelRenderer: nothing is drawn ---------------- */

	public float[] getMatrix(int index) {
		return matrix;
	}

	public void setMatrix(float[] m) {
	}

	public boolean drawTexture(AtlasEntry entry) {
		return false;
	}

	public boolean bindTexture(int id) {
		return false;
	}

	public void setOffsetAndSize(float offsetX, float offsetY, float width, float height) {
	}

	public int uploadTextureTo(Bitmap bitmap, int id) {
		return id;
	}

	public void deleteTexture(int id) {
	}

	public void useProgram(int program) {
	}

	/* ---------------- frame ---------------- */

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		view.tick();

		final ArrayList<ArItem> loaded;
		final ArItem changed;
		final boolean selectionChanged, updated;
		synchronized (this) {
			if (cameraPoint != null)
				pose.setPosition(cameraPoint);
			pose.setRange(range);
			pose.setHeading(northOffset);
			pose.updateAngles(yaw, pitch);
			trackedPose.update(pose);
			placeItems();

			loaded = labelsPending ? new ArrayList<ArItem>(items) : null;
			labelsPending = false;
			selectionChanged = selected != reported;
			changed = reported = selected;
			updated = viewUpdatePending && files != null;
			viewUpdatePending = false;
		}
		view.onTrackedPoseUpdated(trackedPose);

		// The listener updates views, so it is called on the UI thread.
		final ArViewListener listener = view.getListener();
		if (listener != null && (loaded != null || selectionChanged)) {
			view.post(new Runnable() {
				@Override
				public void run() {
					if (loaded != null)
						listener.onLabelsLoaded(view, loaded);
					if (selectionChanged)
						listener.onLabelsChanged(view, labels(changed));
				}
			});
		}
		if (updated) {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.notifyViewUpdated();
				}
			});
		}
	}

	/**
	 * Distance (metres), view yaw and culling of every item from the camera point, and the
	 * projected point of its label for pickAt.
	 */
	private void placeItems() {
		if (cameraPoint == null)
			return;
		float w = viewWidth(), h = viewHeight();
		double focal = w > 0 ? (w * 0.5) / Math.tan(getAngleX() * 0.5) : 0;
		double cosR = Math.cos(viewRotation), sinR = Math.sin(viewRotation);
		for (int i = 0; i < items.size(); i++) {
			ArItem item = items.get(i);
			Point p = item.getPosition();
			float distance = (float) cameraPoint.weightedDistance(p);
			item.setDistance(distance);
			item.setCulled(range > 0 && distance > range);

			// Bearing from north, turned into the panorama's yaw.
			double angle = Math.atan2(p.x - cameraPoint.x, p.y - cameraPoint.y) - northOffset;
			item.setScreenPosition((float) (Math.sin(angle) * distance), (float) (Math.cos(angle) * distance));

			// Same elevation JGARView.moveToItem aims at.
			double elevation = Math.atan(item.offsetZ * getHeading() / distance);
			double dYaw = Math.atan2(Math.sin(item.angle - yaw), Math.cos(item.angle - yaw));
			double dPitch = elevation - pitch;
			PointF point = null;
			if (focal > 0 && Math.abs(dYaw) < WebMercator.halfPi && Math.abs(dPitch) < WebMercator.halfPi) {
				double sx = focal * Math.tan(dYaw), sy = -focal * Math.tan(dPitch);
				point = new PointF((float) (w * 0.5 + sx * cosR - sy * sinR), (float) (h * 0.5 + sx * sinR + sy * cosR));
			}
			projected.set(i, point);
		}
	}

	private float viewWidth() {
		return width > 0 ? width : view.getWidth();
	}

	private float viewHeight() {
		return height > 0 ? height : view.getHeight();
	}
}
