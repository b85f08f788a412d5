/*
 * Shows the route carried by the navigation item in one item view, queues that route for download
 * as soon as the view is built, and lets the user cancel the download through a confirmation
 * dialog. onCreateView inflates the layout and passes the navigation item to bindGuide, which
 * stores the route and the holder and attaches the listener. The click listener and onDestroyView
 * later read those fields. A set of cancelled item ids is shared by the click handler and the
 * dialog callback, so a second cancel tap on the same route is ignored. onDestroyView unbinds the
 * holder and releases the route.
 */
package com.meldetec.rutando.jg.guide2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.help.JGMainActivity;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.guide.HolderListener;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.holder.GuideItemViewHolder;

import java.util.HashSet;

public class GuidePendingFragment extends BaseViewFragment {
    private GuideItemViewHolder guideHolder;
    private Route guide;
    /**
     * Created anew by bindGuide each time it binds a guide, so cancelled ids never carry over from
     * an earlier view.
     */
    private HashSet<Integer> cancelledIds;

    /**
     * Only clicks are acted on; both selection callbacks are empty.
     */
    private HolderListener listener = new HolderListener() {

        @Override
        public void onItemUnselected(GuideItemViewHolder holder) {

        }

        @Override
        public void onItemSelectedChanged(GuideItemViewHolder holder, boolean activated) {

        }

        @Override
        public void onItemClicked(GuideItemViewHolder holder, int actionCode) {
            switch (actionCode) {
                // Cancel action
                case 11:
                    // The id is added only after the user confirms, so tapping again before
                    // confirming can still open a second dialog.
                    if (cancelledIds.contains(guide.getItem())) {
                        // If the guide is already cancelled do not show the cancel alert
                        return;
                    }
                    // The message key depends on whether the route has a newer version, choosing
                    // the update-cancel text over the download-cancel one; the "$[guide]" token is
                    // paired with the route's string form.
                    JGTextManager.getInstance().showTokenConfirm(guide.hasNewVersion() ? "alert_upd_cancel" : "alert_down_cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the project manager is not initialized nothing happens: the id
                            // stays unmarked, so a later tap shows the dialog again.
                            if (ProjectManager.isInitialized()) {
                                // Marks it cancelled to prevent launching multiple confirm dialogs
                                cancelledIds.add(guide.getItem());

                                // Cancels it
                                ProjectManager.getInstance().cancelDownload(guide);

                                // Generates the cancel event
                                LogManager.logEvent(70, String.valueOf((Object) guide.getItem()));

                                // Refreshes only when a callback from the base fragment is
                                // attached.
                                if (activityCallback != null) {
                                    activityCallback.refresh();
                                }
                            }
                        }
                    }, null, getActivity(), new String[]{"$[guide]", guide.toString()});
                    return;
            }
        }
    };

    public GuidePendingFragment() {
    }

    //====================================================================================================
// Factory methods
    //----------------------------------------------------------------------------------------------------
    public static GuidePendingFragment newInstance() {
        // No arguments are set, because the fragment reads its route from getNavigationItem in
        // onCreateView.
        GuidePendingFragment fragment = new GuidePendingFragment();
        return fragment;
    }

    //====================================================================================================
// Saved state management
    //----------------------------------------------------------------------------------------------------
    private Bundle bundle;
    /**
     * bindGuide clears bundle, and nothing in this class assigns it another value, so no saved
     * state is reported once the view has been created.
     */
    @Override
    public Bundle getSavedState() {
        return bundle;
    }

    //====================================================================================================
// Layout creation
    //----------------------------------------------------------------------------------------------------
    @Override
    protected String getNavigationKey() {
        return "GuidePendingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainLayout = inflater.inflate(R.layout.fragment_jgview_02_guide_pending, container, false);
        // Binding happens before the view is returned, so the holder exists and the download is
        // queued as soon as the view does.
        bindGuide(mainLayout, getNavigationItem());
        return mainLayout;
    }

    private void bindGuide(View mainLayout, JGMainActivity.NavigationItem guideItem) {
        // Clears the stored state
        bundle = null;

        // Prepares the guide item view
        View guideItemView = mainLayout.findViewById(R.id.guideItemView);

        // If either is missing, no holder, route or listener is set and no download is queued.
        if ((guideItem != null) && (guideItemView != null)) {
            // Tracks the guides whose download was already cancelled
            cancelledIds = new HashSet<>();

            guide = guideItem.getRoute();
            guideHolder = new GuideItemViewHolder(guideItemView);
            guideHolder.bind(guide);
            guideHolder.setSelectionListener(listener);

            // The holder is bound even when the route is null; only the download needs a route.
            if (guide != null) {
                // Enqueues the guide for download
                ProjectManager.getInstance().enqueueDownload(guide);
            }
        }
    }


    //====================================================================================================
// On Destroy view
    //----------------------------------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        // Cleanup runs only when a holder was made. The view is unbound from the route before the
        // route itself is released.
        if (guideHolder != null) {
            guideHolder.bind((Route)null);

            if (guide != null) {
                guide.release();
            }
        }

        // The superclass call comes after the route is released.
        super.onDestroyView();
    }
}
