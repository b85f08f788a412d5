/*
 * Shows a horizontal strip of guide packages, a grid holding the selected package's routes
 * followed by a group of links, and a link gallery with indicator buttons. onCreateView hands the
 * root view to bindNavigation, which sets up shared state and animations, retains the program, and
 * builds the package strip; the strip builds the guide grid only when it has at least one package,
 * and the gallery is built last. Choosing a package, by tap, by scrolling the strip or through a
 * link that names a group, reaches changeGuide. changeGuide blocks touches and fades the grid out,
 * and the fade-out's end listener swaps the items through showGuide and fades it back in.
 * Download, cancel and delete requests from route items are confirmed by dialog and marked in
 * deletingIds, and guideChangeListener reports the outcome for marked routes. onDestroyView
 * detaches every adapter and drops the retains taken on the program and on the selected package.
 */
package com.meldetec.rutando.jg.guide;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListener;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.help.JGView_00.SpacingItemDecoration;
import com.meldetec.rutando.help.RecyclerItemBinder;
import com.meldetec.rutando.help.AdapterItemBinder;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.MapEventAdapter;
import com.meldetec.rutando.jg.project.MapEventListener;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.holder.GuideItemViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ProjectGuideFragment extends BaseViewFragment {

    /**
     * Preference key holding comma-separated package ids to hide from the strip; empty means every
     * enabled package is shown.
     */
    private static final String defPackagePreference = "guidePackagesFilter";

    /**
     * Read from the "hideGuidesWhenBlocked" setting in bindNavigation; when true,
     * filterHiddenLinks drops routes whose state is 0.
     */
    private boolean hideBlockedGuides;
    /**
     * Item ids of routes whose cancel or delete was confirmed here and whose outcome has not yet
     * been reported. An id is added in a dialog's yes handler and removed by alertAndUnmark. While
     * an id is present, options 10 and 11 for that route are ignored. It is created in
     * bindNavigation.
     */
    private HashSet<Integer> deletingIds;

    /**
     * Carries the AnimationEndListener, so the end of the fade-out is what swaps the guide list.
     */
    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    // Swallows every touch while the guide list is being swapped
    private RecyclerView.OnItemTouchListener touchBlocker = new RecyclerView.OnItemTouchListener() {

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        // Returning true claims every gesture for this listener, and onTouchEvent does nothing
        // with it, so neither list nor its items react until the blocker is removed.
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };

    /**
     * Installed as the package adapter's selection binder. It scrolls the strip so the chosen
     * package sits at the left edge, then switches the grid to that package through changeGuide.
     */
    private RecyclerItemBinder packageSelectedListener = new RecyclerItemBinder() {
        @Override
        public void bind(RecyclerView.Adapter adapter, Object data, int position) {
            packageLayoutManager.scrollToPositionWithOffset(position, 0);
            changeGuide((LevelGroup) data);
        }
    };

    /**
     * When the grid has fully faded out, it first shows pendingGuide, so the new items are already
     * in place when the fade-in starts, and it removes the touch blocker that changeGuide added.
     */
    class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {

            showGuide(pendingGuide);
            setScrollListenersEnabled(true);

            guideList.startAnimation(fadeInAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Click handler for the gallery's LinkAdapter. The data is cast to LinkLevel, so that adapter
     * must pass LinkLevel items. It behaves like onLinkClicked.
     */
    private AdapterItemBinder linkClickListener = new AdapterItemBinder() {
        @Override
        public void bind(Adapter adapter, Object data, int position) {

            LinkLevel link = (LinkLevel) data;
            LevelGroup group = link.getGroup();

            // A link that names no package opens its action, as card-text links do.
            if (group == null)
                openUrl(link.getAction());
            else
                changeGuide(group);
        }
    };

    /**
     * When the strip stops scrolling, it selects the package that mostly fills the left edge. The
     * first visible item is chosen unless more than half of it is scrolled off to the left, in
     * which case the next one is chosen. The last item is never advanced past, so the index stays
     * inside the adapter.
     */
    private RecyclerView.OnScrollListener packageScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int firstVisibleIndex = packageLayoutManager.findFirstVisibleItemPosition();
                RecyclerView.ViewHolder firstVisible = recyclerView.findViewHolderForAdapterPosition(firstVisibleIndex);

                if (firstVisible != null) {
                    if (firstVisibleIndex < recyclerView.getAdapter().getItemCount()-1) {
                        View pv = firstVisible.itemView;
                        if (pv != null) {
                            int pl = pv.getLeft();
                            int pw = pv.getWidth();
                            // Fraction of the item hidden past the left edge. Example: width 200
                            // and left -120 give 0.6, so the next package is selected; left 0
                            // gives 0.
                            float overlap = (float) -pl / (float) pw;

                            if (overlap>0.5f) firstVisibleIndex++;
                        }
                    }
                }

                ((PackageAdapter)packageList.getAdapter()).selectPackage(firstVisibleIndex);
            }
        }
    };

    /**
     * Program from the navigation item that supplies the enabled packages. It is retained at level
     * 2 in bindNavigation, and onDestroyView unloads it, releases it and sets it to null.
     */
    private Program guideController;
    /**
     * Package whose routes the grid shows. It holds a retainLevel(2) taken in showGuide, which
     * clearSelectedGuide gives back.
     */
    private LevelGroup selectedGuide;
    /**
     * Package waiting for the fade-out to end before AnimationEndListener shows it.
     */
    private LevelGroup pendingGuide;
    /**
     * Number of route rows at the head of the grid. The span lookup reads it, so showGuide updates
     * it before the adapter gets new items.
     */
    private int guideCount;

    /**
     * Links placed after the routes in the grid. They are loaded once in setupGuideList and passed
     * again by every showGuide.
     */
    private List<LinkLevel> linkGuides;
    private RecyclerView packageList;
    private LinearLayoutManager packageLayoutManager;
    private RecyclerView guideList;

    private JGGalleryView linksGallery;

    private LinearLayout indicatorLayout;
    /**
     * Largest indicator width in pixels. onCreateView sets it before bindNavigation because
     * createIndicatorButton needs it.
     */
    private int circleSize;
    /**
     * Number of gallery links. It is the divisor in indicatorLayoutListener, which is registered
     * only when the count is above 1.
     */
    private int linkCount;


    protected GuideListener guideActionListener = new GuideListener() {
        @Override
        public void onPackageClicked(GuideAdapter adapter, Route route, int option) {

            String msgCode;
            DialogInterface.OnClickListener yesProc;

            // Option codes reported by the guide items
            switch (option) {

                // -1 means the item needs no action.
                case -1:
                    return;

                // Queues the route for download in the project manager.
                case 2:
                    ProjectManager.getInstance().enqueueDownload(route);
                    break;

                // Opens the route through the activity's addDescriptor and logs event 68 with the
                // route id.
                case 3:
                    activityCallback.addDescriptor(route, 0, 0, null);
                    LogManager.logEvent(68, String.valueOf(route.getItem()));
                    break;

                // Delete path. The dialog's yes handler marks the id before calling
                // cancelGuideDownload, so an onRemoved report for this route finds the mark.
                // Nothing happens when ProjectManager is not initialized.
                case 10:
                    if (deletingIds.contains(route.getItem())) return;

                    msgCode = "alert_down_delete";
                    yesProc = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (ProjectManager.isInitialized()) {
                                deletingIds.add(route.getItem());
                                ProjectManager.getInstance().cancelGuideDownload(route);
                                LogManager.logEvent(71, String.valueOf(route.getItem()));
                            }
                        }
                    };
                    JGTextManager.getInstance().showTokenConfirm(msgCode, yesProc, null, getActivity(), "$[guide]", route.toString());
                    break;

                // Cancel path. The message depends on whether the route is downloading an update
                // or a first copy. The id is again marked before cancelDownload is called.
                case 11:
                    if (deletingIds.contains(route.getItem())) return;

                    msgCode = (route.hasNewVersion()) ? "alert_upd_cancel" : "alert_down_cancel";
                    yesProc = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (ProjectManager.isInitialized()) {
                                deletingIds.add(route.getItem());
                                ProjectManager.getInstance().cancelDownload(route);
                                LogManager.logEvent(70, String.valueOf(route.getItem()));
                            }
                        }
                    };
                    JGTextManager.getInstance().showTokenConfirm(msgCode, yesProc, null, getActivity(), "$[guide]", route.toString());
                    break;

                // Any other option code shows a toast with the route title.
                default:
                    JGTextManager.getInstance().showFormattedToast("view_02_alert_pending_guide", getContext(), 0, route.getTitle());
                    break;
            }
        }

        // Same rule as linkClickListener: a link without a group opens its action, otherwise its
        // group becomes the shown package. The option is not used.
        @Override
        public void onLinkClicked(GuideAdapter adapter, LinkLevel link, int option) {
            LevelGroup group = link.getGroup();

            if (group == null)
                openUrl(link.getAction());
            else
                changeGuide(group);
        }

        // Only a holder that is currently laid out is animated. Positions off screen return null
        // and are skipped.
        @Override
        public void onSelectionChanged(GuideAdapter adapter, int position, boolean toggle) {
            GuideItemViewHolder holder = (GuideItemViewHolder) guideList.findViewHolderForAdapterPosition(position);

            if (holder != null) {
                holder.setOpenAnimated(toggle, true);
            }
        }
    };

    /**
     * Registered with ProjectManager in setupGuideList and removed in onDestroyView. It reacts
     * only to routes marked in deletingIds.
     */
    private MapEventListener guideChangeListener = new MapEventAdapter() {

        private void alertAndUnmark(int routeId, String msgCode) {

            // Only routes that this view asked to change are reported and unmarked
            if (deletingIds.contains(routeId)) {
                JGTextManager.getInstance().showAlert(msgCode, null, getActivity());
                deletingIds.remove(routeId);
            }
        }

        // Any update for a marked route is reported as a canceled update or download, chosen by
        // hasNewVersion, and then unmarked. Later updates for the same route show nothing.
        @Override
        public void onItemUpdated(ProjectManager mgr, Route route, GuideDownload download) {

            String msgCode = (route.hasNewVersion()) ? "alert_upd_canceled" : "alert_down_canceled";
            alertAndUnmark(route.getItem(), msgCode);
        }

        // A removal of a marked route shows the deleted alert and clears the mark.
        @Override
        public void onRemoved(ProjectManager mgr, int routeId) {
            String msgCode = "alert_down_deleted";
            alertAndUnmark(routeId, msgCode);
        }
    };

    /**
     * The tag is the index set in createIndicatorButton. Clicking the indicator already selected
     * does nothing. Otherwise the gallery scrolls there with animation, and the highlight moves
     * when galleryListener reports the new position.
     */
    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();

            if (index != selectedIndex) {
                linksGallery.scrollToPosition(index, true);
            }
        }
    };

    /**
     * Runs on every layout pass, but recomputes only when the row's width changes, so it does not
     * set layout params on each pass. Each button gets the row width divided by linkCount, capped
     * at circleSize. Example: width 300 with 5 links gives 60, capped to 48 if circleSize is 48;
     * width 200 gives 40.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener indicatorLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int lastWidth = 0;

        @Override
        public void onGlobalLayout() {
            if (indicatorLayout.getWidth() != lastWidth) {
                lastWidth = indicatorLayout.getWidth();

                int parentSize = lastWidth;
                int scaleSize = parentSize / linkCount;
                int scale = (scaleSize > circleSize) ? circleSize : scaleSize;

                for (ImageButton button : indicatorButtons) {
                    ViewGroup.LayoutParams layout = button.getLayoutParams();

                    layout.width = scale;
                    button.setLayoutParams(layout);
                }
            }
        }
    };

    // Buttons for each image in the gallery
    private ImageButton indicatorButtons[];

    /**
     * Keeps the indicator highlight in step with the gallery's selected position.
     */
    private GalleryListener galleryListener = new GalleryListenerAdapter() {
        @Override
        public void onPositionSelected(int position, Object object) {
            selectIndicator(position);
        }
    };

    // Currently showing link. -1 if none selected
    private int selectedIndex;


    /**
     * Returns the given list itself when the preference is empty. Otherwise it builds a new list
     * in the same order, without groups whose item id is in the parsed set. Example: "3,7" drops
     * packages 3 and 7. If parsing yields null, the set is empty and every group is copied.
     */
    private ArrayList<LevelGroup> filterGuidePackages(ArrayList<LevelGroup> groups) {
        SettingsManager settings = SettingsManager.getInstance();
        String filtered = settings.getString(defPackagePreference, "");
        ArrayList<LevelGroup> list;

        if (JGTextManager.isNullOrEmpty(filtered)) return groups;

        ArrayList filteredIds = JGTextManager.parseIntList(filtered, ",");
        HashSet<Object> set =  (filteredIds != null) ? new HashSet<Object>(filteredIds) : new HashSet<Object>();
        list = new ArrayList<>(groups.size());

        for (Object o : groups) {
            Object key = ((LevelGroup) o).getItem();

            if (!set.contains(key)) list.add((LevelGroup) o);
        }

        return list;
    }

    /**
     * Builds the grid from the selected package's routes (after filterHiddenLinks) plus the links
     * of the group named by the "mainLinkGroup" setting. It registers guideChangeListener first,
     * so download events reach this view while it exists.
     */
    private void setupGuideList(View root) {

        guideList = (RecyclerView) root.findViewById(R.id.guideList);

        if (guideList != null) {

            if (ProjectManager.isInitialized()) ProjectManager.getInstance().addListener(guideChangeListener);

            ArrayList<Route> guides = (selectedGuide != null) ? filterHiddenLinks(selectedGuide.getLevels()) : null;
            JGTextManager tm = JGTextManager.getInstance();
            SettingsManager settings = SettingsManager.getInstance();
            String defaultPackage = tm.getTranslation(settings.getString("mainLinkGroup", ""), settings.getString("mainLinkGroup", ""));

            guideCount = (guides != null) ? guides.size() : 0;

            linkGuides = ProjectManager.getInstance().getProjectData().getLinks(defaultPackage);
            guideList.setHasFixedSize(true);


            // Two columns. Example: with guideCount 3, positions 0 to 2 each take a full row, and
            // positions 3 and 4 share the next row.
            GridLayoutManager gm = new GridLayoutManager(getContext(), 2);

            // Guides take the full row, links share it two by two
            gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (position < guideCount) ? 2 : 1;
                }
            });

            guideList.setLayoutManager(gm);
            guideList.addItemDecoration(new SpacingItemDecoration(0, getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6)));

            GuideAdapter guideAdapter = new GuideAdapter(guides, linkGuides);

            guideAdapter.setListener(guideActionListener);
            guideList.setAdapter(guideAdapter);
        }
    }

    /**
     * Builds the package strip from the enabled sections after filterGuidePackages. A
     * selectedPackage of 0 or less, or an id that indexOfId does not find, falls back to position
     * 0. The selection is made before the adapter is attached, and the guide grid is built only
     * when the strip has items.
     */
    private void setupPackageList(View root, int selectedPackage) {

        packageList = (RecyclerView) root.findViewById(R.id.guidePackageList);


        if (packageList != null) {

            packageList.setHasFixedSize(true);
            packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            packageList.setLayoutManager(packageLayoutManager);


            ArrayList<LevelGroup> guidePackages = filterGuidePackages(guideController.getEnabledSections());
            PackageAdapter packageAdapter = new PackageAdapter(guidePackages);
            int index = (selectedPackage > 0) ? packageAdapter.indexOfId(selectedPackage) : -1;

            packageAdapter.setSelectionBinder(packageSelectedListener);
            packageAdapter.selectPackage((index >= 0) ? index : 0);
            packageList.setAdapter(packageAdapter);

            packageList.addOnScrollListener(packageScrollListener);

            if (packageAdapter.getItemCount() > 0) setupGuideList(root);
        }
    }

    /**
     * Builds the gallery and one indicator button per link. selectedIndex is reset to -1 first, so
     * selectIndicator(0) highlights the first button. With fewer than two links the indicator row
     * is hidden, but its buttons are still created. The gallery listener is set only when the
     * indicator row exists.
     */
    private void setupLinksGallery(View root, List<LinkLevel> linkLevels) {

        linksGallery = (JGGalleryView) root.findViewById(R.id.linksGallery);

        if (linksGallery != null) {

            LinkAdapter linkAdapter = new LinkAdapter(linkLevels);

            linkAdapter.setListener(linkClickListener);
            linksGallery.setAdapter(linkAdapter);


            linkCount = linkLevels.size();
            selectedIndex = -1;

            indicatorLayout = (LinearLayout) root.findViewById(R.id.imageIndicator);

            if (indicatorLayout != null) {

                if (linkCount > 1) {
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(indicatorLayoutListener);
                } else {
                    indicatorLayout.setVisibility(View.GONE);
                }


                // selectIndicator indexes this array, so every gallery position it receives must
                // be below linkCount.
                indicatorButtons = new ImageButton[linkCount];

                for (int i = 0; i < linkCount; i++) {
                    indicatorButtons[i] = createIndicatorButton(i);
                    indicatorLayout.addView(indicatorButtons[i]);
                }


                linksGallery.setGalleryListener(galleryListener);
                if (linkCount > 0)
                    selectIndicator(0);
            }
        }
    }

    /**
     * A null background removes the default button frame. The button starts at circleSize wide,
     * and indicatorLayoutListener may narrow it later.
     */
    private ImageButton createIndicatorButton(int index) {
        ImageButton button = new ImageButton(getContext());
        Drawable background;

        button.setImageResource(R.drawable.view_help_button);
        button.setTag(index);

        background = null;

        ViewUtils.setBackgroundCompat(button, background);

        // Set views new layout - width: maximum circle size, height: auto
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(circleSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(layout);

        button.setOnClickListener(indicatorClickListener);

        return button;
    }

    /**
     * With a null navigation item it returns the bare root view, and deletingIds, the animations
     * and the lists stay unset. Shared state and animations are created before setupPackageList
     * because choosing a package may already use them.
     */
    private View bindNavigation(View root, JGMainActivity.NavigationItem item) {

        if (item != null) {
            Bundle params = item.getExtras();
            int index;

            index = -1;
            hideBlockedGuides = SettingsManager.getInstance().getBoolean("hideGuidesWhenBlocked", false);
            deletingIds = new HashSet<>();
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeOutAnimation.setAnimationListener(new AnimationEndListener());

            guideController = item.getProgram();

            if (guideController != null) {
                // Paired with unloadLevel(2) in onDestroyView.
                guideController.retainLevel(2);

                // getInt returns 0 when the key is absent, which setupPackageList treats as no
                // stored selection.
                if (params != null) index = params.getInt("selectedPackage");
                setupPackageList(root, index);
            }

            JGTextManager tm = JGTextManager.getInstance();
            SettingsManager settings = SettingsManager.getInstance();
            String defaultLinks = tm.getTranslation(settings.getString("mainLink", ""), settings.getString("mainLink", ""));
            List<LinkLevel> links = ProjectManager.getInstance().getProjectData().getLinks(defaultLinks);


            // The gallery is built only when the "mainLink" setting resolves to a non-null link
            // list.
            if (links != null) {
                setupLinksGallery(root, links);
            }
        }

        return root;
    }


    /**
     * Does nothing when the package is already shown, compared by reference. With a grid, it
     * blocks touches, stores the package as pending, stops any running animation and starts the
     * fade-out, and AnimationEndListener finishes the switch. Without a grid, the package is shown
     * at once.
     */
    void changeGuide(LevelGroup newGuide) {
        LevelGroup group = newGuide;

        if (selectedGuide != group) {
            if (guideList != null) {
                setScrollListenersEnabled(false);

                pendingGuide = group;
                guideList.clearAnimation();
                guideList.startAnimation(fadeOutAnimation);
            } else {
                showGuide(group);
            }
        }
    }

    /**
     * false adds touchBlocker to both lists and true removes it, so calls must come in pairs.
     */
    void setScrollListenersEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (packageList != null) packageList.removeOnItemTouchListener(touchBlocker);
            if (guideList != null) guideList.removeOnItemTouchListener(touchBlocker);
        } else {
            if (packageList != null) packageList.addOnItemTouchListener(touchBlocker);
            if (guideList != null) guideList.addOnItemTouchListener(touchBlocker);
        }
    }

    /**
     * Returns the same list when filtering is off or the list is null. Otherwise it returns a new
     * list, in the same order, holding only routes whose state is not 0.
     */
    private ArrayList<Route> filterHiddenLinks(ArrayList<Route> links) {
        ArrayList<Route> filteredList;

        // Stop conditions
        if (!hideBlockedGuides || (links == null)) return links;


        filteredList = new ArrayList<>(links.size());


        for (Route route : links) {
            if (route.getState() != 0) {
                filteredList.add(route);
            }
        }

        return filteredList;
    }

    /**
     * Does nothing when no package is selected, so a second call does not unload again.
     */
    void clearSelectedGuide() {
        // Paired with the retainLevel(2) in showGuide.
        if (selectedGuide != null) {
            selectedGuide.unloadLevel(2);
            selectedGuide = null;
        }
    }

    /**
     * The new package is retained before clearSelectedGuide unloads the old one. A null package
     * leaves the grid with only the links. The cast to LinearLayoutManager holds because
     * GridLayoutManager extends it, and the grid is scrolled back to the top.
     */
    private void showGuide(LevelGroup group) {
        ArrayList<Route> guides;

        if (group != null) group.retainLevel(2);

        if (guideList != null) {

            guides = (group != null) ? filterHiddenLinks(group.getLevels()) : null;

            guideCount = (guides != null) ? guides.size() : 0;

            GuideAdapter guideAdapter = (GuideAdapter) guideList.getAdapter();
            guideAdapter.setItems(guides, linkGuides);

            LinearLayoutManager guideLayout = (LinearLayoutManager) guideList.getLayoutManager();
            guideLayout.scrollToPositionWithOffset(0, 0);
        }

        clearSelectedGuide();

        selectedGuide = group;
    }

    /**
     * Unselect previous image, set new image as selected
     *
     * @param insertId index of the gallery's image to be selected
     */
    private void selectIndicator(int insertId) {

        // Only change if index changed from previous one
        if (selectedIndex != insertId) {

            // Unselect previous image (-1 means no previous selection)
            if (selectedIndex != -1) {
                // selectedIndex is always a position that was valid when it was stored.
                ImageButton oldImage = indicatorButtons[selectedIndex];
                ViewUtils.applySelected(oldImage, false);
            }

            // Save selected index and show it selected
            selectedIndex = insertId;
            // insertId must be below linkCount, or the array access fails.
            ViewUtils.applySelected(indicatorButtons[selectedIndex], true);
        }
    }

    @Override
    protected String getNavigationKey() {
        return "ProjectFragment";
    }

    public static ProjectGuideFragment newInstance() {
        ProjectGuideFragment fragment = new ProjectGuideFragment();
        return fragment;
    }

    public boolean hidesNavigation() {
        return true;
    }

    /**
     * circleSize is read before binding because the indicator buttons are sized from it during
     * bindNavigation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        circleSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);
        View rootView = inflater.inflate(R.layout.fragment_jgview_02_menu, container, false);
        JGMainActivity.NavigationItem item = getNavigationItem();

        return bindNavigation(rootView, item);
    }

    /**
     * Teardown runs only when a program was bound. Adapters are detached before their holders are
     * cleared. guideChangeListener is removed only when both lists exist, which matches
     * setupGuideList, which registers it only when both exist. The package's retain is dropped
     * before the program's, and the program is set to null, so a repeat call skips the teardown.
     */
    @Override
    public void onDestroyView() {

        if (guideController != null) {
            if (packageList != null) {
                PackageAdapter packageAdapter = (PackageAdapter) packageList.getAdapter();

                packageList.setAdapter(null);
                packageList.clearOnScrollListeners();
                if (packageAdapter != null) packageAdapter.clearHolders();

                if (guideList != null) {
                    if (ProjectManager.isInitialized()) ProjectManager.getInstance().removeListener(guideChangeListener);

                    GuideAdapter guideAdapter = (GuideAdapter) guideList.getAdapter();

                    guideList.setAdapter(null);
                    if (guideAdapter != null) guideAdapter.clearHolders();
                }
            }

            if (linksGallery != null) {
                LinkAdapter adapter = (LinkAdapter) linksGallery.getAdapter();

                linksGallery.setAdapter(null);
                if (adapter != null) adapter.clearHolders();
            }

            // Drops the retain that showGuide holds on the selected guide.
            clearSelectedGuide();

            // The retain from bindNavigation is dropped before release.
            guideController.unloadLevel(2);
            guideController.release();
            guideController = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean isKeepAlive() {
        // The package selection goes into the navigation item's extras while another page covers
        // this one; bindNavigation reads it back from there.
        return true;
    }

    /**
     * Stores the shown package's id under the "selectedPackage" key that bindNavigation reads from
     * the navigation item's extras. Nothing is stored when no package is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle params) {
        super.onSaveInstanceState(params);

        if (selectedGuide != null) params.putInt("selectedPackage", selectedGuide.getItem());
    }

    /**
     * Views the gallery detached in onStop are reattached before the fragment starts again.
     */
    @Override
    public void onStart() {
        if (linksGallery != null) linksGallery.reattachViews();

        super.onStart();
    }

    @Override
    public void onStop() {
        if (linksGallery != null) linksGallery.detachViews();

        super.onStop();
    }
}
