/*
 * A themed link card that shows a JGUrlLink as a one- or two-line title with a button label, and
 * forwards taps on the card or on its enter button to a LinkClickListener. setLink drives
 * everything. A null link hides the card. A link with its own layout gets a pressed-state
 * background and its own layout params. Any other link is themed from its flag bits and given a
 * title. Any layout params that setLink restores or replaces depend on defaultLayoutParams, which
 * is captured only once the view is attached to a window.
 */
package com.meldetec.rutando.help.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.Global.JGUrlLink;
import com.meldetec.rutando.visita_alcala.R;

/**
 * Background Link View
 * Uses Preset 01 Background Link View layout
 */
public class BackgroundLinkView extends RelativeLayout {

	//
	// Members
	private ViewGroup.LayoutParams defaultLayoutParams;
	/**
	 * Receives the clicks; nothing is forwarded while this is null.
	 */
	private LinkClickListener listener;
	private JGUrlLink link;

	// View elements
	private TextView buttonLabel;
	private TextView titleUpLabel;
	private TextView titleDownLabel;
	private ImageView enterButton;

	//
	// Constructors
	public BackgroundLinkView(Context context) {
		super(context);
		init(context);
	}

	public BackgroundLinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BackgroundLinkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	//
	// Support
	/**
	 * @param checked drawable for the pressed state
	 * @param uncheked drawable for every other state
	 * @return composed StateListDrawable
	 */
	private Drawable buildStateDrawable(Drawable checked, Drawable uncheked) {

		StateListDrawable holoDrawable = new StateListDrawable();
		// The pressed entry is added before the wildcard because a StateListDrawable uses the
		// first matching state, and the wildcard matches every state; either drawable may be null,
		// which leaves that state without an image.
		if(checked != null) {
			holoDrawable.addState(new int[] { android.R.attr.state_pressed }, checked);
		}
		if(uncheked != null) {
			holoDrawable.addState(StateSet.WILD_CARD, uncheked);
		}

		return holoDrawable;
	}

	// Flags: bits 8-11 select the background, bits 4-7 the title colour, bits 0-3 the button label colour
	private void applyTheme(int flags) {

		// Example: flags 0x211 give the green background with a light title and a light button
		// label; 0x300 gives red with dark texts; any other background nibble, such as 0x400 or 0,
		// falls to the dark background.
		switch (flags & 0xf00) {
			case 0x200:
				ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableCompat(
						getContext(),
						R.drawable.linkview_backgroud_green));

				break;
			case 0x300:
				ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableCompat(
						getContext(),
						R.drawable.linkview_backgroud_red));

				break;

			case 0x100:
				ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableCompat(
						getContext(),
						R.drawable.linkview_backgroud_purple));

				break;

			default:
				ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableCompat(
						getContext(),
						R.drawable.linkview_backgroud_dark));
		}

		if((flags & 0xf) == 0x1) {
			ViewUtils.applyTextColor(buttonLabel, ViewUtils.getColor2(getContext(), R.color.link_info_light));
		} else {
			ViewUtils.applyTextColor(buttonLabel, ViewUtils.getColor2(getContext(), R.color.link_info_dark));
		}

		if((flags & 0xf0) == 0x10) {
			ViewUtils.applyTextColor(titleUpLabel, ViewUtils.getColor2(getContext(), R.color.link_title_light));
			ViewUtils.applyTextColor(titleDownLabel, ViewUtils.getColor2(getContext(), R.color.link_title_light));
		} else {
			ViewUtils.applyTextColor(titleUpLabel, ViewUtils.getColor2(getContext(), R.color.link_title_dark));
			ViewUtils.applyTextColor(titleDownLabel, ViewUtils.getColor2(getContext(), R.color.link_title_dark));
		}

	}

	private void setTitle(String name) {
		String[] strings;

		// Example: "A\nB" puts A up and B down, and a third line is dropped; "A" or "A\n" (split
		// removes trailing empty pieces) goes down and clears the upper label; null or empty
		// clears both.
		if (JGTextManager.isNullOrEmpty(name)) {
			strings = new String[]{""};
		} else {
			strings = name.split("\n");
		}

		if (strings.length > 1) {
			ViewUtils.applyText(titleUpLabel, strings[0]);
			ViewUtils.applyText(titleDownLabel, strings[1]);
		} else {
			ViewUtils.applyText(titleDownLabel, strings[0]);
			ViewUtils.applyText(titleUpLabel, "");
		}
	}

	//
	// Constructor support
	public void init(Context context) {
		// Inflates the preset layout into this view, so the labels and button looked up next are
		// its children.
		this.inflate(context, R.layout.skview_01_link_view, this);

		buttonLabel = (TextView)findViewById(R.id.buttonLabel);
		titleUpLabel = (TextView)findViewById(R.id.titleLabelUp);
		titleDownLabel = (TextView)findViewById(R.id.titleLabelDown);
		enterButton = (ImageView)findViewById(R.id.btnEnter);
		// The enter button and the whole card both read the link and listener at click time, so
		// later setLink and setListener calls take effect without rewiring.
		ViewUtils.setClickListener(enterButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null && link!=null) {
					listener.onLinkClick(link);
				}
			}
		});

		ViewUtils.setClickListener(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null && link!=null) {
					listener.onLinkClick(link);
				}
			}
		});


		// Starts with the dark theme; outside the layout editor the card is then hidden until a
		// link is set, while editor previews stay visible.
		applyTheme(0);
		if(!isInEditMode()) {
			setLink(null, null, null);
		}
	}

	//
	// Working methods and helpers
	public void setLink(JGUrlLink item, Drawable checked, Drawable uncheked) {
		this.link = item;

		if(link != null) {
			if (link.hasLayout()) {
				ViewUtils.setBackgroundCompat(this, buildStateDrawable(checked, uncheked));
				// defaultLayoutParams is null before the first attach, so in that case the link's
				// params are applied by onAttachedToWindow instead.
				if (defaultLayoutParams != null) {
					setLayoutParams(item.getLayoutParams());
				}
				ViewUtils.applyVisibility(enterButton, View.INVISIBLE);

			} else {
				ViewUtils.applyVisibility(enterButton, View.VISIBLE);

				if (defaultLayoutParams != null) {
					setLayoutParams(defaultLayoutParams);
				}

				applyTheme(link.getFlags());
				// An empty layout spec falls back to the localized default label.
				ViewUtils.applyText(buttonLabel,
						JGTextManager.isNullOrEmpty(link.getLayoutSpec()) ? JGTextManager.getInstance().getLocalizedName(R.string.view_01_link_title) :
								link.getLayoutSpec());

				setTitle(link.getName());
			}
		}

		// INVISIBLE rather than GONE, so a card without a link still keeps its layout space.
		ViewUtils.applyVisibility(this, link==null ? INVISIBLE : VISIBLE);

	}

	public JGUrlLink getItem() {
		return this.link;
	}

	public LinkClickListener getListener() {
		return listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Captures the parent's params only on the first attach, so a later attach cannot
		// overwrite the defaults with a link's params.
		if(defaultLayoutParams == null) {
			defaultLayoutParams = getLayoutParams();
			if (link != null) {
				if (link.hasLayout()) {
					setLayoutParams(link.getLayoutParams());
				}
			}
		}
	}

	public void setListener(LinkClickListener listener) {
		this.listener = listener;
	}
}
