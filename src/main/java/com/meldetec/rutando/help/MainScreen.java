package com.meldetec.rutando.help;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.Global.UrlIds;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Route;

/**
 * Common interface for main screen classes
 */
public interface MainScreen
{
	/**
	 * Opens the page view with the given name and returns its fragment.
	 */
	BaseViewFragment openPageView(String viewName);

	void refresh();

	/**
	 * Centers the map on a specific area. If not visible, moves to it
	 */
	void showArea(double minLat, double minLng, double maxLat, double maxLng, String contentUri);

	/**
	 * Opens a component on a specific coordinates. If not visible, moves to it
	 */
	void showMarker(double lat, double lng, String contentUri);

	/**
	 * Positions in selectItem, setItemChecked and isItemVisible refer to the same item list.
	 */
	void selectItem(int position);

	void setItemChecked(int position, boolean isChecked);

	boolean isItemVisible(int position);

	/**
	 * Returns the MapLoader for a specific item
	 */
	MapLoader getItem(int resourceId);

	/**
	 * Specific method that draws a route on the map.
	 * @param routeName The route
	 * @param areaId Id of the area where the route goes. -1 for route without an area
	 * @param color Color to represent the route in the map
	 * @param uri Uri of the route
	 */
	void addDescriptor(Route routeName, int areaId, int color, String uri);
	void showPageItem(MapLoader page);

	/**
	 * Stores a record built from the given metadata, ids, type, state, date, platform and version.
	 */
	void saveRecord(String metadata, int resourceId, int sourceId, int type, int state, String date, String platform, String version);

	/**
	 * Sets the loading indicator
	 * @param activate true to activate, false to get back to normal
	 */
	void setLoading(boolean activate);

	/**
	 * fromMap tells whether the request comes from the map.
	 */
	void setControlsVisible(boolean activate, boolean fromMap);

	/**
	 * Shows the images in a gallery starting at defaultIndex; images stored by id are read from
	 * source.
	 */
	void showGallery(ImageItem[] resources, JGDatabase source, int defaultIndex);

	/**
	 * Returns whether the url with the given id was opened.
	 */
	boolean openUrl(JGUrl url, UrlIds id);

	/**
	 * Pushes an already created page fragment under the given tag, with its enter and exit animators.
	 */
	boolean handleAction(BaseViewFragment fragment, String tag, int animIn, int animOut);

	/**
	 * Searches for a navigation tree item from a URI
	 */
	JGMainActivity.NavigationItem findNavigationItem(String uri);

	/**
	 * Checks if the activity is already initialized
	 */
	boolean isReady();
}
