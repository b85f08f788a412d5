/*
 * A list row for a single Poi showing its description, its icon as the background of the image
 * view and, when possible, its distance to the user. setItem clears the previous Poi and the
 * cached position first; bind then fills the distance label from the user location and the
 * adapter's format string.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.poi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;

public class PoiItemView extends RelativeLayout implements PoiListAdapter.PoiHolder {
	Poi item;
	private TextView title;
	private ImageView icon;
	private TextView distanceLabel;

	private LatLng geoCenter;

	@Override
	public void bind(LatLng userLocation, String distanceFormat) {
		if (this.distanceLabel!=null) {
			// The Poi's position is converted once per item and cached; only GPS-enabled Poi get a
			// position, so for the others the label is always hidden.
			if ((this.geoCenter==null) && (this.item!=null)) {
				if (this.item.isGpsEnabled()) {
					this.geoCenter = this.item.getPosition().toLatLng();
				}
			}
			if ((userLocation!=null) && (this.geoCenter!=null)) {
				// The formatted distance with its unit fills the translated format, e.g. the
				// default format "%s" yields just that distance text.
				this.distanceLabel.setText(String.format(distanceFormat, JGTextManager.getInstance().formatDistanceWithUnit((float) this.geoCenter.distanceTo(userLocation))));
				this.distanceLabel.setVisibility(VISIBLE);
			} else {
				this.distanceLabel.setVisibility(GONE);
			}
		}
	}

	@Override
	public void clear() {
		setItem(null);
	}

	public void initViews(Context context) {
		inflate(context, R.layout.jgview_04_poi_item_view, this);
		this.item = null;

		this.title = findViewById(R.id.descripTitle);
		this.icon = findViewById(R.id.imgIcon);
		this.distanceLabel = findViewById(R.id.distanceLabel);
	}
	protected void clearItem(){
		// The background is only removed when an item was set; the cached position is reset so
		// bind recomputes it for the next Poi.
		if (this.item!=null){
			ViewUtils.setBackgroundCompat(this.icon, (Drawable)null);
		}
		this.item = null;
		this.geoCenter = null;
	}

	@Override
	protected void finalize() throws Throwable {
		clearItem();
		super.finalize();
	}

	public PoiItemView(Context context) {
		super(context);
		initViews(context);
	}

	@Override
	public Poi getItem() {
		return this.item;
	}

	public void setItem(Poi item){
		clearItem();

		this.item = item;

		if (this.item!=null) {
			ViewUtils.applyText(this.title, this.item.getDescription());
			ViewUtils.setBackgroundCompat(this.icon, this.item.getIconDrawable(4));
		}
	}
}
