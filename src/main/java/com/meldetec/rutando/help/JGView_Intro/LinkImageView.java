/*
 * Image cell that shows a shared placeholder, then swaps in a BackgroundNews image once that item
 * reports level 2 retained; changing the item releases the old hold first.
 */
package com.meldetec.rutando.help.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.retain.NoOpRetainListener;
import com.meldetec.rutando.jg.background.BackgroundNews;
import com.meldetec.rutando.visita_alcala.R;

public class LinkImageView extends ImageView {

	/**
	 * Shared by every instance and built from the first context that constructs one.
	 */
	private static Drawable placeholder;
	private BackgroundNews item;

	private final NoOpRetainListener retainListener = new NoOpRetainListener() {
		@Override
		public void onRetain(Object item, int retainLevel) {

			setImageDrawable(((BackgroundNews)item).getImage());
		}
	};

	public LinkImageView(Context context)
	{
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);

		if(placeholder == null) {
			placeholder = ViewUtils.getDrawableCompat(context, R.color.gallery_p1);
		}
		setImageDrawable(placeholder);

	}

	public BackgroundNews getItem() {
		return item;
	}

	public void setItem(BackgroundNews item)
	{
		if(this.item != null) {
			this.item.unloadLevel(2, retainListener);
		}

		this.item = item;
		// Resets to the placeholder so the previous image never shows under the new item; passing
		// null leaves only the placeholder.
		setImageDrawable(placeholder);

		if(this.item != null) {
			this.item.retainLevel(2, retainListener);
		}
	}
}
