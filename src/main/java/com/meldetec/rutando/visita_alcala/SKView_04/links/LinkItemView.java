/*
 * Shows one PoiEntry as a row: the entry's text fills the title view and its drawable becomes the
 * icon background. The constructor runs initViews, which inflates the layout and finds both child
 * views before setItem can use them.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.links;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.map.PoiEntry;
import com.meldetec.rutando.visita_alcala.R;

public class LinkItemView extends RelativeLayout {
	PoiEntry item;

	private TextView titleView;
	private ImageView iconView;
	
	protected void clearItem() {
		if (this.item != null) {
			ViewUtils.setBackgroundCompat(iconView, null);
		}
		this.item = null;
	}
	
	public void initViews(Context context) {
		inflate(context, R.layout.jgview_04_link_item_view, this);
		this.item = null;
		titleView = (TextView)findViewById(R.id.descripTitle);
		iconView = (ImageView)findViewById(R.id.imgIcon);
		ViewUtils.selectAndFocus(titleView);
	}
	
	public LinkItemView(Context context) {
		super(context);
		initViews(context);
	}
	
	@Override
	protected void finalize() throws Throwable {
		clearItem();
		super.finalize();
	}
	
	// Devuelve la instalación de POI que se está mostrando en la instancia.
	public PoiEntry getItem() {
		return this.item;
	}
	
	/**
	 * Clears the previous binding first, so a recycled row never keeps an old icon. Passing null
	 * leaves the row with an empty icon, and the title view keeps its last text.
	 */
	public void setItem(PoiEntry item) {
		clearItem();
		this.item = item;
		if (this.item != null) {
			ViewUtils.applyText(this.titleView, this.item.getText());
			ViewUtils.setBackgroundCompat(iconView, this.item.getDrawable());
			ViewUtils.selectAndFocus(titleView);
		}
	}

}
