/*
 * Runs the landscape intro screen, which combines a swipeable gallery of background news items,
 * guide download controls and optional intro audio. Gallery scroll reports drive the
 * galleryListener, which picks the centre, incoming and current links and updates titles, icon,
 * overlay and the link view. ProjectManager events reach downloadListener, which handles data
 * state, redemption results and progress. Route events reach downloadCallback, which shows or
 * hides the download frame, status text and progress bar. The fields lastDownloadState,
 * downloadState, isUpdate, pendingDownload, restoreUpdate, restoreUpdate2 and showDelayed are
 * shared state that decides which branch runs. setControlsVisibility is what opens the screen to
 * links, because it sets readyForLink and retries any pending deep link.
 */
package com.meldetec.rutando.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.Global.JGUrlLink;
import com.meldetec.rutando.help.Global.UrlIds;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.help.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.help.JGView_Intro.LinkAdapter;
import com.meldetec.rutando.help.JGView_Intro.LinkClickListener;
import com.meldetec.rutando.jg.background.BackgroundListener;
import com.meldetec.rutando.jg.background.BackgroundNews;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.map.ListenerAdapter;
import com.meldetec.rutando.jg.map.PoiLoadListener;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.project.MapEventAdapter;
import com.meldetec.rutando.jg.project.MapEventListener;
import com.meldetec.rutando.jg.project.ProjectManager;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.news.NewsCache;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKHelpActivity;
import com.meldetec.rutando.visita_alcala.SKMainActivity;

import java.util.Set;

/**
 * Intro screen. Displays background news as a gallery with dynamic links and
 * shows the guide download controls.
 */
@SuppressLint("Registered")
public class IntroActivity extends Activity {

    /** Animation interpolator used for slide transitions. */
    private DecelerateInterpolator interpolator;
    /** Background audio player for the intro page. */
    private MediaPlayer audioPlayer;
    /** Saved intro audio position, in milliseconds. */
    private int introPosition;

    /** Ids used to resolve gallery links. */
    private UrlIds galleryDataSource = new UrlIds() {
        // Each answer is read from the activity fields at call time, so resolveLink's matches call
        // sees the current scrollX, scrollY and downloadGuide rather than values captured when
        // this object was built.
        @Override
        public int getProgramId() {
            return IntroActivity.this.scrollX;
        }

        @Override
        public int getPackageId() {
            return IntroActivity.this.scrollY;
        }
        @Override
        public int getGuideId() {
            // Yields 0 whenever no guide is loaded, for example before loadGuideData has run or
            // after releaseDownloads has cleared downloadGuide.
            return IntroActivity.this.downloadGuide != null ? IntroActivity.this.downloadGuide.getItem() : 0;
        }

    };

    /**
     * Both start at 0, and in this class they are read only through galleryDataSource.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    // Intro audio and orientation state.
    private Boolean audioEnabled;
    /**
     * True from startIntroAudio until pauseIntroAudio. onPause releases the player but leaves this
     * set, so onResume restarts playback at the saved introPosition.
     */
    private Boolean audioPlaying;
    /**
     * Stays null when the device cannot detect orientation (set in onCreate), so every use checks
     * for null first.
     */
    private OrientationEventListener orientationListener = null;
    /**
     * Set true once the listener sees a quadrant other than the target one. Only after that does
     * turning to the target quadrant trigger onPressEnter. openMainActivity and onCreate reset it
     * to false.
     */
    private boolean skipOrientation;

    /** True when the project has exactly one program. */
    protected Boolean hasPrograms;
    /**
     * Boxed value copied from AppSettings.singleGuide in onCreate. resolveLink, updateProgress and
     * loadGuideData unbox it, so it must be assigned before they run. When true, loadGuideData
     * loads route 0 as the download guide.
     */
    protected Boolean isOffline;
    /**
     * Seeded from ProjectManager.isConnected in onCreate, then kept current by onFlagChanged.
     * State 5 and states 6/7 in downloadCallback branch on it.
     */
    private boolean downloadBusy;
    /** Background news link shown at the current gallery position. */
    private BackgroundNews currentLink;
    /** Background news link of the centre gallery item. */
    private BackgroundNews leftLink;
    /** Background news link of the neighbouring gallery item. */
    private BackgroundNews rightLink;
    /** Currently active notice frame. */
    private View currentFrame;
    protected View overlayView;
    protected Drawable defaultIcon;
    /**
     * Set in initViews to 1.25 times the display width in pixels, for example 1080 px gives 1350.
     * translateView multiplies every title offset by it.
     */
    private float slideDistance;
    /** True slides horizontally, false vertically (when zoomEffect is off). */
    protected boolean slideHorizontal;
    /**
     * When true, applyScrollTransform scales galleryFrame instead of translating it. onCreate sets
     * it to false.
     */
    protected boolean zoomEffect;
    protected boolean fadeEffect;
    protected TextView titleText;
    protected TextView leftLinkTitle;
    protected TextView rightLinkTitle;
    /**
     * Shown only while the current link has a non-empty category or an icon, and displaced or
     * scaled by applyScrollTransform during scrolling.
     */
    protected View galleryFrame;
    protected View iconView;
    protected ImageButton previousButton;
    protected ImageButton nextButton;
    protected ImageButton audioButton;
    /**
     * setControlsVisibility toggles this frame, and its visibility also decides readyForLink.
     */
    protected View controlsFrame;
    protected TextView subtitleText;
    protected Button downloadButton;
    protected TextView statusText;
    protected ProgressBar progressBar;

