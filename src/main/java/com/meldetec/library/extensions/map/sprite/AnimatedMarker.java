package com.meldetec.library.extensions.map.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;

/** 
 * <p>Map overlay that draws an animated sprite from a {@link SpriteSheet}.</p>
 * <p>No thread is used to animate: the sheet advances a frame each time the geo center is set.</p>
 */
public class AnimatedMarker extends MapOverlay
{
	private SpriteSheet sheet;
	private PointF offset;
	private RectF bounds = new RectF();
	
	/**
	 * @param clickable true to allow click over animation
	 */
	public AnimatedMarker(boolean clickable)
	{
		super(0, 28f);
		this.reset(clickable);
	}
	
	private void reset(boolean clickable)
	{
		this.clickable = clickable;
		this.needsUpdate = false;
		this.sheet = null;
		this.offset = new PointF();
	}
	
	@Override
	public void setGeoCenter(final Point geoCenter)
	{
		// Every geo center update counts as one animation call; the sheet only switches frame on
		// every third one.
		super.setGeoCenter(geoCenter);
		if(this.sheet != null)
			this.sheet.nextFrame();
	}
	
	public void setSheet(SpriteSheet sheet)
	{
		this.sheet = sheet;
	}
	
	@Override
	public boolean computeVisible(MapRenderer renderer)
	{
		// Drawn only with a sheet whose texture is loaded, while not disabled and not both hidden
		// and updated.
		if(this.sheet!= null && !this.disabled && !(this.hidden && this.updated) && this.sheet.isLoaded())
		{
			// Screen bounds are recomputed only when flagged or while the renderer can zoom in;
			// otherwise the last visibility result is reused.
			if(this.needsUpdate || renderer.canZoomIn()) {
				renderer.toScreen2(this.geoCenter, this.offset);
				// The sheet bounds are a square centered on the origin, so shifting them by the
				// screen point centers them on the marker.
				this.bounds.set(this.sheet.bounds);
				this.bounds.offset(this.offset.x, this.offset.y);
				this.visible = renderer.intersectsView(this.bounds);
				this.needsUpdate = false;
			}
			return this.visible;
		}
		this.visible = false;
		return false;
	}
	
	public void paint(MapRenderer renderer)
	{
		if(this.computeVisible(renderer))
		{
			renderer.drawTextureSource(this.sheet);
			renderer.drawOverlay(this);
		}
	}
	
	public SpriteSheet obtainList() { return this.sheet; }
	
	public float getOffsetX() { return this.offset.x; }
	
	public float getOffsetY() { return this.offset.y; }
	
}
