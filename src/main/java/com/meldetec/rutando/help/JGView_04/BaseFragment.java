/*
 * Builds and runs the guide map screen. bindView, called from onCreateView, wires the views,
 * configures the JGMapView from the MapLoader got through activityCallback, adds a tile layer,
 * registers loaderListener and starts loading. Loader callbacks add layers and show buttons; map
 * callbacks drive the minicard and scale bar; panel buttons push pages through showPanel, whose
 * results return in onBundleReceived. The fields loaded, selectedItem and mapRefPanel carry state
 * between these callbacks. The map follows onStart and onStop, the location tracker follows
 * onResume and onPause, and onDestroyView tears both down and hands the loader back.
 */
package com.meldetec.rutando.help.JGView_04;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapListenerAdapter;
import com.meldetec.library.extensions.map.MapStateTracker;
import com.meldetec.library.extensions.map.cache.TileCache;
import com.meldetec.library.extensions.map.layers.OverlayLayer;
import com.meldetec.library.extensions.map.layers.TileGridLayer;
import com.meldetec.library.extensions.map.layers.TileMapLayer;
import com.meldetec.library.extensions.map.overlay.AnimatedOverlay;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.sources.DatabaseTileSource;
import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.TransformListener;
import com.meldetec.rutando.help.JGUtilManager.ZoomPanController;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.help.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.help.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.help.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.map.MapListener;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.PoiEntry;
import com.meldetec.rutando.jg.map.RouteLayer;
import com.meldetec.rutando.jg.map.RouteMarker;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_04.MapRef.MapRefFragment;
import com.meldetec.rutando.visita_alcala.SKView_04.filtered.FilteredPoiAdapter;
import com.meldetec.rutando.visita_alcala.SKView_04.filtered.FilteredPoiListFragment;
import com.meldetec.rutando.visita_alcala.SKView_04.links.LinkListAdapter;
import com.meldetec.rutando.visita_alcala.SKView_04.links.LinkListFragment;
import com.meldetec.rutando.visita_alcala.SKView_04.options.GpsMenuFragment;
import com.meldetec.rutando.visita_alcala.SKView_04.options.Option;
import com.meldetec.rutando.visita_alcala.SKView_04.options.OptionFilter;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiInfoView;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListAdapter;
import com.meldetec.rutando.visita_alcala.SKView_04.poi.PoiListFragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Guide map screen. It shows the guide's map database as tiles with the MapLoader layers on top,
 * a minicard for the selected POI, a scale bar and a side panel whose buttons open the list, link,
 * GPS and map reference panels. Panels are pushed as named pages; their results come back in
 * onBundleReceived.
 */
public class BaseFragment extends BaseViewFragment {

    /**
     * Null until bindView finds it and again after onDestroyView, so every listener checks it
     * before use.
     */
    protected JGMapView contentView;
    protected View panelView;
    protected PoiMinicardView minicardView;
    protected ScaleView scaleView;
    /**
     * Read by updateLayout to decide whether the bottom padding takes the card's height.
     */
    protected boolean miniCardVisible;

    /**
     * Got from activityCallback.getItem in bindView and nulled in onDestroyView; panel clicks
     * return early while it is null.
     */
    private MapLoader guideSession;
    /**
     * Reset by bindView and set by onMapLoaded; panel clicks are ignored until then, so no list is
     * built from a session still loading.
     */
    private boolean loaded;
    private JGMainActivity.NavigationItem navigationItem;
    /**
     * The overlay whose POI the minicard shows; onItemTap compares against it so only that item's
     * deselection hides the card.
     */
    private MapOverlay selectedItem;
    /**
     * Non-null only while the map reference page is open: set after showPanel succeeds and cleared
     * in onBundleReceived, so onStateChanged updates it only then.
     */
    private MapRefFragment mapRefPanel;
    /**
     * Non-null only while the location mode is above 0; created and dropped by setLocationMode.
     */
    private ZoomPanController locationTracker;
    /**
     * Kept from bindView so the loader callbacks can show these two buttons later.
     */
    private View linksButton;
    private View mapRefButton;

