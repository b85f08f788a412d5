/*
 * Base fragment for a titled menu listing Option entries, with a close button. Subclasses supply
 * the title and, through createAdapter, the adapter; here createAdapter returns null, so no list
 * is bound. bindViews builds the adapter when the layout inflates, hooks itemSelectListener to it
 * and loads the stored options. Tapping an option that passes the filter, or any option when no
 * filter is set, stores its id in a Bundle under "optionId" and closes the menu through the
 * activity callback. getSavedState then returns that Bundle, or null if nothing was chosen.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.AdapterItemBinder;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.visita_alcala.R;

import java.util.Collection;

public abstract class OptionMenuFragment extends BaseViewFragment {

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (activityCallback != null) {
				activityCallback.refresh();
			}
		}
	};
	
	private OptionFilter filter;
	
	/**
	 * A rejected option leaves both result and the open menu unchanged.
	 */
	private AdapterItemBinder itemSelectListener = new AdapterItemBinder() {
		
		@Override
		public void bind(Adapter parent, Object item, int position) {
			Option option = (Option)item;
			if (filter == null || filter.accept(option)) { 
				result = new Bundle();
				result.putInt("optionId", option.getOptionId());
				closeClickListener.onClick(null);
			}
		}
	};

	private BaseOptionAdapter adapter =  null;	
	protected ListView listView = null;
	private Collection<Option> options = null;
	private Bundle result = null;
	
	private View bindViews(View result) {
		if (result != null) {
			ViewUtils.setClickListener(result.findViewById(R.id.btnClose), closeClickListener);
			ViewUtils.applyText((TextView)result.findViewById(R.id.frameTitle), getTitle());
			listView = (ListView)result.findViewById(R.id.listView);
			if (listView != null) {
				adapter = createAdapter(listView.getContext());
				listView.setDividerHeight(getDividerHeight(listView.getContext()));
				if (adapter != null) {
					adapter.setListener(itemSelectListener);
					adapter.setOptions(options);
					listView.setAdapter(adapter);
				}
			}
		}
		return result;
	}
	
	public OptionMenuFragment() {
		super();
	}
	
	public void setFilter(OptionFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * Before onCreateView the options are only kept; afterwards they are also pushed into the live
	 * adapter.
	 */
	public void setOptions(Collection<Option> options) {
		this.options = options;
		if (adapter != null) {
			adapter.setOptions(this.options);
		}
	}
	
	public BaseOptionAdapter createAdapter(Context context) {
		return null;
	}
	
	/**
	 * A height of zero gives no visible dividers unless a subclass returns another height.
	 */
	protected int getDividerHeight(Context context) {
		return 0;
	}
	
	@Override
	public Bundle getSavedState() {
		return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return bindViews(inflater.inflate(R.layout.fragment_menu, container, false));
	}
	
	protected abstract String getTitle();
}
