package com.meldetec.rutando.help;

import android.support.v7.widget.RecyclerView;

/**
 * Interface to use with JGCursorAdapter classes
 * Callback to implement to customize Adapter item creation
 */
public interface RecyclerItemBinder
{
	/**
	 * Common interface for onBindViewHolder to use with JGCursorAdapter classes
	 * @param adapter Adapter for which the item is being bound
	 * @param item Object as returned from the Cursor. Can be null
	 * @param position Position of the view in the list
	 */
	void bind(RecyclerView.Adapter adapter, Object item, int position);
}
