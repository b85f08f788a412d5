/*
 * A list row that shows the description of a PoiInfo group header; the adapter creates it for view
 * type 1 and passes the row's group to setItem. Recycling goes through clear, which drops the held
 * group without touching the title text, so the old text stays until the next non-null setItem.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.poi;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.jg.map.PoiInfo;
import com.meldetec.rutando.visita_alcala.R;

public class PoiGroupItemView extends RelativeLayout implements PoiListAdapter.Holder {
	PoiInfo item;
	private TextView title;

	/**
	 * Group headers show no distance, so binding the user location does nothing here.
	 */
	@Override
	public void bind(LatLng userLocation, String distanceFormat) {
	}

	@Override
	public void clear() {
		setItem(null);
	}

	public void initViews(Context context) {
		inflate(context, R.layout.jgview_04_poi_group_item_view, this);
		this.item = null;

		this.title = findViewById(R.id.descripTitle);

	}
	protected void clearItem(){
		this.item = null;
	}

	@Override
	protected void finalize() throws Throwable {
		clearItem();
		super.finalize();
	}

	public PoiGroupItemView(Context context) {
		super(context);
		initViews(context);
	}

	public PoiInfo getItem() {
		return this.item;
	}

	public void setItem(PoiInfo item){
		clearItem();

		this.item = item;

		if (this.item!=null) {
			ViewUtils.applyText(this.title, this.item.getDescription());
		}
	}
}
