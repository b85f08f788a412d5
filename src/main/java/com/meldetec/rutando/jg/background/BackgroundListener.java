/*
 * Callback interface through which a background item reports itself ready once its images are
 * available.
 */
package com.meldetec.rutando.jg.background;

public interface BackgroundListener {
	void onBackgroundReady(BackgroundNews background);
}
