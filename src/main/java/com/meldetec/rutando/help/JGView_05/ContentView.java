package com.meldetec.rutando.help.JGView_05;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.help.AdapterItemBinder;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.Global.JGUrl;
import com.meldetec.rutando.help.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.guide.media.PoiImage;
import com.meldetec.rutando.visita_alcala.R;
import com.meldetec.rutando.visita_alcala.SKView_05.CardImageInfo;

import java.io.File;

public class ContentView extends FrameLayout {

    @SuppressWarnings("UnusedDeclaration")
    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressWarnings("UnusedDeclaration")
    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @SuppressWarnings("UnusedDeclaration")
    public ContentView(Context context) {
        super(context);
        initViews();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        // The font size starts from the saved percentage, or 100 when none is saved;
        // setFontSizePercentage writes the same key.
        fontSizePercentage = AppSettings.getPreferences().getInt("htmlFontSizePercentage", 100);
        audioPlayer = (JGAudioPlayer) findViewById(R.id.audioPlayer);
        gallery = (JGGalleryView) findViewById(R.id.cardImageGallery);
        headerView = (WebView) findViewById(R.id.headerContent);
        infoView = (WebView) findViewById(R.id.infoContent);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        cardImageInfo = (CardImageInfo) findViewById(R.id.cardImageInfo);
        progressText = (TextView) findViewById(R.id.slideshowProgress);
        // The label's layout text becomes the format for the slide counter, later filled with the
        // 1-based position and the image count.
        progressFormat = progressText != null ? (String) progressText.getText() : "";
        if (gallery != null) {
            gallery.setGalleryListener(galleryListener);
        }
        if (headerView != null) {
            ViewUtils.setWebBackground(headerView, getContext(), R.color.background_view_05);
            // JavaScript is left off in the layout editor; the pages receive calculateMenu and
            // changeFontSize calls through it.
            if (!isInEditMode()) {
                headerView.getSettings().setJavaScriptEnabled(true);
            }
            // Consumes every touch, so the header page neither scrolls nor responds to taps.
            headerView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            headerView.setVerticalScrollBarEnabled(false);
            headerView.setHorizontalScrollBarEnabled(false);
            headerView.setWebViewClient(webViewClient);
        }
        if (infoView != null) {
            // Only move events are consumed, so taps still reach the page while drags do not
            // scroll the web view itself.
            infoView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            infoView.setVerticalScrollBarEnabled(false);
            infoView.setHorizontalScrollBarEnabled(false);
            ViewUtils.setWebBackground(infoView, getContext(), R.color.background_view_05);
            if (!isInEditMode()) {
                infoView.getSettings().setJavaScriptEnabled(true);
            }
            infoView.setWebViewClient(webViewClient);
        }
    }

    /**
     * Has no null check of its own; every caller tests gallery first.
     */
    private void stopAutoScroll() {
        gallery.stopSlideShow();
    }

    private void startAutoScroll() {
        gallery.startSlideShow();
    }

    private void nextSlide() {
        if (gallery != null) {
            // Manual navigation stops any running slideshow before moving.
            stopAutoScroll();
            gallery.showNext();
        }
    }

    private void previousSlide() {
        if (gallery != null) {
            stopAutoScroll();
            gallery.showPrevious();
        }
    }

    private void togglePlayPause() {
        if (gallery != null) {
            if (gallery.isSlideShowActive()) {
                stopAutoScroll();
            } else {
                startAutoScroll();
            }
        }
    }

    /**
     * Suspends the audio and detaches the gallery views; resume undoes both.
     */
    public void pause() {
        if (audioPlayer != null) {
            audioPlayer.suspend();
        }
        if (gallery != null) {
            gallery.detachViews();
        }
    }

