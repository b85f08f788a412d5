/*
 * Shows a PoiListAdapter in a ListView. Picking a row stores the POI id in a Bundle, which
 * getSavedState returns, and then triggers the same refresh as the hide button. When the
 * navigation item has a positive location, a ZoomPanController is created: the adapter sorts by
 * distance while the controller reports panning, and the visible rows get their distances rebound
 * to the focus location. setAdapter detaches any previous adapter first, onDestroyView detaches
 * both the list and the adapter, and the controller is paused in onStop and resumed in onStart.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.filtered;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.TransformListener;
import com.meldetec.rutando.help.JGUtilManager.ZoomPanController;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListAdapter;

public class FilteredPoiListFragment extends BaseViewFragment {
	private PoiListAdapter adapter;
	private Bundle selectedPoiArgs;
	private ZoomPanController zoomPanController;

	private View bindView(View view, JGMainActivity.NavigationItem navigationItem) {
		// Only items with a positive location get a zoom/pan controller; otherwise the list never
		// switches to distance sorting.
		boolean validItem = navigationItem.getLocation() > 0;
		// Each new view starts with no selection, so getSavedState returns null until a row is
		// picked.
		selectedPoiArgs = null;
		if (view != null) {
			if (adapter != null) {
				// Starts unsorted; only the controller's panning state turns distance sorting on.
				adapter.setSortByDistance(false);
				adapter.setItemClickListener(itemSelectListener);
			}
			if (validItem) {
				zoomPanController = new ZoomPanController(getContext());
				setupZoomListener();
			}
			ViewUtils.setClickListener(view.findViewById(R.id.btnHidePOIList), hideClickListener);
			listView = (ListView) view.findViewById(R.id.listView);
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
		return view;
	}

	public static FilteredPoiListFragment newInstance(PoiListAdapter adapter) {
		FilteredPoiListFragment fragment = new FilteredPoiListFragment();
		fragment.setAdapter(adapter);
		return fragment;
	}

	public FilteredPoiListFragment() {
	}

	private void clearAdapter() {
		if (adapter != null) {
			adapter.setItemClickListener(null);
			adapter.reset();
		}
	}

	private void setupZoomListener() {
		zoomPanController.setZoomFactor(0.5f);
		zoomPanController.addListener(new TransformListener() {
			@Override
			public void onStateChange(ZoomPanController controller, boolean zooming, boolean paning) {
				if (adapter != null) {
					// Sorting by distance is on exactly while the controller reports panning.
					adapter.setSortByDistance(paning);
				}
			}
			@Override
			public void onFocusMove(ZoomPanController controller, LatLng focusLocation, float focusYFactor) {
				if (adapter != null) {
					adapter.setUserLocation(focusLocation);
					if (listView != null) {
						// N is the number of visible rows minus one, so the inclusive loop covers
						// every visible child. getChildAt counts from the first visible row.
						int N = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
						for (int i = 0; i <= N; ++i) {
							adapter.bindDistance((PoiListAdapter.PoiHolder) listView.getChildAt(i));
						}
					}
				}
			}
		}, 2);
	}

	@Override
	protected String getNavigationKey() {
		return "FilteredPOIListFragment";
	}

	private ListView listView = null;

	private final PoiListAdapter.ItemSelectListener itemSelectListener = new PoiListAdapter.ItemSelectListener() {
		@Override
		public void onItemSelected(PoiListAdapter source, Poi selection) {
			if (selection != null) {
				selectedPoiArgs = new Bundle();
				selectedPoiArgs.putString("poiId", selection.getId());
				// The hide listener ignores its view argument, so null is enough here.
				hideClickListener.onClick(null);
			}
		}
	};

	public void setAdapter(PoiListAdapter adapter) {
		// Removes this fragment's listener from the old adapter and resets it before switching.
		clearAdapter();
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
		if (this.adapter != null) {
			this.adapter.setItemClickListener(itemSelectListener);
		}
		if (zoomPanController != null) {
			// The listener callbacks read the adapter field, so notifying them applies the
			// controller's current state to the new adapter.
			zoomPanController.notifyAllListeners();
		}
	}

	@Override
	public Bundle getSavedState() {
		return selectedPoiArgs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filtered_poilist, container, false);
		return bindView(view, getNavigationItem());
	}

	@Override
	public void onDestroyView() {
		// Listeners are removed first so that no callback reaches the adapter while it is being
		// detached.
		if (zoomPanController != null) zoomPanController.clearListeners();
		if (listView != null) listView.setAdapter(null);
		clearAdapter();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		if (zoomPanController != null) zoomPanController.resume();
		super.onStart();
	}

	@Override
	public void onStop() {
		if (zoomPanController != null) zoomPanController.pause();
		super.onStop();
	}

	View.OnClickListener hideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (activityCallback != null) activityCallback.refresh();
		}
	};

}
