package com.meldetec.rutando.help;

import android.widget.Adapter;

/**
 * Callback for customizing item binding in plain Adapter classes, mirroring RecyclerItemBinder.
 */
public interface AdapterItemBinder
{
	/**
	 * Common interface for getView to use with JGCursorAdapter classes
	 * @param adapter Adapter for which the item is being bound
	 * @param item Object as returned from the Cursor. Can be null
	 * @param position Position of the view in the list
	 */
	void bind(Adapter adapter, Object item, int position);
}
