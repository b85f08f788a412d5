/*
 * Reuses PoiListAdapter's rows but draws POI rows with FilteredPoiItemView: type 0 is a POI row
 * and type 1 a group header.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.filtered;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiGroupItemView;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListAdapter;

import java.util.List;

public class FilteredPoiAdapter extends PoiListAdapter {
    public FilteredPoiAdapter(List<Poi> poiList, Context context) {
        super(poiList, context);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		switch (getItemViewType(position)) {
			case 0:
				FilteredPoiItemView poiView = (FilteredPoiItemView) view;
				// A new view is made only when there is nothing to recycle. It is added to holders
				// and, for POI rows, given the click listener once; recycled views are only
				// rebound.
				if (poiView == null) {
					view = poiView = new FilteredPoiItemView(context);
					poiView.setOnClickListener(itemClickListener);
					holders.add(poiView);
				}
				Poi p = ((PoiListAdapter.PoiRow) getItem(position)).getPoi();
				// indexOfItem gives the POI's index, which the row shows as a 1-based number.
				poiView.bindItem(p, indexOfItem(p));
				// Passing null hides the distance label whenever the adapter is not sorting by
				// distance.
				poiView.bind(sortByDistance ? userLocation : null, distanceFormat);
				break;
			case 1:
				PoiGroupItemView groupView = (PoiGroupItemView) view;
				if (groupView == null) {
					view = groupView = new PoiGroupItemView(context);
					holders.add(groupView);
				}
				groupView.setItem(((PoiListAdapter.GroupRow) getItem(position)).getGroup());
				break;
		}
		return view;
	}

}
