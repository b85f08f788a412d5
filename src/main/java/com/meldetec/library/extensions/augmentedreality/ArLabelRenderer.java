/*
 * Draws augmented-reality labels with OpenGL ES 2.0 as quads turned to face the camera, and tests
 * screen taps against them. setViewSize builds the shared label vertex array and flags it.
 * createBuffers allocates the two GL buffers, and loadTextures pulls atlas entries and sizes the
 * totem quad. drawLabels uploads any pending vertices, caches the heading and tilt sines and
 * cosines, and draws every item through drawLabel. isHit reuses those cached angles, so it matches
 * what the most recent drawLabels call drew. Label text is rendered into one shared Canvas bitmap
 * and uploaded to a texture held by each item.
 */
package com.meldetec.library.extensions.augmentedreality;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.atlas.AtlasEntry;
import com.meldetec.library.extensions.atlas.GlUtil;
import com.meldetec.library.extensions.atlas.ImageListGL;
import com.meldetec.library.extensions.geo.WebMercator;

import java.nio.FloatBuffer;
import java.util.List;

public class ArLabelRenderer {

    /**
     * Subtracted from every item's altitude before translation, so all labels move up or down
     * together.
     */
    private float offsetY;
    /**
     * Fraction of the power-of-two text texture that the text area fills on each axis, passed to
     * setOffsetAndSize as the sampled size.
     */
    private float texScaleY;
    private float texScaleX;
    private float[] mvpMatrix;
    /**
     * drawLabel and isHit each use their own model and MVP scratch matrices, so a hit test never
     * overwrites the matrix used for drawing.
     */
    private float[] modelMatrix, hitModelMatrix, hitMvpMatrix;

    private int vertexBufferId, quadBufferId;

    /**
     * Filled in by drawLabels from the renderer's angles and read by both drawLabel and isHit.
     */
    private float cosHeading, cosTilt;
    private float sinHeading, sinTilt;
    /**
     * Height of the totem marker quad in view-width units: the marker texture's logical height
     * divided by the view width, or 1 without that texture.
     */
    private float markerWidth;

    /**
     * Static, so every instance shares the vertex array built by the latest setViewSize call.
     */
    private static FloatBuffer labelVertices;
    private FloatBuffer quadBuffer;
    /**
     * Eight xyz vertices: 0-3 form the base quad and 4-7 the marker quad. updateQuadVertices sets
     * x, and updateQuad sets y for each item.
     */
    private float[] quadVertices;

    /**
     * Fraction of markerWidth subtracted from the pivot when the totem quads are placed.
     */
    private float labelAspect;
    /**
     * textSize is the base size (12 × density by default); the paint's real size is textSize ×
     * viewWidth / 50.
     */
    private float density, textSize;
    private float viewWidth, viewHeight;
    /**
     * Centre of the text area inside the bitmap; text is drawn centre-aligned at this x.
     */
    private float textX, textY;

    /** Atlas collection */
    private AtlasEntry[] textures;

    private Rect textBounds, textureRect;

    private Bitmap textBitmap;
    private Paint backgroundPaint, textPaint;
    private Canvas canvas;
    private RectF bounds;
    private boolean buffersCreated;
    private BitmapLoader bitmapPool;
    /**
     * Set by setViewSize and cleared by drawLabels after the re-upload, both inside
     * synchronized(this).
     */
    private boolean needsRebuild;

    public ArLabelRenderer(float density){

        mvpMatrix = new float[16];
        modelMatrix = new float[16];
        hitMvpMatrix = new float[16];
        hitModelMatrix = new float[16];

        quadVertices = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        quadBuffer = GlUtil.toFloatBuffer(quadVertices);

        // drawLabel reads slots 0 and 1 for the marker and base, and 4 and 5 for their selected
        // forms.
        textures = new AtlasEntry[6];
        for (int i = 0; i < textures.length; i++) {
            textures[i] = null;
        }

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0);//transparent
        // CLEAR mode makes drawRect wipe pixels to transparent, so each label is drawn onto an
        // empty bitmap.
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textureRect = new Rect(0, 0, 0, 0);
        textBounds = new Rect();
        bounds = new RectF();

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        buffersCreated = false;

        viewWidth = 0;
        viewHeight = 0;

        textBitmap = null;

        this.density = density;
        textSize = 12*density;
        labelAspect = 0.66666667f;

