/*
 * Base adapter holding its own list of Option entries, for subclasses that build the row views.
 * Rows are expected to carry their position as an Integer tag and to use itemClickListener. A tap
 * then passes the adapter, the Option at that position and the position to the AdapterItemBinder
 * set through setListener.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.meldetec.rutando.help.AdapterItemBinder;

import java.util.ArrayList;
import java.util.Collection;

abstract class BaseOptionAdapter extends BaseAdapter {

	protected Context context;
	protected AdapterItemBinder listener;
	private ArrayList<Option> options;
	
	BaseOptionAdapter(Context context) {
		super();
		this.context = context;
		options = new ArrayList<Option>();
		listener = null;
	}

	// La posición del elemento se lee del tag de la vista pulsada.
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (listener != null) {
				if (view.getTag() != null) {
					int position = (Integer)view.getTag();
					listener.bind(BaseOptionAdapter.this, BaseOptionAdapter.this.getItem(position), position);
				}
			}
			
		}
	};
	
	public void setListener(AdapterItemBinder listener) {
		this.listener = listener;
	}
	
	/**
	 * Copies the entries into the internal list, so later changes to the caller's collection are
	 * not seen. Null just empties the list, and in both cases the list view is told to redraw.
	 */
	public void setOptions(Collection<Option> options) {
		this.options.clear();
		if (options != null) {
			this.options.addAll(options);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (options != null) {
			return options.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (options != null) {
			return options.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (options != null) {
			Option option = options.get(position);
			return option.getOptionId();
		}
		return 0;
	}

	
}