    /**
     * The loader stages become map layers. Tiles are the bottom layer; the loader's layers are
     * added as they arrive, each layer type drawn in its own renderer list.
     */
    private final MapListener loaderListener = new MapListener() {
        @Override
        public void onMapLoaded(MapLoader source) {
            // Set first, so the panel buttons work as soon as the POI lists below can be built.
            loaded = true;
            // The minicard's previous and next buttons go through the POI list, in its order.
            if (minicardView != null) {
                // Built from listPois, so previous and next on the card follow the same order as
                // the list panel.
                ArrayList<String> ids = new ArrayList<>();
                for (Poi poi : listPois())
                    ids.add(poi.getId());
                minicardView.setNavigationList(ids);
            }
            // A POI named by the URL that opened the guide is selected once everything is loaded.
            if (navigationItem != null)
                selectPoi(navigationItem.takeString("poi", null));
        }

        @Override
        public void onPanoMapReady(MapLoader source, ImageListGL panoMap) {
        }

        @Override
        public void onPoiLayerReady(MapLoader source, OverlayLayer labels) {
            // addLayer skips a null layer and does nothing once the map view is gone.
            addLayer(labels);
        }

        @Override
        public void onIconLayerReady(MapLoader source, TileGridLayer icons) {
            addLayer(icons);
        }

        @Override
        public void onMapRefReady(MapLoader source, RouteMarker ref) {
            // A null reference keeps the button hidden, so the map reference panel never opens
            // without one.
            ViewUtils.applyVisibility(mapRefButton, ref != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDetached(MapLoader source) {
            // The links button depends on whether the session has accesses when this callback
            // arrives.
            ViewUtils.applyVisibility(linksButton, source.hasAccesses() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLabelLayerReady(MapLoader source, TileGridLayer pois) {
            addLayer(pois);
        }
    };

    private final com.meldetec.library.extensions.map.MapListener mapListener = new MapListenerAdapter() {
        @Override
        public AnimatedOverlay getItemInfo(JGMapView mapView, MapOverlay item) {
            // The POI's zoom range overlay carries the POI as its tag.
            PoiInfoView infoView = new PoiInfoView(getContext());
            infoView.setItem((Poi) item.getTag());
            // Tapping the info view reaches pinClickListener, which opens the POI's card.
            infoView.setOnClickListener(pinClickListener);
            return infoView;
        }

        @Override
        public int onItemTouch(JGMapView mapView, MapOverlay item) {
            // Stored before the card is shown, so onItemTap and the card's close button refer to
            // this item.
            selectedItem = item;
            showMinicard((Poi) item.getTag());
            // Fit mode 1: once the pin is shown, the map pans to bring it inside the content area.
            return 1;
        }

        @Override
        public void onItemTap(JGMapView mapView, MapOverlay item) {
            // Sent when a selected item is deselected.
            if (item == selectedItem) {
                selectedItem = null;
                // hideMinicard also clears the card's bottom padding through updateLayout.
                hideMinicard();
            }
        }

        @Override
        public void onStateChanged(JGMapView mapView, MapStateTracker state) {
            // The map's resolution is narrowed to float for the scale bar.
            if (scaleView != null)
                scaleView.setScale((float) state.getResolution());
            // Keeps the open map reference panel's drawn area in step with what the map shows.
            if (mapRefPanel != null)
                mapRefPanel.setDrawableArea(mapView.getDrawableArea());
        }
    };

    private final View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // pinClickListener is only set on PoiInfoView instances in getItemInfo, so the cast
            // holds.
            showPoiCard(((PoiInfoView) v).getItem());
        }
    };

    private final PoiMinicardListener cardListener = new PoiMinicardListenerAdapter() {
        @Override
        public void onClose(PoiMinicardView cardView) {
            // Only the map item is deselected here; hiding the card is left to onItemTap.
            if (contentView != null && selectedItem != null)
                contentView.deselectItem(selectedItem);
        }

        @Override
        public void onPoiSelected(PoiMinicardView cardView, Poi poi) {
            showPoiCard(poi);
        }

        @Override
        public void onNavigationItemSelected(PoiMinicardView cardView, String itemId) {
            // selectPoi clicks the POI's zoom range overlay on the map rather than filling the
            // card directly.
            selectPoi(itemId);
        }
    };

    private final View.OnClickListener panelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click before loading ends, after onDestroyView, or while detached does nothing.
            if (guideSession == null || !loaded || getContext() == null)
                return;
            int id = v.getId();
            // Each button builds its panel from the session at click time, so it reflects the
            // latest loaded data.
            if (id == R.id.btnPoiList) {
                showPanel(PoiListFragment.newInstance(new PoiListAdapter(listPois(), getContext())), "POIListFragment");
            } else if (id == R.id.btnFilteredList) {
                // The numbered list holds the stops of the active route, numbered in route order.
                RouteLayer route = guideSession.getActiveZone();
                // With no active route the numbered list opens empty rather than with a null list.
                showPanel(FilteredPoiListFragment.newInstance(new FilteredPoiAdapter(route != null ? route.getPois() : new ArrayList<Poi>(), getContext())), "FilteredPOIListFragment");
            } else if (id == R.id.btnLinks) {
                // Clicks on a link go to linkClickListener, which navigates to the link's card.
                LinkListAdapter adapter = new LinkListAdapter(guideSession.getAccesses(), getContext());
                adapter.setListener(linkClickListener);
                showPanel(LinkListFragment.newInstance(adapter), "LinkListFragment");
            } else if (id == R.id.btnGps) {
                GpsMenuFragment panel = GpsMenuFragment.newInstance(buildGpsOptions());
                // The filter may refuse an option; see gpsFilter.
                panel.setFilter(gpsFilter);
                showPanel(panel, "GPSFragment");
            } else if (id == R.id.btnMapRef) {
                MapRefFragment panel = MapRefFragment.newInstance();
                // The panel gets the current reference, the POIs that pass the reference filter,
                // the map's drawable area, and a listener that pans the map to a picked point.
                panel.setSelectedMapRef(guideSession.getMapRef());
                panel.setPois(guideSession.findPois(new Poi.ReferenceFilter(true)));
                panel.setDrawableArea(contentView.getDrawableArea());
                panel.setPointListener(mapPointListener);
                // Kept only when the page was really pushed, so onStateChanged never updates a
                // panel that is not shown.
                if (showPanel(panel, "MapRefFragment"))
                    mapRefPanel = panel;
            }
        }
    };

