/*
 * Maps a clock time to a double that moves from a start value to an end value over a time window,
 * shaped by an Interpolator. start() sets both ends and the window, and getValue() and
 * isFinished() are then polled with the same clock.
 */
package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

public class DoubleAnimator
{
	private long duration;
	private long startTime;
	private final Interpolator interpolator;
	private double start;
	private double end;

	public DoubleAnimator(final Interpolator interpolator)
	{
		this.interpolator = interpolator;
		this.duration = -1;
		this.startTime = 0;
	}

	public double interpolate(final float t)
	{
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

	public double getValue(final long now)
	{
		// t is elapsed time over duration, e.g. startTime 1000, duration 500 and now 1250 give t
		// 0.5. Before start() the duration is -1, so t comes out negative and the start value is
		// returned.
		return interpolate((float) (now - startTime) / duration);
	}

	public void reset()
	{
		duration = -1;
		this.startTime = 0;
	}

	public void start(final double start, final double end, final long startTime, final long duration)
	{
		this.duration = duration;
		this.start = start;
		this.end = end;
		this.startTime = startTime;
	}

	public boolean isFinished(final long now)
	{
		return now - startTime >= duration;
	}
}
