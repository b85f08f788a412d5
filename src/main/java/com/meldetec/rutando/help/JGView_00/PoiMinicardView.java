/*
 * Card view that inflates its own layout and shows one Poi: its title, image, icon, text,
 * reference count and coordinates, plus an optional distance label and a compass arrow pointing to
 * a target position. Geo input comes either from direct calls to setTargetPosition,
 * setCompassOrientation and setDistance (standalone mode), or from a ZoomPanController whose
 * TransformListener is registered in setGeoDevice. Shared flags (targetSet, distanceVisible,
 * compassShown, geoOriented) are recomputed by setPoi, setGeoDevice and that listener, and they
 * decide what is visible. A list of POI ids drives next and previous buttons: the chosen id is
 * reported to the listener, and the index is recomputed from the current POI's id whenever setPoi
 * or setNavigationList runs. setPoi must get a non-null POI, because it and the location code
 * dereference it.
 */
package com.meldetec.rutando.help.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.rutando.help.JGUtilManager.TransformListener;
import com.meldetec.rutando.help.JGUtilManager.ZoomPanController;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.PoiInfo;
import com.meldetec.rutando.visita_alcala.R;

import java.util.List;
import java.util.Locale;

/**
 * Controla la minificha. Muestra la información de POI que se encuentra. Según los datos que haya, habilita o no
 * las diferentes partes.
 *
 */
public class PoiMinicardView extends RelativeLayout
{
    /**
     * True while the orientation arrow is visible; updateCompassRotation rotates the arrow only
     * when this is set.
     */
    private boolean                     compassShown;
    private TextView                    geoLabel;
    private TextView                    referencesLabel;
    private TextView                    infoLabel;
    private TextView                    distanceLabel;
    private ImageView                   poiIcon;
    private ImageView                   orientationIcon;
    private ImageView                   imageView;
    private Poi                         poi;

    private TextView                    titleLabel;
    private ImageView                   infoImage;
    private ImageView                   actionImage;
    private ScrollView                  infoScroll;
    private PoiMinicardListener         listener;
    /**
     * True while no ZoomPanController is attached; with one attached, the compass follows its
     * enabled state instead.
     */
    private boolean                     noGeoDevice;
    /**
     * Compass angle in radians, added to the bearing before conversion to degrees.
     */
    private float                       compassOrientation;
    /**
     * True when no geo device supplies state; in that case the first setTargetPosition call marks
     * the target as set.
     */
    private boolean                     standalone;
    private boolean                     targetSet;
    private boolean                     geoOriented;
    private boolean                     forcedShowDistance;
    /**
     * The POI's position as latitude and longitude, derived from mapPosition on each
     * updateLocationState.
     */
    private LatLng                      position;
    private Point                       mapPosition;
    private LatLng                      targetPosition;
    private Point                       targetMapPosition;
    private float                       bearing;
    /**
     * Listener flags passed to the geo device when registering, and updated in place by
     * setGeoMode.
     */
    private int                         geoMode;
    private ZoomPanController            geoDevice;
    private TransformListener           geoListener;
    private boolean                     mercatorRepresentation;
    private boolean                     distanceVisible;
    private String                      distanceFormat;
    private String                      referencesFormat;
    private String                      gpsFormat;
    /**
     * POI ids to step through; navigationIndex is the current POI's position in it, or -1 if it is
     * absent.
     */
    private List<String>                navigationList;
    private int                         navigationIndex;
    private String                      navigationProgressFormat;
    private String                      navigationListTitle;
    private String                      navigationCatFormat;
    private TextView                    navigationProgressView;
    private TextView                    navigationTitleView;
    private boolean                     clearNavigationListOnFail;
    private View                        navigationView;


