/*
 * Fragment that shows a LinkListAdapter in a ListView with a hide button. The adapter may be set
 * before or after the view exists. setAdapter stores it and attaches it only if listView is
 * already there, and bindViews attaches the stored one when the layout is inflated. Pressing hide
 * asks the activity callback to refresh. When the view is destroyed, the list drops its adapter
 * and the adapter's recorded rows are unbound.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.visita_alcala.R;

public class LinkListFragment extends BaseViewFragment {

	@Override
	protected String getNavigationKey() {
		return "LinkListFragment";
	}

	private LinkListAdapter adapter;
	private ListView listView =  null;
	
	View.OnClickListener hideClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (activityCallback != null) {
				activityCallback.refresh();
			}
		}
	};
	
	private View bindViews(View result) {
		if (result != null) {
			ViewUtils.setClickListener(result.findViewById(R.id.btnHidePOIList), hideClickListener);
			listView = (ListView)result.findViewById(R.id.listView);
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
		return result;
	}
	
	public LinkListFragment() {
		super();
	}
	
	public static LinkListFragment newInstance(LinkListAdapter adapter) {
		LinkListFragment result = new LinkListFragment();
		result.setAdapter(adapter);
		return result;
	}
	
	private void clearAdapter() {
		if (adapter != null) {
			adapter.clearViews();
		}
	}
	
	/**
	 * Unbinds the rows of the adapter being replaced before storing the new one. Passing the same
	 * adapter again also unbinds its current rows.
	 */
	public void setAdapter(LinkListAdapter adapter) {
		clearAdapter();
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return bindViews(inflater.inflate(R.layout.fragment_linklist, container, false));
	}
	
	@Override
	public void onDestroyView() {
		if (listView != null) {
			listView.setAdapter(null);
		}
		clearAdapter();
		super.onDestroyView();
	}
	
}
