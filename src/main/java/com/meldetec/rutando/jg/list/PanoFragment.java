/*
 * Shows a guide's panoramas one at a time in an AR view, overlays the guide's POIs as labels, and
 * lets the user page between panoramas, pick a label in the view or from a sliding list, see the
 * selection on a sliding minicard and hear the POI's audio file when audio is on. setupView wires
 * the views, starts the MapLoader and shows the first or restored panorama. The two MapLoader
 * ready callbacks and showPanorama all end in updateItems, which builds a panorama's labels only
 * once both layers are loaded and a panorama is shown. From then on arListener drives the shared
 * selection state (selectedArItem, activeMinicard, mediaPlayer), and onSaveInstanceState writes
 * the keys that setupView and showPanorama read back.
 */
package com.meldetec.rutando.jg.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.augmentedreality.ArItem;
import com.meldetec.library.extensions.augmentedreality.ArListenerAdapter;
import com.meldetec.library.extensions.augmentedreality.ArItemConfig;
import com.meldetec.library.extensions.augmentedreality.JGARView;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.map.layers.TileGridLayer;
import com.meldetec.library.extensions.sensor.SensorHub;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.help.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.help.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.help.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.map.MapListener;
import com.meldetec.rutando.jg.map.MapListenerAdapter;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.guide.media.Panorama;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.visita_alcala.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PanoFragment extends BaseViewFragment {

    /**
     * Shared by the minicard and list-panel slide animations; the interpolator keeps no per-view
     * state, so one static instance serves every fragment.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Fetched from activityCallback by guide id in setupView; onDestroyView hands it back through
     * showPageItem and then clears it.
     */
    private MapLoader poiManager;

    /**
     * Set by onPanoMapReady; updateItems does nothing until both this and poiLoaded are true.
     */
    private boolean panoLoaded;

    private boolean poiLoaded;

    /**
     * Current selection; change it only through setSelected so the distance listener stays
     * attached to the selected item alone.
     */
    private ArItem selectedArItem;

    /**
     * POI id to reselect after recreation, read from the saved state or the navigation extras;
     * updateItems uses it once and then clears it.
     */
    private String selectedName;

    /**
     * Set when updateItems restores a selection, so the next changed-label callback is swallowed
     * instead of replaying the slide-in, audio and log event.
     */
    private boolean skipNextSelection;

    /**
     * True from showItemList until the hide animation ends; it blocks a second show and delays the
     * minicard slide-in by 500 ms while the list moves.
     */
    private boolean listAnimating;

    /**
     * Records that the minicard still needs the navigation list, e.g. when labels load before any
     * card is shown.
     */
    private boolean minicardPending;

    private boolean navTitlesPending;

    /**
     * Last horizontal angle from the AR view, kept even with no card so prepareMinicardView can
     * apply it to a newly shown card.
     */
    private float compassOrientation;

    /**
     * Camera position of the shown panorama, or the restored one; it is passed to the card as its
     * target position.
     */
    private LatLng userLocation;

    private ArrayList<Panorama> panoramas;

    /**
     * -1 means no panorama shown yet; updateItems returns early then and showPanorama always
     * accepts the first index, even 0.
     */
    private int panoIndex;

    /**
     * Seek offset used when the player finishes preparing: 0 for new playback, -1 once stopped.
     */
    private int audioPosition;

    /**
     * Parent width above which the card and list panel are capped to maxWidth; both come from
     * dimension resources in setupView.
     */
    private float thresholdWidth;

    private float maxWidth;

    /**
     * While false, prepareListPanel caps the list panel width on parents wider than
     * thresholdWidth.
     */
    private boolean widthAdjusted;

    private JGMainActivity.NavigationItem navigationItem;

    private View listFrame;

    /**
     * Non-null only while the list is shown or animating; hideListener clears it so the next show
     * rebuilds its start position.
     */
    private View listPanel;

    private ProgressBar loadingView;

    private TextView subtitleView;

    private View loadingFrame;

    /**
     * Null when nothing plays; created by playAudio and released and cleared only by stopAudio.
     */
    private MediaPlayer mediaPlayer;

    private int navigationId;

    private ImageView logoView;

    private JGARView arView;

    private PoiMinicardView minicardView;
    /**
     * The card currently on screen or sliding; null when hidden. Callbacks that post to it check
     * it again inside the Runnable, because it can be cleared between post and run.
     */
    private PoiMinicardView activeMinicard;

    private ImageButton listButton;

    private ImageButton nextButton;

    private ImageButton prevButton;

    private ImageButton audioButton;

    private TextView progressText;

    /**
     * Layout text of progressText, used as a String.format pattern with the 1-based index and the
     * count, e.g. index 2 of 5 gives arguments 3 and 5.
     */
    private String progressFormat;

    private ListView listView;

    private ItemAdapter poiAdapter;

    /**
     * While false, the minicard width is capped on parents wider than thresholdWidth when the card
     * is prepared.
     */
    private boolean wideLayoutApplied;
    /**
     * Audio toggle: when false, selecting a label plays nothing and any running audio is stopped.
     */
    private boolean navigationEnabled;

    /**
     * Each callback sets its own flag and calls updateItems, so whichever layer arrives second
     * triggers building the labels.
     */
    private MapListener panoramaListener = new MapListenerAdapter() {
        @Override
        public void onPanoMapReady(MapLoader manager, ImageListGL iconLayer) {
            if (arView != null)
                arView.setImageListGL(iconLayer);
            panoLoaded = true;
            updateItems();
        }

        @Override
        public void onLabelLayerReady(MapLoader manager, TileGridLayer labelLayer) {
            poiLoaded = true;
            updateItems();
        }
    };
    /**
     * Attached by setSelected only to a selected item that has text; it forwards distance changes
     * to the card on the card's UI thread.
     */
    private ArItem.ArItemListener arItemListener = new ArItem.ArItemListenerAdapter() {
        @Override
        public void onDistanceChanged(final ArItem targetItem, final float distance) {
            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null)
                            activeMinicard.setDistance(distance);
                    }
                });
            }
        }
    };

    /**
     * A list tap selects the item in the AR view; the log event gets the POI id, or an empty
     * string when the item carries no POI.
     */
    private ItemAdapter.OnItemSelectedListener adapterSelectListener = new ItemAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(ItemAdapter adapter, ArItem item) {
            if (arView != null) {
                arView.selectItem(item);
                Poi poi = (Poi) item.getData();
                LogManager.logEvent(76, poi != null ? poi.getId() : "");
            }
        }
    };

    private final Animator.AnimatorListener showListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (listPanel != null)
                AppSettings.refreshLayout(listPanel);
        }
    };

    /**
     * Ends the list cycle: clears listAnimating, hides the panel and drops listPanel, so the next
     * show calls prepareListPanel again.
     */
    private final Animator.AnimatorListener hideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            listAnimating = false;
            ViewUtils.applyVisibility(listPanel, View.INVISIBLE);
            listPanel = null;
        }
    };

    private View.OnClickListener showListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showItemList();
            LogManager.logEvent(50);
        }
    };

    private View.OnClickListener hideListClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideItemList();
            LogManager.logEvent(51);
        }
    };

    /**
     * Dropping activeMinicard here makes the next showMinicardFor prepare the card again, starting
     * it below the parent.
     */
    private final Animator.AnimatorListener hideCardListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            ViewUtils.applyVisibility(activeMinicard, View.INVISIBLE);
            activeMinicard = null;
        }
    };

    private final Animator.AnimatorListener showCardListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (activeMinicard != null)
                AppSettings.refreshLayout(activeMinicard);
        }
    };

    /**
     * Card callbacks: closing clears the AR selection, a POI tap opens its detail card, and a
     * navigation entry is looked up by id in the adapter; an unknown id (position -1) is ignored.
     */
    private final PoiMinicardListener cardListener = new PoiMinicardListenerAdapter() {
        @Override
        public void onClose(PoiMinicardView cardView) {
            if (arView != null)
                arView.selectItem(null);
        }

        @Override
        public void onPoiSelected(PoiMinicardView cardView, Poi poi) {
            showPoiCard(poi);
            LogManager.logEvent(34, poi != null ? poi.getFicha() : "");
        }

        @Override
        public void onNavigationItemSelected(PoiMinicardView cardView, String itemId) {
            if (arView != null) {
                int position = poiAdapter.indexOfId(itemId);
                if (position >= 0) {
                    arView.selectItem((ArItem) poiAdapter.getItem(position));
                }
            }
        }
    };

    /**
     * Next adds 1 and previous subtracts 1; showPanorama enables each button only where its target
     * is in range, e.g. previous is disabled at index 0. The loading overlay shown here fades out
     * on the next onViewUpdated.
     */
    private View.OnClickListener panoNavClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLoading();
            showPanorama(panoIndex + (view == nextButton ? 1 : -1), null);
            LogManager.logEvent(view == nextButton ? 56 : 57);
        }
    };

    /**
     * Builds the fragment from the inflated view. Flags are reset before the null check, so they
     * are cleared even when nothing else is set up and the view is returned untouched.
     */
    private View setupView(View view, JGMainActivity.NavigationItem navigationItem, Bundle savedInstanceState) {

        Resources resources = getResources();

        thresholdWidth = resources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        maxWidth = resources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);

        notifyCallback(5);

        this.navigationItem = navigationItem;
        panoLoaded = false;
        poiLoaded = false;
        // Detaches the distance listener from any earlier selection before the state is rebuilt.
        setSelected(null);
        wideLayoutApplied = false;
        widthAdjusted = false;
        audioPosition = -1;
        navigationEnabled = true;
        skipNextSelection = false;
        listAnimating = false;
        minicardPending = true;
        navTitlesPending = true;

        if (view == null || navigationItem == null)
            return view;

        logoView = (ImageView) view.findViewById(R.id.logo);
        navigationId = navigationItem.getGuideId();
        poiManager = activityCallback.getItem(navigationId);

        poiAdapter = new ItemAdapter(view.getContext());
        poiAdapter.setListener(adapterSelectListener);

        // Without saved state, the navigation extras serve as the restore source, so a caller can
        // preselect a POI or location with the same keys.
        if (savedInstanceState == null)
            savedInstanceState = navigationItem.getExtras();

        if (savedInstanceState != null) {
            selectedName = savedInstanceState.getString("selected");
            // A location is restored only when both coordinate keys are present.
            if (savedInstanceState.containsKey("location_x") && savedInstanceState.containsKey("location_y"))
                userLocation = new LatLng(savedInstanceState.getDouble("location_x"), savedInstanceState.getDouble("location_y"));
        } else
            selectedName = null;

        minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
        if (minicardView != null) {
            minicardView.setForcedShowDistance(true);
            minicardView.setListener(cardListener);
            minicardView.setUsingMercatorRepresentation(true);
        }

        listFrame = view.findViewById(R.id.listViewFrame);
        listView = (ListView) view.findViewById(R.id.listView);
        if (listView != null)
            listView.setAdapter(poiAdapter);

        // The banner shows the tag when there is one; otherwise the route's title and area text
        // are substituted into the banner's own text, and the route is released once read.
        if (navigationItem.hasTags())
            ViewUtils.applyText((TextView) view.findViewById(R.id.bannerTitle), navigationItem.getTag());
        else {
            Route route = navigationItem.getRoute();
            // The key list is passed as built: the guide name entries from appendKeyValues first,
            // then the guidePackage key followed by the area text.
            List<String> keys = JGTextManager.appendKeyValues("guideName", route.getTitle(), new ArrayList<String>());
            keys.add("guidePackage");
            keys.add(route.getAreaText());
            setTitleText((TextView) view.findViewById(R.id.bannerTitle), keys);
            route.release();
        }
        subtitleView = (TextView) view.findViewById(R.id.bannerSubTitle);

        loadingFrame = view.findViewById(R.id.loadingFrame);
        loadingView = (ProgressBar) view.findViewById(R.id.loadingView);

        listButton = (ImageButton) ViewUtils.setClickListener(view.findViewById(R.id.btnShowItemList), showListClick);
        ViewUtils.setClickListener(view.findViewById(R.id.btnHideItemList), hideListClick);

        nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        prevButton = (ImageButton) view.findViewById(R.id.btnPrevious);
        progressText = (TextView) view.findViewById(R.id.progressText);

        arView = (JGARView) view.findViewById(R.id.arView);
        // Read before showPanorama writes progress text, because that write replaces the pattern.
        progressFormat = progressText != null ? (String) progressText.getText() : "";

        if (AppSettings.isLegacyAndroid)
            ViewUtils.applyVisibility(view.findViewById(R.id.refreshGL), View.VISIBLE);

        // -1 makes showPanorama treat any first index, including 0, as a change.
        panoIndex = -1;
        if (arView != null) {
            SensorHub.initialize(view.getContext());
            arView.setBitmapLoader(BitmapManager.getInstance());
            // The listener is added before startLoading, so the ready callbacks that drive
            // updateItems reach this fragment.
            poiManager.loadPanoramas();
            poiManager.addListener(panoramaListener);
            poiManager.startLoading();
            arView.setListener(arListener);
            // Label sizes scale from one resource fraction; e.g. a scale of 0.5 gives heights 0.75
            // near and 1.25 far, widths 20 near and 10 far.
            float scale = getResources().getFraction(R.fraction.pano_scale, 1, 1);
            arView.setHeightNearARItem(1.5f * scale);
            arView.setHeightFarARItem(2.5f * scale);
            arView.setWidthNearARItem(40.0f * scale);
            arView.setWidthFarARItem(20.0f * scale);
            arView.setSensorEnabled(true);
            // loadPanos may return null; an empty list keeps the later size checks and
            // showPanorama calls valid.
            panoramas = PoiCard.loadPanos(navigationItem.getDescription(), navigationId);
            if (panoramas == null)
                panoramas = new ArrayList<>();
            if (panoramas.size() > 0) {
                if (nextButton != null)
                    nextButton.setOnClickListener(panoNavClick);
                if (prevButton != null)
                    prevButton.setOnClickListener(panoNavClick);
                // Opens the saved panorama index or 0; the same bundle also supplies the saved
                // zoom and view angles.
                showPanorama(savedInstanceState != null ? savedInstanceState.getInt("pano", 0) : 0, savedInstanceState);
            }
            // Paging buttons and progress text only appear with more than one panorama.
            int visibility = panoramas.size() > 1 ? View.VISIBLE : View.GONE;
            ViewUtils.applyVisibility(nextButton, visibility);
            ViewUtils.applyVisibility(prevButton, visibility);
            ViewUtils.applyVisibility(progressText, visibility);
        }
        audioButton = (ImageButton) ViewUtils.setClickListener(view.findViewById(R.id.btnAudio), audioClick);
        // The initial audio state comes from the navigation item and also sets the activity
        // controls' visibility.
        setNavigationEnabled(navigationItem.isAudio());
        return view;
    }

    private final View.OnClickListener audioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setNavigationEnabled(!navigationEnabled);
            LogManager.logEvent(navigationEnabled ? 30 : 31);
        }
    };

    private final ArListenerAdapter arListener = new ArListenerAdapter() {
        @Override
        public void onViewUpdated(JGARView view) {
            // Every view update fades the loading overlay out, including the first draw after
            // setupView.
            hideLoading();
        }

        @Override
        public void onViewMoved(JGARView view, float horizontalOrientation, float verticalOrientation) {
            compassOrientation = horizontalOrientation;
            if (activeMinicard != null)
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null)
                            activeMinicard.setCompassOrientation(compassOrientation);
                    }
                });
        }

        @Override
        public void onCameraChanged(JGARView view, Point point) {
            userLocation = point.toLatLng();
            if (activeMinicard != null)
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null)
                            activeMinicard.setTargetPosition(userLocation, false);
                    }
                });
        }

        // The first label is taken as the selection. A new item is shown on the card, played and
        // logged, unless it was just restored. The same item again opens its detail card when it
        // has one. An empty list with a selection hides the card, stops audio and clears the
        // selection.
        @Override
        public void onLabelsChanged(JGARView view, ArrayList<ArItem> labels) {

            if (labels.size() > 0) {

                if (setSelected(labels.get(0))) {

                    // A selection restored in updateItems() is not dispatched again.
                    if (skipNextSelection) {
                        skipNextSelection = false;
                        return;
                    }

                    view.selectItem(selectedArItem, true, true);
                    showMinicardFor(selectedArItem);
                    hideItemList();

                    // Audio plays only when enabled and the item carries a POI; playAudio stops
                    // any earlier playback first.
                    if (navigationEnabled && selectedArItem.getData() != null)
                        playAudio(((Poi) selectedArItem.getData()).getFile());

                    Poi poi = selectedArItem != null ? (Poi) selectedArItem.getData() : null;
                    LogManager.logEvent(41, poi != null ? poi.getId() : "");

                    return;
                } else if (selectedArItem.hasFicha()) {

                    Poi poi = (Poi) selectedArItem.getData();
                    showPoiCard(poi);
                    LogManager.logEvent(49, poi != null ? poi.getFicha() : "");
                }

            } else if (selectedArItem != null) {

                // Re-select nothing

                hideMinicard();
                stopAudio();
                setSelected(null);
            }
        }

        @Override
        public boolean onLabelTapped(JGARView view, ArItem label) {
            // Returns true only for labels that carry a POI.
            return label.getData() != null;
        }

        @Override
        public void onLabelsLoaded(JGARView view, ArrayList<ArItem> labels) {
            // Labels go to the list, and the navigation list is forced onto the card; with no card
            // shown, minicardPending keeps the request for later.
            poiAdapter.setItems(labels);
            updateNavigationList(true);
        }
    };

    private void setTitleText(TextView textView, List<String> keys) {
        if (textView != null)
            textView.setText(JGTextManager.replaceTokens(textView.getText().toString(), keys));
    }

    /**
     * Does nothing when the index is unchanged. Otherwise it configures the AR view from the
     * panorama. Saved params supply zoom (default 1) and angles, which fall back to the panorama's
     * own. The labels are then rebuilt for the new panorama.
     */
    private void showPanorama(int index, Bundle params) {
        if (panoIndex != index) {
            panoIndex = index;
            if (arView != null) {
                Panorama pano = panoramas.get(panoIndex);
                ViewUtils.applyText(subtitleView, pano.getDescription());
                ViewUtils.applySelected(subtitleView, true);
                arView.setPanorama(pano.getFiles());
                arView.setOffsetNorth(pano.getOffsetN());
                arView.setFOV(pano.getFov());
                arView.setZoomLimitsFromFov(pano.getFovMin(), pano.getFovMax());
                arView.setYawLimits(pano.getHAngleMin(), pano.getHAngleMax());
                arView.setPitchLimits(pano.getVAngleMin(), pano.getVAngleMax());
                if (params != null) {
                    arView.setZoom(params.getFloat("zoom", 1), false);
                    arView.setViewAngles(params.getFloat("hAngle", pano.getHAngle()), params.getFloat("vAngle", pano.getVAngle()));
                } else
                    arView.setViewAngles(pano.getHAngle(), pano.getVAngle());
                arView.setCameraPoint(pano.getPosition());
                arView.setRangeVision(pano.getDistance());
            }
            // With 3 panoramas at index 2, next is disabled (2 < 2 is false) and previous is
            // enabled.
            ViewUtils.applyEnabled(nextButton, panoIndex < (panoramas.size() - 1));
            ViewUtils.applyEnabled(prevButton, panoIndex > 0);
            ViewUtils.applyText(progressText, String.format(progressFormat, panoIndex + 1, panoramas.size()));
            updateItems();
        }
    }

    private void showPoiCard(Poi poi) {
        if (poi != null && poi.isFichaShown())
            openPoi(poi.getFicha(), poi.getFichaType());
    }

    /**
     * Audio stops before navigating away; without a navigation item nothing happens.
     */
    private void openPoi(String poiId, int type) {
        if (navigationItem != null) {
            stopAudio();
            dispatchNavigation(poiId, type, navigationItem, navigationItem.getTag(), navigationItem.getExtraTag());
        }
    }

    /**
     * Returns whether the selection changed. The same hasText check guards both the remove and the
     * add, so each added listener is removed when the item is deselected.
     */
    private boolean setSelected(ArItem item) {
        if (selectedArItem != item) {
            if (selectedArItem != null && selectedArItem.hasText())
                selectedArItem.removeListener(arItemListener);
            if (item != null && item.hasText())
                item.addListener(arItemListener);
            selectedArItem = item;
            return true;
        }
        return false;
    }

    /**
     * Returns true once asynchronous preparation has started, and false for a null file, a missing
     * file or an IOException; playback begins in onPrepared. Earlier audio is always stopped
     * first.
     */
    private boolean playAudio(File file) {
        stopAudio();
        if (file != null) {
            if (!file.exists())
                return false;
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(input.getFD());
                // The player keeps the descriptor it was given, so the stream can be closed as
                // soon as setDataSource returns.
                input.close();
                audioPosition = 0;
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            // Rechecked because stopAudio may have released and cleared the player
                            // before preparation finished.
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(audioPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Finished audio releases the player and resets audioPosition to -1.
                        stopAudio();
                    }
                });
                mediaPlayer.prepareAsync();
                return true;
            } catch (IOException e) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * With force and a card, the titles are set once per view and the id list is applied, clearing
     * the pending flag; otherwise force itself is stored as pending. For example, labels loaded
     * with no card set pending to true, and the next bindMinicard applies it.
     */
    private void updateNavigationList(boolean force) {
        if (force && activeMinicard != null) {
            if (navTitlesPending) {
                activeMinicard.setNavigationListTitle(JGTextManager.getInstance().getString("view_05_poi_list_nav"));
                activeMinicard.setNavigationCatFormat(JGTextManager.getInstance().getString("view_05_poi_list_cat"));
                navTitlesPending = false;
            }
            activeMinicard.setNavigationList(poiAdapter.getIds());
            minicardPending = false;
        } else
            minicardPending = force;
    }

    /**
     * Needs activeMinicard to be non-null; items without text get a distance of -1.
     */
    private void bindMinicard(ArItem item) {
        activeMinicard.setPoi((Poi) item.getData());
        activeMinicard.setDistance(item.hasText() ? item.getDistance() : -1);
        updateNavigationList(minicardPending);
    }

    /**
     * Only items with a detail card get a minicard; others hide it. The card slides to parent
     * height minus card height, e.g. 1000 - 300 = 700 px, and starts 500 ms later while the list
     * is moving.
     */
    private void showMinicardFor(ArItem item) {
        if (item != null) {
            if (item.hasFicha()) {
                if (activeMinicard == null)
                    prepareMinicardView();
                if (activeMinicard != null) {
                    View viewParent = (View) activeMinicard.getParent();
                    bindMinicard(item);
                    // The listener is cleared before cancel, so cancelling a running hide does not
                    // run hideCardListener and clear activeMinicard mid-show.
                    activeMinicard.animate().setListener(null);
                    activeMinicard.animate().cancel();
                    activeMinicard.animate().y(viewParent.getHeight() - activeMinicard.getHeight()).setStartDelay(listAnimating ? 500 : 0).setDuration(400).setInterpolator(interpolator).setListener(showCardListener).start();
                }
            } else
                hideMinicard();
        }
    }

    /**
     * Restore path: binds the card and cancels any animation. Width capping waits for the first
     * layout pass, and the one-shot layout listener then removes itself.
     */
    private void prepareMinicard(final ArItem item) {
        activeMinicard = minicardView;
        if (activeMinicard != null) {
            ViewUtils.applyVisibility(activeMinicard, View.VISIBLE);
            if (!wideLayoutApplied) {
                activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View viewParent = (View) activeMinicard.getParent();
                        if (viewParent.getWidth() > thresholdWidth) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                            params.width = (int) maxWidth;
                            activeMinicard.setLayoutParams(params);
                        }
                        ViewUtils.removeLayoutListener(minicardView, this);
                    }
                });
            }
            if (userLocation != null)
                activeMinicard.setTargetPosition(userLocation, false);
            bindMinicard(item);
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
        }
    }

    /**
     * Slides the card to the parent's height, off its bottom edge; hideCardListener hides it and
     * clears activeMinicard. Without a fragment view nothing is animated.
     */
    private void hideMinicard() {
        if (activeMinicard != null) {
            if (getView() == null)
                return;
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
            activeMinicard.animate().y(((View) activeMinicard.getParent()).getHeight()).setStartDelay(0).setDuration(400).setInterpolator(interpolator).setListener(hideCardListener).start();
        }
    }

    /**
     * Starts the card just below the parent's bottom edge and hands it the stored orientation and
     * position, so showMinicardFor can slide it up with current values.
     */
    private void prepareMinicardView() {
        activeMinicard = minicardView;
        if (activeMinicard != null) {
            View viewParent = (View) activeMinicard.getParent();
            activeMinicard.setCompassOrientation(compassOrientation);
            if (userLocation != null)
                activeMinicard.setTargetPosition(userLocation, false);
            activeMinicard.setY(viewParent.getHeight());
            activeMinicard.setVisibility(View.VISIBLE);
            // On wide parents the card width is capped; e.g. a threshold of 300 px caps it once the
            // parent exceeds 300 px, to maxWidth.
            if (!wideLayoutApplied && viewParent.getWidth() > thresholdWidth) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                params.width = (int) maxWidth;
                activeMinicard.setLayoutParams(params);
            }
        }
    }

    /**
     * Scrolls the list back to the top and places the panel below the parent's bottom edge, ready
     * for showItemList to slide it up.
     */
    private void prepareListPanel() {
        listPanel = listFrame;
        if (listPanel != null) {
            if (listView != null)
                listView.setSelectionFromTop(0, 0);
            View viewParent = (View) listPanel.getParent();
            listPanel.setY(viewParent.getHeight());
            listPanel.setVisibility(View.VISIBLE);
            if (!widthAdjusted && viewParent.getWidth() > thresholdWidth) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
                params.width = (int) maxWidth;
                listPanel.setLayoutParams(params);
            }
        }
    }

    /**
     * An 800 ms slide up to parent height minus panel height; the listAnimating guard ignores taps
     * while the list is open or moving.
     */
    private void showItemList() {
        if (!listAnimating) {
            listAnimating = true;
            if (listPanel == null)
                prepareListPanel();
            if (listPanel != null) {
                View viewParent = (View) listPanel.getParent();
                listPanel.animate().setListener(null);
                listPanel.animate().cancel();
                listPanel.animate().y(viewParent.getHeight() - listPanel.getHeight()).setDuration(800).setInterpolator(interpolator).setListener(showListener).start();
            }
        }
    }

    /**
     * A 500 ms slide off the bottom; listAnimating stays true until hideListener runs at the end.
     */
    private void hideItemList() {
        if (listPanel != null) {
            if (getView() == null)
                return;
            listPanel.animate().setListener(null);
            listPanel.animate().cancel();
            listPanel.animate().y(((View) listPanel.getParent()).getHeight()).setDuration(500).setInterpolator(interpolator).setListener(hideListener).start();
        }
    }

    /**
     * Fades the overlay in from alpha 0 over 500 ms; hideLoading reverses it and then removes it
     * from layout.
     */
    private void showLoading() {
        if (loadingFrame != null) {
            loadingFrame.setAlpha(0.0f);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.applyVisibility(loadingView, View.VISIBLE);
            loadingFrame.animate().alpha(1).setDuration(500).setListener(null).start();
        }
    }

    private void hideLoading() {
        if (loadingFrame != null)
            loadingFrame.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingFrame.setVisibility(View.GONE);
                    ViewUtils.applyVisibility(loadingView, View.GONE);
                }
            }).start();
    }

    /**
     * Builds the labels for the shown panorama once and caches them on it with setLinks, so
     * revisiting a panorama reuses them. It then restores any saved selection and hands the labels
     * to the AR view.
     */
    private void updateItems() {

        /* it needs both of them to start working */
        if (!panoLoaded || !poiLoaded || panoIndex == -1)
            return;

        if (poiManager != null) {
            Panorama pano = panoramas.get(panoIndex);
            if (!pano.hasLinks()) {
                ImageListGL layer = poiManager.getPanoMap();
                ArrayList<ArItem> items;
                // In the type-1 branch every POI from the loader for which hasPoi is false becomes
                // a label; otherwise only the ids the panorama lists are used, and ids the loader
                // cannot resolve are skipped.
                if (pano.getType() == 1) {
                    items = new ArrayList<>();
                    List<Poi> poiList = poiManager.findPois((Poi.PoiFilter) null);
                    for (Poi poi : poiList) {
                        if (!pano.hasPoi(poi.getId())) {
                            ArItemConfig offset = pano.getPoi(poi.getId());
                            Poi changedPoi = applyOffset(poi, offset);
                            // Each label carries two icon textures from the pano atlas (icon names
                            // 6 and 7), its per-POI config, and the POI, moved by the offset when
                            // applyOffset returns a copy.
                            ArItem item = new ArItem(poi.getPosition(), poi.getZ(), layer.getTexture(poi.getIconName(6)), layer.getTexture(poi.getIconName(7)), offset, changedPoi);
                            items.add(item);
                        }
                    }
                } else {
                    List<String> poiList = pano.getPois();
                    items = new ArrayList<>(poiList.size());
                    for (String poiId : poiList) {
                        Poi poi = poiManager.getPoi(poiId);
                        if (poi != null) {
                            ArItemConfig offset = pano.getPoi(poi.getId());
                            Poi changedPoi = applyOffset(poi, offset);
                            ArItem item = new ArItem(poi.getPosition(), poi.getZ(), layer.getTexture(poi.getIconName(6)), layer.getTexture(poi.getIconName(7)), offset, changedPoi);
                            items.add(item);
                        }
                    }
                }
                pano.setLinks(items);
            }
            ArItem selected = null;
            if (selectedName != null) { // When recreating, the saved id is used to find the selected item
                for (ArItem item : pano.getLinks()) {
                    Poi poi = (Poi) item.getData();
                    if (poi != null && selectedName.equals(poi.getId())) {
                        selected = item;
                        break;
                    }
                }
            }
            // The list button is hidden for a panorama without labels; an open list is made
            // invisible too, but stays in layout.
            boolean hasLinks = pano.getLinks().size() > 0;
            ViewUtils.applyVisibility(listButton, hasLinks ? View.VISIBLE : View.GONE);
            if (listAnimating && listPanel != null)
                ViewUtils.applyVisibility(listPanel, hasLinks ? View.VISIBLE : View.INVISIBLE);
            if (arView != null) {
                arView.setItems(pano.getLinks());
                if (selected != null) {
                    skipNextSelection = true;
                    arView.selectItem(selected);
                    // prepareMinicard binds and shows the card in place, without the slide-in used
                    // for a live selection. selectedArItem is still unset here: onLabelsChanged
                    // takes the item over.
                    prepareMinicard(selected);
                }
            }
            // Cleared even when no item matched, so a saved selection is tried only on the first
            // build.
            selectedName = null;
        }
    }

    /**
     * Offsets of 0.001 or less on both axes keep the original POI, e.g. (0.0005, 0) returns poi
     * unchanged, while (0.002, 0) returns a moved copy.
     */
    private Poi applyOffset(Poi poi, ArItemConfig offset) {
        if (offset != null && (Math.abs(offset.offsetX()) > 0.001 || Math.abs(offset.offsetY()) > 0.001))
            return new Poi(poi, offset.offsetX(), offset.offsetY());
        return poi;
    }

    /**
     * Releases the player and sets audioPosition back to -1; with no player it does nothing.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            synchronized (this) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    // A player still preparing cannot be stopped; reset and release follow anyway.
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                audioPosition = -1;
            }
        }
    }

    /**
     * Updates the button state and activity controls; turning audio off also stops what is
     * playing.
     */
    private void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
        ViewUtils.applySelected(audioButton, navigationEnabled);
        if (activityCallback != null)
            activityCallback.setControlsVisible(navigationEnabled, false);
        if (!navigationEnabled)
            stopAudio();
    }

    @Override
    protected String getNavigationKey() {
        return "PanoFragment";
    }

    @Override
    protected void setActivityFlag(boolean active) {
        super.setActivityFlag(active);
    }

    public static PanoFragment newInstance() {
        return new PanoFragment();
    }

    @Override
    public boolean isKeepAlive() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupView(inflater.inflate(R.layout.fragment_jgview_05_pano, container, false), getNavigationItem(), savedInstanceState);
    }

    /**
     * Stops audio, detaches the list and AR view, and hands the MapLoader back to the activity
     * before clearing it, so a later setupView starts from scratch.
     */
    @Override
    public void onDestroyView() {
        stopAudio();
        if (listView != null)
            listView.setAdapter(null);
        if (poiAdapter != null)
            poiAdapter.reset();
        if (arView != null) {
            arView.setSensorEnabled(false);
            arView.stop();
        }
        activeMinicard = null;
        listPanel = null;
        if (poiManager != null) {
            activityCallback.showPageItem(poiManager);
            poiManager = null;
        }
        super.onDestroyView();
    }

    /**
     * Writes the keys that setupView and showPanorama read back: pano, hAngle, vAngle, zoom,
     * selected and both location coordinates, the angles and location only when the AR view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pano", panoIndex);
        if (arView != null) {
            outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
            outState.putString("selected", selectedArItem != null && selectedArItem.getData() != null ? ((Poi) selectedArItem.getData()).getId() : "");
            outState.putFloat("zoom", arView.getZoom());
            if (userLocation != null) {
                outState.putDouble("location_x", userLocation.lng);
                outState.putDouble("location_y", userLocation.lat);
            }
        }
    }

    @Override
    public void onStart() {
        // Fades the logo in and resumes the AR view each time the fragment becomes visible.
        ViewUtils.animateImage(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if (arView != null)
            arView.onResume();
        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logoView);
        // Audio stops and the AR view pauses whenever the fragment is no longer visible.
        stopAudio();
        if (arView != null)
            arView.onPause();
        super.onStop();
    }
}
