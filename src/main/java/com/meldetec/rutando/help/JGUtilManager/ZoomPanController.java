/*
 * Bridges SensorHub orientation and location updates to a list of TransformListeners, each
 * subscribed by flag bits. Per-bit holder counts decide when the controller registers or
 * unregisters with the hub, and pause and resume do the same without changing the counts. Location
 * changes past a threshold update the focus and zoom. Listeners are either told at once or, when
 * animated, told through decelerating 2000 ms animations that the host must step by calling
 * advanceAnimations. Focus changes can also be simulated through SensorHub.
 */
package com.meldetec.rutando.help.JGUtilManager;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.library.extensions.sensor.SensorHubListener;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.geo.LatLng;

import java.util.ArrayList;

public class ZoomPanController implements SensorHubListener {
	private Context context;
	private float zoomFactor;

	private boolean scaling;
	/**
	 * Count of listeners holding bit 1 (scaleHolders) or bit 2 (panHolders). Hub registration for
	 * that source exists only while its count is above zero and the controller is not paused.
	 */
	private int scaleHolders;

	private boolean panning;
	private int panHolders;

	private LatLng focusPoint;
	private float rotation;
	private float rotationDelta;
	private float targetZoom;
	private LatLng targetPoint;
	/**
	 * The zoom currently being shown while animating. targetZoom is the latest zoom reported by
	 * the hub.
	 */
	private float pendingZoom;
	private boolean paused;
	private boolean scaleRegistered;
	private boolean panRegistered;

	private ArrayList<TransformListener> listeners;
	
	private boolean animated;
	private boolean animating;
	private boolean needsRecenter;
	private boolean zoomAnimating;
	private boolean panAnimating;	
	private FloatAnimator scaleAnimator;
	private DoubleAnimator panXAnimator;
	private DoubleAnimator panYAnimator;
	
	private static final Interpolator decelerator = new DecelerateInterpolator(); 
	
	public void notifyAllListeners() {
		for (TransformListener listener : listeners)
			notifyListener(listener);
	}

	/**
	 * onZoom receives the rotation value, so zoom listeners actually track orientation.
	 */
	private void notifyListener(TransformListener listener) {
		listener.onStateChange(this, scaling, panning);
		if (scaling && (listener.flags & 1) != 0)
			listener.onZoom(this, rotation);
		if (panning && (listener.flags & 2) != 0) {
			listener.onFocusMove(this, focusPoint, targetZoom);
			listener.onRotate(this, rotationDelta);
		}				
	}
	
	public ZoomPanController(Context context) {
		this.context = context;
		zoomFactor = 0;

		scaling = false;
		scaleHolders = 0;

		panning = false;
		panHolders = 0;

		focusPoint = new LatLng(0, 0);
		rotation = 0;
		rotationDelta = 0;
		// -9999 marks no zoom known yet, so the first location always counts as a zoom change.
		targetZoom = -9999;
		targetPoint = new LatLng(0, 0);
		pendingZoom = -9999;
		paused = false;
		scaleRegistered = false;
		panRegistered = false;	

		listeners = new ArrayList<TransformListener>();
		animated = false;
		animating = false;
		needsRecenter = true;
		zoomAnimating = false;
		panAnimating = false;
		SensorHub.initialize(context);
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}
	
	public void setFocusPoint(LatLng focusPoint) {
		setFocusPointAndZoom(focusPoint, -9999);
	}
	
	/**
	 * A null point stops the hub's simulation. setFocusPoint passes -9999 as the zoom.
	 */
	public void setFocusPointAndZoom(LatLng focusPoint, float zoomLevel) {
		if (focusPoint != null)
			SensorHub.getInstance().simulateLocation(focusPoint.lng, focusPoint.lat, zoomLevel);
		else
			SensorHub.getInstance().stopSimulation(context);
	}
	
	/**
	 * Adjusts the holder counts for the old and new flags, then registers sources now needed and
	 * drops those no longer held. Example: changing the flags from 1 to 2 leaves scaleHolders one
	 * lower and panHolders one higher.
	 */
	private void replaceListener(TransformListener listener, int flags) {
		releaseFlags(listener.flags);
		acquireFlags( listener.flags = flags);
		registerSources();
		unregisterSources();
	}	
	
