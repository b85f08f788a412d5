/*
 * Builds OptionView rows. Each call re-tags the row with its current position, since recycled rows
 * change entries and the base click listener reads the position from that tag.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class GpsOptionAdapter extends BaseOptionAdapter {

	GpsOptionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionView result = (OptionView)convertView;
		if (result == null) {
			result = new OptionView(context);
			result.setOnClickListener(itemClickListener);
		}
		result.setTag(position);
		result.setItem((Option)getItem(position));
		return result;
	}
	
}
