/*
 * Runs a stack of NavigationItem entries, most of them shown as fragments in R.id.main_container.
 * The navigation entry points (addDescriptor, saveRecord, openUrl, handleAction) first save the
 * visible fragment's state and push an item with pushItem. They then add or replace a fragment
 * with a back stack entry, and refresh later pops both the item and that entry. After each
 * transaction the activity is suspended through the ready flag and ignores further navigation
 * until fragments call setLoading often enough to count suspendCount down. Content items hold a
 * reference on a per-guide MapLoader in guideMap, while external URLs wait in pendingUrl behind a
 * GuidePendingFragment until the download message callback resolves them.
 */
package com.meldetec.rutando.help;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.Global.RefCounted;
import com.meldetec.rutando.help.Global.UrlIds;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.help.JGView_00.BaseViewFragment;
import com.meldetec.rutando.help.JGView_05.Card2Fragment;
import com.meldetec.rutando.help.JGView_05.CardFragment;
import com.meldetec.rutando.jg.guide.ProjectGuideFragment;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.list.PanoFragment;
import com.meldetec.rutando.jg.guide2.GuidePendingFragment;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKGalleryActivity;
import com.meldetec.rutando.visita_alcala.SKHelpActivity;
import com.meldetec.rutando.visita_alcala.SKView_04.MapRefSwitchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JGMainActivity extends Activity implements MainScreen {

    /**
     * Items in display order with the top at the end. The navigation methods pair each push with a
     * fragment transaction added to the back stack, while the first fragment added in onCreate
     * gets no entry, so refresh and super.onBackPressed stay in step.
     */
    private ArrayList<NavigationItem> navigationStack;
    /**
     * Top of navigationStack, set by pushItem and refresh; once refresh empties the stack it keeps
     * pointing at the popped item.
     */
    private NavigationItem currentItem;
    /**
     * Help topic handed to the help screen and logged; set by selectItem and defaulting to 1.
     */
    private int helpMode;
    /**
     * Reference-counted map loaders keyed by guide id, filled by getItem and emptied by
     * releaseGuide.
     */
    private SparseArray<RefCounted<MapLoader>> guideMap;
    /**
     * Number of TYPE_PAGE_PANO items on the stack, raised by pushItem and lowered by refresh;
     * isReady reports whether it exceeds one.
     */
    private int panoCount;
    /**
     * Set once onSaveInstanceState has given back all guide references, so onResume knows to take
     * them again.
     */
    private boolean stateSaved;
    /**
     * Despite its name, true means navigation is suspended: isReady2 returns it, and the
     * stack-changing entry points return early while it is set.
     */
    private boolean ready;
    private OrientationEventListener orientationListener;
    /**
     * True when the activity was not started from a matching URL; only then is an orientation
     * listener built.
     */
    private boolean orientationRequired;
    /**
     * Whether the listener should currently run; it is true only while a lone project item is on
     * top.
     */
    private boolean orientationLocked;
    /**
     * Armed when the device leaves its home rotation pair; returning to that pair then backs out
     * of the project screen.
     */
    private boolean orientationPending;
    /**
     * External URL waiting for a guide download behind a GuidePendingFragment.
     */
    private JGUrl pendingUrl;
    /**
     * Set when a finished download should reopen pendingUrl once the pending page is gone.
     */
    private boolean pendingShown;
    /**
     * Resume calls still to be absorbed before the suspended state clears.
     */
    private int suspendCount;

    /**
     * Builds the messages shown when a guide download finishes or fails
     */
    private JGMessageManager.MessageCallback messageListener = new JGMessageManager.MessageCallback() {
        @Override
        public Bundle createMessage(Bundle msg, int type) {

            // Returns the message to show, or null for none. The route found by findRouteById is
            // released before returning on every path that found one, including unknown types,
            // which show nothing.
            Bundle result = null;
            if (msg == null)
                return null;

            Route guide = ProjectManager.getInstance().getProjectData().findRouteById(msg.getInt("guideId"));
            if (guide != null) {

                Bundle ret = new Bundle();

                switch (type) {
                    // Type 0 is a finished download. A waiting URL is popped instead of announced;
                    // otherwise messageType is 0 while any guide loader is held and 1 when
                    // guideMap is empty.
                    case 0:
                    {
                        // check if an URL was pending
                        if (pendingUrl != null) {
                            // Instead of a message, the pending page is popped with pendingShown
                            // set, so when the activity resumes setSuspended reopens pendingUrl
                            // through openUrl.
                            pendingShown = true;
                            refresh();
                        }
                        else {

                            boolean showBrowser = guideMap.size() > 0;
                            ret.putInt("messageType", showBrowser ? 0 : 1);
                            ret.putString("messageId", "download_finished");
                            // The args pair the $[guide] placeholder with the guide's display
                            // text.
                            ret.putStringArray("messageArgs", new String[] { "$[guide]", guide.toString() });
                            result = ret;
                        }
                        break;
                    }


                    // Type 1 is a failure. errorType -1 picks the network text and 21 a
                    // guide-specific text, with _upd variants when the guide has a new version;
                    // any other error gives the generic text, so errorType 5 on an updating guide
                    // gives alert_down_error_upd.
                    case 1:
                    {
                        ret.putInt("messageType", 0);

                        String message = "alert_down_error";
                        int errorType = msg.getInt("errorType");
                        if (errorType == -1)
                            message = "alert_down_error_network";
                        else if (errorType == 21)
                            message = guide.hasNewVersion() ? "alert_down_error_guide_upd" : "alert_down_error_guide";
                        else if (guide.hasNewVersion())
                            message += "_upd";

                        ret.putString("messageId", message);
                        ret.putStringArray("messageArgs", new String[] { "$[guide]", guide.toString() });

                        // cancel pending URL
                        if (pendingUrl != null) {

                            // Clearing pendingUrl before refresh means setSuspended finds nothing
                            // to reopen when the pending page is popped.
                            pendingUrl = null;
                            refresh();
                        }
                        result = ret;
                        break;
                    }
                }

                guide.release();
                return result;
            }

            return null;
        }

        @Override
        public void onMessageClosed(boolean confirm, Bundle msg) {

            if (confirm && msg != null) {

                int id = msg.getInt("guideId");
                // A confirmed message opens its guide only while guideMap is empty, passing
                // default index 0 and the guide's default program as the page.
                if (guideMap.size() == 0) {

                    Route guide = ProjectManager.getInstance().getProjectData().findRouteById(id);
                    if (guide != null) {

                        addDescriptor(guide, 0, guide.getDefaultProgram(), "");
                        guide.release();
                    }
                }
            }


        }
    };

    /**
     * Starts a navigation using a guide descriptor
     * @param guide site
     * @param defaultIndex first program to show
     * @param openTag optional Tag
     */
    @Override
    public void addDescriptor(Route guide, int defaultIndex, int page, String openTag) {

        // Ignored while suspended. openType 0 pushes a TYPE_GUIDE item that replaces the visible
        // fragment, openType 1 hands the guide's card to saveRecord so it opens as a card, and
        // other open types do nothing.
        if (isReady2())
            return;

        switch (guide.getOpenType()) {

            case 0: {

                saveCurrentState();
                // createGuide stores its tag argument as the item's title and its title argument
                // as subtitle. resolveName("") here always yields "", and with a null openTag the
                // new guide inherits the current top's title, so a top titled x gives a guide
                // titled x.
                pushItem(NavigationItem.createGuide(page, defaultIndex, resolveName(""), guide.getItem(), resolveGuideId(openTag)));
                replaceFragment(buildCurrentFragment(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                break;
            }


            case 1: {

                saveRecord(guide.getCard(), guide.getCardType(), guide.getItem(), defaultIndex, page, openTag, null, null);
                break;
            }
        }
    }

    /**
     * Releases the map loader of a guide
     * @param loader guide involved
     */
    @Override
    public void showPageItem(MapLoader loader) {

        // Gives back one reference; when it was the last one, the loader is released and removed
        // from guideMap.
        releaseGuide(loader.getGuideId());
    }

    @Override
    public void saveRecord(String record, int type, int itemId, int defaultExpId, int pageId, String openTag, String subtitle, String extraTag) {

        if (isReady2())
            return;

        // Card types -1 and 255 mean no card, the same values NavigationItem.fromUrl rejects.
        switch (type) {
            case -1:
            case 255: {

                break;
            }

            default: {

                saveCurrentState();
                // createByType stores record as the item's description and subtitle as its tag,
                // following the constructor's argument order.
                pushItem(NavigationItem.createByType(pageId, defaultExpId, resolveName(""), itemId, resolveGuideId(openTag), record, type, subtitle, extraTag));
                // The card is laid over the fragments below it instead of replacing them.
                showStackTop();
                break;
            }
        }
    }

    private Pair<String, BaseViewFragment> buildCurrentFragment() {

        // Orientation tracking is switched on only for a project item, and only when the activity
        // was not opened from a URL.
        setOrientationListening(orientationRequired && currentItem.getType() == NavigationItem.TYPE_PROJECT);

        String fragmentName = currentItem.getFragmentTag();
        // Program and page-start items have no fragment; callers treat the null pair as nothing to
        // show.
        if (fragmentName == null)
            return null;

        BaseViewFragment fragment = (BaseViewFragment)getFragmentManager().findFragmentByTag(fragmentName);
        // When the same tag is already on screen, for instance a card opened from a card, a second
        // instance goes under tag_2. The duplicate flag makes findFragmentFor look up that tag for
        // this item later.
        if (fragment != null && fragment.isAdded()) {

            // add a duplicate fragment
            fragmentName += "_2";
            fragment = (BaseViewFragment)getFragmentManager().findFragmentByTag(fragmentName);
            currentItem.setDuplicate(true);
        }

        // An instance already registered under the tag but not added is reused; otherwise a new
        // one is made from the item type.
        if (fragment == null)
            fragment = createFragmentFor(currentItem.type);

        return new Pair<String, BaseViewFragment>(fragmentName, fragment);
    }

    private String resolveGuideId(String guideId) {

        // With a current item, a null id falls back to the current title so nested items inherit
        // it; with no current item the argument comes back unchanged, null included.
        if (currentItem == null) {
            return guideId;
        }
        else {

            if (guideId != null)
                return guideId;
            else
                return currentItem.title;
        }
    }

    private String resolveName(String name) {

        // Mirrors resolveGuideId but falls back to the current subtitle, and turns null into ""
        // when the stack is empty.
        if (currentItem == null) {
            return name != null ? name : "";
        }
        else {

            if (name != null)
                return name;
            else
                return currentItem.subtitle;
        }
    }

    private void saveCurrentState() {

        // Must run before pushItem replaces currentItem. Only keep-alive fragments write their
        // state, into the outgoing item's extras, which then travel with the item when it is
        // parceled.
        BaseViewFragment fragment = findFragmentFor(currentItem);
        if (fragment != null) {
            if (fragment.isKeepAlive()) {

                Bundle state = currentItem.ensureExtras();
                fragment.onSaveInstanceState(state);
            }
        }
    }

    @Override
    public void selectItem(int itemId) {

        // Only records the help topic that onPressHelp passes on.
        helpMode = itemId;
    }

    /**
     * Retains the map loader of a guide, creating it if needed
     */
    @Override
    public MapLoader getItem(int id) {

        // A first request creates the entry and later ones add a reference. Each call needs a
        // matching releaseGuide, which pushItem and refresh provide for content items.
        RefCounted<MapLoader> ref = guideMap.get(id);
        if (ref == null) {

            ref = new RefCounted<MapLoader>(new MapLoader(id));
            guideMap.put(id, ref);
        } else
            ref.retain();

        return ref.get();
    }

    /**
     * Releases guide
     */
    private void releaseGuide(int id) {

        RefCounted<MapLoader> ref = guideMap.get(id);
        if (ref != null) {

            // A false result from release() is taken as the count reaching zero.
            if (!ref.release()) {

                ref.get().release();
                guideMap.remove(id);
            }
        }
        else {

            Log.e(JGMainActivity.class.getSimpleName(), String.format(Locale.ENGLISH, "try to release a unretained guideMap %d", id));
        }
    }

    private void releaseAllGuides() {

        // Gives back one reference per content item on the stack, the same ones pushItem took.
        // restoreStack, run from onResume or onCreate, takes them again.
        for (NavigationItem i : navigationStack) {

            if (i.isContentType())
                releaseGuide(i.guideId);
        }
    }

    /**
     * Opens the location settings when value is 1
     * @return true if the settings were opened
     */
    @Override
    public boolean isItemVisible(int value) {

        boolean res = false;
        // Only value 1 does anything: it starts the system location settings, and a failure to
        // start is logged and reported as false.
        switch (value) {

            case 1:
                try {
                    startActivity(new Intent (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    res = true;
                } catch (Exception e) {

                    Log.e("Main Activity", "start Action " + e.getMessage());
                }
        }

        return res;
    }

    /**
     * Sets the location mode; when internal, for every item and stored in preferences
     */
    @Override
    public void setItemChecked(int value, boolean internal) {

        // Nothing changes when the value equals the current global. Internal changes reach every
        // stacked item and are stored under locationMode; other changes touch only the top item,
        // and refresh reloads the global from whichever item becomes top.
        if (NavigationItem.globalLocation != value) {

            NavigationItem.globalLocation = value;
            if (internal) {

                for (NavigationItem i : navigationStack) {

                    i.location = NavigationItem.globalLocation;
                }

                AppSettings.getPreferences().edit().putInt("locationMode", NavigationItem.globalLocation).apply();
            } else {

                if (currentItem != null)
                    currentItem.location = NavigationItem.globalLocation;
            }
        }
    }

    /**
     * Sets the audio state; when internal, for every item and stored in preferences
     */
    @Override
    public void setControlsVisible(boolean enabled, boolean internal) {

        // Same scheme as setItemChecked, for the audio flag stored under audioEnabled.
        if (NavigationItem.globalAudio != enabled) {

            NavigationItem.globalAudio = enabled;
            if (internal) {

                for (NavigationItem i : navigationStack) {

                    i.audio = NavigationItem.globalAudio;
                }

                AppSettings.getPreferences().edit().putBoolean("audioEnabled", NavigationItem.globalAudio).apply();
            } else {

                if (currentItem != null)
                    currentItem.audio = NavigationItem.globalAudio;
            }
        }
    }

    public void onPressHelp(View v) {

        // The listener is paused while help is on top; onResume enables it again if
        // orientationLocked is set.
        if (orientationListener != null)
            orientationListener.disable();

        // Event 5 carries the help topic as its value.
        LogManager.logEvent(5, String.valueOf(helpMode));
        Intent intent = new Intent(this, SKHelpActivity.class);
        intent.putExtra("com.meldetec.rutando.JGHelpActivity.default", helpMode);
        startActivity(intent);
    }

    public void onPressBack(View v) {

        // The on-screen back button follows the same stack logic as the back key.
        refresh();
    }

    @Override
    public void showGallery(ImageItem[] array, JGDatabase database, int selected) {

        // Nothing opens for a null or empty array.
        if (array == null || array.length == 0)
            return;

        if (orientationListener != null)
            orientationListener.disable();

        // The copy into Parcelable[] lets the images travel as one parcelable extra; arraycopy
        // throws ArrayStoreException if an element is not Parcelable.
        Parcelable[] p = new Parcelable[array.length];
        System.arraycopy(array, 0, p, 0, array.length);

        Intent intent = new Intent(this, SKGalleryActivity.class);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.images", p);
        // A null database is stored as a null extra.
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.source", database != null ? new JGDatabase.JGDatabaseParcelable(database) : null);
        intent.putExtra("com.meldetec.rutando.JGGalleryActivity.default", selected);
        startActivity(intent);
    }

    @Override
    public void showArea(double minx, double miny, double maxx, double maxy, String me) {

        // Points go out latitude first, y before x, with Locale.ENGLISH so the decimal separator
        // is a dot: miny 40.48 and minx -3.36 become 40.480000,-3.360000.
        String min = String.format(Locale.ENGLISH, "%f,%f", miny, minx), max = String.format(Locale.ENGLISH, "%f,%f", maxy, maxx);
        String req = "http://maps.google.com/maps?saddr=%s&daddr=%s";
        if (me != null) {

            me = Uri.encode(me);
            // The label goes in parentheses right after daddr, URL-encoded.
            req += "(%s)";
            req = String.format(req, min, max, me);
        }
        else
            req = String.format(req, min, max);

        openUrlInBrowser(req);
    }

    @Override
    public void showMarker(double x, double y, String me) {

        // Routes from the device's own location, written as My+Location, to the marker, with y
        // before x as in showArea.
        String dest = String.format(Locale.ENGLISH, "%f,%f", y, x);
        String src = "My+Location";
        String req = "http://maps.google.com/maps?saddr=%s&daddr=%s";
        if (me != null) {

            me = Uri.encode(me);
            req += "(%s)";
            req = String.format(req, src, dest, me);
        }
        else
            req = String.format(req, src, dest);

        openUrlInBrowser(req);
    }

    @Override
    public boolean openUrl(JGUrl url, UrlIds expected) {

        // Returns false while suspended or for null. True means the URL was consumed, even when no
        // item came of it.
        if (isReady2())
            return false;

        if (url == null)
            return false;

        // A URL that matches the expected id is served directly; one that fails the match but is
        // external waits on a GuidePendingFragment instead.
        if (url.matches(expected, true)) {

            switch (url.getType()) {

                // opened outside the app
                case 0:
                case 1: {

                    // Types 0 and 1 leave the app with the raw URL.
                    openUrlInBrowser(url.getRawUrl());
                    return true;
                }

                case 2: {

                    // Type 2 dials the URL's path.
                    dialPhone(url.getPathString());
                    return true;
                }

                default: {

                    // A null item from fromUrl, or one without a fragment tag such as a program
                    // item, is dropped, yet the call still reports true.
                    NavigationItem item = NavigationItem.fromUrl(url);
                    if (item != null && item.getFragmentTag() != null) {
                        saveCurrentState();
                        pushItem(item);
                        // Card-like items lay their fragment over the previous ones through
                        // showStackTop; guides and projects replace the container instead.
                        switch (item.getType()) {

                            case NavigationItem.TYPE_PAGE:
                            case NavigationItem.TYPE_PAGE_PANO:
                            case NavigationItem.TYPE_PAGE_DETAIL2:
                                return showStackTop();
                            default:
                                return replaceFragment(buildCurrentFragment(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                        }
                    }

                    return true;
                }
            }
        } else if (url.isExternal()) {

            // The URL's program, package and guide ids go onto the pending item. pendingShown
            // starts false, so the URL is reopened only after a finished download marks it.
            ParamMap params = url.getParams();
            pendingShown = false;

            saveCurrentState();
            GuidePendingFragment fragment = GuidePendingFragment.newInstance();
            pushItem(NavigationItem.createPage(params.getIntOrZero("program"), params.getIntOrZero("package"), params.getIntOrZero("guide"), "GuidePendingFragment"));
            pendingUrl = url;
            // The pending page slides up over the current fragment without hiding or removing it.
            return addFragment(new Pair<String, BaseViewFragment>("GuidePendingFragment", fragment), R.animator.fragment_slide_in_up, 0, 0, R.animator.fragment_slide_out_down, null, false);
        }

        return false;
    }

    /**
     * Pushes an already created fragment, identified by its tag
     */
    @Override
    public boolean handleAction(BaseViewFragment fragment, String tag, int animIn, int animOut) {

        // The caller supplies the fragment, stored under tag, and a by-name item records the same
        // tag so findFragmentFor and getFragmentTag find it again.
        if (!isReady2() && fragment != null) {

            saveCurrentState();
            pushItem(NavigationItem.createPageByName(tag));
            return addFragment(new Pair<String, BaseViewFragment>(tag, fragment), animIn, 0, 0, animOut, null, false);
        }

        return false;
    }

    /**
     * @return true if more than one panorama is open
     */
    @Override
    public boolean isReady() {

        return panoCount > 1;
    }

    /**
     * Ends the suspended state
     */
    @Override
    public void setLoading(boolean ready) {

        // The argument is ignored. Each call counts one fragment as resumed, so an action that
        // suspended with count 3 needs three calls before navigation is accepted again.
        setSuspended(false, 1);
    }

    // Util methods

    private boolean addFragment(Pair<String, BaseViewFragment> pair, int animIn1, int animExit1, int animInBack1, int animOutBack1, List<Fragment> suspending, boolean hide) {

        if (pair != null) {

            // count starts at 1 for the added fragment and grows by one for each fragment hidden
            // or removed. With two fragments below it, count is 3, which becomes stackDepth and
            // the suspend count.
            int count = 1;
            // The animations are enter, exit, pop enter and pop exit, so animInBack1 and
            // animOutBack1 play when the entry is popped.
            FragmentTransaction ft = getFragmentManager().beginTransaction().setCustomAnimations(animIn1, animExit1, animInBack1, animOutBack1).add(R.id.main_container, pair.second, pair.first);

            if (suspending != null && suspending.size() > 0) {

                for (Fragment s : suspending) {

                    // Hiding keeps the fragments below alive, while removing tears them down;
                    // popping the entry brings either back.
                    if (hide)
                        ft.hide(s);
                    else
                        ft.remove(s);

                    count++;
                }
            }

            // This back stack entry is what refresh undoes through super.onBackPressed.
            ft.addToBackStack(null).commit();

            // With no current item, nothing is suspended.
            if (currentItem != null) {

                currentItem.stackDepth = count;
                setSuspended(true, currentItem.stackDepth);
            }

            return true;
        }
        else
            return false;
    }

    private boolean replaceFragment(Pair<String, BaseViewFragment> pair, int animIn1, int animExit1, int animInBack1, int animOutBack1) {

        if (pair != null) {

            getFragmentManager().beginTransaction().setCustomAnimations(animIn1, animExit1, animInBack1, animOutBack1).replace(R.id.main_container, pair.second, pair.first).addToBackStack(null).commit();

            if (currentItem != null) {

                // A replace counts as one fragment to wait for.
                currentItem.stackDepth = 1;
                setSuspended(true, currentItem.stackDepth);
            }

            return true;
        }
        else
            return false;
    }

    private boolean showStackTop() {

        // Returns false when no item lies below the top; otherwise it adds the new top's fragment
        // over the collected ones.
        Pair<List<Fragment>, Boolean> tuple = collectFragmentStack();
        if (tuple != null) {

            // Over a detail item the collected fragments are removed with slide animations.
            // Otherwise they are hidden with still animations, so the lower screen stays put while
            // the new one slides in.
            if (tuple.second) {

                return addFragment(buildCurrentFragment(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up, R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down, tuple.first, false);
            } else {

                return addFragment(buildCurrentFragment(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_none, R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down, tuple.first, true);
            }
        }

        return false;
    }

    /**
     * Retrieves a fragment stack
     * @return element 1: list of fragments hidden by this second
     *         element 2: true if fragments must be removed insted of hidden
     */
    private Pair<List<Fragment>, Boolean> collectFragmentStack() {

        // Walks down from the item below the top while items are by-name pages, then adds the
        // first non-page item's fragment. For [Project, Card, page X, new Card] it collects X and
        // the first Card and returns true, because a card is a detail type; for [Project, new
        // Card] it collects the project fragment and returns false.
        NavigationItem single = peekItem(0);
        if (single == null)
            return null;

        List<Fragment> ret = new ArrayList<>();
        int count = 0;
        while (single != null && single.isPage()) {

            Fragment fragment = findFragmentFor(single);
            ret.add(fragment);
            count++;
            single = peekItem(count);
        }

        boolean delete = false;
        if (single != null) {

            ret.add(findFragmentFor(single));
            delete = single.isDetailType();
        }

        return new Pair<>(ret, delete);
    }

    private NavigationItem peekItem(int fromEnd) {

        // fromEnd 0 is the item just below the top: with three items, 0 gives index 1, 1 gives
        // index 0 and 2 gives null.
        if (navigationStack.size() > fromEnd + 1) {

            return navigationStack.get(navigationStack.size() - fromEnd - 2);
        }

        return null;
    }

    private BaseViewFragment findFragmentFor(NavigationItem param) {

        if (param != null) {

            String tag = param.getFragmentTag();
            // A duplicate item's fragment lives under tag_2, as buildCurrentFragment set it up.
            if (param.duplicate)
                tag += "_2";

            return (BaseViewFragment) getFragmentManager().findFragmentByTag(tag);
        }
        else {

            return null;
        }
    }

    @Override
    public BaseViewFragment openPageView(String tag) {

        // Exact-tag lookup with no _2 handling.
        return (BaseViewFragment) getFragmentManager().findFragmentByTag(tag);
    }

    private void backFromFullscreen() {

        // Only a project item reacts, popping itself as the back key would; other types ignore the
        // rotation.
        switch (currentItem.getType()) {

            case NavigationItem.TYPE_PROJECT:
                onBackPressed();
                break;
        }
    }

    /**
     * Opens an URL with an external viewer
     * @param url to show
     * @return true if a viewer was started
     */
    public boolean openUrlInBrowser(String url) {

        try {
            // Any failure to start a viewer, for example when no activity handles the URI, yields
            // false.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Open call dialog
     * @param number number to dial
     */
    public void dialPhone(String number) {

        try {
            // ACTION_DIAL only prefills the dialer with the tel: URI; a failure to start it is
            // logged.
            startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {

            Log.e("VAlcala", "Can't open dial for " + number);
        }
    }

    /**
     * Add page to stack, but don't show it
     * @param item
     */
    private void pushItem(NavigationItem item) {
        // Only updates bookkeeping: panoCount, currentItem, the stack and one guide loader
        // reference for content items, given back by refresh or releaseAllGuides. Showing a
        // fragment is left to the caller.
        if (item.getType() == NavigationItem.TYPE_PAGE_PANO)
            panoCount++;

        currentItem = item;

        navigationStack.add(currentItem);

        // retain the guide's map loader
        if (currentItem.isContentType()) {

            getItem(currentItem.guideId);
        }
    }

    /**
     * Removes top item from stack
     */
    @Override
    public void refresh() {

        // ignore while suspended
        if (isReady2())
            return;

        // The counters of the popped item are undone first, starting with panoCount for a
        // panorama.
        if (currentItem.type == NavigationItem.TYPE_PAGE_PANO)
            panoCount--;

        if (navigationStack.size() > 0)
            navigationStack.remove(navigationStack.size() - 1);

        if (navigationStack.size() > 0) {

            NavigationItem previous = currentItem;
            // Suspends with the popped item's stackDepth, since the pop reverses a transaction
            // that touched that many fragments; a card that removed two fragments has depth 3.
            setSuspended(true, currentItem.stackDepth);
            if (previous.isContentType()) {

                releaseGuide(previous.guideId);
            }

            currentItem = navigationStack.get(navigationStack.size() - 1);
            // The globals follow the new top, so a non-internal audio or location change made on
            // the popped item does not carry downward.
            NavigationItem.globalAudio = currentItem.audio;
            NavigationItem.globalLocation = currentItem.location;

            // Runs while the popped fragment is still attached, before super.onBackPressed pops
            // it, so its saved state is still reachable.
            notifyFragmentSwitch(previous, currentItem);
        } else if (currentItem.isContentType()) {

            // The last item is gone, so its loader reference is given back too.
            releaseGuide(currentItem.guideId);
        }

        // Orientation tracking stays on only when a lone project item is left; an emptied stack
        // turns it off.
        setOrientationListening(currentItem.getType() == NavigationItem.TYPE_PROJECT && navigationStack.size() == 1);

        LogManager.logEvent(6);
        // The default back handling pops the fragment back stack, and with no entry left it
        // finishes the activity.
        super.onBackPressed();
    }

    private void notifyFragmentSwitch(NavigationItem from, NavigationItem to) {

        // Only a by-name page other than the pending page hands its saved state and tag to the
        // fragment of the new top.
        if (from.isPage()) {

            BaseViewFragment a = findFragmentFor(from);

            if (a != null && !from.getPageName().equals("GuidePendingFragment")) {

                BaseViewFragment b = findFragmentFor(to);
                if (b != null)
                    b.onBundleReceived(a.getSavedState(), from.getFragmentTag());
            }
        }
    }

    private BaseViewFragment createFragmentFor(int type) {

        // By-name pages, programs and page-start items get null here, so callers create by-name
        // fragments themselves.
        switch (type) {

            case NavigationItem.TYPE_PROJECT:
            {
                return ProjectGuideFragment.newInstance();
            }
            case NavigationItem.TYPE_PAGE:
            {
                return CardFragment.newInstance();
            }
            case NavigationItem.TYPE_PAGE_DETAIL2:
            {
                return Card2Fragment.create();
            }
            case NavigationItem.TYPE_PAGE_PANO:
            {
                return PanoFragment.newInstance();
            }
            case NavigationItem.TYPE_GUIDE:
            {
                return MapRefSwitchFragment.newInstance();
            }

            default:
            {
                return null;
            }
        }
    }

    @Override
    public NavigationItem findNavigationItem(String tag) {

        // Searches from the top, so the newest item with that tag wins. tag must be non-null, and
        // _2 duplicate tags are not matched.
        for (int i = navigationStack.size() - 1; i >= 0; i--) {

            String frag = navigationStack.get(i).getFragmentTag();
            if (tag.equals(frag))
                return navigationStack.get(i);
        }

        return null;
    }

    @Override
    public void onBackPressed() {

        // The back key goes through refresh, so it is ignored while suspended.
        refresh();
    }

    /**
     * @return true while navigation actions are suspended
     */
    private boolean isReady2() {

        return ready;
    }

    /**
     * Sets "disable" state after an action is performed
     */
    private void setSuspended(boolean r, int count) {

        // Suspending passes this check every time; resuming passes only once the countdown is used
        // up, and otherwise just lowers suspendCount by count. A real change of state is mirrored
        // to the message manager. Suspending with count 3 sets suspendCount to 2, so resume calls
        // take it to 1, then 0, and the third clears ready.
        if (r || suspendCount <= 0) {

            if (ready != r) {

                ready = r;

                if (ProjectManager.getInstance() != null)
                    ProjectManager.getInstance().getMessageManager().setActive(r);

                // Without a current item, suspendCount keeps its old value.
                if (ready && currentItem != null) {

                    // delay all requested actions until fragment resumed
                    suspendCount = count - 1;
                }
                else if (!ready && pendingUrl != null && !"GuidePendingFragment".equals(currentItem.getPageName()))
                {
                    // if top is not pending, then URL was processed
                    if (pendingShown) {

                        // Reopening needs the pending page to be gone and a finished download to
                        // have set pendingShown; null as expected takes the same path as the
                        // deferred open in onCreate.
                        openUrl(pendingUrl, null);
                        pendingShown = false;
                    }

                    // Once the pending page is gone, the URL is dropped whether or not it was
                    // reopened.
                    pendingUrl = null;
                }
            }
        }
        else {

            // Both callers that resume pass a count of 1.
            suspendCount -= count;
        }
    }

    private void setOrientationListening(boolean listening) {

        // The listener is toggled only on a real change; without a listener, only the flag is
        // kept.
        if (listening != orientationLocked) {

            orientationLocked = listening;

            if (orientationListener != null) {

                if (orientationLocked)
                    orientationListener.enable();
                else
                    orientationListener.disable();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stateSaved = false;
        orientationPending = false;
        // An existing map is left in place; a new one is created only when none exists yet.
        if (guideMap == null) {
            guideMap = new SparseArray<RefCounted<MapLoader>>();
        }

        setContentView(R.layout.activity_skmain);
        // Portrait is requested here and again on each configuration change; rotation is read only
        // through the orientation listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (ProjectManager.isInitialized()) {

            ProjectManager.getInstance().setUpdatesPaused(true);
        }

        if (savedInstanceState != null) {

            // Missing keys fall back to orientation tracking on, help topic 1 and zero panoramas.
            // restoreStack recounts panoCount, but the saved value then overwrites it.
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);

            // restoreStack takes the guide references again, which onSaveInstanceState had given
            // back.
            restoreStack(savedInstanceState.<NavigationItem>getParcelableArrayList("navigationStack"));
            helpMode = savedInstanceState.getInt("help", 1);
            panoCount = savedInstanceState.getInt("openPano", 0);

            // The globals come from the restored top item, which assumes the saved stack was not
            // empty.
            NavigationItem.globalAudio = currentItem.audio;
            NavigationItem.globalLocation = currentItem.location;

            pendingUrl = (JGUrl)savedInstanceState.getParcelable("pendingAction");
        }
        else {

            NavigationItem item;

            // A fresh start reads audio, default on, and location mode, default 0, from
            // preferences.
            NavigationItem.globalAudio = AppSettings.getPreferences().getBoolean("audioEnabled", true);
            NavigationItem.globalLocation = AppSettings.getPreferences().getInt("locationMode", 0);
            panoCount = 0;
            helpMode = 1;
            JGUrl url = null;

            // An explicit bundle extra takes precedence over a VIEW intent; its class loader must
            // be set for JGUrl to unparcel.
            Bundle bundle = getIntent().getParcelableExtra("bundle");
            if (bundle != null) {

                bundle.setClassLoader(JGUrl.class.getClassLoader());
                url = bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
            }
            else if (JGUrl.isViewIntent(getIntent())) {

                String tk = getResources().getString(R.string.pathToken);
                url = JGUrl.fromUri(getIntent().getData(), tk);
            }

            // Only a URL that matches with no expected id yields an item. Anything else, or an
            // item fromUrl cannot build, falls back to the project screen, and orientationRequired
            // still follows the match result.
            boolean matched = url != null && url.matches((UrlIds) null);
            if (matched)
                item = NavigationItem.fromUrl(url);
            else
                item = NavigationItem.createProject();
            if (item == null)
                item = NavigationItem.createProject();

            // only listen to orientation when not opened from an url
            orientationRequired = !matched;

            if (item != null) {

                // pushItem also retains the guide loader when the first item is a content item.
                navigationStack = new ArrayList<>();
                pushItem(item);

                Pair<String, BaseViewFragment> pair = buildCurrentFragment();
                // The first fragment is added without a back stack entry, so popping the last item
                // lets super.onBackPressed finish the activity.
                if (pair != null)
                    getFragmentManager().beginTransaction().add(R.id.main_container, pair.second, pair.first).commit();

                // open URL at end
                if (url != null && url.isExternal()) {

                    // External URLs are opened 100 ms later through a handler on the main thread,
                    // after onCreate has cleared the suspended state at its end.
                    final JGUrl uri = url;
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openUrl(uri, null);
                        }} ,
                            100);
                }
            }
        }

        if (orientationRequired) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                // -1 means no reading yet.
                private int lastRotation = -1;
                // Read once when the listener is built.
                private boolean reversed = BitmapManager.getInstance().isReversedOrientation(getApplicationContext());

                @Override
                public void onOrientationChanged(int rotation) {

                    if (rotation == ORIENTATION_UNKNOWN)
                        return;

                    // first reading rounds to the nearest quarter turn, later ones only count near a quarter
                    int currentRotation;
                    if (lastRotation == -1) {

                        // A first reading of 100 gives 145 / 90 = 1; 350 gives 395 / 90 = 4, which
                        // wraps to 0.
                        currentRotation = (rotation + 45) / 90 % 4;
                    } else {

                        // Later readings count only within 20 degrees of a quarter turn: 95 gives
                        // 1 while 130 is ignored, so values near a boundary don't flip back and
                        // forth.
                        if (rotation < 20 || rotation > 340) {
                            currentRotation = 0;
                        } else if (rotation > 70 && rotation < 110) {
                            currentRotation = 1;
                        } else if (rotation > 160 && rotation < 200) {
                            currentRotation = 2;
                        } else if (rotation > 250 && rotation < 290) {
                            currentRotation = 3;
                        } else {
                            return;
                        }
                    }

                    if (currentRotation != lastRotation) {

                        lastRotation = currentRotation;
                        // Readings 0 and 2 form the home pair, or 1 and 3 when reversed. Leaving
                        // the pair arms orientationPending, and returning to it while pending and
                        // locked backs out of the project screen; only onCreate clears
                        // orientationPending.
                        if ((reversed && (currentRotation == 1 || currentRotation == 3)) || (!reversed && (currentRotation == 2 || currentRotation == 0))) {
                            if (orientationPending && orientationLocked) {
                                backFromFullscreen();
                            }
                        }
                        else {
                            orientationPending = true;
                        }
                    }
                }
            };

            // Without orientation sensing the listener is dropped, so later enable and disable
            // calls are skipped.
            if (!orientationListener.canDetectOrientation()) {
                orientationListener = null;
            }
        }
        else {
            orientationListener = null;
        }

        // Set directly because the listener did not exist yet when buildCurrentFragment ran;
        // onResume enables the listener from this flag.
        orientationLocked = orientationRequired && currentItem != null && currentItem.getType() == NavigationItem.TYPE_PROJECT;

        if (ProjectManager.getInstance() != null) {

            // onPause detaches this activity and callback from the message manager, and onResume
            // attaches them again.
            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
            // restoreState receives null on a fresh start.
            ProjectManager.getInstance().restoreState(savedInstanceState);
        }

        // ready is set to true and then cleared through setSuspended. That also deactivates the
        // message manager and drops a restored pendingUrl unless the top is the pending page.
        suspendCount = 0;
        ready = true;
        setSuspended(false, 1);
    }

    private void restoreStack(ArrayList<NavigationItem> stack) {

        // A new list is made before iterating, so the old list itself can be passed in, as
        // onResume does. Replaying it through pushItem recomputes panoCount, currentItem and the
        // loader references.
        navigationStack = new ArrayList<>();
        panoCount = 0;

        if (stack != null) {

            for (NavigationItem item : stack) {

                pushItem(item);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the screen portrait whatever configuration arrives.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only runs a debug hook; returning false keeps the options menu from showing.
        if (AppSettings.debugTask != null) {
            AppSettings.debugTask.run();
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Reverses onResume: it releases the log manager, stops orientation events, and hides and
        // detaches the message manager.
        super.onPause();
        if (LogManager.getInstance() != null) {

            LogManager.getInstance().release();
        }

        if (orientationListener != null && orientationRequired)
            orientationListener.disable();

        if (ProjectManager.getInstance() != null) {

            ProjectManager.getInstance().getMessageManager().setVisible(false);
        }

        if (ProjectManager.getInstance() != null) {

            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }
    }

    @Override
    protected void onDestroy() {

        if (ProjectManager.getInstance() != null) {

            // Detaches again in case the activity is destroyed without a matching pause.
            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LogManager.getInstance() != null) {

            LogManager.getInstance().acquire();
        }

        // The listener runs only while orientationLocked says a lone project item is on top.
        if (orientationListener != null && orientationLocked)
            orientationListener.enable();

        if (ProjectManager.getInstance() != null) {

            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
        }

        if (ProjectManager.getInstance() != null) {

            ProjectManager.getInstance().getMessageManager().setVisible(true);
        }

        // After onSaveInstanceState gave back every guide reference, a resuming instance takes
        // them again by replaying its own stack.
        if (stateSaved) {

            restoreStack(navigationStack);
            stateSaved = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpMode);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingUrl);
        // ProjectManager is assumed to exist here, unlike in the other lifecycle methods.
        ProjectManager.getInstance().saveState(outState);
        // The guide references go back only after the stack is written; stateSaved lets onResume
        // take them again if this instance carries on.
        releaseAllGuides();
        stateSaved = true;
    }

    @Override
    public void onTrimMemory(int level) {

        // Every trim level except TRIM_MEMORY_RUNNING_MODERATE recycles cached objects.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_UI_HIDDEN
                || level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {

            MemoryManager.getInstance().recycleObjects();
        }

        super.onTrimMemory(level);
    }

    /**
     * A single navigation stack entry: its kind, the program, package and guide ids it points at,
     * display strings and per-item state (audio, location mode, saved fragment state and URL
     * params). It is parcelable so that the stack survives the activity being recreated.
     */
    public static class NavigationItem implements Parcelable {

        /**
         * The numeric order matters: the parcel code branches on > comparisons, and isDetailType
         * takes everything from TYPE_PAGE upward except TYPE_PAGE_BY_NAME.
         */
        public static final int TYPE_PROJECT = 1;
        public static final int TYPE_PROGRAM = 2;
        public static final int TYPE_PAGE_START = 3;
        public static final int TYPE_GUIDE = 5;
        public static final int TYPE_PAGE = 6;
        public static final int TYPE_PAGE_PANO = 7;
        public static final int TYPE_PAGE_BY_NAME = 8;
        public static final int TYPE_PAGE_DETAIL2 = 9;

        private String title;
        private String subtitle;
        private String description;
        private String pageName;
        /**
         * Saved state of a keep-alive fragment, plus start values such as selectedPackage; created
         * lazily by ensureExtras.
         */
        private Bundle extras;
        private int type;
        private int programId;
        private int packageId;
        private int guideId;
        /**
         * Set when this item's fragment sits under the _2 tag.
         */
        private boolean duplicate;
        private boolean audio;
        private int location;
        /**
         * Either null or non-empty: removeParam and takeString set it to null once it is emptied.
         */
        private ParamMap params;
        /**
         * How many fragments the transaction that showed this item touched; refresh suspends for
         * that many when the item is popped.
         */
        private int stackDepth;
        private String tag;
        private String extraTag;

        /**
         * Defaults copied into each new item; the activity resets them from the top item on pop
         * and restore.
         */
        static boolean globalAudio;
        static int globalLocation;


        NavigationItem(int type, int programId, int packageId, int guideId, String title, String subtitle, String description, String name, String tag, String extraTag) {

            // Null strings become "", except tag and extraTag, which stay nullable; audio and
            // location are copied from the globals.
            this.type = type;
            this.programId = programId;
            this.packageId = packageId;
            this.guideId = guideId;
            this.title = title != null ? title : "";
            this.subtitle = subtitle != null ? subtitle : "";
            this.description = description != null ? description : "";
            this.pageName = name != null ? name : "";
            this.extras = null;
            this.duplicate = false;
            this.tag = tag;
            this.extraTag = extraTag;
            this.audio = globalAudio;
            this.location = globalLocation;
            this.params = null;
            this.stackDepth = 0;
        }

        static NavigationItem createProject() {

            return new NavigationItem(NavigationItem.TYPE_PROJECT, 0, 0, 0, null, null, null, null, null, null);
        }

        static NavigationItem createPage(int program, int def, int source, String fragment) {

            // def and source are stored as the package and guide ids, and the fragment name as
            // pageName.
            return new NavigationItem(NavigationItem.TYPE_PAGE_BY_NAME, program, def, source, null, null, null, fragment, null, null);
        }

        static NavigationItem createGuide(int program, int def, String title, int guide, String tag) {

            // The tag argument becomes the title and the title argument the subtitle.
            return new NavigationItem(NavigationItem.TYPE_GUIDE, program, def, guide, tag, title, null, null, null, null);
        }

        static NavigationItem createByType(int program, int def, String title, int guide, String tag, String record, int type, String subtitle, String extraTag) {

            // Card type 1 is a panorama, 2 the second detail layout, and any other value a plain
            // card page.
            switch (type) {

                case 1: {

                    return createPano(program, def, title, guide, tag, record, subtitle, extraTag);
                }
                case 2: {

                    return new NavigationItem(NavigationItem.TYPE_PAGE_DETAIL2, program, def, guide, tag, title, record, null, subtitle, extraTag);
                }

                default: {

                    return new NavigationItem(NavigationItem.TYPE_PAGE, program, def, guide, tag, title, record, null, subtitle, extraTag);
                }
            }

        }

        static NavigationItem createPano(int program, int def, String title, int guide, String tag, String path, String subtitle, String extraTag) {

            return new NavigationItem(NavigationItem.TYPE_PAGE_PANO, program, def, guide, tag, title, path, null, subtitle, extraTag);
        }

        static NavigationItem createProgram(int program, String subtitle) {

            // The subtitle argument is stored as the title.
            return new NavigationItem(TYPE_PROGRAM, program, 0, 0, subtitle, null, null, null, null, null);
        }

        static NavigationItem createPageByName(String name) {

            return new NavigationItem(NavigationItem.TYPE_PAGE_BY_NAME, 0, 0, 0, null, null, null, name, null, null);
        }

        static NavigationItem fromUrl(JGUrl url) {

            // A null URL opens the project screen.
            if (url == null)
                return createProject();

            ParamMap params = url.getParams();

            // Types 0 to 2 are handled outside the stack, by the browser and the dialer, so they
            // give null.
            switch (url.getType()) {

                case 0:
                case 1:
                case 2:
                {
                    return null;
                }
                case 3:
                {
                    // With a program view enabled, the URL opens a program item, which has no
                    // fragment tag; otherwise the project screen opens with that program set.
                    if (SettingsManager.getInstance().getBoolean("hasProgramView", false))
                        return NavigationItem.createProgram(params.getIntOrZero("program"), null);

                    return NavigationItem.createProject().withProgram(params.getIntOrZero("program"));
                }
                case 4: {

                    // The project screen reads its package from the extras as "selectedPackage".
                    NavigationItem item = createProject();
                    // The project screen reads its package from the extras under selectedPackage.
                    item.ensureExtras().putInt("selectedPackage", params.getIntOrZero("package"));
                    return item;
                }
                case 5: {

                    // Stores the guide's openType, type and card in params for the reads below.
                    fillFromGuide(params);
                    // openType 0 opens a guide; any other value breaks out to the card built from
                    // the filled-in type and card.
                    if (params.getInt("openType", 0) == 0)
                        return NavigationItem.createGuide(params.getIntOrZero("program"), params.getIntOrZero("package"), "", params.getIntOrZero("guide"), "");
                    break;
                }
                case 6: {

                    // Type 6 builds the card straight from the URL's own type and card params.
                    break;
                }
                case 8: {

                    // The poi param is kept only when non-empty, because withParam removes empty
                    // values.
                    return NavigationItem.createGuide(params.getIntOrZero("program"), params.getIntOrZero("package"), "", params.getIntOrZero("guide"), "").withParam("poi", params.getStringOr("poi", ""));
                }
                default:
                {
                    return createProject();
                }
            }

            // show a card of the given type
            int type = params.getInt("type", 0);
            // type defaults to 0, a plain card; -1 and 255 give null, as they do in saveRecord.
            if (type != -1 && type != 255)
                return NavigationItem.createByType(params.getIntOrZero("program"), params.getIntOrZero("package"), "", params.getIntOrZero("guide"), "", params.getStringOr("card", ""), type, "", "");

            return null;
        }

        static void fillFromGuide(ParamMap params) {

            // Values are stored as strings under case-insensitive keys. An unknown route leaves
            // params unchanged, so openType reads as 0 and a guide item is built.
            Route route = ProjectManager.getInstance().getProjectData().findRouteById(params.getIntOrZero("guide"));
            if (route != null) {

                params.putIgnoreCase("openType", String.valueOf(route.getOpenType()));
                params.putIgnoreCase("type", String.valueOf(route.getCardType()));
                params.putIgnoreCase("card", route.getCard());

                route.release();
            }
        }

        NavigationItem withProgram(int program) {

            this.programId = program;
            return this;
        }

        NavigationItem withParam(String key, String value) {

            // An empty or null value removes the key instead of storing it.
            if (JGTextManager.isNullOrEmpty(value))
                return removeParam(key);
            else {

                if (params == null)
                    params = new ParamMap();

                params.putIgnoreCase(key, value);
                return this;
            }
        }

        NavigationItem removeParam(String key) {

            if (params != null) {

                params.remove(key);
                // Dropping the emptied map keeps params null or non-empty.
                if (params.size() == 0)
                    params = null;
            }

            return this;
        }

        @SuppressWarnings("SameParameterValue")
        public String takeString(String key, String defaultValue) {

            if (params == null)
                return defaultValue;

            // Consumes the value: it is removed from params, and an emptied map becomes null.
            String value = (String) params.remove(key);

            if (params.size() == 0)
                params = null;

            return value != null ? value : defaultValue;
        }

        void setDuplicate(boolean value) {

            duplicate = value;
        }

        boolean isContentType() {

            // These are the types whose guide loader pushItem retains and refresh releases.
            return type == TYPE_GUIDE || type == TYPE_PAGE_DETAIL2 || type == TYPE_PAGE || type == TYPE_PAGE_PANO;
        }

        int getType() {
            return type;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getProgramId() {
            return programId;
        }

        public void setExtraTag(String extraTag) {
            this.extraTag = extraTag;
        }

        public static final Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {
            @Override
            public NavigationItem createFromParcel(Parcel in) {
                return new NavigationItem(in);
            }

            @Override
            public NavigationItem[] newArray(int size) {
                return new NavigationItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The writer and the Parcel constructor must stay in step. Fields go out in a fixed
            // order, and the type decides how far down the chain they go. TYPE_PAGE_BY_NAME is
            // tested first, so it carries only pageName and the three ids even though 8 is above
            // TYPE_GUIDE.
            // TYPE_PROJECT carries none of the middle fields. TYPE_PROGRAM adds programId and
            // title. Types above TYPE_PROGRAM add packageId and subtitle. Types above
            // TYPE_PAGE_START add guideId. Types above TYPE_GUIDE (6, 7 and 9) add description,
            // pageName, tag and extraTag. A new type or field needs the same branch on both sides.
            dest.writeInt(type);
            dest.writeInt(stackDepth);
            if (type == TYPE_PAGE_BY_NAME) {

                dest.writeValue(pageName);
                dest.writeInt(programId);
                dest.writeInt(packageId);
                dest.writeInt(guideId);
            } else if (type > TYPE_PROJECT) {

                dest.writeInt(programId);
                dest.writeValue(title);
                if (type > TYPE_PROGRAM) {

                    dest.writeInt(packageId);
                    dest.writeString(subtitle);
                    if (type > TYPE_PAGE_START) {

                        dest.writeInt(guideId);
                        if (type > TYPE_GUIDE) {

                            dest.writeValue(description);
                            dest.writeValue(pageName);
                            dest.writeValue(tag);
                            dest.writeValue(extraTag);
                        }
                    }
                }
            }

            // The flags and location are written for every type, after the type-dependent fields.
            dest.writeByte((byte) (duplicate ? 1 : 0));
            dest.writeByte((byte) (audio ? 1 : 0));
            dest.writeInt(location);

            if (params != null && params.size() > 0) {

                // The reader allocates exactly this many strings before readStringArray, so the
                // count must equal the length of toArray, two strings per entry; 0 marks no
                // params.
                dest.writeInt(params.size() * 2);
                dest.writeStringArray(params.toArray());
            }
            else {

                dest.writeInt(0);
            }

            // extras goes through writeValue, so null is written as a null value and read back as
            // null.
            dest.writeValue(extras);
        }

        /**
         * Restores an item from a parcel
         * @param in data
         */
        NavigationItem(Parcel in) {

            // Fields outside the type's branch stay null or 0 rather than the "" the other
            // constructor sets. getTitle guards title, and pageName checks elsewhere put the
            // literal first.
            type = in.readInt();
            stackDepth = in.readInt();

            if (type == TYPE_PAGE_BY_NAME) {

                pageName = (String) in.readValue(String.class.getClassLoader());
                programId = in.readInt();
                packageId = in.readInt();
                guideId = in.readInt();
            } else if (type > TYPE_PROJECT) {

                programId = in.readInt();
                title = (String) in.readValue(String.class.getClassLoader());
                if (type > TYPE_PROGRAM) {

                    packageId = in.readInt();
                    subtitle = in.readString();
                    if (type > TYPE_PAGE_START) {

                        guideId = in.readInt();
                        if (type > TYPE_GUIDE) {

                            description = (String) in.readValue(String.class.getClassLoader());
                            pageName = (String)in.readValue(String.class.getClassLoader());
                            tag = (String) in.readValue(String.class.getClassLoader());
                            extraTag = (String)in.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }

            duplicate = in.readByte() != 0;
            audio = in.readByte() != 0;
            location = in.readInt();

            int size = in.readInt();
            if (size > 0) {

                // The array must be sized to the written count for readStringArray to accept it.
                String[] args = new String[size];
                in.readStringArray(args);
                params = ParamMap.fromArray(args);
            }
            else {

                params = null;
            }

            extras = (Bundle)in.readValue(Bundle.class.getClassLoader());
        }

        public String getTag() {
            return tag;
        }

        public String getExtraTag() {
            return extraTag;
        }

        public boolean hasTags() {
            return !JGTextManager.isNullOrEmpty(extraTag) || !JGTextManager.isNullOrEmpty(tag);
        }

        public Program getProgram() {

            // -2 and -3 select the header and footer programs, which are retained before return;
            // other negative ids give null.
            if (programId < 0) {

                Program r = null;
                if (programId == -2)
                    r = ProjectManager.getInstance().getProjectData().getHeaderProgram();
                else if (programId == -3)
                    r = ProjectManager.getInstance().getProjectData().getFooterProgram();

                if (r != null)
                    r.retain();

                return r;
            }
            else
                return ProjectManager.getInstance().getProjectData().findProgramById(programId);
        }

        public Route getRoute() {

            // Callers in this file release routes returned by findRouteById once done.
            return ProjectManager.getInstance().getProjectData().findRouteById(guideId);
        }

        public Bundle getExtras() {

            return extras;
        }

        Bundle ensureExtras() {

            if (extras == null)
                extras = new Bundle();

            return extras;
        }

        boolean isPage() {

            // Only by-name pages count as pages; collectFragmentStack walks down through them to
            // the first real screen.
            return type == TYPE_PAGE_BY_NAME;
        }

        String getFragmentTag() {

            // null means the type has no fragment: program, page start and unknown types.
            switch (type) {

                case TYPE_PROJECT: {

                    return "ProjectFragment";
                }
                case TYPE_PROGRAM: {

                    return null;
                }
                case TYPE_PAGE: {

                    return "CardFragment";
                }
                case TYPE_PAGE_DETAIL2: {

                    return "Card2Fragment";
                }
                case TYPE_PAGE_PANO: {

                    return "PanoFragment";
                }
                case TYPE_GUIDE: {

                    return "GuideFragment";
                }
                case TYPE_PAGE_BY_NAME: {

                    return pageName;
                }
                case TYPE_PAGE_START: {

                    return null;
                }

                default: {

                    return null;
                }
            }
        }

        boolean isDetailType() {

            // True for plain, panorama and second-layout cards (6, 7 and 9).
            return type >= TYPE_PAGE && type != TYPE_PAGE_BY_NAME;
        }

        public String getTitle() {
            return title != null ? title : "";
        }

        public String getPageName() {
            return pageName;
        }

        public String getDescription() {
            return description;
        }

        public boolean isAudio() {
            return audio;
        }

        public int getLocation() {
            return location;
        }

        public int getPackageId() {
            return packageId;
        }

        public int getGuideId() {
            return guideId;
        }

        public boolean isProcessed() {
            // No params means nothing is left to process; otherwise the processed flag decides.
            return params == null || params.getBooleanOrFalse("processed");
        }

        public void markProcessed() {

            // isProcessed being false guarantees params is non-null here.
            if (!isProcessed())
                params.putIgnoreCase("processed", "1");
        }
    }
}
