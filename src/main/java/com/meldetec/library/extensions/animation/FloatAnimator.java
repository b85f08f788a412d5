/*
 * Maps a clock time to a float that moves from a start value to an end value over a time window,
 * shaped by an Interpolator. start() sets the window, and getValue() and isFinished() are read
 * with the same clock.
 */
package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

public class FloatAnimator
{
	private final Interpolator interpolator;
	private long duration;
	private long startTime;
	private float start;
	private float end;

	public FloatAnimator(final Interpolator interpolator)
	{
		this.interpolator = interpolator;
		this.duration = -1;
		this.startTime = 0;
	}

	private float interpolate(final float t)
	{
		// At t of 1 or more the exact end value is returned, so a finished animation lands on its
		// target without relying on the interpolator's value at 1.
		if (t >= 1f)
		{
			return end;
		}
		if (t <= 0f)
		{
			return start;
		}

		return start + (end - start) * interpolator.getInterpolation(t);
	}

	public float getValue(final long now)
	{
		return interpolate((float) (now - startTime) / duration);
	}

	public void reset()
	{
		duration = -1;
		this.startTime = 0;
	}

	public void start(final float start, final float end, final long startTime, final long duration)
	{
		this.duration = duration;
		this.start = start;
		this.end = end;
		this.startTime = startTime;
	}

	/**
	 * True once now - startTime reaches duration; after reset the duration of -1 makes it true for
	 * any now at or after startTime.
	 */
	public boolean isFinished(final long now)
	{
		return now - startTime >= duration;
	}
}
