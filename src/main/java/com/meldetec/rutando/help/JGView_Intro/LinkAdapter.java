/*
 * Gallery adapter that shows its own copy of a BackgroundNews list as LinkImageView cells of a
 * single view type; each cell is enabled only while its news is active at the current time.
 */
package com.meldetec.rutando.help.JGView_Intro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.jg.background.BackgroundNews;

import java.util.ArrayList;
import java.util.Date;

public class LinkAdapter extends GalleryAdapter{

	private ArrayList<BackgroundNews> items;
	private Context context;

	public LinkAdapter(ArrayList<BackgroundNews> _items, Context _context)
	{
		super();
		// Copied so that later changes to the caller's list do not shift positions.
		items = new ArrayList<BackgroundNews>(_items);
		context = _context;
	}

	@Override
	public void recycleView(View oldView, int position) {
		if (oldView != null) {
			LinkImageView imageView = (LinkImageView) oldView;
			// Clearing the item drops the view's level-2 hold on the old image.
			imageView.setItem(null);
		}
	}

	/**
	 * Returning false makes the gallery ask isEnabled for each position.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void releaseItems()
	{
		for (BackgroundNews item : items) {
			if (item.hasLink()) {
				item.getLink().invalidate();
			}
		}
	}
	@Override
	public int getCount()
	{
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the news item's numeric id.
		return items.get(position).getItem().intValue();
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent)
	{
		// A recycled view must be a LinkImageView from this adapter, or the cast throws.
		LinkImageView imageView = oldView != null ? (LinkImageView) oldView : new LinkImageView(context);
		imageView.setItem(items.get(position));
		return imageView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).isActive(new Date());
	}
}