    /** Last seen download state; avoids processing duplicate states. */
    private int lastDownloadState;
    /** Format of the download progress label. */
    private String progressFormat;
    /**
     * Set when a download status of -1 arrives, so the next onDownloadReady waits 2000 ms before
     * beginDownload. loadGuideData and restartDownload clear it.
     */
    private boolean showDelayed;
    /**
     * Set true by route state 5 and false by state 3 and loadGuideData. It selects the update or
     * download strings and decides whether the download button stays visible during progress.
     */
    private boolean isUpdate;

    /**
     * Set by onDownloadReady. Cleared when route state 4 hides the download frame or when
     * cancelDownload actually cancels. onFlagChanged cancels while it is set during an update once
     * the manager is no longer busy.
     */
    private boolean pendingDownload;

    /** True while this activity is resumed. */
    private boolean resumed;
    /**
     * Set when the user confirms a cancel, so a later state-5 report does not restart the update
     * by itself. onDownloadReady, restartDownload and loadGuideData clear it.
     */
    private boolean restoreUpdate;
    /**
     * Set when leaving for the main activity and kept across recreation in the saved state.
     * onResume uses it to replay the guide state through downloadCallback when tryStartDataUpdate
     * returns false, then clears it.
     */
    private boolean restoreUpdate2;
    /**
     * onCreate starts this at -100, so the first real state always passes the duplicate check in
     * setDownloadState.
     */
    private int downloadState;
    /** Deep link to open once the controls are ready; null when not needed. */
    private JGUrl pendingUrl;
    /** True while the controls are visible and links may be opened. */
    private boolean readyForLink;
    /** Current download target. */
    private Route downloadGuide;
    /** First program when there is exactly one program. */
    private Program programDownload;
    /**
     * onGalleryState treats this as an arm flag. While it is true, data states 1 and 2 install a
     * fresh gallery adapter and clear it. State 3 sets it again. onCreate sets it true before its
     * first onGalleryState call.
     */
    private boolean userCancelled;
    /**
     * updateLinkView checks this for null before use.
     */
    private BackgroundLinkView linkView;
    /** Url opened by the enter button. */
    private JGUrl enterUrl;
    /**
     * Registered with ProjectManager in onCreate and removed in onDestroy.
     */
    private MapEventListener downloadListener = new MapEventAdapter() {
        @Override
        public void onProgress(ProjectManager manager, float progress) {
            // The progress argument is a fraction that updateProgress scales to a percent label
            // and a 0–1000 bar.
            updateProgress(progress);
        }

        @Override
        public void onCountChanged(ProjectManager manager, int state) {
            // setDownloadState ignores repeats of the current state.
            setDownloadState(state);
        }

        @Override
        public void onDataChanged(ProjectManager manager, int code, ParamMap payload) {
            // Results that arrive while paused are dropped, not queued, so no toast appears over
            // another screen.
            if (!resumed)
                return;
            // Codes 0 and 4 fill the "$[message]" token from the payload, falling back to
            // package_default_message when the payload has none. Codes 1, 2, 3 and 5 show fixed
            // texts, and any other code is ignored.
            switch (code) {
                default:
                    break;
                case 0:
                    JGTextManager.getInstance().showTokenToast("package_redeemed_server", getApplicationContext(),
                            Toast.LENGTH_LONG, new String[]{"$[message]",
                            payload.getStringOr("message", JGTextManager.getInstance().getString("package_default_message"))});
                    break;
                case 1:
                    JGTextManager.getInstance().showToast("package_invalid_server_message", getApplicationContext(), Toast.LENGTH_LONG);
                    break;
                case 2:
                    JGTextManager.getInstance().showToast("package_utilized_code_server", getApplicationContext(), Toast.LENGTH_LONG);
                    break;
                case 3:
                    JGTextManager.getInstance().showToast("package_unredeemizable_code_server", getApplicationContext(), Toast.LENGTH_LONG);
                    break;
                case 4:
                    JGTextManager.getInstance().showTokenToast("package_unnecessary_redeemed_server", getApplicationContext(),
                            Toast.LENGTH_LONG, new String[]{"$[message]",
                            payload.getStringOr("message", JGTextManager.getInstance().getString("package_default_message"))});
                    break;
                case 5:
                    JGTextManager.getInstance().showToast("package_network_error_server", getApplicationContext(), Toast.LENGTH_LONG);
                    break;

            }
        }

        @Override
        public void onSetChanged(ProjectManager manager, int newState, Set<Object> modifiedItems) {
            // A null set is treated as all items changed. Otherwise the gallery state is applied
            // only when the packages type is among the modified items.
            if (modifiedItems != null && !modifiedItems.contains(NewsCache.TYPE_PACKAGES))
                return;
            onGalleryState(newState);
        }

        @Override
        public void onFlagChanged(ProjectManager manager, boolean busy) {
            downloadBusy = busy;
            // When the manager stops being busy while an update download is pending, the update is
            // cancelled.
            if (pendingDownload && isUpdate && !downloadBusy)
                cancelDownload();
        }
    };

