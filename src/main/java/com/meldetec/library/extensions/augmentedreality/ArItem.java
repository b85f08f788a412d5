/*
 * Holds one point shown in the augmented reality view: its map position, atlas images, display
 * flags copied from an ArItemConfig or set to defaults, and per-frame state such as screen point,
 * angle, distance and selection. The distance and selection setters notify registered
 * ArItemListeners when the value changes. Items sort by distance with farther items first, and
 * updateLabel turns the distance into label text and reports whether it must be redrawn.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.graphics.PointF;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.atlas.AtlasEntry;

import java.util.ArrayList;

/**
 * An item shown in the augmented reality view.
 */
public class ArItem implements Comparable
{
	public interface ArItemListener
	{
		void onDistanceChanged(ArItem item, float distance);
		void onSelectedChanged(ArItem item, boolean selected);
	}

	/**
	 * Gives both callbacks empty bodies, so a listener can override only the one it needs.
	 */
	public abstract static class ArItemListenerAdapter implements ArItemListener
	{
		@Override
		public void onDistanceChanged(final ArItem item, final float distance)
		{
		}

		@Override
		public void onSelectedChanged(final ArItem item, final boolean selected)
		{
		}
	}

	protected AtlasEntry entry;
	protected AtlasEntry highlightEntry;
	protected boolean enabled;
	/**
	 * While this is 0, updateLabel returns true even when the rounded distance is unchanged.
	 */
	protected int updateCount;

	protected PointF screenPoint;
	protected String label;
	protected float angle;
	protected float size;
	protected float scaleHint;
	protected float rangeMin;
	protected float rangeMax;
	protected float factorX;
	protected float factorZ;
	protected float offsetZ;

	protected boolean totem;
	protected boolean ficha;
	protected boolean text;
	protected boolean use3d;
	protected float margin;
	protected Point position;

	protected boolean expanded;

	/**
	 * Label drawing (ArLabelRenderer): the anchor of the label quad from its bottom (0) to its top
	 * (1), the height the label stands at, and the GL texture holding its distance text (0 for
	 * none yet).
	 */
	protected float anchorY;
	protected float altitude;
	protected int textTexture;

	private float distance;
	protected float scaleFactor;
	private boolean selected;
	protected boolean highlighted;

	private boolean culled;
	private boolean inView;
	private boolean fixed;
	protected boolean ready;
	private float lastRounded;
	private ArrayList<ArItemListener> listeners;
	private Object data;

	/**
	 * With a null config the item uses factors of 1, no Z offset, totem, ficha and text on, and 3D
	 * off. With a config, its X and Y offsets shift the position, e.g. point (10, 20) with offsets
	 * (2, -1) gives (12, 19).
	 */
	public ArItem(final Point pointLocation, final float size, final AtlasEntry entry,
			final AtlasEntry highlightEntry, final ArItemConfig config, final Object data)
	{
		this.entry = entry;
		this.highlightEntry = highlightEntry;
		this.size = size;
		listeners = null;
		if (config != null)
		{
			factorX = config.factorX();
			factorZ = config.factorZ();
			offsetZ = config.offsetZ();
			totem = config.hasTotem();
			ficha = config.hasFicha();
			text = config.hasText();
			use3d = config.isUse3d();
			position = new Point(pointLocation.x + config.offsetX(), pointLocation.y + config.offsetY());
		}
		else
		{
			position = new Point(pointLocation);
			factorX = 1;
			factorZ = 1;
			offsetZ = 0;
			totem = true;
			ficha = true;
			text = true;
			use3d = false;
		}
		scaleFactor = 1;
		margin = 4;
		// No rounded distance of 0 or more equals -1, so for such a distance the first updateLabel
		// call always formats a label.
		lastRounded = -1;
		this.data = data;
		ready = true;
		expanded = false;
		highlighted = false;
		inView = true;
		this.fixed = false;
		rangeMin = 0;
		rangeMax = 1000000000;
		updateCount = 0;
		screenPoint = new PointF();
	}

	/**
	 * The order is reversed so that the larger distance sorts first, e.g. the item at 50 compared
	 * with the item at 200 returns 1, which places the 200 item before it.
	 */
	public int compareDistance(final ArItem other)
	{
		if (this.distance < other.distance)
		{
			return 1;
		}
		if (this.distance > other.distance)
		{
			return -1;
		}
		return 0;
	}

	public Object getData()
	{
		return data;
	}

	public void setScreenPosition(final float x, final float y)
	{
		screenPoint.set(x, y);
		// atan2 takes x before y, so the angle is measured from the positive Y axis toward X: (1,
		// 0) gives pi/2 and (0, 1) gives 0.
		angle = (float) Math.atan2(x, y);
	}

	public void setDistance(final float distance)
	{
		if (distance != this.distance)
		{
			this.distance = distance;
			// Listeners hear of distance changes only for items that show text.
			if (text && listeners != null)
			{
				for (final ArItemListener listener : listeners)
				{
					listener.onDistanceChanged(this, distance);
				}
			}
		}
	}

	public void addListener(final ArItemListener value)
	{
		if (listeners == null)
		{
			// The list is created on the first add; removeListener and the notifying setters treat
			// a null list as having no listeners.
			listeners = new ArrayList<>(1);
		}

		listeners.add(value);
	}

	public void setHighlighted(final boolean value)
	{
		highlighted = value;
	}

	public void removeListener(final ArItemListener value)
	{
		if (listeners != null)
		{
			listeners.remove(value);
		}
	}

	public void setSelected(final boolean value)
	{
		if (selected != value)
		{
			selected = value;
			if (listeners != null)
			{
				for (final ArItemListener listener : listeners)
				{
					listener.onSelectedChanged(this, value);
				}
			}
		}
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setCulled(final boolean culled)
	{
		this.culled = culled;
	}

	public boolean isReady()
	{
		return ready;
	}

	@Override
	public int compareTo(final Object another)
	{
		// Throws ClassCastException when given anything other than an ArItem.
		return compareDistance((ArItem) another);
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	public Point getPosition()
	{
		return position;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public boolean isCulled()
	{
		return culled;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public boolean isInView()
	{
		return inView;
	}

	public boolean hasFicha()
	{
		return ficha;
	}

	public float getDistance()
	{
		return distance;
	}

	public boolean hasText()
	{
		return text;
	}

	public boolean updateLabel()
	{
		// Works on the distance rounded to a whole number. When that changes: at 1000 or more with
		// an existing label, the text is reformatted and true is returned only if the text
		// differs; below 1000, or with no label yet, the label is always replaced and true is
		// returned.
		final float curRounded = (float) Math.round(distance);
		if (curRounded != lastRounded)
		{
			lastRounded = curRounded;

			if (label != null && lastRounded >= 1000)
			{
				final String curText = JGTextManager.formatDistance(lastRounded);
				if (!curText.equals(label))
				{
					label = curText;
					return true;
				}
			}
			else
			{
				label = JGTextManager.formatDistance(lastRounded);
				return true;
			}
		}
		else if (updateCount == 0)
		{
			return true;
		}

		return false;
	}
}