    public void setCard(PoiCard card, boolean canAutoPlay) {
        this.card = card;
        imageCount = card.getImageCount();
        // The scroll controls are enabled only when there is more than one image; otherwise they
        // get no click listener.
        boolean canScroll = imageCount > 1;
        ImageButton button = (ImageButton) findViewById(R.id.btnSlideshowPrevious);
        if (button != null) {
            button.setEnabled(canScroll);
            if (canScroll) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previousSlide();
                    }
                });
            }
        }
        button = (ImageButton) findViewById(R.id.btnSlideshowNext);
        if (button != null) {
            button.setEnabled(canScroll);
            if (canScroll) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextSlide();
                    }
                });
            }
        }
        playPauseButton = (ImageButton) findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton != null) {
            playPauseButton.setEnabled(canScroll);
            if (canScroll) {
                playPauseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                    }
                });
            }
        }
        // The gallery is linked to the outer ScrollView only when it can scroll.
        if (gallery != null && canScroll) {
            gallery.setParentScroll(scrollView);
        }

        if (card.getMetadata() != null) {
            // Counts the pages whose load started. Each onPageFinished takes one off, and font
            // changes reach the pages only once the count is back to zero.
            pendingLoads = 0;
            if (ViewUtils.loadHtmlData(headerView, card.getMetadata().getHead())) {
                pendingLoads++;
            }
            if (ViewUtils.loadHtmlData(infoView, card.getMetadata().getHtml())) {
                pendingLoads++;
            }
        }

        // The audio player shows only when the card has an audio file, and canAutoPlay is passed
        // on to the player.
        if (audioPlayer != null) {
            File audioFile = card.getAudioFile();
            if (audioFile != null) {
                audioPlayer.setVisibility(VISIBLE);
                audioPlayer.loadAudioFile(audioFile, canAutoPlay);
            } else {
                audioPlayer.setVisibility(GONE);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void resume() {
        if (audioPlayer != null) {
            audioPlayer.resume();
        }
        if (gallery != null) {
            gallery.reattachViews();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void clearAdapter() {
        // Dropping the adapter lets a later measure pass build a fresh one through setupAdapter.
        if (gallery != null) {
            gallery.setAdapter(null);
        }
    }

    @SuppressWarnings("UnusedDeclaration, unused")
    public int getFontSizePercentage() {
        return fontSizePercentage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The gallery's size first becomes known when measuring. setupAdapter runs on every pass
        // but builds an adapter only when none is set and a card is bound.
        if (gallery != null) {
            int width = gallery.getMeasuredWidth();
            if (width > 0) {
                int height = gallery.getMeasuredHeight();
                setupAdapter(width, height);
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setFontSizePercentage(int fontSizePercentage) {
        // An equal value is ignored, and any new value is saved at once. While pages are still
        // loading the script call is skipped, though onPageFinished still passes the current
        // percentage to calculateMenu.
        if (this.fontSizePercentage != fontSizePercentage) {
            this.fontSizePercentage = fontSizePercentage;
            AppSettings.getPreferences().edit().putInt("htmlFontSizePercentage", fontSizePercentage).apply();
            if (pendingLoads == 0) {
                if (infoView != null) {
                    infoView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
                }
                if (headerView != null) {
                    headerView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
                }
            }
        }
    }

    private JGAudioPlayer audioPlayer;
    private int fontSizePercentage;
    private PoiCard card;
    private TextView progressText;
    private String progressFormat;
    private JGGalleryView gallery;
    private ScrollView scrollView;
    private WebView headerView;
    private WebView infoView;
    /**
     * Set by CardFragment. When it is null, image links scroll the inline gallery and other links
     * get the default handling.
     */
    private CardFragment parentFragment;
    private int pendingLoads = 0;
    private CardImageInfo cardImageInfo;
    private int imageCount;
    private ImageButton playPauseButton;

    public void setParentFragment(CardFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Creates the adapter once per card and sizes its images to the gallery before attaching it;
     * tapping an image opens it through the parent fragment.
     */
    private void setupAdapter(int width, int height) {
        if (card != null && gallery != null && gallery.getAdapter() == null) {
            CardImageAdapter imageAdapter = new CardImageAdapter(getContext(), card.getImages());
            imageAdapter.setItemClickListener(new AdapterItemBinder() {
                @Override
                public void bind(Adapter adapter, Object item, int position) {
                    if (parentFragment != null && item != null) {
                        parentFragment.showImageAt(position);
                    }
                }
            });
            imageAdapter.setSize(width, height);
            gallery.setAdapter(imageAdapter);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The counter never drops below zero, even for loads that setCard did not count.
            if (pendingLoads > 0) {
                pendingLoads--;
            }
            view.loadUrl("javascript:calculateMenu(" + fontSizePercentage + ")");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().startsWith(PREFIX)) {
                showImage(url.substring(PREFIX_LENGTH).toLowerCase());
                return true;
            }
            if (parentFragment != null && parentFragment.openUrl(new JGUrl(url))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private static final String PREFIX = "showimage://";
    private static final int PREFIX_LENGTH = PREFIX.length();

    /**
     * With a parent fragment, the image opens in the full gallery; without one, the view scrolls
     * to the top and moves its own gallery to the image.
     */
    private void showImage(String url) {
        if (parentFragment != null) {
            CardImageAdapter imageAdapter = (CardImageAdapter) gallery.getAdapter();
            // An id that is not among the card's images opens nothing.
            int position = imageAdapter != null ? imageAdapter.indexOfCard(url) : -1;
            if (position >= 0) {
                PoiImage poiImage = (PoiImage) imageAdapter.getItem(position);
                parentFragment.showPoiImage(poiImage);
            }
        } else if (gallery != null && scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
            CardImageAdapter imageAdapter = (CardImageAdapter) gallery.getAdapter();
            int position = imageAdapter != null ? imageAdapter.indexOfCard(url) : -1;
            if (position >= 0)
                gallery.scrollToPosition(position, true);
        }
    }

    private MyWebViewClient webViewClient = new MyWebViewClient();
    GalleryListenerAdapter galleryListener = new GalleryListenerAdapter() {
        @Override
        public void onModeChanged(int mode) {
            // The play/pause button is shown selected while the gallery reports mode 2.
            ViewUtils.applySelected(playPauseButton, mode == 2);
            super.onModeChanged(mode);
        }

        @Override
        public void onPositionSelected(int position, Object item) {
            if (progressText != null) {
                // The counter shows a 1-based position: the first of four images reads 1 and 4.
                progressText.setText(String.format(progressFormat, position + 1, imageCount));
            }
            if (cardImageInfo != null) {
                cardImageInfo.setImageInfo((PoiImage) item);
            }
        }
    };
}
