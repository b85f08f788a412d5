/*
 * Row view for one Option. It shows the title, the description and a status text. For a selected
 * option it marks the frame as selected and hides the icon; otherwise the icon is shown. The two
 * status texts are loaded from JGTextManager into static fields shared by every row, and only
 * while selectedText is still null.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_alcala.R;

public class OptionView extends RelativeLayout {
	private Option option;
	private TextView titleView;
	private TextView statusView;
	private TextView helpView;
	
	private ImageView iconView;
	private View frameView;

	private static String selectedText;
	private static String unselectedText;
	
	private void initViews(Context context) {
		inflate(context, R.layout.jgview_04_gps_item_view, this);
		// Both strings are loaded together, so checking selectedText alone decides whether either
		// one is needed.
		if (selectedText == null) {
			selectedText = JGTextManager.getInstance().getString("view_04_gps_item_selected");
			unselectedText = JGTextManager.getInstance().getString("view_04_gps_item_no_selected");
		}
		titleView = (TextView)findViewById(R.id.titleLabel);
		statusView= (TextView)findViewById(R.id.statusLabel);
		helpView= (TextView)findViewById(R.id.helpLabel);
		frameView= (View)findViewById(R.id.frameView);
		iconView= (ImageView)findViewById(R.id.imgIcon);
	}

	public OptionView(Context context) {
		super(context);
		initViews(context);
	}
	
	private void applySelection(boolean value) {
		ViewUtils.applySelected(frameView, value);
		ViewUtils.applyText(statusView, value ? selectedText : unselectedText);
		ViewUtils.applyVisibility(iconView, value ? View.GONE : View.VISIBLE);
	}
	
	public Option getItem() {
		return option;
	}
	
	/**
	 * A null item only clears the stored option; the views keep the texts of the previous one.
	 */
	public void setItem(Option item) {
		this.option = item;
		if (this.option != null) {
			ViewUtils.applyText(this.titleView, this.option.getTitle());
			ViewUtils.applyText(this.helpView, this.option.getDescription());
			applySelection(this.option.isSelected());
		}
	}

}
