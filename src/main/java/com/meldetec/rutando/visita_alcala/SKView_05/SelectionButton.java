/*
 * Image button that shows a `PoiImage` as its background behind a fixed selection-rectangle
 * foreground. It stays disabled and without a background until `setItem` gets a non-null image.
 * `setItem` releases the previous image before it loads the new one. Loading goes through a retain
 * listener that sets the background when content arrives, and `finalize` releases whatever image
 * is still held.
 */
package com.meldetec.rutando.visita_alcala.SKView_05;

import android.content.Context;
import android.widget.ImageButton;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.retain.NoOpRetainListener;
import com.meldetec.rutando.jg.guide.media.PoiImage;
import com.meldetec.rutando.visita_alcala.R;

/**
 * Botón que muestra la imagen de un elemento como fondo
 */
public class SelectionButton extends ImageButton {

    /**
     * The image currently loaded; it is released on every setItem() call and on finalize().
     */
    private PoiImage item;
    /**
     * Created once in init() and passed to every load, so each image delivers its content to this
     * same callback.
     */
    private NoOpRetainListener listener;

    public SelectionButton(Context context) {
        super(context);
        init();
    }

    /**
     * CENTER_CROP, zero padding and a null background start the button as an empty, disabled
     * frame; the rectangle_selection drawable is the image drawn over whatever background arrives
     * later.
     */
    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        // disable it by default
        ViewUtils.setBackgroundCompat(this, null);
        setEnabled(false);
        setImageDrawable(ViewUtils.getDrawableCompat(getContext(), R.drawable.rectangle_selection));
        // our listener
        listener = new NoOpRetainListener() {
            // Null content is ignored. Otherwise the content is cast to PoiImage and its drawable
            // becomes the button background.
            @Override
            public void onRetain(Object content, int level) {
                if (content != null) {
                    ViewUtils.setBackgroundCompat(SelectionButton.this, ((PoiImage) content).getDrawable());
                }
            }
        };
    }

    /**
     * Clearing the field after release() means a second call, for example from finalize() after
     * setItem(null), does nothing.
     */
    private void release() {
        if (item != null) {
            item.release();
            item = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Passing null clears the current image and leaves the button disabled. The old background is
     * not removed.
     */
    public void setItem(PoiImage poiImage) {
        // release the previous
        release();
        this.item = poiImage;
        // enabled only with an item to load
        boolean isEnabled = false;
        if (item != null) {
            isEnabled = true;
            item.load(listener);
        }
        setEnabled(isEnabled);
    }
}
