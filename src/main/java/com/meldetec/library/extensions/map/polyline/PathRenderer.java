/*
 * Draws polyline paths into one square ARGB bitmap that is then uploaded as a map texture. Callers
 * set stroke width and color, clear a target rectangle, then draw a path translated into it.
 * loadTexture passes the whole bitmap to the map renderer, so every region drawn before that call
 * goes up together. The canvas, paints and buffer are shared by all calls.
 */
package com.meldetec.library.extensions.map.polyline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.meldetec.library.extensions.map.MapRenderer;

public class PathRenderer {
    private Canvas canvas;
    private Paint strokePaint;
    private Paint haloPaint;
    private Paint clearPaint;
    private boolean haloEnabled;
    private Rect bounds;
    private Bitmap buffer;
    
    public PathRenderer(int size) {
        // The buffer is size by size pixels, and bounds covers all of it so that clear() wipes the
        // whole bitmap.
        buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bounds = new Rect(0, 0, size, size);
        canvas = new Canvas(buffer);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // BUTT caps end each line exactly at its end points instead of extending it by half the
        // stroke width.
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setAntiAlias(true);
        
        haloPaint = new Paint();
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeCap(Paint.Cap.BUTT);
        haloEnabled = false;
        
        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(0x00000000);
        // CLEAR mode sets every covered pixel to fully transparent instead of blending, so the
        // paint color plays no part.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The buffer starts fully transparent.
        clear();
    }
    
    public float getStrokeWidth() {
    	return strokePaint.getStrokeWidth();
    }
    
    /**
     * Returns whatever texture id the map renderer reports for this bitmap, given the id the
     * caller held before.
     */
    public int loadTexture(int previousId, MapRenderer renderer) {
    	return renderer.loadTexture(buffer, previousId);
    }
    
    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
    }
    
    public void setColor(int color) {
        strokePaint.setColor(color);
    }
    
    public void drawPath(Path path, float translateX, float translateY) {
        // Saving and restoring the matrix keeps each translation from adding onto the next
        // drawPath call.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(translateX, translateY);
        // The halo is drawn first so that the main stroke lies on top of it.
        if (haloEnabled) {
            canvas.drawPath(path, haloPaint);
        }
        canvas.drawPath(path, strokePaint);
        canvas.restore();
    }
    
    public void clearRect(Rect r) {
        canvas.drawRect(r, clearPaint);
    }

    public void setHaloEnabled(boolean enabled) {
        haloEnabled = enabled;
    }
    
    public void clear() {
        canvas.drawRect(bounds, clearPaint);
    }
}