	/**
	 * Requires animated to be true, because the animators exist only then. The zoom animates from
	 * pendingZoom to targetZoom when they differ by 0.01 or more. The pan animates from the shown
	 * targetPoint toward the new focusPoint.
	 */
	private void startAnimations(boolean startZoom, boolean startPan) {
		synchronized(this) {
			long currentTime = AnimationUtils.currentAnimationTimeMillis();
			if (startZoom) {
				if (Math.abs(targetZoom - pendingZoom) >= 0.01) {
					scaleAnimator.start(pendingZoom, targetZoom, currentTime, 2000);
					zoomAnimating = true;
				} else
					scaleAnimator.reset();
			}
			if (startPan) {
				if (!focusPoint.isNear(targetPoint.lng, targetPoint.lat)) {
					panXAnimator.start(targetPoint.lng, focusPoint.lng, currentTime, 2000);
					panYAnimator.start(targetPoint.lat, focusPoint.lat, currentTime, 2000);					
					panAnimating = true;
				} else {
					panXAnimator.reset();
					panYAnimator.reset();
				}
			}
			// onAttach fires once per animation run, when animating first turns on, and only for
			// pan listeners.
			if (!animating && (zoomAnimating || panAnimating)) {
				animating = true;
				for (TransformListener listener : listeners)
					if ((listener.flags & 2) != 0)
						listener.onAttach(this);
			}
		}
	}
	
	/**
	 * Ignored unless some listener holds bit 2 and the hub reports the location state as active.
	 */
	@Override
	public void onLocation(SensorHub hub, double lng, double lat, double zoom) {
		if (panHolders <= 0 ||!panning)
			return;
				
		boolean zoomChanged = needsRecenter || Math.abs(targetZoom - zoom) >= 0.01;
		// The ternary binds looser than ||. So while recentering is pending or zoomFactor is below
		// 0.01, any move that isNear rejects counts. Otherwise the haversine distance must exceed
		// zoomFactor, so with zoomFactor 50 a move of 30 is ignored.
		boolean panChanged = needsRecenter || zoomFactor < 0.01 ? !focusPoint.isNear(lng, lat) : focusPoint.haversineDistance(lng, lat) > zoomFactor;
		
		if (zoomChanged || panChanged) {
			if (zoomChanged)
				targetZoom = (float) zoom;
			if (panChanged)
				focusPoint.set(lng, lat);
			
			// When animated and already centered, the change is animated instead of reported
			// directly. On a recenter, the shown point and zoom snap to the new values so that
			// later animations start from here.
			if (animated) {
				if (!needsRecenter) {
					startAnimations(zoomChanged, panChanged);
					return;
				}
				else {
					targetPoint.set(lng, lat);
					pendingZoom = targetZoom;
				}
			}
			
			/* Notify non smooth movers */
			for (TransformListener listener : listeners)
				if ((listener.flags & 2) != 0)
					listener.onFocusMove(this, focusPoint, targetZoom);
			needsRecenter = false;
		}
	}

	@Override
	public void onOrientation(SensorHub hub, float azimuth, float pitch, float roll) {
		// 0.0034906585 rad is about 0.2 degrees
		if (scaling && Math.abs(rotation - azimuth) > 0.0034906585f) {
			rotation = azimuth;
			for (TransformListener listener : listeners)
				if ((listener.flags & 1) != 0)
					listener.onZoom(this, rotation);
		}
	}

	@Override
	public void onOrientationStateChanged(SensorHub hub, int state) {
		// Only state 2 counts as scaling. Any other state counts as not scaling.
		boolean isScaling = state == 2;
		if (isScaling != scaling) {
			scaling = isScaling;
			for (TransformListener listener : listeners)
				if ((listener.flags & 1) != 0)
					listener.onStateChange(this, scaling, panning);
		}
	}

	@Override
	public void onLocationStateChanged(SensorHub hub, int state) {
		boolean isPanning = state == 2;
		if (isPanning != panning) {
			// Any change of location state forces the next location to be treated as a fresh
			// centering.
			needsRecenter = true;
			panning = isPanning;
			for (TransformListener listener : listeners)
				if ((listener.flags & 2) != 0)
					listener.onStateChange(this, scaling, panning);
		}
	}

	private void acquireFlags(int flags) {
		if ((flags & 1) != 0)
			++ scaleHolders;
		if ((flags & 2) != 0)
			++ panHolders;
	}

	private void releaseFlags(int flags) {
		if ((flags & 1) != 0)
			-- scaleHolders;
		if ((flags & 2) != 0)
			-- panHolders;
	}

	/**
	 * A new listener gets its flags, its counts and any needed source registration. An existing
	 * one with different flags is switched through replaceListener. Either way it then receives
	 * the current state.
	 */
	public void addListener(TransformListener listener, int flags) {
		if (!containsListener(listener)) {
			listener.flags = flags;
			acquireFlags(flags);
			registerSources();
			listeners.add(listener);
		} else {
			if (flags == listener.flags)
				return;
			replaceListener(listener, flags);
		}
		notifyListener(listener);
	}

