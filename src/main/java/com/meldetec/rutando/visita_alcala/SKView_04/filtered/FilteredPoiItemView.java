/*
 * List row showing a POI's title, icon, 1-based index and an optional distance label. It
 * implements PoiHolder so the adapter can fill it and later rebind only the distance. setItem
 * resets the stored POI and origin location before taking a new POI, so recycled rows start from a
 * clean state.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.filtered;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListAdapter;

public class FilteredPoiItemView extends RelativeLayout implements PoiListAdapter.PoiHolder {
	private TextView titleView;
	private TextView distanceView;
	private TextView indexView;
	private ImageView iconView;
	Poi poi;
	private LatLng userLocation;

	public FilteredPoiItemView(Context context) {
		super(context);
		initViews(context);
	}

	@Override
	protected void finalize() throws Throwable {
		reset();
		super.finalize();
	}

	@Override
	public void clear() {
		setItem(null);
	}

	public void initViews(Context context) {
		inflate(context, R.layout.jgview_04_poi_filtered_item_view, this);
		poi = null;
		titleView = (TextView) findViewById(R.id.descripTitle);
		distanceView = (TextView) findViewById(R.id.distanceLabel);
		indexView = (TextView) findViewById(R.id.indexLabel);
		iconView = (ImageView) findViewById(R.id.imgIcon);
	}

	@Override
	public void bind(LatLng fromLocation, String labelFormat) {
		if (distanceView == null) return;
		// Despite its name, userLocation is set from the POI's own position. This happens only for
		// GPS-enabled POIs, on the first bind, and the value is kept until the next reset.
		if (userLocation == null && poi != null && poi.isGpsEnabled()) {
			userLocation = poi.getPosition().toLatLng();
		}
		// With no reference location, or no position for the POI, the label is hidden rather than
		// left showing an old distance.
		if (fromLocation == null || userLocation == null) {
			distanceView.setVisibility(GONE);
		} else {
			double distance = userLocation.distanceTo(fromLocation);
			String distanceText = String.format(labelFormat,
					JGTextManager.getInstance().formatDistanceWithUnit((float)distance));
			distanceView.setText(distanceText);
			distanceView.setVisibility(VISIBLE);
		}
	}

	public void bindItem(Poi item, int position) {
		setItem(item);
		// Position 0 is shown as "1".
		ViewUtils.applyText(indexView, String.valueOf(position + 1));
	}

	protected void reset() {
		poi = null;
		userLocation = null;
	}

	@Override
	public Poi getItem() {
		return poi;
	}

	public void setItem(Poi item) {
		// Clears the cached position of the previous POI so that a recycled row recomputes it.
		reset();
		poi = item;
		if (poi != null) {
			ViewUtils.applyText(titleView, poi.getDescription());
			ViewUtils.setBackgroundCompat(iconView, poi.getIconDrawable(4));
		}
	}

}
