/*
 * An OpenGL ES 2 surface view that draws augmented reality items through an ArRenderer and renders
 * only when a frame is requested. The view direction (yaw in renderer.getY(), pitch in
 * renderer.getX()) and the zoom come from touch gestures, from orientation readings delivered by
 * SensorHub, and from FloatAnimator animations advanced by tick(). Every direction change goes
 * through moveViewTo, which wraps and clamps the angles, pans the renderer and notifies the
 * listener. The touching flag blocks sensor input during gestures and animations, and dirty
 * offsets make sensor tracking resume from the current view once the interaction ends.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.R;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.WebMercator;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.library.extensions.sensor.SensorHubListener;

import java.io.File;
import java.util.List;

public class JGARView extends GLSurfaceView implements SensorHubListener
{
	/**
	 * A one-entry array for reading android:textSize, so index 0 of the resulting TypedArray
	 * refers to it.
	 */
	private static final int[] TEXT_SIZE_ATTRS = {android.R.attr.textSize};

	/**
	 * The pitch bound sits just inside pi/2, and setPitchLimits never allows pitch past it.
	 */
	private static final float MAX_LATITUDE = (float) WebMercator.halfPi - 0.0001f;
	private static final float PI_FLOAT = (float) WebMercator.pi;
	/**
	 * A yaw span narrower than this counts as limited; a full circle such as -pi to pi leaves yaw
	 * free.
	 */
	private static final float TWO_PI_LIMIT = PI_FLOAT * 2 - 0.0001f;

	private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
			new ScaleGestureDetector.SimpleOnScaleGestureListener()
			{
				// The new zoom is the current zoom times the detector's factor for this event,
				// e.g. 1.2 times 1.1 gives 1.32, which applyZoom then clamps; refresh(true) also
				// cancels any running animation.
				private void scaleView(final ScaleGestureDetector scaleGestureDetector)
				{
					final boolean started = scaleGestureDetector.isInProgress();
					if (started)
					{
						// Zoom is multiplicative
						setZoom(renderer.getScale() * scaleGestureDetector.getScaleFactor(), true);
						refresh(true);
					}
				}

				@Override
				public boolean onScale(final ScaleGestureDetector scaleGestureDetector)
				{
					scaleView(scaleGestureDetector);
					return true;
				}

				@Override
				public boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector)
				{
					scaleView(scaleGestureDetector);
					return true;
				}

				@Override
				public void onScaleEnd(final ScaleGestureDetector scaleGestureDetector)
				{
					scaleView(scaleGestureDetector);
				}
			};

	/**
	 * Java's % keeps the sign of the dividend, so the two checks move the result into [-pi, pi]: 7
	 * rad becomes about 0.717, and -4 rad becomes -4 + 2pi, about 2.283.
	 */
	private static float normalizeAngle(final float angle)
	{
		final float res = angle % (float) WebMercator.twoPi;
		// Compared with the float pi, so a limit of pi itself (e.g. 180 degrees) keeps its sign.
		if (res < -PI_FLOAT)
		{
			return res + (float) WebMercator.twoPi;
		}
		if (res > PI_FLOAT)
		{
			return res - (float) WebMercator.twoPi;
		}
		return res;
	}

	private final GestureDetector.OnGestureListener gestureListener =
			new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDown(final MotionEvent e)
				{
					// A new touch clears the fling flag and marks the view as touched, so
					// onOrientation ignores sensor readings until endInteraction.
					flingActive = false;
					beginInteraction();
					return super.onDown(e);
				}

				@Override
				public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
						final float velocityY)
				{
					// flingActive stops onTouchEvent from ending the interaction on this same
					// finger lift; fling() sets up the animators and startAnimation runs them as a
					// position animation.
					flingActive = true;
					fling(velocityX, velocityY);
					startAnimation(true, false);
					return true;
				}

				@Override
				public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
						final float distanceY)
				{
					// Rotates the scroll distance by the view rotation so drags follow the rotated
					// screen, then turns pixels into angles with atan of the distance times the
					// renderer's scale; with rotation 0, mx is distanceX, which moves yaw, and my
					// is distanceY, which moves pitch.
					final float mx = cosRotation * distanceX + sinRotation * distanceY;
					final float my = distanceY * cosRotation - distanceX * sinRotation;
					moveViewTo(renderer.getY() + (float) Math.atan(mx * renderer.getScaleX()),
							renderer.getX() - (float) Math.atan(my * renderer.getScaleY()), true);
					refresh(true);
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(final MotionEvent e)
				{
					if (renderer != null)
					{
						renderer.pickAt(e.getX(), e.getY());
					}
					// consumed
					return true;
				}

	};

	private boolean animating;
	private ArRenderer renderer;
	private float rotation;
	private boolean renderEnabled;

	private ArViewListener listener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * Zoom bounds that applyZoom enforces, set through setZoomLimits.
	 */
	private float maxZoom;
	private float minZoom;
	private float minPitch;
	private float maxPitch;
	/**
	 * Yaw bounds in wrapped radians; yawWrapped means the allowed arc crosses ±pi, and yawLimited
	 * is false for a full circle.
	 */
	private float yawMin;
	private float yawMax;
	private boolean yawWrapped;
	private boolean yawLimited;

	/**
	 * The raw sensor angles, the angles last applied from the sensor, and the offsets added to the
	 * raw angles so the view can differ from the raw heading.
	 */
	private float sensorYaw;
	private float sensorPitch;
	private float lastYaw;
	private float lastPitch;
	private float yawOffset;
	private float pitchOffset;
	private boolean touching;

	/**
	 * The anchor angles and remaining count for the smoothing phase that onOrientation enters
	 * after a large jump.
	 */
	private float smoothYaw;
	private float smoothPitch;
	private boolean smoothing;
	private int smoothFrames;

	private float cosRotation;
	private float sinRotation;
	private boolean animatingPosition;
	private FloatAnimator yawAnimator;
	private FloatAnimator pitchAnimator;
	private boolean animatingScale;
	private FloatAnimator scaleAnimator;
	private boolean sensorEnabled;
	private boolean useOffsets;
	private boolean sensorActive;
	private boolean flingActive;

	private boolean stopped;
	private boolean offsetsDirty;

	@Override
	public void onLocation(final SensorHub sensorHub, final double latitude, final double longitude,
			final double altitude)
	{
		// do nothing
	}

	@Override
	public void onLocationStateChanged(final SensorHub sensorHub, final int status)
	{
		// do nothing
	}

	@Override
	public void onOrientation(final SensorHub generalSensorHub, final float azimuth, final float pitch,
			final float roll)
	{
		// Sensor readings are dropped while a gesture or animation holds the view.
		if (sensorActive && !touching)
		{
			sensorYaw = azimuth;
			sensorPitch = -pitch;
			// The dirty flag is read before updateOffsets clears it, so the first reading after a
			// change is always applied.
			boolean forceUpdate = offsetsDirty;
			updateOffsets();

			float newYaw = sensorYaw + yawOffset;
			float newPitch = sensorPitch + pitchOffset;
			// a finer threshold applies while smoothing
			final float threshold = smoothing ? .00087266462599716478846184538424431f : (float) Math.PI / 90;
			// Outside smoothing, changes up to pi/90 (about 0.0349 rad) on both axes are dropped,
			// e.g. a yaw drift of 0.02 rad moves nothing.
			if (forceUpdate || Math.abs(newYaw - lastYaw) > threshold ||
					Math.abs(newPitch - lastPitch) > threshold)
			{
				if (forceUpdate)
				{
					smoothing = false;
				}
				else if (smoothing && Math.abs(newYaw - smoothYaw) < (float) Math.PI / 90 &&
						Math.abs(newPitch - smoothPitch) < (float) Math.PI / 90)
				{
					smoothFrames--;
					smoothing = smoothFrames > 0;
				}
				else
				{
					// Outside smoothing, a jump is absorbed into the offsets so the view stays at
					// the last angles, e.g. a last yaw of 1.0 and a new yaw of 1.3 lower yawOffset
					// by 0.3.
					if (!smoothing)
					{
						yawOffset = lastYaw - sensorYaw;
						pitchOffset = lastPitch - sensorPitch;
						newYaw = lastYaw;
						newPitch = lastPitch;
					}

					// Smoothing then lasts for 10 more readings that pass the finer threshold and
					// stay within pi/90 of the anchor; a reading outside that band restarts the
					// count with a new anchor.
					smoothFrames = 10;
					smoothing = true;
					smoothYaw = newYaw;
					smoothPitch = newPitch;
				}

				lastYaw = newYaw;
				lastPitch = newPitch;

				moveViewTo(newYaw, newPitch, true);
			}
		}
	}

	/**
	 * In mode 0 the offsets become the shortest signed difference from the sensor angles to the
	 * current view, so sensor plus offset reproduces the present view; otherwise the raw angles
	 * are used.
	 */
	private void updateOffsets()
	{
		if (offsetsDirty)
		{
			if (useOffsets)
			{
				yawOffset = angleDelta(renderer.getY(), sensorYaw);
				pitchOffset = angleDelta(renderer.getX(), sensorPitch);
			}
			else
			{
				yawOffset = 0;
				pitchOffset = 0;
			}

			offsetsDirty = false;
		}
	}

	/**
	 * The difference a - b is brought into [-pi, pi] by one full turn, e.g. a 3.0 and b -3.0 give
	 * 6.0, which becomes about -0.283.
	 */
	private float angleDelta(final float a, final float b)
	{
		final float dst = a - b;
		if (dst > PI_FLOAT || dst < -PI_FLOAT)
		{
			return dst + (float) (a > b ? -WebMercator.twoPi : WebMercator.twoPi);
		}

		return dst;
	}

	@Override
	public void onOrientationStateChanged(final SensorHub generalSensorHub, final int state)
	{
		// Only state 2 counts as active; any change makes the next reading rebuild the offsets.
		final boolean newSensorActive = state == 2;
		if (newSensorActive != sensorActive)
		{
			sensorActive = newSensorActive;
			markOffsetsDirty();
		}
	}

	public JGARView(final Context context)
	{
		super(context);
		init(context, null);
	}

	public JGARView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public void setSensorEnabled(final boolean value)
	{
		// Registers with the shared SensorHub only when the value actually changes, so repeated
		// calls with the same value do nothing.
		if (sensorEnabled != value)
		{
			sensorEnabled = value;

			if (sensorEnabled)
			{
				SensorHub.getInstance()
						.addSensorListener(this, 1, getContext());
			}
			else
			{
				SensorHub.getInstance()
						.removeSensorListener(this, 1);
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registers again after a detach; removing first keeps a single registration.
		if (sensorEnabled)
		{
			SensorHub.getInstance()
					.removeSensorListener(this, 1);
			SensorHub.getInstance()
					.addSensorListener(this, 1, getContext());
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Unregisters on detach but keeps sensorEnabled set, so onAttachedToWindow can register
		// again.
		if (sensorEnabled)
		{
			SensorHub.getInstance()
					.removeSensorListener(this, 1);
		}
		super.onDetachedFromWindow();
	}

	public void requestFrame()
	{
		refresh(false);
	}

	private void moveViewTo(final float horizontal, final float vertical, final boolean refresh)
	{
		// The angles are wrapped and clamped before panning; the listener and the frame request
		// follow only when renderer.pan returns true.
		if (renderer.pan(clampYaw(normalizeAngle(horizontal)), clampPitch(normalizeAngle(vertical))))
		{
			if (listener != null)
			{
				listener.onViewMoved(this, renderer.getY(), renderer.getX());
			}
			if (refresh)
			{
				requestFrame();
			}
		}
	}

	public void setViewAngles(final float horizontalOrientation, final float verticalOrientation)
	{
		// Ending the interaction here lets sensor tracking in mode 0 carry on from these angles.
		moveViewTo(horizontalOrientation, verticalOrientation, true);
		endInteraction();
	}

	public void tick()
	{
		if (animating)
		{
			updateAnimations(AnimationUtils.currentAnimationTimeMillis());
		}
	}

	/**
	 * Only the yaw animator decides when the position animation is done; both position animators
	 * always start with the same time and duration, so they finish together. When nothing is left
	 * running, the interaction ends.
	 */
	private void updateAnimations(final long now)
	{
		if (animatingPosition)
		{
			moveViewTo(yawAnimator.getValue(now), pitchAnimator.getValue(now), false);
			animatingPosition = !yawAnimator.isFinished(now);
		}
		if (animatingScale)
		{
			setZoom(scaleAnimator.getValue(now), false);
			animatingScale = !scaleAnimator.isFinished(now);
		}
		if (!updateAnimating())
		{
			endInteraction();
		}
	}

	/**
	 * While an animation runs, each pose update requests a frame without cancelling the animation;
	 * after stop(), stop() runs again and clears the renderer's labels.
	 */
	public void onTrackedPoseUpdated(final ArTrackedPose trackedPose)
	{
		if (animating)
		{
			refresh(false);
		}

		if (stopped)
		{
			stop();
		}
	}

	public void setTypeface(final Typeface typeface)
	{
		if (renderer != null)
		{
			renderer.setTypeface(typeface);
		}
	}

	/**
	 * Looks up a Typeface by the customFont name through JGTextManager and reads android:textSize,
	 * with 12 as the getDimension fallback, recycling each TypedArray. It runs after the renderer
	 * exists, because setTypeface and setFontSize skip a null renderer.
	 */
	private void applyAttributes(final Context context, final AttributeSet attrs)
	{
		if (attrs != null)
		{
			TypedArray a;

			a = context.obtainStyledAttributes(attrs, R.styleable.customFont);
			if (a.getIndexCount() > 0 && JGTextManager.getInstance() != null)
			{
				final String fontName = a.getString(a.getIndex(0));
				final Typeface tf = JGTextManager.getInstance().getFont(fontName);
				if (tf != null)
				{
					setTypeface(tf);
				}
			}
			a.recycle();

			a = context.obtainStyledAttributes(attrs, TEXT_SIZE_ATTRS);
			if (a.getIndexCount() > 0)
			{
				setFontSize(a.getDimension(0, 12));
			}
			a.recycle();
		}
	}

	public BitmapLoader getBitmapLoader()
	{
		return renderer.getTextureLoader();
	}

	public float getFontSize()
	{
		return renderer.getLabelSize();
	}

	/**
	 * The far item height maps to the renderer's minimum size and the near item height to its
	 * maximum.
	 */
	public float getHeightFarARItem()
	{
		return renderer.getMinSize();
	}

	public float getHeightNearARItem()
	{
		return renderer.getMaxSize();
	}

	public float getHorizontalOrientation()
	{
		return renderer.getY();
	}

	public ImageListGL getImageListGL()
	{
		return renderer.getDrawable();
	}

	public ArViewListener getListener()
	{
		return listener;
	}

	public int getMode()
	{
		return renderer.getMode();
	}

	@Override
	public float getRotation()
	{
		return rotation;
	}

	public Typeface getTypeface()
	{
		return renderer.getTypeface();
	}

	public float getVerticalOrientation()
	{
		return renderer.getX();
	}

	/**
	 * The width accessors map to distance bounds: far to the maximum distance, near to the
	 * minimum.
	 */
	public float getWidthFarARItem()
	{
		return renderer.getMaxDistance();
	}

	public float getWidthNearARItem()
	{
		return renderer.getMinDistance();
	}

	public float getZoom()
	{
		return renderer.getScale();
	}

	/**
	 * The order matters: the renderer must exist before attributes, rotation and limits use it,
	 * and the GLSurfaceView client version and config must be set before setRenderer, which must
	 * come before setRenderMode.
	 */
	private void init(final Context context, final AttributeSet attrs)
	{
		stopped = false;
		renderer = new ArRenderer(context, this);
		applyAttributes(context, attrs);
		// Passes on a rotation that setRotation could not hand over while the renderer was still
		// null.
		renderer.setViewScale(rotation);
		// Gestures turn drags with these, also when setRotation was never called.
		cosRotation = (float) Math.cos(rotation);
		sinRotation = (float) Math.sin(rotation);
		animating = false;
		if (context != null)
		{
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
			gestureDetector = new GestureDetector(context, gestureListener);
		}

		renderEnabled = true;

		setEGLContextClientVersion(2);
		// 8 bits for each RGBA channel, a 16-bit depth buffer and no stencil.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setPreserveEGLContextOnPause(true);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		if (!isInEditMode())
		{
			// Puts this surface above other regular surface views in the window, still behind the
			// window itself; skipped in layout editor previews.
			setZOrderMediaOverlay(true);
		}

		// Defaults: a full yaw circle (unlimited), pitch within ±MAX_LATITUDE, zoom from 0.5 to 2,
		// zoom 1 and a quarter-pi field of view.
		setYawLimits(-PI_FLOAT, PI_FLOAT);
		setPitchLimits(-MAX_LATITUDE, MAX_LATITUDE);
		setZoomLimits(0.5f, 2);

		setZoom(1, false);
		setFOV((float) WebMercator.quarterPi);

		final DecelerateInterpolator interpolator = new DecelerateInterpolator();
		yawAnimator = new FloatAnimator(interpolator);
		pitchAnimator = new FloatAnimator(interpolator);
		scaleAnimator = new FloatAnimator(interpolator);

		sensorActive = false;
		touching = false;
		sensorEnabled = false;

		offsetsDirty = true;
		yawOffset = 0;
		pitchOffset = 0;

		smoothing = false;
		smoothFrames = 0;

		setMode(0);
	}

	/**
	 * Gestures pass true so they override running animations; after stop(), or with rendering
	 * disabled, no render is requested.
	 */
	private void refresh(final boolean stopAnimations)
	{
		if (stopAnimations)
		{
			clearAnimations();
		}
		if (renderEnabled && !stopped)
		{
			requestRender();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Both detectors are called before the results are combined, so each sees every event.
		final boolean sd = scaleDetector.onTouchEvent(event);
		final boolean gd = gestureDetector.onTouchEvent(event);
		final boolean res = sd || gd;
		// A finger lift ends the interaction unless that same lift started a fling, which ends the
		// interaction when its animation finishes.
		if (!flingActive && event.getAction() == MotionEvent.ACTION_UP)
		{
			endInteraction();
		}
		flingActive = false;
		return res || super.onTouchEvent(event);
	}

	private float clampPitch(final float pitch)
	{
		return pitch < minPitch ? minPitch : pitch > maxPitch ? maxPitch : pitch;
	}

	private float clampYaw(final float yaw)
	{
		// For a wrapped range (min above max, e.g. 3.0 and -3.0), a yaw between yawMax and yawMin
		// is outside and snaps to the nearer bound: yaw 2.5 is 0.5 from 3.0 and about 0.78 from
		// -3.0, so it becomes 3.0.
		if (yawLimited)
		{
			if (yawWrapped)
			{
				if (yaw > yawMax && yaw < yawMin)
				{
					return Math.abs(normalizeAngle(yaw - yawMax)) < Math.abs(normalizeAngle(yaw - yawMin)) ?
							yawMax : yawMin;
				}
			}
			else
			{
				if (yaw < yawMin)
				{
					return yawMin;
				}
				if (yaw > yawMax)
				{
					return yawMax;
				}
			}
		}

		return yaw;
	}

	public  void selectItem(final ArItem item)
	{
		selectItem(item, false, false);
	}

	public  void moveToItem(final ArItem item, final boolean animate)
	{
		// Pitch is atan(offsetZ * renderer.getHeading() / distance), e.g. a product of 50 at
		// distance 100 gives atan(0.5), about 0.464 rad; yaw is the item's screen angle.
		final float pitch = (float) Math.atan(item.offsetZ * renderer.getHeading() / item.getDistance());
		if (animate)
		{
			animateTo(item.angle, pitch);
		}
		else
		{
			setViewAngles(item.angle, pitch);
		}
	}

	public void selectItem(final ArItem item, final boolean move, final boolean animate)
	{
		// When renderer.setSelected returns false, no frame is requested and the view does not
		// move.
		if (renderer.setSelected(item))
		{
			requestFrame();
			// Moving to the item happens only in mode 0 and only when the selection actually
			// changed.
			if (move && renderer.getMode() == 0)
			{
				moveToItem(item, animate);
			}
		}
	}

	private void animateTo(final float x, final float y)
	{
		final float h = clampYaw(normalizeAngle(x));
		final float v = clampPitch(y);
		final float curX = renderer.getY();
		// Takes the shorter way round: a target more than pi away is shifted by a full turn, e.g.
		// current 3.0 and target -3.0 animate to about 3.283, and moveViewTo wraps the values
		// back. A target within 0.0001 rad on both axes only cancels animations; otherwise both
		// axes run for 800 ms.
		final double diff = Math.abs(curX - h);
		float realX;
		if (diff > WebMercator.pi)
		{
			realX = (float) (h + (curX > h ? WebMercator.twoPi : -WebMercator.twoPi));
		}
		else if (diff < .0001 && Math.abs(v - renderer.getX()) < .0001)
		{
			clearAnimations();
			return;
		}
		else
		{
			realX = h;
		}

		final long now = AnimationUtils.currentAnimationTimeMillis();
		yawAnimator.start(curX, realX, now, 800);
		pitchAnimator.start(renderer.getX(), v, now, 800);
		startAnimation(true, false);
	}

	private boolean updateAnimating()
	{
		animating = animatingPosition || animatingScale;
		return animating;
	}

	private void startAnimation(final boolean position, final boolean scale)
	{
		// Replaces any running animation; a non-empty request marks the view as touched so sensor
		// readings do not fight it, and requests the first frame, after which tick() advances it.
		clearAnimations();
		this.animatingScale = scale;
		this.animatingPosition = position;
		if (updateAnimating())
		{
			beginInteraction();
			refresh(false);
		}
	}

	private void clearAnimations()
	{
		animatingScale = false;
		animatingPosition = false;
		updateAnimating();
	}

	private boolean applyZoom(final float z)
	{
		// Clamps into [minZoom, maxZoom], e.g. 3 with limits 0.5 and 2 sets 2; setZoom notifies
		// only when renderer.setScale returns true.
		if (z < minZoom)
		{
			return renderer.setScale(minZoom);
		}
		if (z > maxZoom)
		{
			return renderer.setScale(maxZoom);
		}

		return renderer.setScale(z);
	}

	/**
	 * Defines the zoom limits by dividing the field of view by the given widths.
	 *
	 * @param minWidth the width that gives the maximum zoom
	 * @param maxWidth the width that gives the minimum zoom
	 *
	 */
	public void setZoomLimitsFromFov(final float minWidth, final float maxWidth)
	{
		// Narrower widths give larger zoom: a fov of 0.8 with widths 0.2 and 0.8 gives limits 1
		// and 4.
		setZoomLimits(renderer.getFov() / maxWidth, renderer.getFov() / minWidth);
	}

	/**
	 * Defines the zoom limits
	 *
	 * @param minZoom the minimum zoom
	 * @param maxZoom the maximum zoom
	 *
	 */
	private void setZoomLimits(final float minZoom, final float maxZoom)
	{
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		// Re-applies the current scale so it falls inside the new limits right away.
		setZoom(renderer.getScale(), false);
	}

	public void setZoom(final float zoom, final boolean refresh)
	{
		if (applyZoom(zoom))
		{
			if (listener != null)
			{
				listener.onViewTapped(this, renderer.getAngleX(), renderer.getAngleY());
			}
			if (refresh)
			{
				requestFrame();
			}
		}
	}

	public void setAltitude(final float value)
	{
		renderer.setAltitude(value);
	}

	public void setBitmapLoader(final BitmapLoader textureLoader)
	{
		renderer.setTextureLoader(textureLoader);
	}

	public void setCameraPoint(final LatLng p)
	{
		setCameraPoint(p.toMercator());
	}

	public void setCameraPoint(final Point newCameraPoint)
	{
		renderer.setCameraPoint(newCameraPoint);
		if (listener != null)
		{
			listener.onCameraChanged(this, newCameraPoint);
		}
	}

	public void setFOV(final float value)
	{
		renderer.setFov(value);
		// Zoom resets to 1 with a new field of view, and the listener is notified here whatever
		// setZoom reported.
		setZoom(1, false);
		if (listener != null)
		{
			listener.onViewTapped(this, renderer.getAngleX(), renderer.getAngleY());
		}
	}

	public void setFontSize(final float value)
	{
		if (renderer != null)
		{
			renderer.setLabelScale(value);
		}
	}

	public void setHeightFarARItem(final float value)
	{
		renderer.setMinSize(value);
	}

	public void setHeightNearARItem(final float value)
	{
		renderer.setMaxSize(value);
	}

	public void setImageListGL(final ImageListGL imgLst)
	{
		renderer.setDrawable(imgLst);
	}

	public void setItems(final List<ArItem> items)
	{
		renderer.setObjects(items);
		requestFrame();
	}

	public void setListener(final ArViewListener listener)
	{
		this.listener = listener;
	}

	public void setMode(final int mode)
	{
		renderer.setMode(mode);
		// Only mode 0 uses offsets; mode 1 turns the sensor on, and no mode turns it off here.
		useOffsets = mode == 0;
		if (mode == 1)
		{
			setSensorEnabled(true);
		}
	}

	public void setOffsetNorth(final float value)
	{
		renderer.setNorthOffset(value);
	}

	public void setPanorama(final File[] files)
	{
		// Needs at least six files; fewer only logs an error and changes nothing. Old textures and
		// items are dropped before the new files are set.
		if (files.length >= 6)
		{
			clearAnimations();
			renderer.clearTextures();
			renderer.setObjects(null);
			renderer.setFiles(files);
			endInteraction();
		}
		else
		{
			Log.e("JGArView", "insufficient panorama sides");
		}
	}

	public void setRangeVision(final float value)
	{
		renderer.setRange(value);
	}

	@Override
	public void setRotation(final float value)
	{
		// Takes degrees, keeps radians for the gesture math and the renderer, and sets the View's
		// own rotation to 0; at 90 degrees cos is 0 and sin is 1, so a horizontal drag turns into
		// a pitch change.
		rotation = (float) (value * (Math.PI / 180));
		cosRotation = (float) Math.cos(rotation);
		sinRotation = (float) Math.sin(rotation);
		super.setRotation(0);

		if (renderer != null)
		{
			renderer.setViewScale(rotation);
		}
	}

	public void setWidthFarARItem(final float value)
	{
		renderer.setMaxDistance(value);
	}

	public void setWidthNearARItem(final float value)
	{
		renderer.setMinDistance(value);
	}

	public void setYawLimits(final float min, final float max)
	{
		// yawWrapped is judged on the raw arguments, before wrapping; yawLimited is false once max
		// - min reaches about 2pi, and is always true for a wrapped pair because the difference is
		// negative.
		yawWrapped = min > max;
		yawMin = normalizeAngle(min);
		yawMax = normalizeAngle(max);
		yawLimited = max - min < TWO_PI_LIMIT;
	}

	public void setPitchLimits(final float min, final float max)
	{
		minPitch = Math.max(min, -MAX_LATITUDE);
		maxPitch = Math.min(max, MAX_LATITUDE);
	}

	public void stop()
	{
		// From now on refresh never requests renders; only init resets stopped.
		stopped = true;
		renderer.clearLabels();
	}

	private void beginInteraction()
	{
		touching = true;
	}

	private void endInteraction()
	{
		// In mode 0 with the sensor on, the next reading rebuilds the offsets so tracking resumes
		// from the current view.
		touching = false;
		if (sensorEnabled && useOffsets)
		{
			markOffsetsDirty();
		}
	}

	private void markOffsetsDirty()
	{
		offsetsDirty = true;
	}

	protected void notifyViewUpdated()
	{
		if (listener != null)
		{
			listener.onViewUpdated(this);
		}
	}

	private void fling(final float velocityX, final float velocityY)
	{
		final long now = AnimationUtils.currentAnimationTimeMillis();
		// Velocity times 500 times 0.0005 is a quarter of the velocity, e.g. 1000 px/s gives 250,
		// which is turned into an angle like a scroll over 500 ms. The signs are the reverse of
		// onScroll's because fling velocity points against scroll distance; only yaw is clamped
		// here, and pitch is clamped in moveViewTo.
		final float dx = velocityX * 500 * .0005f;
		final float dy = velocityY * 500 * .0005f;
		final float h = clampYaw(renderer.getY() - (float) Math.atan((cosRotation * dx + sinRotation * dy) *
				renderer.getScaleX()));
		final float curX = renderer.getX();
		final float v = curX + (float) Math.atan((dy * cosRotation - dx * sinRotation) * renderer.getScaleY());

		yawAnimator.start(renderer.getY(), h, now, 500);
		pitchAnimator.start(renderer.getX(), v, now, 500);
	}
}