    private final LinkListAdapter.OnLinkClickListener linkClickListener = new LinkListAdapter.OnLinkClickListener() {
        @Override
        public void onLinkClick(LinkListAdapter adapter, PoiEntry item) {
            // Navigation uses the link entry's card and type with the current navigation item's
            // tags.
            if (item != null && navigationItem != null)
                dispatchNavigation(item.getCard(), item.getType(), navigationItem, navigationItem.getTag(), navigationItem.getExtraTag());
        }
    };

    /**
     * Location on while the device's location is turned off opens the location settings instead,
     * and the menu stays open.
     */
    private final OptionFilter gpsFilter = new OptionFilter() {
        @Override
        public boolean accept(Option option) {
            // The hub is initialized before getInstance is used.
            SensorHub.initialize(getContext().getApplicationContext());
            // Option 0 is always accepted; option 1 is refused while the device's location
            // provider is off.
            if (option.getOptionId() > 0 && !SensorHub.getInstance().isLocationProviderEnabled(getContext())) {
                activityCallback.isItemVisible(1);
                return false;
            }
            return true;
        }
    };

    /**
     * In GPS mode the map follows the device's fixes, kept inside the guide's areas.
     */
    private final TransformListener followListener = new TransformListener() {
        @Override
        public void onFocusMove(ZoomPanController controller, LatLng focus, float zoom) {
            // The fix is converted with toMercator before panning; the zoom the controller passes
            // is not used.
            if (contentView != null)
                contentView.panTo(focus.toMercator(), 0);
        }
    };

