/*
 * Shows one point-of-interest card. onCreateView inflates the layout, and bindView fills the
 * banner, title, location labels, icon and ContentView. It then wires the pano, video and route
 * buttons and any font-size buttons to one shared click listener, which picks an action from each
 * button's integer tag. When the card has a location and the navigation item asks for it, a
 * ZoomPanController listener keeps a distance label and currentLocation current, and the route
 * button reads currentLocation under the same lock. onStart and onStop resume and pause the
 * content and the tracker, and onDestroyView detaches them and hands the session back to the
 * activity.
 */
package com.meldetec.rutando.help.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.TransformListener;
import com.meldetec.rutando.help.JGUtilManager.ZoomPanController;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.guide.media.PoiImage;
import com.meldetec.rutando.jg.guide.media.VideoItem;
import com.meldetec.rutando.visita_alcala.R;

import java.util.ArrayList;
import java.util.List;

public class CardFragment extends BaseViewFragment {


    /**
     * Session the activity returns for this guide id. Its profile builds the card, and
     * onDestroyView passes it back through showPageItem.
     */
    private MapLoader guideSession;
    /**
     * Rebuilds all state from rootView and navigationItem. The cached gallery array is cleared so
     * getImageItems builds it again for the new card. When either argument is null, rootView is
     * returned unfilled.
     */
    protected View bindView(View rootView, JGMainActivity.NavigationItem navigationItem) {
        notifyCallback(2);
        this.navigationItem = navigationItem;
        images = null;
        if (rootView != null && navigationItem != null) {
            logo = (ImageView) rootView.findViewById(R.id.logo);
            imageIndex = navigationItem.getGuideId();
            guideSession = activityCallback.getItem(imageIndex);
            // Banner texts resolved on an earlier bind are reused from the navigation item's tags,
            // so the route is looked up only when they are missing.
            if (navigationItem.hasTags()) {
                ViewUtils.applyText((TextView) rootView.findViewById(R.id.bannerTitle), navigationItem.getTag());
                ViewUtils.applyText((TextView) rootView.findViewById(R.id.bannerSubTitle), navigationItem.getExtraTag());
            } else {
                Route route = navigationItem.getRoute();
                // The token list pairs each key with its value (guideName, guide and
                // guidePackage). updateText replaces those tokens in the layout's placeholder
                // texts, and the results are stored back as the item's tags. The route is released
                // once its texts are copied.
                List<String> strings = JGTextManager.appendKeyValues("guideName", route.getTitle(), new ArrayList<String>());
                strings.add("guide");
                strings.add(route.getText());
                strings.add("guidePackage");
                strings.add(route.getAreaText());
                navigationItem.setTag(updateText((TextView) rootView.findViewById(R.id.bannerTitle), strings));
                navigationItem.setExtraTag(updateText((TextView) rootView.findViewById(R.id.bannerSubTitle), strings));
                route.release();
            }
            card = new PoiCard(this.getActivity(), navigationItem.getGuideId(), navigationItem.getDescription(), guideSession.getProfile());
            TextView descripTitle = (TextView) rootView.findViewById(R.id.descripTitle);
            if (descripTitle != null) {
                descripTitle.setText(card.getTitle());
                descripTitle.setSelected(true);
            }
            if (card.hasLocation()) {
                location = card.getLocation();
                distanceLabel = (TextView) rootView.findViewById(R.id.distanceLabel);
                geoLabel = (TextView) rootView.findViewById(R.id.geoLabel);
                ViewUtils.applyText(geoLabel, card.getLocationText());
                // Distance tracking starts only when the item's location value is positive.
                // distanceFormat keeps a %s slot for the formatted distance.
                if (navigationItem.getLocation() > 0 && location != null) {
                    distanceFormat = JGTextManager.getInstance().getLocalizedName(R.string.view_05_card_gps_distance, "%s");
                    locationTracker = new ZoomPanController(this.getContext());
                    setupLocationListener();
                }
            }
            ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
            if (imgIcon != null) {
                imgIcon.setImageDrawable(card.getIcon());
            }
            contentView = (ContentView) rootView.findViewById(R.id.contentView);
            if (contentView != null) {
                fontSizeButtons = new ArrayList<>();
                int index = 0;
                // Font-size buttons are found by name as btnSize_0, btnSize_1 and so on, stopping
                // at the first name that is missing.
                ImageButton btnSize = (ImageButton) ViewUtils.findViewByName(rootView, "btnSize_" + 0);
                while (btnSize != null) {
                    // Each button's layout tag must be a number, the percentage, or parseInt
                    // throws. It is copied under the fontSizePercentage key before setupButton
                    // overwrites the plain tag with action 3, so this order must be kept.
                    btnSize.setTag(R.id.fontSizePercentage, Integer.parseInt(btnSize.getTag().toString()));
                    btnSize.setSelected(((Integer) btnSize.getTag(R.id.fontSizePercentage)) == contentView.getFontSizePercentage());
                    fontSizeButtons.add(btnSize);
                    setupButton(btnSize, View.VISIBLE, 3);
                    btnSize = (ImageButton) ViewUtils.findViewByName(rootView, "btnSize_" + (++index));
                }
                contentView.setParentFragment(this);
                contentView.setCard(card, navigationItem.isAudio());
            }

            // The tags choose the click action: 0 for the pano button (showRoute), 2 for the video
            // button and 1 for the route button (startLocationUpdates). A button missing from the
            // layout is skipped by setupButton.
            setupButton(rootView.findViewById(R.id.panoBtnView), card.canShowPano() && !activityCallback.isReady() ? View.VISIBLE : View.GONE, 0);
            setupButton(rootView.findViewById(R.id.videoBtnView), card.getVideoCount() > 0 ? View.VISIBLE : View.GONE, 2);
            setupButton(rootView.findViewById(R.id.routeToBtnView), card.isUseLocation() ? View.VISIBLE : View.GONE, 1);
        }
        return rootView;
    }

