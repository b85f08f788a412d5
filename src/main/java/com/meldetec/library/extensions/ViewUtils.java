/*
 * Static helpers around Android views and resources: most return quietly when given a null view or
 * context, and several choose between a newer and an older platform call by API level.
 */
package com.meldetec.library.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {
	static public final int[] stateSelected = new int[]{android.R.attr.state_selected};
	static public final int[] stateActivated = new int[]{android.R.attr.state_activated};
	static public final int[] noState = new int[0];

	public static int getColor2(Context context, int id) {
		if (context != null) {
			// Returns 0, which as a colour is fully transparent, when context is null; API 23 and
			// up uses Context.getColor, older levels the Resources call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return context.getColor(id);
			}
			return context.getResources().getColor(id);
		}
		return 0;
	}

	public static View setClickListener(View view, View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewByName(View parent, String id) {
		if (parent == null)
			return null;

		// Looks the id up by its resource name in the app's package; getIdentifier gives 0 for an
		// unknown name. The cast is unchecked, so a wrong T fails with ClassCastException at the
		// caller.
		int resId = parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName());
		return (T)parent.findViewById(resId);
	}

	public static void selectAndFocus(View view) {
		if (view != null) {
			view.setSelected(true);
			view.requestFocus();
		}
	}

	public static void setViewX(View view, float newx) {
		if (view != null) {
			view.setX(newx);
		}
	}

	public static void applyVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setChildImageResource(View view, int id, int resId) {
		if (view != null) {
			// Anything other than an ImageView, including no match, is ignored.
			view = view.findViewById(id);
			if (view instanceof ImageView) {
				applyImageResource((ImageView) view, resId);
			}
		}
	}

	public static void setBackgroundCompat(View view, Drawable image) {
		// Below API 16 the older setBackgroundDrawable is used; unlike most helpers here, view
		// must not be null.
		if (Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(image);
		}
		else {
			view.setBackground(image);
		}
	}

	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (view != null && listener != null) {
			// JELLY_BEAN is API 16, the same threshold as setBackgroundCompat.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
			} else {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
			}
		}
	}

	public static void applySelected(View view, boolean selected) {
		if (view != null) {
			view.setSelected(selected);
		}
	}

	public static void applyEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public static void setWebBackground(WebView webView, Context context, int resId) {
		final int color;

		if (webView != null) {
			// Above API 15 the background is always transparent and resId is ignored; older levels
			// use the resource colour, and with no context the background is left unchanged.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				color = Color.TRANSPARENT;
			}
			else if (context != null) {
				color = ViewUtils.getColor2(context, resId);
			}
			else {
				return;
			}
			webView.setBackgroundColor(color);
		}
	}

	public static void stopAnimation(ImageView image) {
		if (image != null) {
			Drawable drawable = image.getDrawable();
			// Only an AnimationDrawable is stopped; other drawables are left alone.
			if (drawable != null && AnimationDrawable.class.isInstance(drawable)) {
				((AnimationDrawable) drawable).stop();
			}
		}
	}    public static <T extends View> T findViewOrNull(View activity, int id) {
		// A null parent gives null instead of throwing; the cast to the caller's T is unchecked.
		if (activity == null)
			return null;

		return (T)activity.findViewById(id);
	}


	public static void applyImageResource(ImageView image, int resId) {
		if (image != null) {
			image.setImageResource(resId);
		}
	}

	public static void animateImage(ImageView image, Context context, int animationId,
	                                int inDuration, int outDuration) {
		if (image != null) {
			Drawable drawable = image.getDrawable();
			if (drawable != null && AnimationDrawable.class.isInstance(drawable)) {
				// The view animation and fade durations are applied only with a context and a
				// non-zero animationId; the drawable is started either way.
				if (context != null && animationId != 0) {
					image.setAnimation(AnimationUtils.loadAnimation(context, animationId));
					AnimationDrawable spinDrawable = (AnimationDrawable) drawable;

					spinDrawable.setEnterFadeDuration(inDuration);
					spinDrawable.setExitFadeDuration(outDuration);
				}
				((AnimationDrawable) drawable).start();
			}
		}
	}

	public static void applyTextColor(TextView textView, int color) {
		if (textView != null) {
			textView.setTextColor(color);
		}
	}

	public static void applyText(TextView textView, String message) {
		if (textView != null) {
			textView.setText(message);
		}
	}

	public static boolean hasPermission(Activity activity, String name) {
		// Below API 23 permissions are granted at install time, so true is returned without a
		// check; from 23 on, activity must be non-null.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean loadHtmlData(WebView webView, String data) {
		if (webView != null && data != null) {
			applyVisibility(webView, View.VISIBLE);
			// With the asset folder as base URL, relative links in the HTML resolve to files under
			// the app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/",
				data, "text/html", "utf-8", null);
			return true;
		}
		else {
			// A null view or null data hides the view, if there is one, and reports false.
			applyVisibility(webView, View.GONE);
			return false;
		}
	}

	public static Drawable getDrawableCompat(Context context, int resId) {
		// Returns null for a null context or resource id 0; API 21 and up uses
		// Context.getDrawable.
		if (context != null && resId != 0) {
			if (Build.VERSION.SDK_INT >= 21) {
				return context.getDrawable(resId);
			}
			return context.getResources().getDrawable(resId);
		}
		return null;
	}

	/** Permite obtener una referencia a una vista existente y visible o null si no la encuentra.
	 * Nunca devuelve la referencia a una vista no visible.
	 * @param parent vista padre
	 * @param resid identificador de la vista que se quiere obtener
	 * @return referencia a la vista encontrada o null
	 */
	@SuppressWarnings("unchecked")
	static public <T extends View> T findVisibleViewById(View parent, int resid) {
		View view = findViewOrNull(parent, resid);
		// Checks only this view's own visibility flag, so a visible child of a hidden parent is
		// still returned; INVISIBLE and GONE both give null.
		return (view == null || view.getVisibility() != View.VISIBLE) ? null : (T) view;
	}
}
