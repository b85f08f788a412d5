/*
 * Packs a list of drawable frames into one texture atlas and animates the sprite by shifting
 * texture coordinates. load lays the frames out in a grid of cells padded by 2 pixels and rounds
 * the atlas up to power-of-two sides. It then clears the atlas, draws each frame, uploads the
 * result through the renderer and records the fraction of the atlas that one frame covers.
 * nextFrame moves to the next frame every third call and recomputes the offset, and applyUniforms
 * passes the offset and scale to GL uniforms.
 */
package com.meldetec.library.extensions.map.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.WebMercator;
import com.meldetec.library.extensions.map.MapRenderer;

/**
 * <p>This class helps to create and render sprite's texture</p>
 */
public class SpriteSheet
{
    private Context context;
    private int[] frameIds;
    /**
     * tick counts calls to nextFrame modulo 3, and frameIndex is the frame currently shown.
     */
    private int tick, frameIndex;
    protected int textureId;
    private float atlasWidth, atlasHeight, cellWidth, cellHeight, frameWidthDp, frameHeightDp;
    private int columns, rows;
    protected int frameCount;
    protected RectF bounds;

    /**
     * uScale and vScale give one frame's size as a fraction of the atlas; uOffset and vOffset give
     * the current frame's corner in the same units.
     */
    private float uScale;
    private float vScale;
    private float uOffset, vOffset;

    protected SpriteSheet(Context context, final int[] sprites)
    {
        this.context = context;
        this.frameIds = sprites;
        this.frameIndex = 0;
        this.frameCount = sprites != null? sprites.length : 0;
        this.uOffset = 0.0f;
        this.vOffset = 0.0f;
        this.tick = 0;
    }

    public void release()
    {
        this.textureId = 0;
    }

    /**
     * The parameters are uniform locations, and the values sent are this sheet's fields.
     */
    public void applyUniforms(int uOffset, int uScale)
    {
        GLES20.glUniform2f(uOffset, this.uOffset, this.vOffset);
        GLES20.glUniform2f(uScale, this.uScale, this.vScale);
    }

    public void load(BitmapLoader loader, int maxSize, MapRenderer renderer)
    {
        if(this.frameCount > 0 && this.context != null)
        {
            // The first frame's intrinsic size is used for every cell.
            Drawable frame = ViewUtils.getDrawableCompat(this.context, this.frameIds[0]);
            if(frame != null)
            {
                int w = frame.getIntrinsicWidth();
                int h = frame.getIntrinsicHeight();
                DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                this.frameWidthDp = w / metrics.density;
                this.frameHeightDp = h / metrics.density;

                // Cells are padded by 2 pixels, so 48-pixel frames with maxSize 1024 give 50-pixel
                // cells and 20 columns.
                this.cellWidth = w + 2;
                this.columns = (int) Math.floor(maxSize / this.cellWidth);
                // When there are fewer frames than columns, they fit in one row with no vertical
                // padding; for example, 8 frames use 8 columns.
                if(this.frameCount < this.columns) {
                    this.columns = this.frameCount;
                    this.rows = 1;
                    this.cellHeight = h;
                } else {
                    // With 30 frames in 20 columns, this gives 2 rows of 50-pixel cells.
                    this.rows = (int) Math.ceil((float)this.frameCount / this.columns);
                    this.cellHeight = h + 2;
                }

                // The square's half-side is half the frame's diagonal, so it covers the frame
                // turned to any angle about its centre.
                float radius = 0.5f * (float)Math.sqrt(w*w + h*h);
                this.bounds = new RectF(-radius, -radius, radius, radius);

                // atlas size rounded up to powers of two
                int wC = 1 << (int) Math.ceil(Math.log(this.columns * this.cellWidth) * WebMercator.invLn2);
                // For example, an 8-cell row of 400 pixels becomes 512 wide, and 48 high becomes
                // 64.
                int hC = 1 << (int) Math.ceil(Math.log(this.rows * this.cellHeight) * WebMercator.invLn2);
                this.atlasHeight = hC;
                this.atlasWidth = wC;

                // creating atlas
                Bitmap atlas = loader != null? loader.createBitmap(wC, hC) : Bitmap.createBitmap(wC, hC, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(atlas);
                Paint paint = new Paint();
                paint.setColor(Color.TRANSPARENT);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // CLEAR mode wipes every pixel, so space outside the frames is fully transparent.
                canvas.drawRect(0, 0, this.atlasWidth, this.atlasHeight, paint);

                int j = 0, acX = 0, acY = 0;
                for (int frameId : this.frameIds)
                {
                    frame = ViewUtils.getDrawableCompat(this.context, frameId);
                    // A missing drawable still uses up its cell, so frame indices keep matching
                    // cell positions.
                    if (frame != null)
                    {
                        frame.setBounds(acX, acY, acX + w, acY + h);
                        frame.draw(canvas);
                    }
                    acX += this.cellWidth;

                    if (++j >= this.columns)
                    {
                        acY += this.cellHeight;
                        acX = 0;
                        j = 0;
                    }
                }

                // The scales use the unpadded frame size, so sampling stops before the gap: 48/512
                // = 0.09375 across and 48/64 = 0.75 down.
                this.uScale = w / this.atlasWidth;
                this.vScale = h / this.atlasHeight;
                this.textureId = renderer.loadTexture(atlas);

                if(loader != null) loader.recycleBitmap(atlas);
            }
        }
    }

    public boolean isLoaded() { return this.textureId != 0; }

    /**
     * Helper method for texture animation: moves to the next frame every third call.
     */
    public void nextFrame() {
        if (this.frameCount > 1)
        {
            // tick cycles through 1, 2, 0, so the frame advances on every third call.
            this.tick = (this.tick + 1) % 3;
            if (this.tick == 0)
            {
                this.frameIndex = (this.frameIndex + 1) % this.frameCount;
                if (this.rows == 1) {
                    // In a single row only the horizontal offset moves; frame 3 of the 8-frame
                    // example gives 150/512 ≈ 0.293.
                    this.uOffset = (this.frameIndex * this.cellWidth) / this.atlasWidth;
                } else {
                    // Frame 23 with 20 columns sits in row 1, column 3, giving a vOffset of 50/128
                    // and a uOffset of 150/1024.
                    int row = this.frameIndex / this.columns;
                    this.vOffset = (row * this.cellHeight) / this.atlasHeight;
                    this.uOffset = ((this.frameIndex - row * this.columns) * this.cellWidth) / this.atlasWidth;
                }
            }
        }
    }

    public float getFrameWidthDp() { return this.frameWidthDp; }

    public float getFrameHeightDp() { return this.frameHeightDp; }

    public int getTextureId() { return this.textureId; }

}
