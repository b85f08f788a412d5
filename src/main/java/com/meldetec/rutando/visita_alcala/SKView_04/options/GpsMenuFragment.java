/*
 * Option menu for GPS choices. It supplies a GpsOptionAdapter and a title read from JGTextManager
 * under the "view_04_gps_list_title" key, which is empty when no text manager instance exists.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;

import java.util.List;

public class GpsMenuFragment extends	OptionMenuFragment {

	@Override
	protected String getNavigationKey() {
		return "GPSFragment";
	}

	@Override
	public BaseOptionAdapter createAdapter(Context context) {
		GpsOptionAdapter result = new GpsOptionAdapter(context);
		return result;
	}
	
	@Override
	protected String getTitle() {
		String result = "";
		JGTextManager textManager = JGTextManager.getInstance();
		if (textManager != null) {
			result = textManager.getString("view_04_gps_list_title");
		}
		return result;
	}
	
	/**
	 * The options are only stored here; bindViews hands them to the adapter once the view is
	 * created.
	 */
	public static GpsMenuFragment newInstance(List<Option> options) {
		GpsMenuFragment result = new GpsMenuFragment();
		result.setOptions(options);
		return result;
	}
	
}