    /**
     * Returns the text after token replacement, or null when the view is absent; bindView stores
     * this result as the item's tag.
     */
    private String updateText(TextView textView, List<String> tokens) {
        if (textView != null) {
            String text = JGTextManager.replaceTokens(textView.getText().toString(), tokens);
            textView.setText(text);
            return text;
        }
        return null;
    }

    /**
     * Every button shares fontSizeClickListener, and the tag set here is the action number it
     * switches on.
     */
    private void setupButton(View button, int visibility, int tag) {
        if (button != null) {
            button.setVisibility(visibility);
            button.setTag(tag);
            button.setOnClickListener(fontSizeClickListener);
        }
    }

    /**
     * Applies the percentage to the content and selects only the button whose stored percentage
     * equals it.
     */
    private void setFontSize(int percent) {
        contentView.setFontSizePercentage(percent);
        for (ImageButton btnSize : fontSizeButtons) {
            btnSize.setSelected(((Integer) btnSize.getTag(R.id.fontSizePercentage)) == percent);
        }
    }

    private void showRoute() {
        // Dispatches navigation to this card's POI with action 1, then logs event 58 with the POI
        // id.
        openGuide(card.getPoiId(), 1);
        LogManager.logEvent(58, card.getPoiId());
    }

    public static CardFragment newInstance() {
        return new CardFragment();
    }

    @Override
    protected String getNavigationKey() {
        return "CardFragment";
    }

    private void openVideo() {
        // Only the first video is opened; the video button is shown only when getVideoCount is
        // above zero.
        openUrl(new JGUrl(((VideoItem) card.getVideos().get(0)).getUrl()));
    }

    private void startLocationUpdates() {
        // With a known current position, the map shows an area spanning both that position and the
        // card's location; otherwise it only marks the card's location. The lock pairs with the
        // listener that writes currentLocation.
        if (activityCallback != null && location != null) {
            synchronized (this) {
                if (currentLocation != null) {
                    activityCallback.showArea(currentLocation.lng, currentLocation.lat, location.lng, location.lat, card.getTitle());
                } else {
                    activityCallback.showMarker(location.lng, location.lat, card.getTitle());
                }
            }
        }
    }