    private final MapRefFragment.OnMapPointListener mapPointListener = new MapRefFragment.OnMapPointListener() {
        @Override
        public void onMapPointPicked(Point position) {
            if (contentView != null)
                contentView.panTo(position, 1);
        }
    };

    public static BaseFragment newInstance() {
        return new BaseFragment();
    }

    @Override
    protected String getNavigationKey() {
        // Key under which this screen is known for navigation.
        return "GuideFragment";
    }

    /**
     * Enter and exit animators of the panel pushed under the given tag.
     */
    protected Pair<Integer, Integer> getTransitionAnimations(String tagFrom) {
        // Every tag gets the same slide-in and slide-out pair; tagFrom is ignored here, so
        // subclasses may override per tag.
        return new Pair<Integer, Integer>(R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_left);
    }

    /**
     * The side panel is hidden while a panel page covers the map.
     */
    protected void setPanelVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the panel's space in the layout.
        ViewUtils.applyVisibility(panelView, visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Keeps the map content clear of the minicard while it is shown.
     */
    protected void updateLayout() {
        // Example: a shown card 180 pixels high gives a bottom padding of 180; a hidden card, or
        // none, gives 0.
        if (contentView != null)
            contentView.setContentPadding(0, 0, 0, miniCardVisible && minicardView != null ? minicardView.getHeight() : 0);
    }

    private boolean showPanel(BaseViewFragment panel, String tag) {
        // The side panel is hidden, and true returned, only when activityCallback exists and
        // handles the page.
        Pair<Integer, Integer> animations = getTransitionAnimations(tag);
        if (activityCallback != null && activityCallback.handleAction(panel, tag, animations.first, animations.second)) {
            setPanelVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Options 0 (location off) and 1 (location on); the current location mode is the selected
     * one.
     */
    private ArrayList<Option> buildGpsOptions() {
        JGTextManager tm = JGTextManager.getInstance();
        ArrayList<Option> options = new ArrayList<>(2);
        // For i = 0 the keys are "view_04_gps_item_0" and "view_04_gps_item_0_help", and likewise
        // for 1.
        for (int i = 0; i < 2; i++) {
            Option option = new Option(i, tm.getString("view_04_gps_item_" + i), tm.getString("view_04_gps_item_" + i + "_help"));
            // Without a navigation item neither option is selected.
            option.setSelected(navigationItem != null && navigationItem.getLocation() == i);
            options.add(option);
        }
        return options;
    }

    /**
     * The POIs of the list panel and of the minicard's navigation: by group, as the list puts a
     * header where the group changes, then by title.
     */
    private List<Poi> listPois() {
        // The list returned by findPois is sorted in place and returned.
        List<Poi> pois = guideSession.findPois(new Poi.ExcludeFlagFilter(true));
        final Collator collator = Collator.getInstance();
        Collections.sort(pois, new Comparator<Poi>() {
            @Override
            public int compare(Poi a, Poi b) {
                // Lower groups come first; within a group descriptions are compared with the
                // default locale's Collator. Example: group 1 "Zoo" comes before group 2 "Abbey".
                return a.getGroup() != b.getGroup() ? (a.getGroup() < b.getGroup() ? -1 : 1) : collator.compare(a.getDescription(), b.getDescription());
            }
        });
        return pois;
    }

    private void addLayer(com.meldetec.library.extensions.map.layers.Layer layer) {
        if (contentView != null && layer != null)
            contentView.addLayer(layer);
    }

    private void selectPoi(String poiId) {
        // A null id, a null session or an unknown id yields no POI, and nothing happens.
        Poi poi = guideSession != null && poiId != null ? guideSession.getPoi(poiId) : null;
        // A POI without a zoom range overlay cannot be selected on the map.
        if (poi != null && poi.getZoomRange() != null && contentView != null)
            contentView.onItemClick(poi.getZoomRange());
    }

    private void showPoiCard(Poi poi) {
        // Opens the card only for POIs whose card is shown, and only with a navigation item to
        // carry the tags.
        if (poi != null && poi.isFichaShown() && navigationItem != null)
            dispatchNavigation(poi.getFicha(), poi.getFichaType(), navigationItem, navigationItem.getTag(), navigationItem.getExtraTag());
    }

    private void showMinicard(Poi poi) {
        if (minicardView != null && poi != null) {
            minicardView.setPoi(poi);
            // The list titles need a POI on the card, so they are set with the first one.
            if (minicardView.getNavigationListTitle() == null) {
                minicardView.setNavigationListTitle(JGTextManager.getInstance().getString("view_05_poi_list_nav"));
                minicardView.setNavigationCatFormat(JGTextManager.getInstance().getString("view_05_poi_list_cat"));
            }
            ViewUtils.applyVisibility(minicardView, View.VISIBLE);
            // The flag is set before updateLayout so the padding uses the card's height.
            miniCardVisible = true;
            updateLayout();
        }
    }

    private void hideMinicard() {
        // INVISIBLE keeps the card measured, so updateLayout can use its height when it shows.
        ViewUtils.applyVisibility(minicardView, View.INVISIBLE);
        miniCardVisible = false;
        updateLayout();
    }

    /**
     * Mode 0 stops the location tracker; any other mode moves the map with the device's fixes and
     * gives the minicard a live distance and compass.
     */
    private void setLocationMode(int mode) {
        // A repeated mode above 0 keeps the existing tracker, so listeners are never added twice.
        if (mode > 0 && locationTracker == null) {
            locationTracker = new ZoomPanController(getContext());
            locationTracker.addListener(followListener, 2);
            if (minicardView != null) {
                minicardView.setGeoMode(3);
                minicardView.setGeoDevice(locationTracker);
            }
            // When not resumed the tracker is started later by onResume.
            if (isResumed())
                locationTracker.resume();
        } else if (mode == 0 && locationTracker != null) {
            // The card is detached from the tracker before it is paused, cleared and dropped.
            if (minicardView != null)
                minicardView.setGeoDevice(null);
            locationTracker.pause();
            locationTracker.clearListeners();
            locationTracker = null;
        }
    }

    private View bindView(View view, JGMainActivity.NavigationItem item) {
        // Per-view state is reset before the null check, so even a null view or item leaves no
        // state from an earlier view.
        navigationItem = item;
        loaded = false;
        miniCardVisible = false;
        selectedItem = null;
        mapRefPanel = null;
        if (view == null || item == null)
            return view;

        // The rest of bindView uses the session without a null check.
        guideSession = activityCallback.getItem(item.getGuideId());

        panelView = view.findViewById(R.id.panelView);
        scaleView = (ScaleView) view.findViewById(R.id.scaleView);
        minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
        if (minicardView != null) {
            minicardView.setListener(cardListener);
            minicardView.setUsingMercatorRepresentation(true);
        }
        ViewUtils.applyVisibility(minicardView, View.INVISIBLE);

        ViewUtils.setClickListener(view.findViewById(R.id.btnPoiList), panelClickListener);
        ViewUtils.setClickListener(view.findViewById(R.id.btnFilteredList), panelClickListener);
        ViewUtils.setClickListener(view.findViewById(R.id.btnGps), panelClickListener);
        // setClickListener returns the view, which is kept for the loader callbacks.
        linksButton = ViewUtils.setClickListener(view.findViewById(R.id.btnLinks), panelClickListener);
        mapRefButton = ViewUtils.setClickListener(view.findViewById(R.id.btnMapRef), panelClickListener);
        // Shown once the loader reports accesses and a map reference.
        ViewUtils.applyVisibility(linksButton, View.GONE);
        ViewUtils.applyVisibility(mapRefButton, View.GONE);

        contentView = (JGMapView) view.findViewById(R.id.contentView);
        if (contentView != null) {
            contentView.setBitmapLoaderListener(BitmapManager.getInstance());
            contentView.setListener(mapListener);
            // Zoom limits and the clipping areas come from the session before the first position
            // is set.
            contentView.setZoomMin(guideSession.getMinZoom());
            contentView.setZoomMax(guideSession.getMaxZoom());
            contentView.setClipBounds(guideSession.getVisibleAreas());
            if (guideSession.getOrigin() != null) {
                // The target is clamped to the areas again whenever the map's size changes.
                contentView.setTarget(guideSession.getOrigin(), guideSession.getOriginZoom());
                // Centre and zoom are also set directly, so the first frame starts at the origin.
                contentView.setCenter(guideSession.getOrigin());
                contentView.setZoom(guideSession.getOriginZoom());
            }
            if (guideSession.getMapDb() != null) {
                // Texture slots cover the screen in 256 pixel tiles twice over, as for the routes.
                int slots = (BitmapManager.getInstance().getScreenWidth() / 256 + 1) * (BitmapManager.getInstance().getScreenHeight() / 256 + 1) * 2;
                contentView.addLayer(new TileMapLayer(new DatabaseTileSource(guideSession.getMapDb()), guideSession.getAreas(), null,
                        new TileCache(4 * 1024 * 1024, Math.max(16, slots))));
            }
            // Rendering is enabled only after the listener, limits and tile layer are in place.
            contentView.enableRendering(true);
        }

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The padding is recomputed on every layout, as the card's height may change.
                updateLayout();
            }
        });

        // The initial location mode comes from the navigation item.
        setLocationMode(item.getLocation());
        // The listener is added before startLoading, so callbacks raised while loading reach it.
        guideSession.addListener(loaderListener);
        guideSession.startLoading();
        return view;
    }