    /**
     * Attached to downloadGuide in loadGuideData and detached in releaseDownloads. restartDownload
     * and loadGuideData also call onStateChanged directly, with status 0, to replay the current
     * state.
     */
    PoiLoadListener downloadCallback = new ListenerAdapter() {
        @Override
        public void onStateChanged(Route download, int state, int status) {
            // Duplicate filter. Callers that want a replay reset lastDownloadState to -1 first, so
            // the same state passes again.
            if (lastDownloadState == state)
                return;
            lastDownloadState = state;
            // Hiding the controls also sets readyForLink to false, which blocks links during the
            // transition. Only branches that call setControlsVisibility(VISIBLE) again reopen
            // them.
            setControlsVisibility(View.INVISIBLE);

            switch (state) {
                // State 3 starts a fresh, non-update download and leaves the controls hidden.
                case 3:
                    isUpdate = false;
                    onDownloadReady(download);
                    return;
                // State 4 hides the download indicator if a download was pending, refreshes the
                // gallery links and reopens the controls.
                case 4:
                    if (pendingDownload) {
                        pendingDownload = false;
                        // Hides the download indicator.
                        fadeOutView(findViewById(R.id.downloadingFrame), true, 400);
                    }
                    refreshGalleryAdapter();
                    setControlsVisibility(View.VISIBLE);
                    return;
                // State 5 marks an update. It starts automatically only when the user has not just
                // cancelled and the manager reports busy; otherwise the controls reopen instead.
                case 5:
                    isUpdate = true;
                    if (!restoreUpdate && downloadBusy) {
                        onDownloadReady(download);
                        return;
                    }
                    setControlsVisibility(View.VISIBLE);
                    return;
                // States 6 and 7 cancel and reopen the controls only during an update while the
                // manager is not busy; otherwise nothing changes.
                case 6:
                case 7:
                    if (!downloadBusy && isUpdate) {
                        cancelDownload();
                        setControlsVisibility(View.VISIBLE);
                    }
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onDownloadStatus(Route download, GuideDownload node, int status) {
            switch (status) {
                default:
                    break;
                // Status -1 also sets showDelayed, so the next onDownloadReady waits two seconds
                // before showing the frame again.
                case -1:
                    // Hides the download button.
                    ViewUtils.applyVisibility(downloadButton, View.GONE);
                    fadeOutView(findViewById(R.id.downloadingFrame), true, 400);
                    showDelayed = true;
                    break;
                // The download button stays visible only in update mode, both here and in the
                // progress statuses below.
                case 1:
                case 2:
                    ViewUtils.applyVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    ViewUtils.applyText(statusText, getResources().getString(R.string.download_status_preparing));
                    break;
                case 3:
                    // The chosen format is later filled with a single integer percent by
                    // setProgressCounts or updateProgress.
                    progressFormat = getResources().getString(isUpdate
                            ? R.string.download_status_updating
                            : R.string.download_status_downloading);
                    setProgressFromState(download.getActiveRoute());
                    ViewUtils.applyVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    break;
                case 5:
                    progressFormat = getResources().getString(isUpdate
                            ? R.string.download_status_updating_map
                            : R.string.download_status_downloading_map);
                    // Same as status 3 but with the map texts, and the bar again starts from the
                    // active node's byte counts.
                    setProgressFromState(download.getActiveRoute());
                    ViewUtils.applyVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
                    break;
                case 6:
                    // Hides the download button.
                    ViewUtils.applyVisibility(downloadButton, View.GONE);
                    // Counts of 1 of 1 fill the bar (max 1, progress 1). The percent label this
                    // writes is replaced by the finishing text on the next line.
                    setProgressCounts(1, 1);
                    ViewUtils.applyText(statusText, getResources().getString(isUpdate
                            ? R.string.finishing_status_updating_map
                            : R.string.finishing_status_downloading_map));
                    break;
            }
        }

        @Override
        public void onDownloadProgress(Route download, GuideDownload node, int done, int total) {
            // The bar takes these raw counts as max and progress, and the label shows their
            // percentage.
            setProgressCounts(done, total);
        }

    };
    /**
     * onDestroy removes every callback on this handler, so a delayed beginDownload posted by
     * onDownloadReady cannot run after destroy.
     */
    private Handler handler = new Handler();

    private LinkClickListener introLinkListener = new LinkClickListener() {
        @Override
        public void onLinkClick(JGUrlLink link) {
            // Types 0 and 1 open the link's Uri, type 2 dials its path, and type 7 does nothing.
            // Any other type is cast to JGUrl, so such links must be JGUrl instances, and
            // openMainActivity ignores them unless readyForLink is set.
            switch (link.getType()) {
                default:
                    IntroActivity.this.openMainActivity((JGUrl) link);
                    break;
                case 2:
                    IntroActivity.this.dialPhone(link.getPathString());
                    break;
                case 0:
                case 1:
                    IntroActivity.this.openUri(link.getUri());
                    break;
                case 7:
                    break;
            }
        }
    };
    /**
     * Subscribed to the centre link through setLinkListener. When that link reports ready, its
     * link and button images are pushed into linkView.
     */
    private BackgroundListener linkChangeListener = new BackgroundListener() {
        @Override
        public void onBackgroundReady(BackgroundNews link) {
            // The link has changed; reload the link view.
            updateLinkView(link.getLink(), link.getAltButtonImage(), link.getButtonImage());

        }
    };
    private GalleryListenerAdapter galleryListener = new GalleryListenerAdapter() {
        // Receives the alpha from onScroll (1 at rest, 0 halfway). With zoom, scale runs from 1 at
        // rest to 2 halfway. With a horizontal slide on an 800 px frame, alpha 0.25 shifts it 600
        // px right. The vertical variant moves the frame upward by the same share of its height.
        private void applyScrollTransform(float progress) {
            if (galleryFrame != null) {
                if (zoomEffect) {
                    float scale = 1.0f + (1.0f - progress); // Scale from 2.0f to 1.0f.
                    galleryFrame.setScaleX(scale);
                    galleryFrame.setScaleY(scale);
                } else if (slideHorizontal) {
                    galleryFrame.setTranslationX(galleryFrame.getWidth() * (1.0f - progress));
                } else {
                    galleryFrame.setTranslationY(-galleryFrame.getHeight() * (1.0f - progress));
                }
            }
        }

        // Null or empty text gives INVISIBLE rather than GONE, so the view keeps its layout space.
        private void setTextVisibility(View view, CharSequence text) {
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        // Receives the centre gallery item. On change it clears the link view and subscribes
        // linkChangeListener, so the view refills when the new centre link reports it is ready.
        private void setLeftLink(BackgroundNews link) {
            if (leftLink != link) {
                // Detach the listener from the previous link.
                setLinkListener(null);
                leftLink = link;
                if (leftLink != null) {
                    if (leftLinkTitle != null)
                        leftLinkTitle.setText(leftLink.getText());
                    setBackgroundLink(null);
                    setLinkListener(linkChangeListener);
                }
            }
        }

        // Holds the neighbour that is scrolling in. A null neighbour leaves the previous title
        // text in place.
        private void setRightLink(BackgroundNews link) {
            if (rightLink != link) {
                rightLink = link;
                if (rightLinkTitle != null && rightLink != null)
                    rightLinkTitle.setText(rightLink.getText());
            }

        }

        // Runs only when the current link changes. The category drives titleText and galleryFrame
        // visibility, and the link text drives overlayView visibility.
        private void setCurrentLink(BackgroundNews link) {
            String category;
            if (currentLink != link) {
                currentLink = link;
                category = currentLink != null ? currentLink.getCategory() : null;
                if (titleText != null) {
                    titleText.setText(category);
                }
                if (galleryFrame != null) {
                    setTextVisibility(galleryFrame, category);
                }
                if (overlayView != null) {
                    setTextVisibility(overlayView, currentLink != null ? currentLink.getText() : null);
                }
                if (currentLink != null && iconView != null) {
                    // Applies the link icon, or the default icon when the link has none.
                    Drawable drawable = currentLink.getDrawable(getApplicationContext());
                    if (drawable == null)
                        drawable = defaultIcon;
                    ViewUtils.setBackgroundCompat(iconView, drawable);
                    // A drawable makes galleryFrame visible even if setTextVisibility just hid it
                    // for an empty category.
                    if (drawable != null)
                        ViewUtils.applyVisibility(galleryFrame, View.VISIBLE);
                }
            }

        }

        @Override
        public void onScroll(float progress, Object leftItem, Object centerItem, Object rightItem) {
            // Example: progress 0.2 gives alpha (0.5−0.2)×2 = 0.6 with the centre link current.
            // Progress −0.7 gives alpha (0.7−0.5)×2 = 0.4, takes leftItem as the incoming link and
            // makes it current.
            float gradientOffset = Math.abs(progress);
            // Alpha is 1 at the page positions and 0 halfway between them.
            float alpha = gradientOffset < 0.5f ? 0.5f - gradientOffset : gradientOffset - 0.5f;
            alpha *= 2;
            // Each arrow is shown only when an item exists on its side.
            setButtonsVisible(rightItem != null, leftItem != null);
            setLeftLink((BackgroundNews) centerItem);
            // The scroll direction picks the incoming neighbour: negative progress means the left
            // item is arriving.
            setRightLink((BackgroundNews) (progress < 0f ? leftItem : rightItem));
            // The current link switches from centre to neighbour exactly past the halfway point.
            setCurrentLink(gradientOffset <= 0.5f ? leftLink : rightLink);

            if (overlayView != null)
                overlayView.setAlpha(alpha);
            // At rest alpha is 1, so the frame sits untransformed. It reaches full displacement at
            // the midpoint and returns as the new page settles.
            applyScrollTransform(alpha);
            if (rightLinkTitle != null) {

                // Offsets under 0.01 count as at rest, so the incoming title is hidden.
                if (gradientOffset < 0.01)
                    rightLinkTitle.setVisibility(View.INVISIBLE);
                else {
                    rightLinkTitle.setVisibility(View.VISIBLE);
                    // The incoming title offset is 1−progress from the right or −progress−1 from
                    // the left, for example 0.7 and −0.7 for progress ±0.3.
                    translateView(rightLinkTitle, progress < 0f ? -progress - 1 : 1 - progress);
                }
            }
            if (leftLinkTitle != null) {
                // The centre title moves opposite to the scroll by the raw progress.
                translateView(leftLinkTitle, -progress);
            }
        }
    };

    /**
     * Links that match galleryDataSource are kept. Any other link survives only when online and
     * external, and otherwise becomes null. Callers pass only non-null links.
     */
    private JGUrlLink resolveLink(JGUrlLink link) {
        if (!link.matches(galleryDataSource, true))
            link = !isOffline && link.isExternal() ? link : null;
        return link;
    }

    /**
     * Takes a 0–1 fraction. For example, 0.4567 shows a rounded label of 46 and sets the bar to
     * 457 of 1000. Nothing updates when offline.
     */
    private void updateProgress(float progress) {
        if (!isOffline) {
            if (progressFormat != null) {
                ViewUtils.applyText(statusText, String.format(progressFormat, Math.round(100f * progress)));
            }

            if (progressBar != null) {
                progressBar.setMax(1000);
                progressBar.setProgress(Math.round(1000f * progress));
            }
        }
    }

    // Updates the download percentage label (progressFormat with "%d") and the progress bar.
    private void setProgressCounts(int progress, int total) {
        // A total of zero or below shows 0 and avoids dividing by zero. For 3 of 8 the percent is
        // 37.5, which the int cast turns into a label of 37.
        float percent = total > 0 ? 100f * ((float) progress / total) : 0f;
        if (progressFormat != null) {

            ViewUtils.applyText(statusText, String.format(progressFormat, (int) percent));
        }

        if (progressBar != null) {
            // The bar range follows the total, so byte counts from setProgressFromState are used
            // directly.
            progressBar.setMax(total);
            progressBar.setProgress(progress);
        }
    }

    // Moves a link title horizontally by the given gallery offset.
    private void translateView(View view, float alpha) {
        // Negative offsets are doubled and move linearly. Positive offsets pass through the
        // decelerate curve 1−(1−t)², scaled by 1.2. With slideDistance 1350, 0.5 gives
        // 0.75×1350×1.2 = 1215 px and −0.5 gives −1350 px.
        float extraDistance;

        if (alpha < 0f) {
            alpha *= 2;
            extraDistance = 1f;
        } else {
            alpha = interpolator.getInterpolation(alpha);
            extraDistance = 1.2f;
        }
        view.setTranslationX(alpha * slideDistance * extraDistance);
    }

    /**
     * Shows a view, optionally fading it in from transparent to opaque.
     *
     * @param view      the view to show
     * @param animate   true to animate the change
     * @param duration  transition duration in milliseconds
     */
    private void fadeInView(final View view, boolean animate, long duration) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // Any running animation on the view is cancelled before the new one starts.
            view.animate().cancel();
            if (animate) {
                // The animated path starts from fully transparent, so the fade always runs from 0
                // to 1.
                view.setAlpha(0f);
                view.animate()
                        .setDuration(duration)
                        .alpha(1f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                view.setAlpha(1);
            }
        }
    }

    /**
     * Updates the link view.
     *
     * @param link        dynamic link to display
     * @param altDrawable alternative button image
     * @param drawable    button image
     */
    private void updateLinkView(JGUrlLink link, Drawable altDrawable, Drawable drawable) {
        // A null link clears the view. A non-null link is filtered through resolveLink first.
        if (linkView != null)
            linkView.setLink(link != null ? resolveLink(link) : null, altDrawable, drawable);
    }

    /**
     * Acts only on the current centre link. Callers pass null to drop linkChangeListener before
     * that link is replaced or the activity ends.
     */
    private void setLinkListener(BackgroundListener listener) {
        if (leftLink != null)
            leftLink.addListener(listener);
    }

    /**
     * Shows the download frame and enqueues the guide download.
     *
     * @param guide guide to download
     */
    private void beginDownload(Route guide) {
        // Callers are onDownloadReady, either at once or after the two-second delay. The frame
        // fades in before the download is queued with ProjectManager.
        ViewUtils.applyVisibility(downloadButton, isUpdate ? View.VISIBLE : View.GONE);
        ViewUtils.applyText(statusText, getResources().getString(isUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
        fadeInView(findViewById(R.id.downloadingFrame), true, 400);
        ProjectManager.getInstance().enqueueDownload(guide);
    }

    /**
     * Updates the progress indicator from the active download.
     *
     * @param node the active download
     */
    private void setProgressFromState(GuideDownload node) {
        // A null node leaves the bar and label unchanged.
        if (node != null)
            setProgressCounts(node.getDownloadedBytes(), node.getTotalSize());
    }

    /**
     * Enables or disables gallery navigation.
     *
     * @param visible false disables the gallery and hides the arrows
     */
    private void setNavigationVisible(boolean visible) {
        // Disabling the gallery blocks swiping, and hiding both arrows blocks button paging.
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);

        if (gallery != null)
            gallery.setEnabled(visible);
        ViewUtils.applyVisibility(previousButton, visible ? View.VISIBLE : View.GONE);
        ViewUtils.applyVisibility(nextButton, visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Assigns visibility to the scroll buttons.
     *
     * @param right true when there is a right item
     * @param left  true when there is a left item
     */
    private void setButtonsVisible(boolean right, boolean left) {
        ViewUtils.applyVisibility(nextButton, right ? View.VISIBLE : View.GONE);
        ViewUtils.applyVisibility(previousButton, left ? View.VISIBLE : View.GONE);
    }

    /**
     * Setup hook called at the end of onCreate; does nothing.
     */
    private void onSetupHook() {

    }

    /**
     * Shows the frame matching the download state.
     *
     * @param state download state
     */
    private void setDownloadState(int state) {
        // A repeated state returns at once. States 0, 1 and 4 return after hiding the controls,
        // keeping the current frame. State 2 shows the downloading frame and −2 the
        // server-unavailable frame. Any other state fades the current frame out to nothing, and
        // state 3 then loads the guide data.
        if (downloadState == state)
            return;
        // Controls stay hidden until a valid state shows them again.
        setControlsVisibility(View.INVISIBLE);
        downloadState = state;
        View frame = null;
        switch (state) {
            case 0:
            case 1:
            case 4:
                return;
            case 2:
                frame = findViewById(R.id.downloadingFrame);
                break;
            case -2:
                frame = findViewById(R.id.serverUnavailableFrame);
                break;
            default:
                break;

        }
        // fadeOutView and fadeInView both accept null, so moving to or from no frame needs no
        // special case.
        if (currentFrame != frame) {
            fadeOutView(currentFrame, true, 400);
            fadeInView(frame, true, 400);
            currentFrame = frame;
        }
        if (state == 3)
            loadGuideData();
    }

    /**
     * Hides a view, optionally fading it out.
     */
    private void fadeOutView(final View view, boolean animate, long duration) {

        if (view != null) {
            // Cancel previous animations before changing the view state.
            view.animate().cancel();
            if (animate) {
                view.animate().setDuration(duration)
                        .alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                            }
                        });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the visibility of the controls frame.
     *
     * @param group controls visibility
     */
    protected void setControlsVisibility(int group) {
        ViewUtils.applyVisibility(controlsFrame, group);
        // This is the only place readyForLink changes, so link handling opens and closes with the
        // controls frame.
        readyForLink = group == View.VISIBLE;
        // Handle a pending deep link now that the controls may be ready.
        handlePendingUrl();
    }

    /**
     * Opens the pending deep link once the controls are ready.
     */
    private void handlePendingUrl() {
        // Type 9 redeems the path as a code when the manager is initialized. Type −1 is dropped,
        // and other types open the main activity. Once the controls are ready the url is cleared
        // after this single attempt, whatever its type.
        if (pendingUrl != null && readyForLink) {
            if (pendingUrl.getType() == 9) {
                if (ProjectManager.isInitialized())
                    ProjectManager.getInstance().redeemCode(pendingUrl.getPathString());
            } else if (pendingUrl.getType() != -1) {
                openMainActivity(pendingUrl);
            }
            pendingUrl = null;
        }
    }

    /**
     * Assigns the dynamic background link to the link view.
     *
     * @param link initial dynamic link
     */
    private void setBackgroundLink(JGUrlLink link) {
        // Clears both button images, which linkChangeListener later fills from the centre link.
        JGUrlLink resolved = link != null ? resolveLink(link) : null;
        linkView.setLink(resolved, null, null);
    }

    /**
     * Opens the main activity showing the given url.
     *
     * @param url item to show
     */
    public void openMainActivity(JGUrl url) {
        // Does nothing unless the controls are showing. Resetting skipOrientation means the
        // auto-enter gesture must start over after returning. restoreUpdate2 lets onResume or a
        // recreated instance replay the guide download.
        if (readyForLink) {
            skipOrientation = false;
            restoreUpdate2 = true;
            if (orientationListener != null)
                orientationListener.disable();
            Intent intent = new Intent(this, SKMainActivity.class);
            Bundle bundle = new Bundle();
            // The url travels as a Parcelable inside a nested bundle stored under the "bundle"
            // extra.
            bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", url);
            startActivity(intent.putExtra("bundle", bundle));
        }
    }

    /**
     * Opens the phone dialer.
     *
     * @param phoneNumber phone number to dial
     */
    public void dialPhone(String phoneNumber) {
        try {
            // Start failures are logged and swallowed, so the caller gets no signal.
            startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phoneNumber)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception x) {
            Log.e("VAlcala", "Can't open dial for " + phoneNumber);
        }
    }

    /**
     * Opens a URI in the user's preferred application.
     *
     * @param uri standard URI
     * @return true when the activity could be started
     */
    public boolean openUri(Uri uri) {
        try {
            // Any failure to start, for example no app that handles the Uri, gives false instead
            // of throwing.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Only the positive button closes the activity, and no handler is given for the other
        // choice.
        JGTextManager.getInstance().showConfirm("main_alert_close_app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntroActivity.super.onBackPressed();
            }
        }, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Requests sensor landscape again after every configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slideHorizontal = true;
        zoomEffect = false;
        fadeEffect = false;
        interpolator = new DecelerateInterpolator();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Set before the manager listener is added, so redemption results during creation can
        // already show toasts.
        resumed = true;
        initViews();

        SharedPreferences prefs = AppSettings.getPreferences();
        audioEnabled = prefs.getBoolean("audioIntroEnabled", true);
        // Must precede onGalleryState and any link resolving, which unbox this value.
        isOffline = AppSettings.singleGuide;
        downloadState = -100;
        if (savedInstanceState == null) {
            introPosition = 0;
            restoreUpdate2 = false;
        } else {
            // A saved state without a position yields −1, which keeps the audio from starting
            // below.
            introPosition = savedInstanceState.getInt("introPosition", -1);
            restoreUpdate2 = savedInstanceState.getBoolean("restoreUpdate", false);
        }


        audioPlaying = false;

        // Audio starts only with a non-negative position and audio enabled in the stored
        // preferences.
        if (introPosition >= 0 && audioEnabled)
            startIntroAudio();

        if (ProjectManager.isInitialized()) {
            // Arms onGalleryState so the first data state of 1 or 2 installs the gallery adapter.
            userCancelled = true;
            downloadBusy = ProjectManager.getInstance().isConnected();
            ProjectManager.getInstance().addListener(downloadListener);
            // Applies the manager's current data state at once instead of waiting for the next
            // change.
            onGalleryState(ProjectManager.getInstance().getDataState());
        }
        onSetupHook();

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int lastOrientation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    int newOrientation = -1;

                    if (lastOrientation == -1) {
                        // The first reading snaps to the nearest quadrant: 100° gives (145/90)%4 =
                        // 1, and 359° gives 0. Later readings count only inside ±20° bands, so 50°
                        // is ignored and the quadrant holds.
                        newOrientation = (((orientation + 45) / 90) % 4);
                    } else if (orientation < 20 || orientation > 340) {
                        newOrientation = 0;
                    } else if (orientation > 70 && orientation < 110) {
                        newOrientation = 1;
                    } else if (orientation > 160 && orientation < 200) {
                        newOrientation = 2;
                    } else if (orientation > 250 && orientation < 290) {
                        newOrientation = 3;
                    } else {
                        return;
                    }
                    if (newOrientation != lastOrientation) {
                        lastOrientation = newOrientation;

                        boolean reversed = BitmapManager.getInstance().isReversedOrientation(getApplicationContext());
                        // The target quadrant is 0 on reversed devices and 1 otherwise. Reaching
                        // it after any other quadrant presses enter, and visiting another quadrant
                        // arms skipOrientation.
                        if (reversed && newOrientation == 0 || !reversed && newOrientation == 1) {
                            if (skipOrientation) {
                                onPressEnter(null);
                            }
                        } else {
                            skipOrientation = true;
                        }
                    }
                }
            }
        };
        // Devices without a usable sensor get no listener at all.
        if (!orientationListener.canDetectOrientation())
            orientationListener = null;
        skipOrientation = false;

        // Only a fresh start with a view intent is handled. The parsed url usually waits in
        // pendingUrl until setControlsVisibility shows the controls.
        if (savedInstanceState == null && JGUrl.isViewIntent(getIntent())) {
            Uri uri = getIntent().getData();
            pendingUrl = uri != null ? JGUrl.fromUri(uri, getResources().getString(R.string.pathToken)) : null;
            handlePendingUrl();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * Releases the resources held by the activity.
     */
    @Override
    protected void onDestroy() {
        // Audio and delayed download starts are stopped before the superclass teardown. The
        // adapter, manager listener and download references are released afterwards.
        pauseIntroAudio();
        handler.removeCallbacksAndMessages(null);
        setLinkListener(null);
        super.onDestroy();
        // Releases the gallery adapter.
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.setAdapter(null);
        if (downloadListener != null && ProjectManager.isInitialized())
            ProjectManager.getInstance().removeListener(downloadListener);
        releaseDownloads();
        // The chained assignments null each field in the chain.
        overlayView =
                titleText = null;
        galleryFrame =
                leftLinkTitle =
                        rightLinkTitle = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While this is false, redemption toasts are suppressed.
        resumed = false;
        if (LogManager.getInstance() != null)
            LogManager.getInstance().release();
        // The player is released with its position saved, but audioPlaying stays true so onResume
        // resumes from there.
        if (audioPlaying)
            releaseAudioPlayer();
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            // Gallery views are detached and the news cache trimmed. onResume reattaches the
            // views.
            gallery.detachViews();
            if (ProjectManager.getInstance() != null)
                ProjectManager.getInstance().getNewsStore().trimCache();
        }

        if (orientationListener != null)
            orientationListener.disable();
    }

    /**
     * Asks to cancel the running download.
     */
    public void onPressCancel(View view) {
        // The confirmation names the guide through the "$[guide]" token. Confirming sets
        // restoreUpdate, so a following state 5 does not restart the update.
        if (downloadGuide == null)
            return;
        JGTextManager.getInstance().showTokenConfirm("alert_upd_cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntroActivity.this.restoreUpdate = true;
                IntroActivity.this.cancelDownload();
                LogManager.logEvent(70, String.valueOf((Object) IntroActivity.this.downloadGuide.getItem()));
            }
        }, null, this, "$[guide]", downloadGuide.toString());
    }

