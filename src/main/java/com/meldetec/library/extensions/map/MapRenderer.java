/*
 * Draws a 2D map into a GLSurfaceView using four shader programs that share one fragment shader
 * and one unit quad. Each frame it throttles to a minimum interval, pulls the camera state from
 * the host, and draws every registered layer at the chosen level. Markers and sprite overlays
 * follow, then a state update is posted to the main thread. Layers, overlays and markers may be
 * added from other threads and are guarded by locking their own lists, while the public draw
 * helpers issue GL calls and so need the renderer's current GL context. Per-program state slots
 * record which matrix was last uploaded, so the matrix uniform is re-sent only when it changes.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.R;
import com.meldetec.library.extensions.atlas.AtlasEntry;
import com.meldetec.library.extensions.atlas.GlUtil;
import com.meldetec.library.extensions.geo.BoundingBox;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.library.extensions.geo.WebMercator;
import com.meldetec.library.extensions.map.layers.Layer;
import com.meldetec.library.extensions.map.overlay.MapOverlay;
import com.meldetec.library.extensions.map.overlay.OverlayLink;
import com.meldetec.library.extensions.map.cache.Tile;
import com.meldetec.library.extensions.map.overlay.poi.PoiObject;
import com.meldetec.library.extensions.map.polyline.Strip;
import com.meldetec.library.extensions.map.polyline.StripGroup;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;
import com.meldetec.library.extensions.map.sprite.SpriteSheet;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements GLSurfaceView.Renderer {
	/* SHADER CONFIGURATION */
    protected static final int _PROGRAM_2DSHADER = 0;
    protected static final int _PROGRAM_2DATLAS_SHADER = 1;
    protected static final int _PROGRAM_2DSHADER_ROT = 2;
    protected static final int _PROGRAM_2DATLAS_SHADER_ROT = 3;
    
	/**
	 * Unit quad centred on the origin; with indexBuffer both triangles are counter-clockwise here,
	 * so they survive the GL_BACK culling enabled in prepareFrame under the default front face.
	 */
	private static FloatBuffer positionBuffer = GlUtil.toFloatBuffer(new float[]{
		 0.5f,  0.5f, -0.5f, 
		-0.5f,  0.5f, -0.5f, 
		 0.5f, -0.5f, -0.5f, 
		-0.5f, -0.5f, -0.5f });

	private static ShortBuffer indexBuffer = GlUtil.toShortBuffer(new short[]{0, 1, 2, 1, 3, 2});
	/**
	 * Top vertices get v = 0 and bottom ones v = 1, so the first bitmap row uploaded by GLUtils
	 * lands at the top of the quad.
	 */
	private static FloatBuffer texCoordBuffer = GlUtil.toFloatBuffer(new float[]{
		1.0f, 0.0f, 0.0f, 0.0f, 
		1.0f, 1.0f, 0.0f, 1.0f });

	/**
	 * True only when both surface dimensions are positive; the world size and matrices are
	 * refreshed only then.
	 */
	private boolean viewReady;
	/**
	 * Last id passed to glBindTexture, used to skip redundant binds; it is reset to 0 at the start
	 * of every frame and when that texture is deleted.
	 */
	private int boundTexture;
	private int tileSize;
	private float density;
	private float[] projectionMatrix = new float[16];
	private float[] rotatedMatrix = new float[16];
	private float[] rotationMatrix = new float[16];
	private int currentProgram;
	private int mvpLocation;
	/**
	 * Index of the active program's matrix-state slot (1, 6, 13 or 19); a slot holds 0 when the
	 * plain matrix was last uploaded, 1 when the rotated one was, and 2 to force the next upload.
	 */
	private int dirtyFlagIndex;
	private int[] programs = new int[4];
	/**
	 * Mixes GL uniform locations with the four matrix-state slots written by createPrograms,
	 * updateViewport, updateCamera and updateMatrix.
	 */
	private int[] uniformLocations = new int[26];
	/**
	 * Buffer 0 holds the quad indices, buffer 1 the texture coordinates and buffer 2 the
	 * positions.
	 */
	private int[] buffers = new int[3];
	private int currentLevel;
	/**
	 * -1 means no level is pending; otherwise onDrawFrame draws this level once and then clears
	 * it.
	 */
	private int pendingLevel;
	private MapStateTracker camera;
	private MapState projection;
	private BitmapLoader bitmapLoader;
	private float worldWidth;
	private float worldHeight;
	private float viewWidth;
	private float viewHeight;
	private float halfWorldWidth;
	private float halfWorldHeight;
	private float halfViewWidth;
	private float halfViewHeight;
	private double resolution;
	private double zoomLevel;
	
	private Context context;
	
	private MapHost listener;
	private Handler mainHandler;
	protected GLSurfaceView surfaceView;

	/**
	 * Layers whose draw returned false in the last frame; guarded by this, and while non-empty
	 * notifyIdle does not report the listener.
	 */
	private ArrayList<Layer> pendingLayers;
	private final ArrayList<AnimatedMarker> overlays;
	private HashMap<String, SpriteSheet> textureCache;
	private final ArrayList<OverlayLink> markers;
	private boolean redrawRequested;
	/**
	 * Handed to GlUtil.setClearColor at the next frame while stateDirty is set.
	 */
	private int pendingState;
	private boolean stateDirty;
	/**
	 * Three lists indexed by Layer.getType(); they are drawn in index order, so later lists paint
	 * over earlier ones, and pickFeature walks them in reverse.
	 */
	private final ArrayList<Layer>[] layerLists = (ArrayList<Layer>[])new ArrayList[3];
	
	/**
	 * Minimum spacing between frames in milliseconds; onDrawFrame sleeps off any remainder.
	 */
	private long frameIntervalMillis;
	private long lastFrameTime;
	private long totalSleepMillis;
	private int maxTextureSize;
	
	/**
	 * Posted to the main looper after every frame so listener.updateState runs on the main thread.
	 */
	private Runnable listenerNotifier = new Runnable()
	{
		public void run()
		{
			if (listener != null)
				listener.updateState(camera);
		}
	};
	
	public float getDensity()
	{
		return density;
	}
	
	public BoundingBox getProjectionSettings()
	{
		return projection.getBounds();
	}
	
	public BitmapLoader getDrawContext()
	{
		return (bitmapLoader);
	}
	
	public void setDrawContext(BitmapLoader bitmapLoader)
	{
		this.bitmapLoader = bitmapLoader;
	}
	
	public GLSurfaceView getSurfaceView()
	{
		return (surfaceView);
	}
	
	public void setSurfaceView(GLSurfaceView surfaceView)
	{
		this.surfaceView = surfaceView;
	}
	
	public int getCurrentLevel()
	{
		return (currentLevel);
	}
	
	public int getMaxTextureSize()
	{
		return (maxTextureSize);
	}
	
	public float getRotation()
	{
		return (projection.getRotation());
	}
	
	public double getResolution()
	{
		return (resolution);
	}
	
	public double getBaseResolution()
	{
		return (projection.getScale());
	}

	public double getZoomLevel()
	{
		return (zoomLevel);
	}
	
	public double getMinZoom()
	{
		return (projection.getZoom());
	}
	
	/**
	 * Answers from the tracker's flag as set by the most recent camera.update.
	 */
	public boolean canZoomIn()
	{
		return camera.isViewChanged();
	}
	
	public boolean canZoomOut()
	{
		return camera.isZoomChanged();
	}
	
	public double zoomToResolution(double zoom)
	{
		return (projection.resolutionForZoom(zoom));
    }	
	
	public double resolutionToZoom(double resolution)
	{
		return projection.zoomForResolution(resolution);
    }

	/**
	 * Maps a map point to pixels using the half view size in pixels and the density.
	 */
	public PointF toScreen(Point m)
	{
		return (projection.mapToScreen(m, halfViewWidth, halfViewHeight, density));
	}
	
	public PointF toScreen(Point m, PointF p)
	{
		return (projection.mapToScreen(m, halfViewWidth, halfViewHeight, p, density));
	}

	public PointF toScreen2(Point m)
	{
		return (projection.mapToScreenOffset(m));
	}
	
	public PointF toScreen2(Point m, PointF p)
	{
		return (projection.mapToScreenOffset(m, p));
	}	

	/**
	 * Converts pixels to dp first because the world extent is in dp (worldWidth = viewWidth /
	 * density); fromScreen2 expects dp input.
	 */
	public Point fromScreen(PointF s)
	{
		return (projection.screenToMap(pixelsToDp(s), halfWorldWidth, halfWorldHeight));		
	}
	
	/**
	 * Returns a new point and leaves the input unchanged.
	 */
	private PointF pixelsToDp(PointF p)
	{
		return (new PointF(p.x / density, p.y / density));
	}

	public Point fromScreen2(PointF s)
	{
		return (projection.screenToMap(s, halfWorldWidth, halfWorldHeight));			
	}

	/**
	 * RectF.intersect shrinks clip to the overlap with the dp view rectangle centred on the origin
	 * and returns true, or returns false and leaves clip untouched.
	 */
	public boolean intersectsView(RectF clip)
	{
		return (clip.intersect(-halfWorldWidth, -halfWorldHeight, halfWorldWidth, halfWorldHeight));	// fast view volume culling
	}

	public void setListener(MapHost listener)
	{
		this.listener = listener;
	}
	
	public void notifyInteractive()
	{
		if (listener != null)
			listener.setInteractive(true);
	}
	
	protected Handler getHandler()
	{
		return (mainHandler);
	}
	
	/**
	 * The Handler is bound to the context's main looper, so listenerNotifier always runs there
	 * whatever thread renders.
	 */
	public MapRenderer(Context context)
	{		
		for (int i = 0; i < 3; i++)
			layerLists[i] = new ArrayList<Layer>();

		mainHandler = new Handler(context.getMainLooper());
		
		currentLevel = 0;
		pendingLevel = -1;
		this.context = context;
		tileSize = 256;
		
		density = context.getResources().getDisplayMetrics().density;
		currentProgram = -1;
		camera = new MapStateTracker(density);
		camera.update(new MapState(new Point(0.0, 0.0), 1.0f, 1.0f, 0.0, tileSize, 0.0f));
		projection = camera.getState();
		// Resolution is the projection scale per device pixel; for example a scale of 1.0 at
		// density 2 gives 0.5.
		resolution = projection.getScale() / density;
		zoomLevel = resolutionToZoom(resolution);
		listener = null;
		boundTexture = 0;
	    pendingLayers = new ArrayList<Layer>();
		overlays = new ArrayList<AnimatedMarker>();
		textureCache = new HashMap<String, SpriteSheet>();
		markers = new ArrayList<OverlayLink>();
		redrawRequested = false;
		pendingState = -1;
		stateDirty = true;

		bitmapLoader = null;
		
		frameIntervalMillis = 16;
		lastFrameTime = 0;
		totalSleepMillis = 0;
	}

	/**
	 * Example: 1080x1920 pixels at density 3 gives a world of 360x640 dp, half 180x320, so the
	 * ortho matrix maps x from -180..180 and y from -320..320 to clip space.
	 */
	private void updateViewport(int width, int height)
    {
    	viewWidth = (float)width;
    	viewHeight = (float)height;
    	halfViewWidth = viewWidth * 0.5f; 
    	halfViewHeight = viewHeight * 0.5f;
    	viewReady = width > 0 && height > 0;

        if (viewReady)
        {
        	worldWidth = viewWidth / density; 
            worldHeight = viewHeight / density;
            halfWorldWidth = worldWidth * 0.5f;
            halfWorldHeight = worldHeight * 0.5f;
        
        	GLES20.glViewport(0, 0, width, height);

        	// 2. Compute render area (with origin at the center of the view port)
            GlUtil.orthoChecked(-halfWorldWidth, halfWorldWidth, -halfWorldHeight, halfWorldHeight,
            		-1.0f, 1.0f, projectionMatrix);

            // The rotated matrix combines the new projection with the current rotation; it is
            // rebuilt only while the map is rotated.
            if (projection.isRotated())
            {
            	GlUtil.setRotationZ(rotationMatrix, (float)camera.getCosRotation(), (float)camera.getSinRotation());
            	GlUtil.multiply(projectionMatrix, rotationMatrix, rotatedMatrix);
            }
            
            // 3. Update uniforms
            if (currentProgram != -1)
            {
            	// Every program's slot goes to 2 so each re-uploads on its next selectProgram; the
            	// active program is then marked 0 and receives the plain matrix directly.
            	uniformLocations[1] = 2; uniformLocations[6] = 2; uniformLocations[13] = 2; uniformLocations[19] = 2;
            	uniformLocations[dirtyFlagIndex] = 0;
                GLES20.glUniformMatrix4fv(mvpLocation, 1, false, projectionMatrix, 0);	// update matrix
            }
        }
    }
	
	/**
	 * Takes the host's MapState, refreshes the tracker, resolution and zoom level, and rebuilds
	 * the rotated matrix only when the rotation changed while rotated.
	 */
	private void updateCamera(MapCoords coords)
	{
        // 1. Convert change position into new projection settings
        MapState state = coords.getState();
        
    	camera.update(state);
        projection = camera.getState();
        resolution = projection.getScale() / density;
        zoomLevel = resolutionToZoom(resolution);

    	// 3. Update matrices
        if (camera.isRotationChanged() && projection.isRotated())
        {
        	GlUtil.setRotationZ(rotationMatrix, (float)projection.getCosRotation(), (float)projection.getSinRotation());
        	GlUtil.multiply(projectionMatrix, rotationMatrix, rotatedMatrix);
    		// Only slots holding the rotated matrix (1) are marked stale; slots at 0 keep the
    		// plain matrix, which changes only in updateViewport.
    		if (uniformLocations[1] == 1) uniformLocations[1] = 2;
    		if (uniformLocations[6] == 1) uniformLocations[6] = 2;
    		if (uniformLocations[13] == 1) uniformLocations[13] = 2;
    		if (uniformLocations[19] == 1) uniformLocations[19] = 2;
        }
	}
	
	/**
	 * Restores the shared quad's buffers and attribute pointers so every six-index draw below uses
	 * them; blending starts off and each helper enables it as needed.
	 */
	private void prepareFrame()
	{
		if (stateDirty)
			applyPendingState();

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
	    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4 * 3, 0);
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
	    GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 2, 0);
	    GLES20.glDisable(GLES20.GL_BLEND);
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

	    GLES20.glEnable(GLES20.GL_CULL_FACE);
	    GLES20.glCullFace(GLES20.GL_BACK);
	    // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colours.
	    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Sets the redraw flag under this lock, then calls notifyIdle(false), which reports
	 * setInteractive(false) once no layer is pending.
	 */
	private void scheduleRedraw()
	{
		synchronized (this)
		{
			redrawRequested = true;
			notifyIdle(false);
		}
		
		if (listener != null)
			mainHandler.post(listenerNotifier);
	}
	
	/**
	 * Gives each overlay the current camera before markers and overlays are drawn in the same
	 * frame.
	 */
	private void updateOverlays()
	{
		synchronized (overlays)
		{
			if (overlays.size() > 0)
			{
				for (AnimatedMarker overlay: overlays)
					overlay.notifyListener(camera);
			}
		}
	}
	
	private void drawOverlays()
	{
		synchronized (overlays)
		{
			if (overlays.size() > 0)
			{
			    // Overlays use the rotating atlas program with the unrotated projection, and are
			    // drawn after markers so they end up on top.
			    selectProgram(_PROGRAM_2DATLAS_SHADER_ROT, true);
			    GLES20.glEnable(GLES20.GL_BLEND);
				for (AnimatedMarker overlay: overlays)
				{
					// A sprite list is loaded through the bitmap loader on its first draw and
					// again after the surface is recreated.
					if (overlay.obtainList().isLoaded() == false)
						overlay.obtainList().load(bitmapLoader, 2048, this);
					overlay.paint(this);
				}
			    GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}
	
	/**
	 * Draws markers with the rotating 2D program; a marker without a texture is rendered first,
	 * which also happens after onSurfaceCreated clears the marker textures.
	 */
	private void drawMarkers()
	{
		synchronized (markers)
		{
			if (markers.size() > 0)
			{
			    selectProgram(_PROGRAM_2DSHADER_ROT, false);
			    GLES20.glEnable(GLES20.GL_BLEND);
				for (OverlayLink p: markers)
				{
					if (p.hasTexture() == false)
						p.render(bitmapLoader, this);
					p.draw(this);
				}
			    GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}
	
	private void applyPendingState()
	{
		GlUtil.setClearColor(pendingState);
		stateDirty = false;
	}
	
	public void setPendingState(int state)
	{
		pendingState = state;
		stateDirty = true;
	}
	
	/**
	 * Reports to the listener only when a redraw was requested, no layer is pending and a listener
	 * exists.
	 */
	private void notifyIdle(boolean kick)
	{
		if (redrawRequested && pendingLayers.size() == 0 && listener != null)
			listener.setInteractive(kick);
	}
	
	/**
	 * A null entry yields false so its labels are skipped; the UV uniforms go to the rotating
	 * atlas program's slots, so that program must be active.
	 */
	private boolean bindAtlasEntry(AtlasEntry entry)
	{
		if (entry == null)
			return (false);
		
		entry.applyUvUniforms(uniformLocations[22], uniformLocations[23]);
		return (bindTexture(entry.getIndex()));
	}

	/**
	 * Returns false for id 0, which callers treat as "no texture" and skip drawing.
	 */
	private boolean bindTexture(int id)
	{
		if (boundTexture != id)
		{
			boundTexture = id;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);	// binding saves state
		}
		
		return (id != 0);
	}

	/**
	 * Each program's sampler is set to unit 0, matching glActiveTexture(GL_TEXTURE0) in
	 * prepareFrame, and mvpLocation and dirtyFlagIndex are switched so updateMatrix targets this
	 * program.
	 */
	private void useProgram(int program)
	{
		if (currentProgram == program)
			return;

		currentProgram = program;
	    GLES20.glUseProgram(programs[currentProgram]);

	    switch (currentProgram)
	    {  
		    case _PROGRAM_2DSHADER_ROT:
		    	GLES20.glUniform1i(uniformLocations[14], 0);	
		    	mvpLocation = uniformLocations[12];
		    	dirtyFlagIndex = 13;
		    	break;

		    case _PROGRAM_2DATLAS_SHADER:
		    	GLES20.glUniform1i(uniformLocations[11], 0);
		    	mvpLocation = uniformLocations[5];
		        dirtyFlagIndex = 6;
	    	break;

		    case _PROGRAM_2DATLAS_SHADER_ROT:
		    	GLES20.glUniform1i(uniformLocations[24], 0);	
		    	mvpLocation = uniformLocations[18];
		    	dirtyFlagIndex = 19;
		    	break;

		    case _PROGRAM_2DSHADER:
		    	GLES20.glUniform1i(uniformLocations[2], 0);	
		    	mvpLocation = uniformLocations[0];
		        dirtyFlagIndex = 1;
	    		break;

		    default:
		    	return;
	    }
	}
	
	/**
	 * The rotated matrix is used only when the caller asks for it and the projection is actually
	 * rotated.
	 */
	public void selectProgram(int program, boolean rotateProjection)
	{
	    if (currentProgram != program)
	    	useProgram(program);

	    updateMatrix(rotateProjection && projection.isRotated()? 1 : 0);
	}

	/**
	 * Example: after a resize a slot holds 2; a call with flag 0 uploads projectionMatrix and
	 * stores 0, so further calls with 0 issue no GL call.
	 */
	private void updateMatrix(int flag)
	{
		if (uniformLocations[dirtyFlagIndex] != flag)
		{
			uniformLocations[dirtyFlagIndex] = flag;
			
    		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, 
    				flag == 0 ? projectionMatrix : rotatedMatrix, 0);
		}
	}
	
	/**
	 * Freezes the current level for the next frame unless a level is already pending.
	 */
	public void requestLevelUpdate()
	{
		if (pendingLevel == -1)
			pendingLevel = currentLevel;
	}
	
	public void setCurrentLevel(int level)
	{
		currentLevel = level;
	}
	
	/**
	 * Draws each tile as a quad scaled and offset relative to the view centre; tiles whose load
	 * token is 0 are skipped.
	 */
	public void drawTileLayer(ArrayList<Tile> tiles)
	{
    	float factor;
		Point tileCenter;
	    
		selectProgram(_PROGRAM_2DSHADER, true);
	
		for (Tile tile : tiles)
    	{
			if (bindTexture(tile.getLoadToken()))					// (binding saves state)
            {
				int zoom = tile.getSource().zoom; 
   	    		// Zoom -1 keeps the previous size uniform; otherwise, for zoom 3, 1 << 3 = 8 and
   	    		// the factor is the constant divided by scale x 8.
   	    		if (-1 != zoom)
   	    		{
   	   	        	factor = (float)(4.007501668557849E07 / (projection.getScale() * (1 << zoom)));
   	   	        	GLES20.glUniform2f(uniformLocations[4], factor, factor);	// apply stretch
   	    		}

   	    		// Adding 0.5 to the tile column and row takes the tile's centre rather than its
   	    		// corner.
   	    		tileCenter = Point.fromTilePixel(tile.getSource().x +.5, tile.getSource().y + .5, tile.getSource().zoom);
    	    
    	    	GLES20.glUniform2f(uniformLocations[3],
    	    			(float)((tileCenter.x - projection.getCenter().x) / projection.getScale()),
    	    			(float)((tileCenter.y - projection.getCenter().y) / projection.getScale()));	// apply offset
    	    	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);	// apply mapping
            }
    	}
	}
	
    /**
     * One atlas texture serves all strips; each visible strip sets its atlas window, on-screen
     * size and offset, then draws the quad.
     */
    public void drawTiles(StripGroup strips, float unit)
    {
    	PointF offset = new PointF(); 
    	selectProgram(_PROGRAM_2DATLAS_SHADER, true);
    	
    	bindTexture(strips.getState());										// (binding saves state)

		// Atlas rectangles are in texels and become 0..1 coordinates; with capacity 1024, a left
		// edge of 256 gives 0.25.
		float inverseSize = 1.0f / (float)strips.getCapacity();
		Rect rect;
		
		for (Strip strip : strips.getStrips())
		{
			if (strip.isVisible())
			{
    			projection.mapToScreenOffsetUnrotated(strip.getOrigin(), offset);		// apply offset

    			rect = strip.getRect();
    			GLES20.glUniform2f(uniformLocations[9], (float)rect.left * inverseSize,
		    			(float)rect.top * inverseSize);
	    		GLES20.glUniform2f(uniformLocations[10], (float)rect.width() * inverseSize, 
	    				(float)rect.height() * inverseSize);

	    		// Screen size is the strip's texel size times unit.
	    		GLES20.glUniform2f(uniformLocations[8], rect.width() * unit, rect.height() * unit);
	    		GLES20.glUniform2f(uniformLocations[7], offset.x, offset.y);
	    	   	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);	// apply mapping
			}
		}
    }
    
    /**
     * The frame size uniform is sent only when the texture changes, while the UV window is sent on
     * every call; the slots belong to the rotating atlas program, and drawOverlay relies on this
     * binding.
     */
    public void drawTextureSource(SpriteSheet textureSource)
    {
    	if (boundTexture != textureSource.getTextureId())
    	{
   	    	bindTexture(textureSource.getTextureId());
			GLES20.glUniform2f(uniformLocations[21], textureSource.getFrameWidthDp(), textureSource.getFrameHeightDp());
  	    }

    	textureSource.applyUniforms(uniformLocations[22], uniformLocations[23]);
    }
    
    public void setBlending(boolean enable)
    {
    	if (enable)
    		GLES20.glEnable(GLES20.GL_BLEND);
    	else
    		GLES20.glDisable(GLES20.GL_BLEND);
    }
    	
    /**
     * Uses the rotating 2D program's slots, so drawMarkers must have selected it.
     */
    public void drawMarker(OverlayLink link)
    {
    	// Example: a link angle of halfPi with no map rotation gives angle 0 and uploads the
    	// rotation (1, 0).
    	double angle = WebMercator.halfPi - link.getAngle() + projection.getRotation();

   		if (bindTexture(link.getTextureId()))
    	{
        	GLES20.glUniform2f(uniformLocations[16], link.getScreenLength(), link.getBitmapScale());	// apply symbol size
   	   		GLES20.glUniform2f(uniformLocations[15], link.getCenterX(), link.getCenterY());       		// apply mesh position
   	   		GLES20.glUniform2f(uniformLocations[17], (float)Math.cos(angle), (float)Math.sin(angle));	// apply mesh rotation

   	   		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);	// apply mapping
    	}
    }
    
    public void drawOverlay(AnimatedMarker overlay)
    {
    	// Draws only if drawTextureSource or another call left a texture bound in this frame.
    	if (boundTexture != 0)
    	{
    		GLES20.glUniform2f(uniformLocations[20], overlay.getOffsetX(), overlay.getOffsetY());		// apply offset
    		GLES20.glUniform2f(uniformLocations[25], overlay.getCos(), overlay.getSin());
    		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);	// apply mapping
    	}
    }

    /**
     * Consecutive labels sharing an icon reuse one bind, so ordering labels by icon saves binds; a
     * label with a null icon is skipped, including the first one, because source starts null and
     * isValid false.
     */
    public void drawLabels(ArrayList<PoiObject> labels, float factor)
    {
    	AtlasEntry source = null;
    	boolean isValid = false;

    	selectProgram(_PROGRAM_2DATLAS_SHADER_ROT, false);
   	    GLES20.glEnable(GLES20.GL_BLEND);

    	for (PoiObject label : labels)
        {
    		if (source != label.getIcon())
    		{
        		source = label.getIcon();
            	isValid = bindAtlasEntry(source);
    		}

            if (isValid)
            {
            	GLES20.glUniform2f(uniformLocations[21], label.getWidth() * factor, label.getHeight() * factor);
            	GLES20.glUniform2f(uniformLocations[20], label.getCenterX(), label.getCenterY());
            	GLES20.glUniform2f(uniformLocations[25], label.getCos(), label.getSin());
            	GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }

   	    GLES20.glDisable(GLES20.GL_BLEND);
    }

	/* ADD/REMOVE ASSETS (NEEDS SYNCHRONIZATION). */
	public void addLayer(Layer layer)
	{
		// The target list is picked before locking; a layer already present is ignored and gets
		// setMapView before it is added.
		ArrayList<Layer> layerList = layerLists[layer.getType()];
				
		synchronized (layerLists)
		{
			if (layerList.contains(layer) == false)
			{
				layer.setMapView(this);
				layerList.add(layer);
			}
		}
	}
	
	public void addLayer(Layer layer, int position)
	{
		ArrayList<Layer> layerList = layerLists[layer.getType()];

		synchronized (layerLists)
		{
			// Positions outside 0..size are ignored without adding the layer.
			if (position >= 0 && position <= layerList.size())
			{
				if (layerList.contains(layer) == false)
				{
					layer.setMapView(this);
					layerList.add(position, layer);
				}
			}
		}
	}

	/**
	 * Also drops the layer from the pending set and calls notifyIdle(true), which can report the
	 * listener as interactive once nothing else is pending.
	 */
	public void removeLayer(Layer layer)
	{
		synchronized (layerLists)
		{
			layerLists[layer.getType()].remove(layer);
		}
		synchronized (this)
		{
			pendingLayers.remove(layer);
			notifyIdle(true);
		}
	}
	
	public void addOverlay(AnimatedMarker overlay, String name)
	{
		synchronized (overlays)
		{
			if (overlays.contains(overlay) == false)
			{
				// Names are matched in lower case; an unknown name attaches the null that
				// HashMap.get returns, and an overlay already present keeps its sheet.
				overlay.setSheet(textureCache.get(name.toLowerCase()));
				overlays.add(overlay);
			}
		}
	}
	
	/**
	 * Adds a sprite overlay that keeps the sheet it was given with setSheet.
	 */
	public void addOverlay(AnimatedMarker overlay)
	{
		synchronized (overlays)
		{
			if (overlays.contains(overlay) == false)
				overlays.add(overlay);
		}
	}
	
	public void removeOverlay(AnimatedMarker overlay)
	{
		synchronized (overlays)
		{
			// The sheet is cleared only when the overlay was actually in the list.
			if (overlays.remove(overlay))
			{
				overlay.setSheet(null);
			}
		}
	}
	
	public void addMarker(OverlayLink link)
	{
		synchronized (markers)
		{
			if (markers.contains(link) == false)
				markers.add(link);
		}
	}
	
	public void removeMarker(OverlayLink point)
	{
		synchronized (markers)
		{
			markers.remove(point);
		}
	}
	
	/* MATHEMATICAL FUNCTIONS */
	public boolean clipLine(PointF src, PointF dst, float epsilon)
	{
		float minX = -halfWorldWidth - epsilon;
		float maxX = halfWorldWidth + epsilon;
		float minY = -halfWorldHeight - epsilon;
		float maxY = halfWorldHeight + epsilon;
		
		float x = 0.0f, y = 0.0f;
	    int outcode0 = computeOutcode(dst, minX, minY, maxX, maxY);
	    int outcode1 = computeOutcode(src, minX, minY, maxX, maxY);
	    int outcodeOut;
	    
		while ((outcode0 | outcode1) != 0)
		{
			// Both endpoints share an outside side, so the segment cannot cross the view.
			if ((outcode0 & outcode1) != 0)
				return false;

      		// The src endpoint is moved first while it lies outside. Example with half view
      		// 180x320 and epsilon 0: src (-200, 0) and dst (0, 0) give src outcode 0x1, so src
      		// becomes (-180, 0) and the loop ends with true.
      		outcodeOut = outcode1 != 0 ? outcode1 : outcode0;

    		if ((outcodeOut & 0x8) != 0) 
    		{
    			x = src.x + (dst.x - src.x) * (minY - src.y) / (dst.y - src.y);
    			y = minY;
    		}
    		else if ((outcodeOut & 0x4) != 0) 
    		{
    			x = src.x + (dst.x - src.x) * (maxY - src.y) / (dst.y - src.y);
    			y = maxY;
    		} 
    		else if ((outcodeOut & 0x2) != 0) 
    		{
    			y = src.y + (dst.y - src.y) * (maxX - src.x) / (dst.x - src.x);
    			x = maxX;
    		} 
    		else if ((outcodeOut & 0x1) != 0) 
    		{
    			y = src.y + (dst.y - src.y) * (minX - src.x) / (dst.x - src.x);
    			x = minX;
    		}

    		if (outcodeOut == outcode1)
    		{
    			src.x = x;
    			src.y = y;
    		    outcode1 = computeOutcode(src, minX, minY, maxX, maxY);
    		}
    		else
    		{
    			dst.x = x;
    			dst.y = y;
    		    outcode0 = computeOutcode(dst, minX, minY, maxX, maxY);
    		}
		}
		
		return true;
	}

    /**
     * Bit 0x8 means below minY, 0x4 above maxY, 0x1 left of minX and 0x2 right of maxX; a y bit
     * and an x bit can combine, such as 0x9 for below-left.
     */
    private int computeOutcode(PointF point, float minX, float minY, float maxX, float maxY)
    {
    	int result = 0;

        if (point.y < minY)
            result = 0x8;
        else if (point.y > maxY)
        	result = 0x4;
        
        if (point.x < minX)
            result |= 0x1;
        else if (point.x > maxX)
        	result |= 0x2;
        
        return result;
    }
    
    
	/* ASSETS MANAGEMENT */
	private static class TextureAsset extends SpriteSheet
	{
		protected TextureAsset(Context context, int[] sources)
		{
			super(context, sources);
		}
	}
	
	/**
	 * The first registration of a name wins; later calls with the same name in any case are
	 * ignored.
	 */
	public void registerTexture(String name, Context context, int[] sources)
	{
		name = name.toLowerCase();
		if (textureCache.get(name) == null)
			textureCache.put(name.toLowerCase(), new TextureAsset(context, sources));
	}
	
	public void deleteTexture(int id)
	{
		if (id != 0)
		{
			// Resets the bind cache so an id that GL hands out again is actually rebound.
			if (boundTexture == id)
				boundTexture = 0;
			GLES20.glDeleteTextures(1, new int[]{id}, 0);
		}
	}
	
	public void deleteTextures(ArrayList<Integer> ids)
	{
		// An empty list issues no GL call.
		if (ids.size() > 0)
		{
			int[] textures = new int[ids.size()];
			for (int i = 0; i < ids.size(); i++)
				textures[i] = ids.get(i);

			GLES20.glDeleteTextures(textures.length, textures, 0);
		}
	}
	
	/* Provides basic implementation of texture loading for a given GL context. */
	public int loadTexture(Bitmap image)
	{
		if (image == null)
			return (0);
		
		int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);

        // Binding goes through bindTexture so boundTexture stays in step with GL.
        bindTexture(textureId[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);				// scale smaller than native size
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);				// scale larger than native size
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);				// U - Texture edges should not repeat
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);				// V - Texture edges should not repeat

        return (textureId[0]);
	}
	
	/* Provides basic implementation of texture updating for a given GL context. */
	public int loadTexture(Bitmap image, int textureId)
	{
		if (textureId == 0)
			return (loadTexture(image));

		// A null bitmap returns 0 and leaves the existing texture untouched.
		if (image == null)
			return (0);
		
        bindTexture(textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        return (textureId);
	}
	
	/**
	 * Builds four programs from four vertex shaders and one shared fragment shader; if any shader
	 * fails to compile it returns with all program ids still 0.
	 */
	private void createPrograms()
	{
	    currentProgram = -1;
		for (int i = 0; i < 4; i++)
			programs[i] = 0;
		
		int vertexShader, fragmentShader;
		vertexShader = GlUtil.createShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.shader2D));
		if (vertexShader == 0)
			return;

		int atlasVertexShader = GlUtil.createShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.atlasShader2D));
		if (atlasVertexShader == 0)
			return;

		int rot2DVertexShader = GlUtil.createShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.shader2D_Rot));
		if (rot2DVertexShader == 0)
			return;

		int atlasRot2DVertexShader = GlUtil.createShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.atlasShader2D_Rot));
		if (atlasRot2DVertexShader == 0)
			return;
		
		fragmentShader = GlUtil.createShader(GLES20.GL_FRAGMENT_SHADER, context.getString(R.string.shaderFragment));
		if (fragmentShader == 0)
			return;

		// Create 2D program
    	programs[_PROGRAM_2DSHADER] = GLES20.glCreateProgram();
    	// Attribute locations 0 and 1 are bound before linking so they match the pointers set in
    	// createBuffers and prepareFrame.
    	GLES20.glAttachShader(programs[_PROGRAM_2DSHADER], vertexShader);
    	GLES20.glAttachShader(programs[_PROGRAM_2DSHADER], fragmentShader);
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DSHADER], 0, "a_position");
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DSHADER], 1, "a_texCoord");

		GlUtil.linkProgram(programs[_PROGRAM_2DSHADER]);

		// Starting the slot at 2 makes the first selectProgram upload a matrix.
		uniformLocations[1] = 2;
        uniformLocations[0] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER], "u_mvpMatrix");
        uniformLocations[2] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER], "s_texture");
        uniformLocations[3] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER], "u_offset2D");
        uniformLocations[4] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER], "u_size2D");

    	// Deleting a shader after linking only marks it; GL keeps it while a program holds it, so
    	// the shared fragment shader can still be attached below and is deleted last.
    	GLES20.glDeleteShader(vertexShader);
    	
		// Create Atlas program
    	programs[_PROGRAM_2DATLAS_SHADER] = GLES20.glCreateProgram();
    	GLES20.glAttachShader(programs[_PROGRAM_2DATLAS_SHADER], atlasVertexShader);
    	GLES20.glAttachShader(programs[_PROGRAM_2DATLAS_SHADER], fragmentShader);
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DATLAS_SHADER], 0, "a_position");
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DATLAS_SHADER], 1, "a_texCoord");

		GlUtil.linkProgram(programs[_PROGRAM_2DATLAS_SHADER]);
		
		uniformLocations[6] = 2;
        uniformLocations[5] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "u_mvpMatrix");
        uniformLocations[9] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "u_offsetAtlas");
        uniformLocations[10] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "u_sizeAtlas");
        uniformLocations[11] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "s_texture");
        uniformLocations[7] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "u_offset2D");
        uniformLocations[8] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER], "u_size2D");

    	GLES20.glDeleteShader(atlasVertexShader);

		// Create 2D (with rotation) program
    	programs[_PROGRAM_2DSHADER_ROT] = GLES20.glCreateProgram();
    	GLES20.glAttachShader(programs[_PROGRAM_2DSHADER_ROT], rot2DVertexShader);
    	GLES20.glAttachShader(programs[_PROGRAM_2DSHADER_ROT], fragmentShader);
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DSHADER_ROT], 0, "a_position");
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DSHADER_ROT], 1, "a_texCoord");
    	
		GlUtil.linkProgram(programs[_PROGRAM_2DSHADER_ROT]);

		uniformLocations[13] = 2;
        uniformLocations[12] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER_ROT], "u_mvpMatrix");
        uniformLocations[14] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER_ROT], "s_texture");
        uniformLocations[15] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER_ROT], "u_offset2D");
        uniformLocations[16] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER_ROT], "u_size2D");
        uniformLocations[17] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DSHADER_ROT], "u_rotation2D");

    	GLES20.glDeleteShader(rot2DVertexShader);

		// Create Atlas (with rotation) program
    	programs[_PROGRAM_2DATLAS_SHADER_ROT] = GLES20.glCreateProgram();
    	GLES20.glAttachShader(programs[_PROGRAM_2DATLAS_SHADER_ROT], atlasRot2DVertexShader);
    	GLES20.glAttachShader(programs[_PROGRAM_2DATLAS_SHADER_ROT], fragmentShader);
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], 0, "a_position");
    	GLES20.glBindAttribLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], 1, "a_texCoord");

		GlUtil.linkProgram(programs[_PROGRAM_2DATLAS_SHADER_ROT]);
		
		uniformLocations[19] = 2;
        uniformLocations[18] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_mvpMatrix");
        uniformLocations[22] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_offsetAtlas");
        uniformLocations[23] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_sizeAtlas");
        uniformLocations[24] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "s_texture");
        uniformLocations[20] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_offset2D");
        uniformLocations[21] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_size2D");
        uniformLocations[25] = GLES20.glGetUniformLocation(programs[_PROGRAM_2DATLAS_SHADER_ROT], "u_rotation2D");

    	GLES20.glDeleteShader(atlasRot2DVertexShader);
        GLES20.glDeleteShader(fragmentShader);

		// currentProgram was reset to -1 above, so this really switches to the plain 2D program
		// and records its uniform slots.
		useProgram(_PROGRAM_2DSHADER);
	}
	
	private void createBuffers()
	{
		// Index data goes into buffer 0, texture coordinates into 1 and positions into 2, and
		// attributes 0 and 1 are enabled here.
		GLES20.glGenBuffers(3, buffers, 0);
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
		// Two bytes per index

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);
		// Floats are 4 bytes each
		
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, positionBuffer.capacity() * 4, positionBuffer, GLES20.GL_STATIC_DRAW);
		// Floats are 4 bytes each

		GLES20.glEnableVertexAttribArray(0);
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
	    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 4 * 3, 0);

    	GLES20.glEnableVertexAttribArray(1);
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
	    GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4 * 2, 0);
	}
	
	/**
	 * A new GL context invalidates every earlier GL id, so sprite sheets are released, marker
	 * textures cleared and layers deactivated before the programs and buffers are rebuilt.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		synchronized (overlays)
		{
			for (SpriteSheet asset : textureCache.values())
				asset.release();
		}

		synchronized (markers)
		{
			for (OverlayLink marker : markers)
				marker.clearTexture();
		}

		synchronized (layerLists)
		{
			for (ArrayList<Layer> list : layerLists)
				for (Layer layer: list)
					layer.onActiveChanged(false);
		}
		
		applyPendingState();
		createPrograms();
		createBuffers();

		// Read here, where the GL context is current.
		int[] mapSize = new int[1];
		// The maximum texture size is read here, where the new context is current.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mapSize, 0);
		maxTextureSize = mapSize[0];
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The listener receives the size in dp before the viewport and matrices are updated.
		if (listener != null)
			listener.onSizeChanged(width / density, height/ density);

		updateViewport(width, height);
	}

	@Override
    public void onDrawFrame(GL10 gl)
    {
    	// Without a listener there is no camera source, so nothing is drawn, not even a clear.
    	if (listener == null)
    		return;
    	
		long timeUtility = AnimationUtils.currentAnimationTimeMillis();
		// Example: with the last frame at 1000 ms, now at 1010 and an interval of 16, it sleeps 6
		// ms; an interrupt skips the frame.
		if (timeUtility - lastFrameTime < frameIntervalMillis)
			try
			{
				totalSleepMillis = totalSleepMillis + frameIntervalMillis - timeUtility + lastFrameTime;
				Thread.sleep(frameIntervalMillis - timeUtility + lastFrameTime);
				timeUtility = AnimationUtils.currentAnimationTimeMillis();
			}
			catch (InterruptedException e)
			{
				return;
			}

		lastFrameTime = timeUtility;
        // A new frame may run after other GL work, so the bind cache starts empty.
        boundTexture = 0;
        redrawRequested = false;
    	synchronized (this) { pendingLayers.clear(); }
		
        // Use the requested level if one is pending
    	int level = pendingLevel == -1 ? currentLevel : pendingLevel;
    	
        pendingLevel = -1;
        
        // Compute current view extent
        updateCamera(listener.getCoords());
        prepareFrame();

        // A layer whose draw returns false is recorded as pending, which keeps notifyIdle from
        // reporting while it stays pending.
        synchronized (layerLists)
        {
    	    for (ArrayList<Layer> layerList : layerLists)
    	    	for (Layer layer : layerList)
    	    		if (layer.draw(level) == false)
        				synchronized (this) { pendingLayers.add(layer); }
        }

        updateOverlays();
        drawMarkers();
        drawOverlays();
        // Runs last so the redraw flag and the posted update reflect the frame just drawn.
        scheduleRedraw();
    }
	
	/**
	 * The point is taken as dp, as in fromScreen2, with no pixel conversion.
	 */
	public MapOverlay pickFeature(PointF point)
	{
		return pickFeature(projection.screenToMap(point, halfWorldWidth, halfWorldHeight));
	}
	
	/**
	 * Searches the lists from last to first and each list back to front, the reverse of draw
	 * order, so the topmost hit is tried first; a listener returning false passes on that hit and
	 * the search continues, while with no listener the first hit wins.
	 */
	public MapOverlay pickFeature(Point location)
	{
		synchronized (layerLists)
		{
			for (int i = layerLists.length - 1; i >= 0; i--)
			{
				ListIterator<Layer> iterator = layerLists[i].listIterator(layerLists[i].size());
				while (iterator.hasPrevious())
				{
					MapOverlay hitTest = iterator.previous().hitTest(location, this);
					if (hitTest != null)
						if (listener == null || listener.onItemClick(hitTest))
							return (hitTest);
				}
			}
			
			return (null);
		}
	}
}
