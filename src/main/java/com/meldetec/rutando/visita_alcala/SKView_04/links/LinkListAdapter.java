/*
 * Adapts a list of PoiEntry items to LinkItemView rows and reports row taps to an optional
 * OnLinkClickListener. getView creates a row only when no recycled view is passed in. It then
 * attaches the shared click listener to that row and records it in itemViews; later calls only
 * rebind it. unbindViews and clearViews walk those recorded rows to detach listeners and items.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.links;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.rutando.jg.map.PoiEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class LinkListAdapter extends BaseAdapter {
	
	public interface OnLinkClickListener {
		
		public void onLinkClick(LinkListAdapter adapter, PoiEntry item);
		
	}

	private ArrayList<PoiEntry> items;
	private ArrayDeque<LinkItemView> itemViews;
	private Context context;
	private OnLinkClickListener listener;
	
	public LinkListAdapter(ArrayList<PoiEntry>items, Context context) {
		super();
		this.context = context;
		this.items = items;
		itemViews = new ArrayDeque<LinkItemView>();
	}
	
	/**
	 * Every row shares this listener. It reads the tapped row's bound entry, so the listener
	 * receives whatever item that row holds at tap time.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v != null && listener != null) {
				listener.onLinkClick(LinkListAdapter.this, ((LinkItemView)v).getItem());
			}
		}
	};
	
	public void unbindViews() {
		for (LinkItemView view: this.itemViews) {
			view.setOnClickListener(null);
			view.setItem(null);
		}
	}
	
	public void setListener(OnLinkClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Unbinds before emptying the deque, because after clear() the rows can no longer be reached.
	 */
	public void clearViews() {
		unbindViews();
		itemViews.clear();
	}
	
	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// Si no hay una vista previa creada se crea una nueva.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinkItemView result = (LinkItemView)convertView;
		if (result == null) {
			result = new LinkItemView(context);
			result.setOnClickListener(itemClickListener);
			itemViews.add(result);
		}
		Object objItem = getItem(position);
		result.setItem((PoiEntry)objItem);
		return result;
	}

}