    /**
     * Handles every button set up by setupButton. Tag 0 runs showRoute, 1 runs
     * startLocationUpdates, 2 runs openVideo and 3 runs setFontSize with the stored percentage;
     * other tags do nothing.
     */
    private View.OnClickListener fontSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null) {
                switch ((int) (Integer) v.getTag()) {
                    case 0:
                        showRoute();
                        break;
                    case 1:
                        startLocationUpdates();
                        break;
                    case 2:
                        openVideo();
                        break;
                    case 3:
                        setFontSize((int) (Integer) v.getTag(R.id.fontSizePercentage));
                        break;
                }
            }
        }
    };

    private ArrayList<ImageButton> fontSizeButtons;
    private ContentView contentView;
    private PoiCard card;
    /**
     * Gallery items built lazily by getImageItems and cleared in bindView.
     */
    private ImageItem[] images;
    private TextView distanceLabel;
    private TextView geoLabel;
    private LatLng location;
    /**
     * Latest tracked position, written by the location listener and read by startLocationUpdates,
     * always under the fragment's lock.
     */
    private LatLng currentLocation;
    private ZoomPanController locationTracker;
    private String distanceFormat;
    private int imageIndex;
    private JGMainActivity.NavigationItem navigationItem;
    private ImageView logo;

    public void showPoiImage(PoiImage poiImage) {
        if (activityCallback != null) {
            // Opens the gallery with just this image at index 0, passing the card's database when
            // a card is bound, and logs event 77 with the image id.
            activityCallback.showGallery(new ImageItem[]{poiImage.getImageItem()}, card != null ? card.openDatabase() : null, 0);
            LogManager.logEvent(77, String.valueOf(poiImage.getId()));
        }
    }

    public void openGuide(String poiId, int action) {
        if (navigationItem != null) {
            super.dispatchNavigation(poiId, action, navigationItem, navigationItem.getTag(), navigationItem.getExtraTag());
        }
    }

    private ImageItem[] getImageItems() {
        // Builds one ImageItem per card image on first use, in the order card.getImages returns
        // them.
        if (images == null) {
            ArrayList<PoiImage> imageArrayList = card.getImages();
            images = new ImageItem[imageArrayList.size()];
            for (int count = 0; count < images.length; count++) {
                images[count] = imageArrayList.get(count).getImageItem();
            }
        }
        return images;
    }

    public void showImageAt(int position) {
        if (activityCallback != null && card != null) {
            // getImageItems runs before images is indexed for the log, so the array is filled by
            // then. position must lie within the card's images.
            activityCallback.showGallery(getImageItems(), card.openDatabase(), position);
            LogManager.logEvent(69, String.valueOf(images[position].getResourceId()));
        }
    }

    private void setupLocationListener() {
        locationTracker.setZoomFactor(0.5f);
        locationTracker.addListener(new TransformListener() {
            @Override
            public void onFocusMove(ZoomPanController controller, LatLng focus, float radius) {
                // Each focus update rewrites the distance label with the distance from the card's
                // location to the new focus, and records that focus for startLocationUpdates.
                ViewUtils.applyText(distanceLabel, String.format(distanceFormat, JGTextManager.getInstance().formatDistanceWithUnit((float) location.distanceTo(focus))));
                synchronized (CardFragment.this) {
                    currentLocation = focus;
                }
            }

            @Override
            public void onStateChange(ZoomPanController controller, boolean animating, boolean stopped) {
                // While the tracker is not stopped, the location text label shows and the stored
                // position is dropped. Once it stops, the distance label takes that place.
                ViewUtils.applyVisibility(geoLabel, stopped ? View.GONE : View.VISIBLE);
                ViewUtils.applyVisibility(distanceLabel, stopped ? View.VISIBLE : View.GONE);
                synchronized (CardFragment.this) {
                    if (!stopped) {
                        currentLocation = null;
                    }
                }
            }
        }, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jgview_05_card, container, false);
        return bindView(rootView, getNavigationItem());
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared first so no callback writes to the labels of a destroyed view. The
        // session is handed back once and then set to null, so a second call does not repeat it.
        if (locationTracker != null) {
            locationTracker.clearListeners();
        }
        if (contentView != null) {
            contentView.clearAdapter();
        }
        card = null;
        if (guideSession != null) {
            activityCallback.showPageItem(guideSession);
            guideSession = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Fades the logo in on every start; onStop stops this animation, then pauses what this
        // resumes.
        ViewUtils.animateImage(logo, getContext(), android.R.anim.fade_in, 500, 500);
        if (contentView != null) {
            contentView.resume();
        }
        if (locationTracker != null) {
            locationTracker.resume();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logo);
        if (contentView != null) {
            contentView.pause();
        }
        if (locationTracker != null) {
            locationTracker.pause();
        }
        super.onStop();
    }
}