    private View.OnClickListener poiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && poi != null) {
                listener.onPoiSelected(PoiMinicardView.this, poi);
            }
        }
    };

    /**
     * Wraps around, and an index of -1 counts as 0. With 3 items, index 2 gives (2 + 1) % 3 = 0
     * and index -1 gives 1. An empty list gives -1, which hides the navigation.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (navigationList != null) {
                int size = navigationList.size();
                int newIndex = -1;
                if (size > 0) {
                    newIndex = (Math.max(navigationIndex, 0) + 1) % size;
                }
                selectNavigationItem(newIndex);
            }
        }
    };


    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (navigationList != null) {
                int size = navigationList.size();
                int newIndex = -1;
                if (size > 0) {
                    // Adding size keeps the value non-negative before the modulo: with 3 items,
                    // index 0 gives (0 - 1 + 3) % 3 = 2.
                    newIndex = (Math.max(navigationIndex, 0) - 1 + size) % size;
                }
                selectNavigationItem(newIndex);
            }
        }
    };

    private void updateDistance(float distance) {
        if (distanceLabel != null) {
            // A negative distance clears the label; any other value is formatted with its unit and
            // then inserted into distanceFormat.
            distanceLabel.setText(distance < 0 ? "" : String.format(distanceFormat, JGTextManager.getInstance().formatDistanceWithUnit(distance)));
        }
    }

    /**
     * An out-of-range index resets the navigation and hides it. A valid index only stores the
     * index and reports the id; the progress text is refreshed later, when setPoi or
     * setNavigationList runs.
     */
    private void selectNavigationItem(int newIndex) {
        if (newIndex == -1 || newIndex >= navigationList.size()) {
            navigationIndex = -1;
            updateNavigationVisibility();
        } else {
            navigationIndex = newIndex;
            if (listener != null) {
                listener.onNavigationItemSelected(this, navigationList.get(navigationIndex));
            }
        }
    }

//region INICIALIZACION
    //region INICIALIZACION

    public PoiMinicardView(Context context)
    {
        super(context);
        initViews(context);
    }

    public PoiMinicardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public PoiMinicardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context)
    {   //Infla el layout y pilla las referencias a los elementos
        // Every lookup below is null-checked or goes through ViewUtils before use, so a layout
        // that lacks some of these views still works.
        inflate(context, R.layout.jgview_00_poi_minicard, this);

        ImageButton btnClose = (ImageButton)findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose(PoiMinicardView.this);
                    }
                }
            });
        }

        // The position starts at 0,0 so mapPosition and the distance code have objects to write
        // into before the first setPoi.
        forcedShowDistance = false;
        distanceVisible = false;
        geoDevice = null;
        geoListener = null;
        position = new LatLng(0.0, 0.0);
        mapPosition = position.toMercator();
        targetMapPosition = new Point(0.0, 0.0);
        titleLabel = (TextView)findViewById(R.id.descripTitle);
        // The layout editor preview has no JGTextManager-backed setup, so focusing is skipped
        // there.
        if (!isInEditMode()) {
            ViewUtils.selectAndFocus(titleLabel);
        }
        imageView = (ImageView)findViewById(R.id.imgMinicard);
        infoImage = (ImageView)findViewById(R.id.imgInfo);
        actionImage = (ImageView)findViewById(R.id.imgAction);
        geoLabel = (TextView)findViewById(R.id.geoLabel);
        referencesLabel = (TextView)findViewById(R.id.referencesLabel);
        infoLabel = (TextView)findViewById(R.id.infoLabel);
        distanceLabel = (TextView)findViewById(R.id.distanceLabel);
        poiIcon = (ImageView)findViewById(R.id.icnPoi);
        orientationIcon = (ImageView)findViewById(R.id.icnOrientation);
        navigationProgressView = (TextView) findViewById(R.id.navigationProgress);
        navigationTitleView = (TextView) findViewById(R.id.navigationTitle);
        navigationView = findViewById(R.id.navigationView);
        geoMode = 0;
        noGeoDevice = true;
        standalone = true;
        mercatorRepresentation = false;

        if (JGTextManager.getInstance() != null) {
            referencesFormat = JGTextManager.getInstance().getString("view_00_minicard_references");
            gpsFormat = JGTextManager.getInstance().getString("global_gps_format_poi");
            distanceFormat = JGTextManager.getInstance().getString("global_distance_poi");
        }
        // The progress format is taken from the text the layout puts in the progress view. The "%d
        // / %d" default applies only when that view is missing.
        if(navigationProgressView!=null){
            navigationProgressFormat = navigationProgressView.getText().toString();
        }

        if (navigationProgressFormat == null) {
            navigationProgressFormat = "%d / %d";
        }
        if (gpsFormat == null) {
            gpsFormat = "%s";
        }
        if (distanceFormat == null) {
            distanceFormat = "%s";
        }
        if (referencesFormat == null) {
            referencesFormat = "%s";
        }
        infoScroll = (ScrollView)findViewById(R.id.scrollInfo);
        navigationIndex = -1;
        clearNavigationListOnFail = false;
        // Starting with no list leaves navigationIndex at -1 and hides the navigation view.
        setNavigationList(null);
        ViewUtils.setClickListener(findViewById(R.id.btnNavNext), nextClickListener);
        ViewUtils.setClickListener(findViewById(R.id.btnNavPrevious), previousClickListener);
    }

    //endregion