    /**
     * Opens the main activity with the enter url.
     */
    public void onPressEnter(View view) {
        // With a null enterUrl the main activity is still opened, but only when readyForLink is
        // set.
        openMainActivity(enterUrl);
    }

    /**
     * Opens the help screen.
     */
    public void onPressHelp(View view) {
        // The orientation listener is disabled so a rotation cannot auto-enter while help is
        // shown. onWindowFocusChanged enables it again.
        if (orientationListener != null)
            orientationListener.disable();
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
        LogManager.logEvent(5, String.valueOf(0));
    }

    /**
     * Moves the gallery to the next page.
     */
    public void onPressNext(View view) {
        // Paging goes through the gallery, whose scroll reports then update links and arrows.
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.showNext();
    }

    /**
     * Moves the gallery to the previous page.
     */
    public void onPressPrevious(View view) {
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.showPrevious();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The LogManager acquire here pairs with the release in onPause.
        resumed = true;
        if (LogManager.getInstance() != null)
            LogManager.getInstance().acquire();
        if (audioPlaying)
            playIntroAudio();
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.reattachViews();
        }

        // When no data update starts and restoreUpdate2 is set, the guide's current state is
        // replayed through downloadCallback.
        if (ProjectManager.isInitialized())
            if (!ProjectManager.getInstance().tryStartDataUpdate(true) && restoreUpdate2)
                restartDownload(downloadGuide);
        restoreUpdate2 = false;

    }

    /**
     * Saves the intro audio position and the restore flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The position is the one saved by releaseAudioPlayer or reset by pauseIntroAudio.
        state.putInt("introPosition", introPosition);
        state.putBoolean("restoreUpdate", restoreUpdate2);
        super.onSaveInstanceState(state);
    }

    /**
     * Toggles the intro audio and stores the choice.
     */
    public void onToggleAudio(View view) {
        // The new setting is the opposite of the current playback, not of the stored preference.
        // Tapping after the audio has finished therefore starts it again from 0.
        audioEnabled = !audioPlaying;
        AppSettings.getPreferences().edit().putBoolean("audioIntroEnabled", audioEnabled).apply();
        if (audioEnabled)
            startIntroAudio();
        else
            pauseIntroAudio();
    }

    /**
     * Restarts the handling of a guide download.
     */
    private void restartDownload(Route guide) {
        // Replays are skipped without a guide or when it is in state 4. Otherwise the filters
        // reset so onStateChanged handles the state again.
        if (guide != null && guide.getState() != 4) {
            restoreUpdate = false;
            showDelayed = false;
            lastDownloadState = -1;
            downloadCallback.onStateChanged(guide, guide.getState(), 0);
        }
    }

    /**
     * Starts the intro audio if it is not playing.
     */
    private void startIntroAudio() {
        // Repeated calls while playing do nothing, which avoids starting a second player.
        if (!audioPlaying) {
            audioPlaying = true;
            playIntroAudio();
        }
    }

    /**
     * Cancels the running download.
     */
    private void cancelDownload() {
        // Cancels only when the download button is visible, which the status handlers allow only
        // in update mode.
        if (ProjectManager.isInitialized() && downloadButton.getVisibility() == View.VISIBLE) {
            ProjectManager.getInstance().cancelDownload(downloadGuide);
            pendingDownload = false;
        }
    }

    /**
     * Plays the intro audio from the saved position.
     */
    private void playIntroAudio() {
        // The raw resource named "intro" is looked up by name. A result of 0 means none exists,
        // and the audio button is hidden.
        int resId = getResources().getIdentifier("intro", "raw", getPackageName());
        if (resId > 0) {
            if (audioPlayer == null) {
                // The player is created on first use and reused until released. On completion
                // pauseIntroAudio releases it and rewinds the saved position to 0.
                audioPlayer = MediaPlayer.create(getApplicationContext(), resId);
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        pauseIntroAudio();
                    }
                });
            }
            ViewUtils.applySelected(audioButton, true);
            // Playback resumes from the position saved at the last release.
            audioPlayer.seekTo(introPosition);
            audioPlayer.start();
        } else {
            audioPlayer = null;
            ViewUtils.applyVisibility(audioButton, View.INVISIBLE);
        }
    }

    /**
     * Stops the intro audio and resets its position.
     */
    private void pauseIntroAudio() {
        // releaseAudioPlayer stores the current position, but it is overwritten with 0 here, so a
        // deliberate stop always restarts from the beginning.
        if (audioPlaying) {
            audioPlaying = false;
            releaseAudioPlayer();
            introPosition = 0;
        }
    }

    /**
     * Saves the audio position and releases the media player.
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            // The position is read before stop, reset and release.
            introPosition = audioPlayer.getCurrentPosition();
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
        } else {
            introPosition = 0;
        }
        ViewUtils.applySelected(audioButton, false);
        audioPlayer = null;
    }

    private void onGalleryState(int newDataState) {
        // States 1 and 2 build a LinkAdapter from the visible news items only when armed, so
        // repeated reports keep the existing adapter. State 3 disables navigation and arms the
        // next rebuild, and other states change nothing.
        switch (newDataState) {
            case 1:
            case 2:
                if (userCancelled) {
                    // Navigation first: the new adapter's first scroll report then hides the
                    // arrows that have no item on their side.
                    setNavigationVisible(true);
                    ((JGGalleryView) findViewById(R.id.backgroundGallery)).setAdapter(new LinkAdapter(ProjectManager.getInstance().getNewsStore().getVisibleItems(), getApplicationContext()));
                }
                userCancelled = false;
                break;
            case 3:
                setNavigationVisible(false);
                userCancelled = true;
                break;
        }
    }

    /**
     * Starts the download, delayed when showDelayed is set.
     */
    private void onDownloadReady(final Route guide) {
        // Clearing restoreUpdate and marking the download pending happen before any delay, so
        // state and flag events in between already see a pending download.
        restoreUpdate = false;
        pendingDownload = true;
        if (showDelayed)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IntroActivity.this.beginDownload(guide);
                }
            }, 2000);
        else beginDownload(guide);
    }

    /**
     * Releases the guide and program references.
     */
    private void releaseDownloads() {
        if (downloadGuide != null) {
            // The callback is removed before release so the released route cannot call back into
            // this activity.
            downloadGuide.removeListener(downloadCallback);
            downloadGuide.release();
            downloadGuide = null;
        }
        if (programDownload != null) {
            programDownload.release();
            programDownload = null;
        }
    }

    /**
     * Reloads the link view from the centre gallery link.
     */
    private void reloadCurrentLink() {
        if (leftLink != null)
            updateLinkView(leftLink.getLink(), leftLink.getAltButtonImage(), leftLink.getButtonImage());
    }

    // Loads the guide and program from the project data and sets up the enter url.
    private void loadGuideData() {
        ProjectManager pm = ProjectManager.getInstance();
        // Returns before touching any state when the manager instance is missing.
        if (pm == null)
            return;
        releaseDownloads();
        hasPrograms = pm.getProjectData().getProgramCount() == 1;
        downloadGuide = isOffline ? pm.getProjectData().getRoute(0) : null;
        // The program is looked up by id 0 and only when the project has exactly one program.
        programDownload = hasPrograms ? pm.getProjectData().findProgramById(0) : null;

        // These resets let the replay on the next lines pass the duplicate filter and start in
        // download mode.
        lastDownloadState = -1;
        isUpdate = false;
        showDelayed = false;
        restoreUpdate = false;
        if (downloadGuide != null) {
            enterUrl = new JGUrl("showGuide://" + String.valueOf(downloadGuide.getItem()));
            downloadGuide.addListener(downloadCallback);
            downloadCallback.onStateChanged(downloadGuide, downloadGuide.getState(), 0);

            refreshGalleryAdapter();
        } else {
            // Without a guide the controls open at once, and enter shows the single program or
            // nothing.
            setControlsVisibility(View.VISIBLE);

            enterUrl = hasPrograms ? new JGUrl("showProgram://" + String.valueOf(programDownload.getItem())) : null;
        }

    }

    /**
     * Releases the gallery adapter items and reloads the current link.
     */
    private void refreshGalleryAdapter() {
        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            // Adapter items are released and the link view reloads from the centre link, so the
            // buttons reflect the new download state.
            LinkAdapter adapter = (LinkAdapter) gallery.getAdapter();
            if (adapter != null)
                adapter.releaseItems();

            reloadCurrentLink();
        }
    }

    /**
     * Sets the content view and prepares the views.
     */
    protected void initViews() {
        setContentView(R.layout.activity_skintro);
        audioButton = (ImageButton) findViewById(R.id.btnAudio);
        ViewUtils.applySelected(audioButton, false);

        // The 1.25 factor lets a title travel past the screen edge, for example 1350 px on a 1080
        // px display.
        slideDistance = 1.25f * getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        linkView = (BackgroundLinkView) findViewById(R.id.backgroundLinkView);
        if (linkView != null)
            linkView.setListener(introLinkListener);

        JGGalleryView gallery = (JGGalleryView) findViewById(R.id.backgroundGallery);
        // The gallery is wired to galleryListener here, so its scroll reports drive every link and
        // title update.
        gallery.setGalleryListener(galleryListener);
        gallery.setChangeThreshold(0f);
    }

    @Override
    public void onTrimMemory(int level) {
        // Six trim levels recycle objects through MemoryManager, and every other level only
        // reaches the superclass.
        switch (level) {
            default:
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_BACKGROUND:
                MemoryManager.getInstance().recycleObjects();
                break;
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus re-enables the orientation listener after openMainActivity, onPressHelp
        // or onPause disabled it.
        if (hasFocus) {
            if (orientationListener != null)
                orientationListener.enable();
        }
    }
}
