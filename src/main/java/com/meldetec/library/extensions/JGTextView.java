/*
 * TextView that, when inflated with attributes, applies a font named in XML and sets text
 * translated through the shared text manager. loadAttributes applies the font before the text and
 * skips both in the layout editor, and the constructor without attributes applies neither. A value
 * in the htmlText attribute is parsed as HTML and takes precedence over android:text.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class JGTextView extends AppCompatTextView {

    /**
     * Lets android:text be read at index 0 of its own array.
     */
    private static final int[] textAtts = { android.R.attr.text };

    public JGTextView(Context context) {
        super(context);
    }

    public JGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public JGTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    /**
     * A non-empty htmlText value is set and returns early, the finally block still recycling its
     * array; otherwise android:text, translated when it is a resource reference, is set as plain
     * text.
     */
    private void applyHtmlText(Context context, AttributeSet attrs)
    {
        TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.htmlText);
        try {
            if (a.getIndexCount()>0) {

                String text = JGTextManager.getTypedString(a, 0);

                if (text != null && text.length() > 0) {
                    setText(JGTextManager.fromHtml(text));
                    return;
                }
            }
        }
        finally {
            a.recycle();
        }

        TypedArray b =  context.obtainStyledAttributes(attrs, textAtts);

        if (b.getIndexCount()>0)
        {
            setText(JGTextManager.getTypedString(b, 0));
        }

        b.recycle();
    }

    /**
     * Index 0 holds the font name, the asset file name without extension; nothing changes before
     * init or for an unknown font.
     */
    private void applyFontFromArray(TypedArray a)
    {
        if (JGTextManager.getInstance() != null) {
            Typeface font = JGTextManager.getInstance().getFont(a.getString(a.getIndex(0)));

            if (font != null) {
                setTypeface(font);
                getPaint().setSubpixelText(true);
            }
        }
    }

    /**
     * The customFont set is tried before customAndroidFont, and the first one with any value is
     * used.
     */
    private void applyCustomFontAttrs(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.customFont);

        try {
            if (a.getIndexCount() > 0) {
                applyFontFromArray(a);
                return;
            }
        } finally {
            a.recycle();
        }

        TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.customAndroidFont);

        if (b.getIndexCount() > 0) {
            applyFontFromArray(b);
        }

        b.recycle();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        applyCustomFontAttrs(context, attrs);
        applyHtmlText(context, attrs);
    }

}