//region MISC
    //region MISC


    private void refreshTarget(boolean forceDistanceRefresh) {
        // Does nothing until distance is shown and a target exists. The flag only decides whether
        // the distance text is recomputed; the bearing is always refreshed.
        if (distanceVisible && targetPosition != null) {
            if (forceDistanceRefresh) {
                float fDist = (float)position.distanceTo(targetPosition);
                updateDistance(fDist);
            }
            updateBearing();
        }
    }

    /**
     * Actualiza el contenido del label de distancia. Tanto si es visible como no.
     */
    private void updateLocationState()
    {
        // The compass shows only when distance is visible and either no geo device is attached or
        // the device reports that orientation is enabled.
        distanceVisible = computeDistanceVisible();
        compassShown = (noGeoDevice || geoOriented) && distanceVisible;
        ViewUtils.applyVisibility(distanceLabel, distanceVisible ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.applyVisibility(orientationIcon, compassShown ? View.VISIBLE : View.INVISIBLE);
        // Copies the POI's map point, then converts it into latitude and longitude in position, so
        // both forms describe the same POI.
        mapPosition.copyFrom(poi.getPosition());
        position.setMercator(mapPosition);
        // refreshTarget still checks distanceVisible itself. When it is false, this branch only
        // clears the label if the POI's GPS is not visible.
        if (distanceVisible || poi.isGpsVisible()) {
            refreshTarget(true);
        } else {
            updateDistance(-1.0f);
        }
        if (poi.isGpsVisible()) {
            if (geoLabel != null) {
                geoLabel.setText(String.format(gpsFormat, JGTextManager.getInstance().formatCoordinates(position.lng, position.lat)));
                geoLabel.setVisibility(View.VISIBLE);
            }
        } else {
            ViewUtils.applyVisibility(geoLabel, View.GONE);
        }
    }

    /**
     * Actualiza las referencias si es visible.
     */
    private void updateReferences()
    {
        if (poi.isFichaVisible()) {
            if (referencesLabel != null) {
                // The reference count from the POI is inserted into referencesFormat, which
                // defaults to "%s".
                referencesLabel.setText(String.format(referencesFormat, poi.getTotalCount()));
                referencesLabel.setVisibility(View.VISIBLE);
            }
        } else {
            ViewUtils.applyVisibility(referencesLabel, View.GONE);
        }
    }

    private boolean computeDistanceVisible() {
        // Distance is visible only once a target is set, and only if the POI has GPS enabled or
        // showing it is forced.
        return (forcedShowDistance || (poi != null && poi.isGpsEnabled())) && targetSet;
    }

    /**
     * The bearing is the atan2 of the POI-minus-target difference, taken either in Mercator map
     * units or in raw degrees. For example, a POI 1 degree north of the target in raw mode gives y
     * = 1, x = 0, so the bearing is pi/2.
     */
    private void updateBearing() {
        if (targetPosition != null) {
            double x,y;
            if (mercatorRepresentation) {
                targetMapPosition.setLatLng(targetPosition);
                y = mapPosition.y - targetMapPosition.y;
                x = mapPosition.x - targetMapPosition.x;
            } else {
                y = position.lat - targetPosition.lat;
                x = position.lng - targetPosition.lng;
            }
            bearing = (float)Math.atan2(y, x);
            updateCompassRotation();
        }
    }

    private void updateCompassRotation() {
        // The angle is negated for the view. With an orientation of 0 and a bearing of pi/2, the
        // arrow rotates to -90 degrees.
        if (compassShown && orientationIcon != null) {
            // radianes a grados
            orientationIcon.setRotation((float)((-compassOrientation - bearing) * 57.29577951308232));
        }
    }

    /**
     * The index is the position of the current POI's id in the list. If the id is not there and
     * clearNavigationListOnFail is set, the whole list is dropped.
     */
    private void refreshNavigationIndex() {
        if (getNavigationList() == null || navigationList.size() <= 0) {
            navigationIndex = -1;
        } else {
            navigationIndex = poi == null ? -1 : navigationList.indexOf(poi.getId());
            if (navigationIndex == -1) {
                if (getClearNavigationListOnFail()) {
                    navigationList = null;
                }
            }
        }
        updateNavigationVisibility();
    }

    private void updateNavigationVisibility() {
        // The index check comes first, so a null list is never sized. The view shows only for
        // lists of two or more that contain the POI, and progress is 1-based: index 0 of 5 gives
        // "1 / 5". Locale.ENGLISH keeps the digits ASCII.
        boolean visible = navigationIndex != -1 && navigationList.size() > 1;
        ViewUtils.applyVisibility(navigationView, visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            ViewUtils.applyText(navigationProgressView, String.format(Locale.ENGLISH, navigationProgressFormat, navigationIndex + 1, navigationList.size()));
            updateNavigationTitle();
        }
    }

    private String buildNavigationTitle() {
        // The category format receives the list title and then the info name. Without info, only
        // the list title is shown. The info is read once: the map's loader may set or drop it meanwhile.
        PoiInfo info = poi == null ? null : poi.getInfo();
        return info != null ? String.format(getNavigationCatFormat(), getNavigationListTitle(), info.getDescription()) : getNavigationListTitle();
    }

    private void updateNavigationTitle() {
        // No list title hides the title view. Without a category format the plain title is shown;
        // otherwise both are combined.
        if (JGTextManager.isNullOrEmpty(navigationListTitle)) {
            ViewUtils.applyVisibility(navigationTitleView, View.INVISIBLE);
        } else {
            ViewUtils.applyText(navigationTitleView, JGTextManager.isNullOrEmpty(navigationCatFormat)
                    ? getNavigationListTitle() : buildNavigationTitle());
            ViewUtils.applyVisibility(navigationTitleView, View.VISIBLE);
        }
    }

    //endregion

//region PUBLIC
    //region PUBLIC

    public void setTargetPosition(LatLng newTargetPosition, boolean usingMercatorRepresentation) {
        // In standalone mode, only the first call marks the target as set and reveals distance.
        // With a geo device attached, targetSet comes from onStateChange.
        targetPosition = newTargetPosition;
        if (standalone && !targetSet) {
            targetSet = true;
            distanceVisible = computeDistanceVisible();
            ViewUtils.applyVisibility(distanceLabel, distanceVisible ? View.VISIBLE : View.INVISIBLE);
        }
        refreshTarget(usingMercatorRepresentation);
    }


    public boolean getClearNavigationListOnFail() {
        return clearNavigationListOnFail;
    }

    public PoiMinicardListener getListener() {
        return listener;
    }

    public String getNavigationCatFormat() {
        return navigationCatFormat;
    }

    public List<String> getNavigationList() {
        return navigationList;
    }

    public String getNavigationListTitle() {
        return navigationListTitle;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setClearNavigationListOnFail(boolean clearNavigationListOnFail) {
        this.clearNavigationListOnFail = clearNavigationListOnFail;
    }

    /**
     * Without a geo device, the first orientation forces the arrow visible even when distance is
     * hidden.
     */
    public void setCompassOrientation(float compassOrientation) {
        this.compassOrientation = compassOrientation;
        if (noGeoDevice && !compassShown) {
            ViewUtils.applyVisibility(orientationIcon, View.VISIBLE);
            compassShown = true;
        }
        updateCompassRotation();
    }

    public void setDistance(float distance) {
        // Bypasses the computed visibility: a negative value hides the label, and any other value
        // shows it.
        updateDistance(distance);
        ViewUtils.applyVisibility(distanceLabel, distance < 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setForcedShowDistance(boolean forcedShowDistance) {
        // Only stored; it takes effect at the next visibility recomputation, for example in setPoi
        // or on a geo state change.
        this.forcedShowDistance = forcedShowDistance;
    }

    public void setGeoDevice(ZoomPanController newGeoDevice) {
        // Unregisters from the previous device first, so one listener instance is never registered
        // on two devices.
        if (geoDevice != null) {
            geoDevice.removeListener(geoListener);
        }
        geoDevice = newGeoDevice;
        if (geoDevice != null) {
            standalone = false;
            noGeoDevice = false;
            if (geoListener == null) {
                geoListener = new TransformListener() {
                    @Override
                    public void onZoom(ZoomPanController zoomPanController, float angle) {
                        if (!noGeoDevice) {
                            setCompassOrientation(angle);
                        }
                    }

                    @Override
                    public void onFocusMove(ZoomPanController zoomPanController, LatLng nextPosition, float distance) {
                        // Passing true makes every focus move recompute the distance text.
                        setTargetPosition(nextPosition, true);
                    }

                    @Override
                    public void onStateChange(ZoomPanController newGeoDevice, boolean enabled, boolean posAvailable) {
                        if (!standalone) {
                            // With a device attached, whether a target exists follows the device's
                            // position availability.
                            targetSet = posAvailable;
                            distanceVisible = computeDistanceVisible();
                        }
                        if (!noGeoDevice) {
                            geoOriented = enabled;
                            compassShown = geoOriented && distanceVisible;
                        }
                        ViewUtils.applyVisibility(distanceLabel, distanceVisible ? View.VISIBLE : View.INVISIBLE);
                        ViewUtils.applyVisibility(orientationIcon, compassShown ? View.VISIBLE : View.INVISIBLE);
                        refreshTarget(true);
                    }
                };
            }
            geoDevice.addListener(geoListener, geoMode);
        } else {
            // Detaching returns to standalone defaults: no target, distance and compass hidden,
            // and the label cleared until setTargetPosition is called again.
            standalone = true;
            noGeoDevice = true;
            targetSet = false;
            distanceVisible = computeDistanceVisible();
            geoOriented = false;
            compassShown = false;

            ViewUtils.applyVisibility(distanceLabel, distanceVisible ? View.VISIBLE : View.INVISIBLE);
            ViewUtils.applyVisibility(orientationIcon, compassShown ? View.VISIBLE : View.INVISIBLE);
            updateDistance(-1.0f);
        }
    }

    public void setGeoMode(int newGeoMode) {
        // Re-registering is skipped when the mode is unchanged; with a device attached, the new
        // flags are applied to the existing registration.
        if (geoMode != newGeoMode) {
            geoMode = newGeoMode;
            if (geoDevice != null && geoListener != null) {
                geoDevice.updateListenerFlags(geoListener, geoMode);
            }
        }
    }

    public void setListener(PoiMinicardListener listener) {
        this.listener = listener;
    }

    public void setNavigationCatFormat(String navigationCatFormat) {
        this.navigationCatFormat = navigationCatFormat;
        updateNavigationTitle();
    }

    /**
     * The index is recomputed against the current POI right away, so the list can be set before or
     * after setPoi.
     */
    public void setNavigationList(List<String> navigationList) {
        this.navigationList = navigationList;
        refreshNavigationIndex();
    }

    public void setNavigationListTitle(String navigationListTitle) {
        this.navigationListTitle = navigationListTitle;
        updateNavigationTitle();
    }

    /**
     * Muestra los datos del POI que se hubiese seleccionado.
     */
    public void setPoi(Poi poi)
    {
        this.poi = poi;

        if (titleLabel != null) {
            // The POI is dereferenced without a check, so passing null throws here.
            titleLabel.setText(this.poi.getDescription());
        }

        if (imageView != null) {
            poi.acquireImage();
            imageView.setImageDrawable(poi.getImage());
            poi.releaseImage();
        }

        if (poiIcon != null) {
            // A POI without a card icon shows none.
            poiIcon.setImageBitmap(poi.getIconDrawable(4) != null ? poi.getIconDrawable(4).getBitmap() : null);
        }
        updateLocationState();
        updateReferences();
        if (infoLabel != null) {
            infoLabel.setText(poi.getText());
        }
        if (infoScroll != null) {
            // Scrolls the text area back to the top so a new POI's text starts at its beginning.
            infoScroll.smoothScrollTo(0, 0);
        }
        ViewUtils.applyVisibility(actionImage, poi.isFichaShown() ? View.VISIBLE : View.GONE);
        ViewUtils.applyVisibility(infoImage, poi.isFichaShown() ? View.VISIBLE : View.GONE);
        // A click on the card reports the POI only when its card is shown; otherwise the click
        // listener is removed.
        setOnClickListener(poi.isFichaShown() ? poiClickListener : null);
        // Runs last, so the index and the navigation title use the new POI's id and info.
        refreshNavigationIndex();
    }

    public void setUsingMercatorRepresentation(boolean usingMercatorRepresentation) {
        // Only stored; it changes the coordinate system used on the next bearing update.
        this.mercatorRepresentation = usingMercatorRepresentation;
    }
    //endregion
//endregion
}
