/*
 * Puts a ConstraintLayout at a position given as a fraction of the screen's pixel size, and
 * reports its position the same way. Each constructor copies the display's width and height into
 * static fields shared by all instances.
 */
package com.meldetec.rutando.help.JGView_00;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.meldetec.rutando.help.AppSettings;

public class JGConstraintLayout extends ConstraintLayout {
    /**
     * In pixels; every new instance overwrites both fields, so the latest one wins.
     */
    public static float screenWidth;
    public static float screenHeight;


    public JGConstraintLayout(Context context) {
        super(context);
        readScreenSize();
    }

    public JGConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize();
    }

    public JGConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readScreenSize();
    }


    private void readScreenSize() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    //return position as a fraction of screen size
    public float getXFraction() {
        // X 540 on a 1080-pixel-wide screen gives 0.5; an unknown width of 0 gives 0.
        return screenWidth == 0 ? 0 : this.getX() / screenWidth;
    }

    public float getYFraction() {
        return screenHeight == 0 ? 0 : this.getY() / screenHeight;
    }


    //set an absolute X position from screen fraction
    public void setXFraction(float fraction) {
        // Fraction 0.25 on a 1080-pixel width gives x = 270; values outside 0 to 1 place it
        // off-screen.
        if (screenWidth > 0) setX(fraction * screenWidth);
        else setX(0);

        AppSettings.refreshLayout(this);
    }

    //set an absolute Y position from screen fraction
    public void setYFraction(float fraction) {
        if (screenHeight > 0) setY(fraction * screenHeight);
        else setY(0);

        AppSettings.refreshLayout(this);
    }
}
