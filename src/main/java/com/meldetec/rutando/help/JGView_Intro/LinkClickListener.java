package com.meldetec.rutando.help.JGView_Intro;

import com.meldetec.rutando.help.Global.JGUrlLink;

/**
 * LinkClickListener interface definition
 */
public interface LinkClickListener {
	/**
	 *
	 * @param item the clicked link
	 */
	public void onLinkClick(JGUrlLink item);
}
