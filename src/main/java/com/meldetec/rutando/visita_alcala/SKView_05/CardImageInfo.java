/*
 * Shows an image's title and subtitle in a small inflated card, and hides the whole card when
 * there is nothing to show. Each constructor inflates the layout and looks up both text views, so
 * either `setImageInfo` overload can be called as soon as the view exists. The `ImageItem`
 * overload asks the item whether it has text. The `PoiImage` overload accepts null and shows the
 * title with the author as the subtitle.
 */
package com.meldetec.rutando.visita_alcala.SKView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.JGGallery.ImageItem;
import com.meldetec.rutando.jg.guide.media.PoiImage;
import com.meldetec.rutando.visita_alcala.R;

/**
 * Recuadro que muestra el título de una imagen
 */
public class CardImageInfo extends LinearLayout {

    /**
     * Looked up once in init() and used by both overloads and by onMeasure().
     */
    private TextView titleView;
    private TextView subtitleView;

    public CardImageInfo(Context context) {
        super(context);
        init();
    }

    public CardImageInfo(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public CardImageInfo(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.jgview_05_card_image_info, this);
        titleView = (TextView) findViewById(R.id.infoTitle);
        subtitleView = (TextView) findViewById(R.id.infoSubtitle);

        // select the title view
        ViewUtils.selectAndFocus(titleView);
    }

    /**
     * After the normal measure pass, the title view's current text is set on it again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView != null) {
            CharSequence text = titleView.getText();
            titleView.setText(text);
        }
    }

    /**
     * The item decides visibility through hasAnyText(); when it has none, the card becomes GONE
     * and the old texts are left as they were.
     */
    public void setImageInfo(ImageItem imageItem) {
        if (imageItem.hasAnyText()) {
            ViewUtils.applyVisibility(this, View.VISIBLE);
            // set the text fields
            ViewUtils.applyText(titleView, imageItem.getTitle());
            ViewUtils.applyText(subtitleView, imageItem.getDescription());
        } else {
            // set invisible
            ViewUtils.applyVisibility(this, View.GONE);
        }
    }

    /**
     * A null image is treated as an empty title and author, which makes the card GONE. If either
     * string is non-empty, for example a title with an empty author, the card is shown with both
     * fields set.
     */
    public void setImageInfo(PoiImage imageItem) {
        String title = imageItem != null ? imageItem.getTitle() : "";
        String desc = imageItem != null ? imageItem.getAuthor() : "";
        if (title.length() > 0 || desc.length() > 0) {
            setVisibility(View.VISIBLE);
            // just set the text fields and display
            ViewUtils.applyText(titleView, title);
            ViewUtils.applyText(subtitleView, desc);
        } else {
            // set invisible
            setVisibility(View.GONE);
        }
    }
}
