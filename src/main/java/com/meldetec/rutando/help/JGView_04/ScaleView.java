/*
 * Draws a distance scale bar whose tick labels stay at rounded values as the map scale changes.
 * init inflates a layout that holds two separators, two labels and a bar image. onMeasure works
 * out how many pixels one of three divisions spans, and setScale records the distance one pixel
 * stands for. Both then call updateScale, which rounds the distance of one division with niceStep,
 * labels the ticks at one and three steps, and moves the separators, labels and stretched image to
 * match. Nothing moves until a width has been measured.
 */
package com.meldetec.rutando.help.JGView_04;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_alcala.R;

public class ScaleView extends FrameLayout {

    /**
     * Tick marks at one step and at three steps, moved by updateScale. An entry may be null when
     * the layout lacks it, which positionView tolerates.
     */
    private View[] separators;
    private TextView[] scaleTexts;
    private ImageView scaleImage;
    /**
     * Rounded distance of one division last written to the labels. It starts at 0, so the first
     * update that runs always sets the texts.
     */
    private float stepValue;
    /**
     * Last scale * pixelsPerStep that triggered an update, kept so later changes can be compared
     * against it.
     */
    private float lastScale;
    private int divisions;
    private int pixelsPerStep;
    private int lastWidth;
    /**
     * Distance represented by one pixel; it stays 1 until setScale is called.
     */
    private float scale;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ScaleView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns the largest value of the form 1, 2, 2.5, 5 or 10 times a power of ten that is not
     * above minStep, for any minStep of at least 0.5; smaller inputs still give 0.5. Inputs of 20
     * or more recurse on a tenth of their value. For example, 37 gives niceStep(3.7) * 10 = 25,
     * 150 gives 100, and 15 gives 10.
     */
    private static float niceStep(float minStep) {
        if (minStep >= 20) {
            return niceStep(minStep * 0.1f) * 10.0f; //Rounded to multiple of next scale
        }
        if (minStep < 1.0f) {
            return 0.5f;
        } else {
            if (minStep < 2.0f) {
                return 1.0f;
            } else {
                if (minStep < 2.5) {
                    return 2.0f;
                } else {
                    if (minStep < 5.0f) {
                        return 2.5f;
                    } else {
                        if (minStep < 10.0f) {
                            return 5.0f;
                        }
                    }
                }
            }
        }
        return 10.0f;
    }

    /**
     * Does nothing until onMeasure has recorded a width, because pixelsPerStep is set only there.
     * scale * pixelsPerStep is the distance one division covers: 100 pixels at a scale of 1.37 is
     * 137, which niceStep rounds to 100.
     */
    private void updateScale() {
        if (lastWidth > 0) {
            float scalePixelsPerStep = scale * pixelsPerStep;
            if (Math.abs(scalePixelsPerStep - lastScale) > 0.1) { //. min dif. of 0.1 for updating
                lastScale = scalePixelsPerStep;
                float newStepValue = niceStep(scalePixelsPerStep);
                if (Math.abs(stepValue - newStepValue) > 0.1) { //. min dif. of 0.1 for updating
                    stepValue = newStepValue;
                    ViewUtils.applyText(scaleTexts[0], formatValue(stepValue));
                    ViewUtils.applyText(scaleTexts[1], formatValue(stepValue * 3));
                }
                // The image pivots on its left edge, so scaling it by stepValue /
                // scalePixelsPerStep (100 / 137, about 0.73) shrinks the bar by the same ratio the
                // step was rounded down.
                if (scaleImage != null) {
                    scaleImage.setScaleX(stepValue / scalePixelsPerStep);
                }
                float scaledStepValue;
                // Dividing a distance by scale turns it back into pixels. 100 / 1.37 puts the
                // first tick about 73 pixels in and 300 / 1.37 puts the second about 219 pixels
                // in, and each label is centred on its tick.
                scaledStepValue = stepValue / scale;
                positionView(separators[0], scaledStepValue);
                positionLabel(scaleTexts[0], scaledStepValue);
                scaledStepValue = stepValue * 3 / scale;
                positionView(separators[1], scaledStepValue);
                positionLabel(scaleTexts[1], scaledStepValue);
            }
        }
    }

    private void init(Context context) {
        // Three divisions, with the labelled ticks at the end of the first and the third.
        this.divisions = 3;
        this.lastWidth = 0;
        this.stepValue = 0;
        this.lastScale = 0;
        this.scale = 1;

        inflate(context, R.layout.jgview_04_scale_view, this);
        separators = new View[2];
        separators[0] = findViewById(R.id.separator_1);
        separators[1] = findViewById(R.id.separator_2);

        scaleTexts = new TextView[2];
        scaleTexts[0] = (TextView) findViewById(R.id.scaleText_1);
        scaleTexts[1] = (TextView) findViewById(R.id.scaleText_2);
        scaleImage = (ImageView) findViewById(R.id.imgScale);
        if (scaleImage != null) {
            // Scaling about the left edge keeps the bar's start fixed while updateScale stretches
            // it.
            scaleImage.setPivotX(0);
        }
    }

    private void positionView(View view, float translation) {
        if (view != null) {
            view.setX(translation);
        }
    }

    private String formatValue(float value) {
        if (JGTextManager.getInstance() != null) {
            return JGTextManager.getInstance().formatDistanceWithUnit(value);
        }
        return "";
    }

    private void positionLabel(View view, float translation) {
        if (view != null) {
            // Centres the label on the tick by shifting it left by half its own width.
            view.setX(translation - view.getWidth() * 0.5f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a change in measured width recomputes the step size, so repeated measure passes at
        // the same width do no work.
        if (getMeasuredWidth() != lastWidth) {
            lastWidth = getMeasuredWidth();
            // The image's parent width is used when an image exists. One pixel is taken off before
            // integer division by three, so a 301-pixel parent gives 100 pixels per step.
            int width = scaleImage != null ? ((View) scaleImage.getParent()).getMeasuredWidth() : lastWidth;
            width--;
            pixelsPerStep = width / divisions;
            updateScale();
        }
    }

    public void setScale(float scale) {
        // An equal scale is ignored; any other value goes straight into updateScale.
        if (this.scale != scale) {
            this.scale = scale;
            updateScale();
        }
    }
}
