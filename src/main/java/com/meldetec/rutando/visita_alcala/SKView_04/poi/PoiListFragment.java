/*
 * A screen fragment listing Poi in a searchable list, which can be re-sorted by distance while a
 * location tracker follows the user. setupViews, called from onCreateView, styles the search box,
 * routes each query to the adapter's filter and attaches the adapter to the ListView. Picking a
 * Poi stores its id in resultArgs, which getSavedState returns, and then closes the list through
 * the activity callback; if the search box has focus, the close waits until focus is lost. onStart
 * and onStop resume and pause the tracker, and onDestroyView removes its listeners and detaches
 * the adapter.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.poi;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.TransformListener;
import com.meldetec.rutando.help.JGUtilManager.ZoomPanController;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.visita_alcala.R;

public class PoiListFragment extends BaseViewFragment {
	private PoiListAdapter adapter;
	private ZoomPanController locationTracker;

	/**
	 * Stays null unless a Poi was picked since the view was last set up.
	 */
	private Bundle resultArgs;

	private SearchView searchView;
	private ImageButton hideKeyboardButton;
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String query) {
			if (adapter!=null){
				// Each keystroke refilters; the adapter's filter keeps this query for later
				// location updates.
				adapter.getFilter().filter(query);
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			searchView.clearFocus();
			return true;
		}
	};

	View.OnClickListener clearFocusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (searchView != null) {
				searchView.clearFocus();
			}
		}
	};

	private ListView listView = null;

	/**
	 * poiSelected blocks a second pick; hidePoiListPending defers closing until the search box
	 * loses focus; searchFocused mirrors that focus.
	 */
	private boolean poiSelected = false;
	private boolean hidePoiListPending = false;
	private boolean searchFocused = false;

	private View setupViews(View view, JGMainActivity.NavigationItem item){
		this.resultArgs = null;
		this.poiSelected = false;
		if (view!=null){
			if (this.adapter!=null){
				// Each new view starts unsorted; the tracker's state callback turns sorting on
				// when it is tracking.
				this.adapter.setSortByDistance(false);
			}
			// Location tracking is only set up when the navigation item's location value is
			// positive.
			if (item.getLocation()>0){
				this.locationTracker = new ZoomPanController(getContext());
				startLocationUpdates();
			}

			// Oculto el botón de cerrar teclado hasta que recibo el evento onFocusChanged de searchView
			this.hideKeyboardButton = view.findViewById(R.id.btnHideKeyboard);
			ViewUtils.applyVisibility(this.hideKeyboardButton, View.GONE);

			this.searchView = view.findViewById(R.id.searchView);
			if (this.searchView !=null){
				// Establezco los iconos
				ViewUtils.setChildImageResource(this.searchView, getResources().getIdentifier("android:id/search_button", null, null), R.drawable.p4_btn_buscar);
				ViewUtils.setChildImageResource(this.searchView, getResources().getIdentifier("android:id/search_close_btn", null, null), R.drawable.p4_btn_cerrar_buscar);
				ViewUtils.setChildImageResource(this.searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null), R.drawable.p4_btn_buscar);

				// Y establezco sus fuentes
				EditText txtSearch = (EditText) ViewUtils.findViewOrNull(this.searchView, getResources().getIdentifier("android:id/search_src_text", null, null));
				if (txtSearch!=null){
					txtSearch.setTextColor(ViewUtils.getColor2(getActivity(),R.color.poi_search));
					txtSearch.setHintTextColor(ViewUtils.getColor2(getActivity(),R.color.poi_search));
					txtSearch.setTypeface(JGTextManager.getInstance().getFont(getString(R.string.fntDINCondBold)));
					txtSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
				}

				this.searchView.setOnQueryTextListener(this.queryListener);
				// Clears any previous query; false means it is not submitted.
				this.searchView.setQuery("", false);

				if (this.hideKeyboardButton!=null){
					this.hideKeyboardButton.setOnClickListener(this.clearFocusListener);
				}

				this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						searchFocused = hasFocus;

						ViewUtils.applyVisibility(hideKeyboardButton, hasFocus ? View.VISIBLE : View.GONE);
						if (hidePoiListPending && !searchFocused){
							// Diferimos el cerrado de la vista hasta que se haya ocultado el teclado
							searchView.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									hidePoiList();
								}
							}, 400);
						}
					}
				});
			}

			// Al hacer click en este botón le decimos al frame que se oculte
			ViewUtils.setClickListener(view.findViewById(R.id.btnHidePOIList), hidePoiListListener);

			this.listView = view.findViewById(R.id.listView);
			// Also attaches the item listener that onDestroyView removed.
			setAdapter(this.adapter);
		}
		return view;
	}

	View.OnClickListener hidePoiListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Si el buscador tiene el foco, el cierre se hace al perderlo
				hidePoiListPending = searchFocused;

				clearFocusListener.onClick(v);

				if (!hidePoiListPending){
					hidePoiList();
				}
		}
	};

	/**
	 * The adapter is only stored here; it reaches the ListView in setupViews once the view exists.
	 */
	public static PoiListFragment newInstance(PoiListAdapter adapter) {
		PoiListFragment result = new PoiListFragment();
		result.setAdapter(adapter);
		return result;
	}

	/**
	 * Clearing the listener and resetting the adapter drops the row views and callbacks tied to
	 * this fragment's view.
	 */
	private void detachAdapter(){
		if (this.adapter !=null){
			this.adapter.setItemClickListener(null);
			this.adapter.reset();
		}
	}
	
	private void hidePoiList(){
		if (this.activityCallback != null) {
			this.activityCallback.refresh();
		}
	}

	/**
	 * Move events update the adapter's location and redraw the distance of the visible rows
	 * without rebuilding the list; state events turn distance sorting on or off with tracking.
	 */
	private void startLocationUpdates(){
		this.locationTracker.setZoomFactor(0.5f);
		this.locationTracker.addListener(new TransformListener() {
                                             @Override
                                             public void onFocusMove(ZoomPanController zoomPanController, LatLng gfp, float bearing) {
                                                 if (PoiListFragment.this.adapter !=null){
													 PoiListFragment.this.adapter.setUserLocation(gfp);

													 if (PoiListFragment.this.listView!=null){
														 // n is the number of visible rows minus one, since
														 // getChildAt counts from the first visible child;
														 // e.g. positions 10 to 14 give n=4 and children 0 to
														 // 4.
														 int n = PoiListFragment.this.listView.getLastVisiblePosition() - PoiListFragment.this.listView.getFirstVisiblePosition();
														 for (int i=0; i<=n; i++){
															 View child = PoiListFragment.this.listView.getChildAt(i);
															 // Las cabeceras de grupo no muestran distancia
															 if (child instanceof PoiItemView) {
																 PoiListFragment.this.adapter.bindDistance((PoiItemView) child);
															 }
														 }
													 }
												 }
                                             }

                                             @Override
                                             public void onStateChange(ZoomPanController zoomPanController, boolean isAnimating, boolean isTracking) {
												 if (PoiListFragment.this.adapter !=null){
													 PoiListFragment.this.adapter.setSortByDistance(isTracking);
												 }
                                             }
                                         },
				2);
	}

	@Override
	protected String getNavigationKey() {
		return "POIListFragment";
	}

	public void setAdapter(PoiListAdapter adapter){
		// The previous adapter is reset first so its holders and listener do not outlive the swap.
		detachAdapter();

		this.adapter = adapter;

		if (this.listView!=null){
			this.listView.setAdapter(adapter);
		}
		if (this.adapter !=null) {
			this.adapter.setItemClickListener(new PoiListAdapter.ItemSelectListener() {
				@Override
				public void onItemSelected(PoiListAdapter adapter, Poi item) {
					// Evitamos que se pueda seleccionar 2 POIs antes de que se cierre el frame
					if (item != null && !poiSelected) {  // Si se selecciona un item
						// This flag is reset only when the view is set up again, so later
						// selections in this view are ignored.
						poiSelected = true;

						PoiListFragment.this.resultArgs = new Bundle();

						PoiListFragment.this.resultArgs.putString("poiId", item.getId());

						// Reuses the close button's logic so a focused search box defers the
						// close.
						PoiListFragment.this.hidePoiListListener.onClick(null);
					}
				}
			});
		}

		if (this.locationTracker!=null){
			this.locationTracker.notifyAllListeners();
		}
	}
	@Override
	public Bundle getSavedState() {
		return this.resultArgs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_poilist, container, false);
		// activityCallback is used here without a null check, so it has to be set before the view
		// is created.
		return setupViews(v, this.activityCallback.findNavigationItem("POIListFragment"));
	}

	@Override
	public void onDestroyView() {
		if (this.locationTracker!=null){
			// Tracker listeners refer to this fragment's list, so they are removed with the view;
			// setupViews creates a new tracker when the next view needs one.
			this.locationTracker.clearListeners();
		}
		if (this.listView!=null){
			this.listView.setAdapter(null);
		}
		detachAdapter();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		if (this.locationTracker!=null){
			this.locationTracker.resume();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (this.locationTracker!=null){
			this.locationTracker.pause();
		}
		super.onStop();
	}

}