    @Override
    public void onBundleReceived(Bundle bundle, String schemaName) {
        // A panel page was closed.
        mapRefPanel = null;
        // Reverses the hide done by showPanel.
        setPanelVisible(true);
        if (bundle == null)
            return;
        // A POI picked in a list page is selected on the map as if tapped.
        if (bundle.containsKey("poiId"))
            selectPoi(bundle.getString("poiId"));
        if (bundle.containsKey("optionId") && activityCallback != null) {
            // Example: optionId 1 checks that menu item and creates the tracker; 0 stops it.
            activityCallback.setItemChecked(bundle.getInt("optionId"), true);
            setLocationMode(bundle.getInt("optionId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The navigation item gives the guide, the location mode and any POI to select.
        return bindView(inflater.inflate(R.layout.fragment_jgview_04_map, container, false), getNavigationItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The map is resumed and paused with start and stop; the tracker with resume and pause.
        if (contentView != null)
            contentView.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationTracker != null)
            locationTracker.resume();
    }

    @Override
    public void onPause() {
        // The tracker is paused before the superclass pause runs.
        if (locationTracker != null)
            locationTracker.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (contentView != null)
            contentView.pause();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Mode 0 pauses and drops the tracker and detaches it from the minicard.
        setLocationMode(0);
        if (contentView != null) {
            // Rendering stops and the listener is removed before the reference is dropped, so no
            // map callback reaches a destroyed view.
            contentView.stopRendering();
            contentView.setListener(null);
            contentView = null;
        }
        // The loader is handed back through showPageItem and the reference dropped, so it is
        // handed back only once.
        if (guideSession != null) {
            activityCallback.showPageItem(guideSession);
            guideSession = null;
        }
        super.onDestroyView();
    }
}
