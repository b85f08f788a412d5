/*
 * Chooses transition animations by the tag of the fragment being left: a horizontal slide when
 * coming from the map reference fragment and a vertical slide when coming from the link list, with
 * any other tag handled by the base class. It also hides its panel with GONE and pads the content
 * view away from the overlays around it.
 */
package com.meldetec.rutando.visita_alcala.SKView_04;

import android.util.Pair;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGView_04.BaseFragment;
import com.meldetec.rutando.visita_alcala.R;

public class MapRefSwitchFragment extends BaseFragment {
	public static MapRefSwitchFragment newInstance() {
		return new MapRefSwitchFragment();
	}

	@Override
	protected Pair<Integer, Integer> getTransitionAnimations(String tagFrom) {
		switch (tagFrom) {
			case "MapRefFragment":
				return new Pair<Integer, Integer>(R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
			case "LinkListFragment":
				return new Pair<Integer, Integer>(R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
			default:
				return super.getTransitionAnimations(tagFrom);
		}
	}

	@Override
	protected void setPanelVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden panel takes up no layout space.
		ViewUtils.applyVisibility(panelView, visible ? View.VISIBLE : View.GONE);
	}

	// Keeps the map content clear of the scale view and, when shown, of the mini card.
	@Override
	protected void updateLayout() {
		final View mainView = getView();
		if (mainView == null || contentView == null) return;
		float scaleFactor = BitmapManager.getInstance().getDensity();
		// 40 px scaled by the density held by BitmapManager; at density 2 the padding is 80.
		int padding = (int) (40 * scaleFactor);
		final View scaleView = mainView.findViewById(R.id.scaleView);
		final View miniCardView = miniCardVisible ? mainView.findViewById(R.id.minicardView) : null;
		int topPadding = scaleView != null ? scaleView.getTop() + padding : 0;
		// How far the content's bottom, shifted by its parent's top, reaches below a line one
		// padding above the mini card. With a main view of 1000, a card of 200 and padding 80,
		// that line is at 720; a parent top of 100 and a content bottom of 800 then give 900 - 720
		// = 180.
		int bottomPadding = miniCardView != null ? ((View) contentView.getParent()).getTop() +
				contentView.getBottom() - (mainView.getHeight() - miniCardView.getHeight() - padding) : 0;

		contentView.setContentPadding(padding, topPadding, padding, bottomPadding);
	}
}
