/*
 * Draws a textured straight line between two map overlays. Setting an end registers the link with
 * that overlay through addLink, so MapOverlay.setGeoCenter calls onOverlayMoved. That refreshes
 * the cached Mercator endpoint, and updateAngle then recomputes length and angle, marks the link
 * dirty and notifies each LinkListener. render must run first to load the stroke texture and set
 * pixelScale. Each frame, draw calls computeOnScreen, which recomputes the screen center and
 * length only when dirty or when the renderer can still zoom in, and passes the link to
 * MapRenderer.drawMarker when it is on screen.
 */
package com.meldetec.library.extensions.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.WebMercator;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class OverlayLink {
    private int color;
    private int shadowColor;
    private float strokeWidth;
    private ArrayList<LinkListener> listeners;
    private MapOverlay startOverlay;
    private MapOverlay endOverlay;
    private LatLng startPos;
    private LatLng endPos;
    /**
     * Mercator distance between the endpoints, or -1 once either end is missing; it starts at 0.
     */
    private float length;
    private float angle;
    private int textureId;
    private boolean suspended;
    private boolean onScreen;
    private float screenLength;
    private float bitmapScale;
    private float pixelScale;
    private float centerX;
    private float centerY;
    /**
     * Set whenever length or angle change, forcing computeOnScreen to redo the screen projection.
     */
    private boolean dirty = false;

    public OverlayLink(int color, int colorShadow, float strokeWidth) {
        super();
        listeners = new ArrayList<>();
        endPos = new LatLng(0.0, 0.0);
        startPos = new LatLng(0.0, 0.0);
        this.color = color;
        shadowColor = colorShadow;
        this.strokeWidth = strokeWidth;
        textureId = 0;
        startOverlay = null;
        endOverlay = null;
        suspended = false;
        onScreen = false;
    }

    /**
     * Removes this link from the old overlay's list so its moves stop reaching here; null means
     * there was no previous end.
     */
    private void unlink(MapOverlay sprite) {
        if (sprite != null) {
            sprite.removeLink(this);
        }
    }
    private void link(MapOverlay sprite) {
        if (sprite != null) {
            sprite.addLink(this);
        }
    }
    private void updateAngle() {
        // Starts true while a length is cached, so losing an end resets length to -1 and notifies
        // once; while an end stays missing, length is already -1 and listeners are not called
        // again.
        boolean changed = length > -1.0f;
        float newAngle = 0.0f, newLength = -1.0f;
        if (startOverlay != null && endOverlay != null) {
            newLength = (float) startPos.distanceTo(endPos);
            // The angle comes from the overlays' geographic centers with the x difference
            // reversed, minus WebMercator.halfPi, while the length comes from the cached Mercator
            // positions.
            newAngle = (float) (Math.atan2(endOverlay.getGeoCenter().y - startOverlay.getGeoCenter().y,
                                           startOverlay.getGeoCenter().x - endOverlay.getGeoCenter().x) - WebMercator.halfPi);
            changed = true;
        }
        if (changed) {
            length = newLength;
            angle = newAngle;
            dirty = true;
            for (LinkListener listener : listeners) {
                listener.onLinkChanged(this);
            }
        }
    }

    public void render(BitmapLoader bloader, MapRenderer mapRender) {
        // Render the bitmap for the stroke at the current density
        float scale = mapRender.getDensity();

        // Get a power of two sized rectangle to hold the bitmap
        int size = 1 << (int) Math.ceil(WebMercator.invLn2 * Math.log((2.0f + 2.0f * strokeWidth) * scale));
        // Bitmap side in density-independent units, e.g. a 16 px bitmap at density 2 gives 8;
        // computeOnScreen copies it into bitmapScale.
        pixelScale = (float) size / scale;

        // Draw the shadow into a bitmap
        Paint paint = new Paint();
        // A loader bitmap may be reused, hence the clear below and the recycle once the texture is
        // loaded; a freshly created bitmap gets neither.
        Bitmap bitmap = bloader != null ? bloader.createBitmap(size, size) : Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Only hardware textures need this filling
        if (bloader != null) {
            // Clear the bitmap
            paint.setColor(0x00000000);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(0.0f, 0.0f, (float) size, (float) size, paint);
        }

        // Draw the stroke
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setXfermode(null);
        paint.setShadowLayer(1.5f, 0.0f, 2.0f, shadowColor);
        canvas.scale(scale, scale);
        // With the canvas scaled by density, a line from 0 to pixelScale spans the full bitmap
        // width at mid-height, and the shadow is offset 2 units downward.
        canvas.drawLine(0.0f, pixelScale * 0.5f, pixelScale, pixelScale * 0.5f, paint);

        // Load the texture
        textureId = mapRender.loadTexture(bitmap);

        // Only texture bitmaps must be stored
        if (bloader != null) {
            bloader.recycleBitmap(bitmap);
        }
    }
    public void setStartOverlay(MapOverlay sprite) {
        if (startOverlay != sprite) {
            unlink(startOverlay);
            startOverlay = sprite;
            link(startOverlay);
            // Refreshes the cached position from the new overlay; with null it goes straight to
            // updateAngle, which sets length to -1.
            onOverlayMoved(startOverlay);
        }
    }
    public void setEndOverlay(MapOverlay sprite) {
        if (endOverlay != sprite) {
            unlink(endOverlay);
            endOverlay = sprite;
            link(endOverlay);
            onOverlayMoved(endOverlay);
        }
    }
    public void clearTexture() {
        // A zero id means no texture, so hasTexture reports false until render loads a new one.
        textureId = 0;
    }
    public boolean hasTexture() {
        return textureId != 0;
    }
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;    }

    public boolean computeOnScreen(MapRenderer renderer) {
        if (startOverlay == null || endOverlay == null || suspended) {
            onScreen = false;
        } else {
            // For example, at density 2 both the base-resolution length and the screen length must
            // reach 1.
            float minDrawLength = 2.0f / renderer.getDensity();
            if (length / renderer.getBaseResolution() < minDrawLength) {
                onScreen = false;
            } else if (dirty || renderer.canZoomIn()) {
                onScreen = false;

                // Check the bounding box of the line against the camera frustum
                PointF sp = renderer.toScreen2(startOverlay.getGeoCenter()), ep = renderer.toScreen2(endOverlay.getGeoCenter());
                if (renderer.clipLine(sp, ep, 2.0f * strokeWidth)) {
                    float dx = ep.x - sp.x, dy = ep.y - sp.y;
                    // This local shadows the length field and holds the projected screen distance.
                    float length = (float) Math.sqrt(dx * dx + dy * dy);
                    if (length >= minDrawLength) {
                        onScreen = true;
                        centerX = (sp.x + ep.x) * 0.5f;
                        centerY = (sp.y + ep.y) * 0.5f;
                        screenLength = length;
                        bitmapScale = pixelScale;
                    }
                }
                // Cleared even when the line is clipped away, so the false result is reused until
                // an end moves or the renderer can zoom in.
                dirty = false;
            }
        }
        return onScreen;
    }
    public void draw(MapRenderer mapRender) {
        if (computeOnScreen(mapRender)) {
            mapRender.drawMarker(this);
        }
    }
    public void onOverlayMoved(MapOverlay sprite) {
        if (sprite != null) {
            // If one overlay is both ends, only startPos is updated here.
            if (sprite == startOverlay) {
                startPos.setMercator(sprite.getGeoCenter());
            } else if (sprite == endOverlay) {
                endPos.setMercator(sprite.getGeoCenter());
            } else {
                return;
            }
        }
        updateAngle();
    }
    public int getTextureId() {
        return textureId;
    }
    public float getScreenLength() {
        return screenLength;
    }
    public float getBitmapScale() {
        return bitmapScale;
    }
    public float getAngle() {
        return angle;
    }
    public float getCenterX() {
        return centerX;
    }
    public float getCenterY() {
        return centerY;
    }
    public float getLength() {
        return length;
    }
}