        needsRebuild = false;
    }

    /**
     * Builds the item's model matrix and hands the MVP to the renderer, then draws the optional
     * totem, the item's icon and the optional text, in that order.
     */
    private void drawLabel(ArItem fragment, ArRenderer renderer) {

        // anchorY 0.5 gives pivot 0, which centres the label on its position; anchorY 1 gives 0.5,
        // which shifts the quad by half its size along its own y axis.
        float pivotY = fragment.anchorY - 0.5f;

        GlUtil.setIdentity(modelMatrix);
        // The map's y becomes -z, and altitude minus offsetY gives the height.
        GlUtil.translate(modelMatrix, fragment.position.x, fragment.altitude - offsetY, -fragment.position.y);
        // Heading and then tilt rotations turn the quad toward the camera; the pivot shift and the
        // scale come after them, so they act in the rotated frame.
        GlUtil.rotateY(modelMatrix, cosHeading, sinHeading);
        GlUtil.rotateX(modelMatrix, cosTilt, sinTilt);
        GlUtil.translate(modelMatrix, 0, fragment.size*pivotY, 0);
        GlUtil.scale(modelMatrix, fragment.size, fragment.size, 1);

        //calculate model-view-projection transform
        GlUtil.multiply(renderer.getMatrix(0), modelMatrix, mvpMatrix);
        renderer.setMatrix(mvpMatrix);


        if (fragment.totem) {
            // The pivot depends on each item's anchorY, so the quad buffer is rewritten and
            // re-uploaded for every totem item.
            updateQuad(pivotY - markerWidth * labelAspect);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBufferId);

            if (renderer.drawTexture(textures[fragment.isSelected() ? 5 : 1])) {
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0*4);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }

            if (renderer.drawTexture(textures[fragment.isSelected() ? 4 : 0])) {
                // Offset 12 floats × 4 bytes = 48 bytes, which is vertex 4, the start of the
                // marker quad.
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 12*4);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }

            // Rebinds the label buffer; the attribute pointer still refers to the quad buffer
            // until it is set again below.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        }

        if(renderer.drawTexture(fragment.isSelected() ? fragment.highlightEntry : fragment.entry)) {

            // Offset 0 selects vertices 0-3, the full label. The pointer is set again for each
            // item because a previous totem or text draw left it elsewhere.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0 * 4);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }

        if(fragment.text) {

            // When updateLabel returns true the text is redrawn and uploaded; otherwise the
            // texture from an earlier frame is bound as it is.
            if(fragment.updateLabel()){
                drawText(fragment, renderer);
            } else {
                renderer.bindTexture(fragment.textTexture);
            }
            renderer.setOffsetAndSize(0, 0, texScaleX, texScaleY);

            // Byte offset 14 × 12 is vertex 14: the text band from 0.5h down to 0.26h.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 14*12);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }
    }

    /**
     * One bitmap serves every item: clear it, draw this item's label, upload it and store the
     * returned id in textTexture. Nothing happens while no bitmap exists.
     */
    private void drawText(ArItem fragment, ArRenderer renderer) {
        if(canvas != null) {
            canvas.drawRect(textureRect, backgroundPaint);
            textPaint.getTextBounds(fragment.label, 0, fragment.label.length(), textBounds);
            // Adding half the glyph height to the centre y lowers the baseline, so the text sits
            // roughly centred vertically.
            canvas.drawText(fragment.label, textX, textY + textBounds.height() * 0.5f, textPaint);
            fragment.textTexture = renderer.uploadTextureTo(textBitmap, fragment.textTexture);
        }
    }

    /**
     * Vertices 0-1 keep y 0, vertices 2-5 get -pivot and vertices 6-7 get -pivot - markerWidth, so
     * the marker quad starts where the base quad ends.
     */
    private void updateQuad(float pivot) {

        quadVertices[7] = quadVertices[10] = quadVertices[13] = quadVertices[16] = -pivot;
        quadVertices[19] = quadVertices[22] = -pivot - markerWidth;

        // position(0) rewinds the buffer so glBufferData reads from the first float.
        quadBuffer.put(quadVertices).position(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quadBuffer.capacity()*4, quadBuffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    /**
     * The canvas is cleared first, so drawText stops drawing; the bitmap goes back to the pool
     * when one is set.
     */
    private void releaseBitmap() {
        canvas = null;
        if(textBitmap != null) {
            if (bitmapPool != null) {
                bitmapPool.recycleBitmap(textBitmap);
            }
            textBitmap = null;
        }
    }

    /**
     * Example: textSize 24 and width 1080 give a paint size of 518.4. Changes of 0.1 or less are
     * ignored, and a width of 0 or less leaves everything unchanged.
     */
    private void updateTextSize(float width) {

        if(width > 0){
            float newSize = textSize * (width/50);
            if(Math.abs(textPaint.getTextSize() - newSize) > 0.1){
                textPaint.setTextSize(newSize);
                releaseBitmap();
                rebuildTextBitmap();
            }
        }
    }

    /**
     * mod works out to density × viewWidth / 50, so density 2 and width 1080 give a 2160 × 1036.8
     * text area.
     */
    private void rebuildTextBitmap() {

        float mod = (density*textPaint.getTextSize())/textSize;
        float width = 50*mod;
        float height = 24*mod;


        // Each side is 1 shifted left by ceil(ln(size) × invLn2), which is always a power of two.
        textureRect.set(0, 0,
                1 << ((int)Math.ceil( Math.log(width)* WebMercator.invLn2)),
                1 << ((int)Math.ceil( Math.log(height)* WebMercator.invLn2)));

        texScaleX = width/textureRect.width();
        texScaleY = height/textureRect.height();
        textX = width*0.5f;
        textY = height*0.5f;

        textBitmap = bitmapPool != null ? bitmapPool.createBitmap(textureRect.width(), textureRect.height()) :
                Bitmap.createBitmap(textureRect.width(), textureRect.height(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(textBitmap);

    }

    /**
     * Uploads only once createBuffers has run and setViewSize has built labelVertices, whichever
     * of the two comes second.
     */
    private void uploadVertices(){

        if (buffersCreated) {

            if (labelVertices != null) {

                GLES20.glEnableVertexAttribArray(0);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, labelVertices.capacity()*4, labelVertices, GLES20.GL_STATIC_DRAW);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }
    }

    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * h is the height-to-width ratio, which makes the view width 1 unit in model space.
     */
    protected void setViewSize(float viewWidth, float viewHeight) {

        if(this.viewHeight != viewHeight || this.viewWidth != viewWidth) {
            this.viewHeight = viewHeight;
            this.viewWidth = viewWidth;

            float h = this.viewHeight/(float) this.viewWidth;
            // Hit box is 10% larger than the 1 × h label quad: ±0.55 wide and ±0.55h tall.
            bounds.set(-0.55f, -0.5f*h*1.1f, 0.55f, 0.5f*h*1.1f);

            float pivot = 44.0f/(float) viewWidth;
            float pivot2 = 128.0f/(float) viewWidth;

            updateTextSize(viewWidth);

            float width = h*0.26f;

            // Of these, this class draws only vertices 0-3 (the whole label) and 14-17 (the text
            // band).
            float[] buffer = new float[]{
                    //xyz positions, 18 vertices
                    0.5f, 0.5f*h, 0,         -0.5f, 0.5f*h, 0,
                    0.5f, -0.5f*h, 0,        -0.5f, -0.5f*h, 0,
                    0.5f, pivot, 0,          -0.5f, pivot,0,
                    0.5f, 0, 0,              -0.5f, 0, 0,
                    0.5f, -pivot, 0,         -0.5f, -pivot, 0,
                    0, -0.5f, 0,             -0.5f, -0.5f, 0,
                    0, -0.5f-pivot2, 0,      -0.5f, -0.5f-pivot2, 0,
                    0.5f, 0.5f*h, 0,         -0.5f, 0.5f*h, 0,
                    0.5f, width, 0,          -0.5f, width,0
            };
            labelVertices = GlUtil.toFloatBuffer(buffer);

            // GL calls need the thread holding the context, so the buffer is only flagged here and
            // uploaded in drawLabels.
            synchronized (this) {
                needsRebuild = true;
            }
        }

    }

    public void setTypeface(Typeface typeface) {

        textPaint.setTypeface(typeface);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
    }

    public void flushLabel(ArItem fragment, ArRenderer renderer) {

        if(fragment.textTexture != 0) {
            renderer.deleteTexture(fragment.textTexture);
            fragment.textTexture = 0;
        }
    }

    public void setBitmapPool(BitmapLoader pool) {
        bitmapPool = pool;
    }

    /**
     * Quad sizes come from the view width stored at this moment.
     */
    public void loadTextures(ImageListGL list) {
        textures[0] = list.getTexture("ra_final");
        textures[1] = list.getTexture("ra_base_textos");
        textures[3] = list.getTexture("ra_flecha_abj");
        textures[2] = list.getTexture("ra_flecha_arr");
        textures[4] = list.getTexture("ra_final_selec");
        textures[5] = list.getTexture("ra_base_textos_selec");

        updateQuadVertices(viewWidth);
    }

    /**
     * Steps each frame: the pending vertex upload, the camera angles, program 1 and attribute 0,
     * blending on, every item, then blending off.
     */
    public void drawLabels(List<ArItem> guide, ArRenderer renderer) {

        if(needsRebuild){
            synchronized (this) {
                uploadVertices();
                needsRebuild = false;
            }
        }

        double x;


        // Heading uses the negated renderer y angle and tilt the x angle; both are cached for
        // drawLabel and isHit.
        x = -renderer.getY();
        cosHeading = (float) Math.cos(x);
        sinHeading = (float) Math.sin(x);

        x = renderer.getX();
        cosTilt = (float) Math.cos(x);
        sinTilt = (float) Math.sin(x);

        renderer.useProgram(1);
        GLES20.glEnableVertexAttribArray(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);

        GLES20.glEnable(GLES20.GL_BLEND);

        for (ArItem it : guide) {
            drawLabel(it, renderer);
        }


        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Rebuilds the model transform the same way drawLabel does, projects two opposite corners of
     * the enlarged hit box and checks that (x, y) lies between them on each axis.
     */
    public boolean isHit(ArItem fragment, float x, float y, ArRenderer renderer) {

        float pivotY = fragment.anchorY - 0.5f;

        GlUtil.setIdentity(hitModelMatrix);
        GlUtil.translate(hitModelMatrix, fragment.position.x, fragment.altitude - offsetY, -fragment.position.y);
        GlUtil.rotateY(hitModelMatrix, cosHeading, sinHeading);
        GlUtil.rotateX(hitModelMatrix, cosTilt, sinTilt);
        GlUtil.translate(hitModelMatrix, 0, pivotY * fragment.size, 0);
        GlUtil.scale(hitModelMatrix, fragment.size, fragment.size, 1);


        //calculate model-view-projection transform
        GlUtil.multiply(renderer.getMatrix(0), hitModelMatrix, hitMvpMatrix);

        //opposite corners of the label bounds
        float[] point = new float[]{bounds.right, bounds.bottom, 0, 1};

        // Project them with the model-view-projection matrix
        PointF pdr = GlUtil.projectPoint(point, hitMvpMatrix);
        point[0] = bounds.left;
        point[1] = bounds.top;
        PointF pul = GlUtil.projectPoint(point, hitMvpMatrix);

        boolean found = false;

        //overlap test for non rotated case
        if (pul.x < pdr.x) {
            // The projected corners can come out in either order, so both orders are accepted; the
            // y test runs only when x matched.
            found = pul.x <= x && pdr.x >= x;
        } else {
            found = pul.x >= x && pdr.x <= x;
        }
        if (found) {
            if (pul.y < pdr.y) {
                found = pul.y <= y && pdr.y >= y;
            } else {
                found = pul.y >= y && pdr.y <= y;
            }
        }

        return found;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        updateTextSize(viewWidth);
    }

    /**
     * Needs a current GL context. buffersCreated is set first so that uploadVertices, which checks
     * it, can upload at once.
     */
    public void createBuffers() {
        buffersCreated = true;

        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);

        vertexBufferId = buffers[0];
        quadBufferId = buffers[1];

        uploadVertices();
    }

    /**
     * Half-widths are the logical width / (2 × viewWidth), so a 200-px texture in a 1000-px view
     * spans ±0.1. Only the CPU copy changes here, and updateQuad uploads it at draw time.
     */
    protected void updateQuadVertices(float viewWidth) {

        float xSize, zSize;
        if(textures[0] != null){
            markerWidth = textures[0].getLogicalHeight()/viewWidth;//height of marker
            xSize = textures[0].getLogicalWidth()/(viewWidth*2.0f);
        } else {
            markerWidth = 1;
            xSize = 0.5f;
        }
        if(textures[1] != null){
            zSize = textures[1].getLogicalWidth()/(viewWidth*2.0f);
        } else {
            zSize = 0.5f;
        }

        quadVertices[0] = quadVertices[6] = zSize;
        quadVertices[3] = quadVertices[9] = -zSize;
        quadVertices[12] = quadVertices[18] = xSize;
        quadVertices[15] = quadVertices[21] = -xSize;

        quadBuffer.put(quadVertices).position(0);
    }

    /**
     * Resetting buffersCreated makes a second call skip the buffer deletion.
     */
    public void release(){

        releaseBitmap();
        if (buffersCreated) {
            GLES20.glDeleteBuffers(2, new int[]{vertexBufferId, quadBufferId}, 0);
            buffersCreated = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {

        release();
        super.finalize();


    }
}