	public void updateListenerFlags(TransformListener listener, int flags) {
		if (!containsListener(listener) || flags == listener.flags)
			return;
		replaceListener(listener, flags);
	}	
	
	/**
	 * Once no pan holders remain, the next location after a pan listener returns is treated as a
	 * recenter.
	 */
	public void removeListener(TransformListener listener) {
		if (listener != null && listeners.remove(listener)) {
			releaseFlags(listener.flags);
			unregisterSources();
			if (panHolders == 0)
				needsRecenter = true;
		}
	}

	/**
	 * Zeroes both counts directly, so every source is unregistered. needsRecenter is left as it
	 * was.
	 */
	public void clearListeners() {
		if (listeners.size() > 0) {
			listeners.clear();
			scaleHolders = 0;
			panHolders = 0;
			unregisterSources();
		}
	}
	
	private boolean containsListener(TransformListener listener) {
		for (TransformListener l : listeners)
			if (l == listener)
				return true;
		return false;
	}

	private void registerSources() {
		if (scaleHolders > 0 && !scaleRegistered) {
			scaleRegistered = true;
			SensorHub.getInstance().addSensorListener(this, 1, context);
		}
		if (panHolders > 0 && !panRegistered) {
			panRegistered = true;
			SensorHub.getInstance().addSensorListener(this, 2, context);
		}
	}

	/**
	 * Checks for exactly zero, so the holder counts must stay balanced by acquireFlags and
	 * releaseFlags.
	 */
	private void unregisterSources() {
		if (scaleHolders == 0 && scaleRegistered) {
			scaleRegistered = false;
			SensorHub.getInstance().removeSensorListener(this, 1);
		}
		if (panHolders == 0 && panRegistered) {
			panRegistered = false;
			SensorHub.getInstance().removeSensorListener(this, 2);
		}
	}

	/**
	 * Unregisters from the hub but keeps the holder counts, so resume can re-register exactly the
	 * sources still held.
	 */
	public void pause() {
		if (!paused) {
			paused = true;
			if (scaleRegistered) {
				scaleRegistered = false;
				SensorHub.getInstance().removeSensorListener(this, 1); 
			}
			if (panRegistered) {
				panRegistered = false;
				SensorHub.getInstance().removeSensorListener(this, 2);
			}
		}		
	}
	
	/**
	 * Turning animation off stops any run in progress and discards the animators. Turning it on
	 * creates fresh ones that share the decelerating interpolator.
	 */
	public void setAnimated(boolean animated) {
		if (this.animated != animated) {
			this.animated = animated;
			if (!animated)
				animating = zoomAnimating = panAnimating = false;
			scaleAnimator = animated ?
					new FloatAnimator(decelerator) : null;
			panXAnimator = animated ?
					new DoubleAnimator(decelerator) : null;
			panYAnimator = animated ?
					new DoubleAnimator(decelerator) : null;
		}
	}
	
	public void resume() {
		if (paused) {
			registerSources();
			paused = false;
		}
	}
	
	public boolean isAnimating() {
		synchronized(this) {
			return animating;
		}
	}
	
	/**
	 * Must be called repeatedly, for example once per frame, while isAnimating is true. Each call
	 * samples the animators at the current animation time, sends the interpolated point and zoom
	 * to pan listeners, and ends the run once both finish.
	 */
	public void advanceAnimations() {
		synchronized(this) {
			if (!animating)
				return;
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (zoomAnimating || panAnimating) {
				if (zoomAnimating) {
					pendingZoom = scaleAnimator.getValue(time);
				}
				if (panAnimating) {
					targetPoint.set(panXAnimator.getValue(time), panYAnimator.getValue(time));
				}
				for (TransformListener listener : listeners)
					if ((listener.flags & 2) != 0)
						listener.onFocusMove(this, targetPoint, pendingZoom);
				
				if (zoomAnimating)
					zoomAnimating = !scaleAnimator.isFinished(time);
				// Pan completion is judged by the X animator alone. Both pan animators are started
				// together with the same 2000 ms duration.
				if (panAnimating)
					panAnimating = !panXAnimator.isFinished(time);				
			}
			animating = panAnimating || zoomAnimating;
		}
	}
	
	/**
	 * Returns the live instance that onLocation updates in place through set.
	 */
	public LatLng getFocusPoint() {
		return focusPoint;
	}
}
