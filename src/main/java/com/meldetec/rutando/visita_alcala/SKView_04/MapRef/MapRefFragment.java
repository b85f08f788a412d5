/*
 * Hosts a MapRefView and keeps the selected route marker, drawable area and POI list so that
 * bindView can push them into the view once it is inflated, through updateMapRef. After that,
 * setDrawableArea and setPois write straight into the view, while setSelectedMapRef stores the
 * marker and reruns updateMapRef. Positions the user picks on the view are passed on to the
 * OnMapPointListener, if one is set, and the hide button asks the activity callback to refresh.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.MapRef;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.MapState;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.RouteMarker;
import com.meldetec.rutando.visita_alcala.R;

import java.util.List;

public class MapRefFragment extends BaseViewFragment {
	private MapRefView mapRefView;
    private RouteMarker selectedMapRef;
	private MapState drawableArea;
	private List<Poi> pois;
	private MapRefFragment.OnMapPointListener pointListener;

	public interface OnMapPointListener {
		void onMapPointPicked(Point position);
	}

	private View bindView(View view) {
		if (view == null) return null;
		// The view may be missing from the layout, so every later use of mapRefView is
		// null-checked.
		mapRefView = (MapRefView) view.findViewById(R.id.mapRefView);
		if (mapRefView != null) {
			mapRefView.setListener(new MapRefView.OnPositionSelectedListener() {
				@Override
				public void onPositionPicked(Point location) {
					if (pointListener != null) {
						pointListener.onMapPointPicked(location);
					}
				}
			});
		}
		ViewUtils.setClickListener(view.findViewById(R.id.btnHideMapRef), hideClickListener);
		// Applies whatever the setters stored before the view existed.
		updateMapRef();
		return view;
	}

	public static MapRefFragment newInstance() {
		MapRefFragment fragment = new MapRefFragment();
		return fragment;
	}

	private void updateMapRef() {
		if (mapRefView == null) return;
		mapRefView.setSelectedMapRef(selectedMapRef);
		if (drawableArea != null) {
			mapRefView.setDrawableArea(drawableArea);
			// The stored area is applied only once. Later areas go straight to the view, so
			// keeping this copy would re-send an old state every time setSelectedMapRef calls
			// updateMapRef.
			drawableArea = null;
		}
		mapRefView.setPOIS(pois);
	}

	public MapRefFragment() {
	}

	@Override
	protected String getNavigationKey() {
		return "MapRefFragment";
	}

	public void setDrawableArea(MapState area) {
		if (mapRefView != null) {
			mapRefView.setDrawableArea(area);
		} else {
			this.drawableArea = area;
		}
	}

	public void setSelectedMapRef(RouteMarker selectedMapRef) {
		// Compares by reference, so setting the same marker again skips the view refresh entirely.
		if (this.selectedMapRef != selectedMapRef) {
			this.selectedMapRef = selectedMapRef;
			updateMapRef();
		}
	}

	public void setPointListener(OnMapPointListener pointListener) {
		this.pointListener = pointListener;
	}

	public void setPois(List<Poi> poiList) {
		this.pois = poiList;
		if (mapRefView != null) {
			mapRefView.setPOIS(pois);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_ref, container, false);
        return bindView(view);
    }

	View.OnClickListener hideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding is left to the activity callback; with no callback set, the button does
			// nothing.
			if (activityCallback != null) activityCallback.refresh();
		}
	};
}
