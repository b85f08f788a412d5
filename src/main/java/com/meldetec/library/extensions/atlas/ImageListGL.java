package com.meldetec.library.extensions.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.meldetec.library.extensions.BitmapLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * GL side of an atlas written by AtlasCacheCreator. readFile reads the entries from the info file;
 * load uploads the pages (infoFile + "." + page) as textures on the GL thread, gives each entry
 * its page's texture id, and then tells the listener.
 */
public class ImageListGL {

	public interface OnLoadedListener {
		void onLoaded(ImageListGL images);
	}

	private File infoFile;
	private HashMap<String, AtlasEntry> entries;
	private ArrayList<ArrayList<AtlasEntry>> pages;
	private BitmapLoader loader;
	private OnLoadedListener listener;
	private GLSurfaceView surface;
	private int[] textureIds;

	public ImageListGL(File infoFile) {
		this.infoFile = infoFile;
		entries = new HashMap<String, AtlasEntry>();
		pages = new ArrayList<ArrayList<AtlasEntry>>();
		textureIds = null;
	}

	/**
	 * Reads every page's entries and sets their page and UVs. Returns false, keeping nothing, when
	 * the file is missing, unreadable or not marked complete by AtlasCacheCreator.finish.
	 */
	public boolean readFile() {
		entries.clear();
		pages.clear();
		if (!infoFile.exists())
			return false;

		DataInputStream data = null;
		try {
			data = new DataInputStream(new BufferedInputStream(new FileInputStream(infoFile)));
			if (data.readInt() != 1)
				return false;
			int pageCount = data.readInt();
			for (int page = 0; page < pageCount; page++) {
				int count = data.readInt();
				int width = data.readInt();
				int height = data.readInt();
				ArrayList<AtlasEntry> list = new ArrayList<AtlasEntry>(count);
				for (int i = 0; i < count; i++) {
					AtlasEntry entry = new AtlasEntry(data);
					entry.setLayer(page);
					entry.updateUv(width, height);
					list.add(entry);
					entries.put(entry.getName(), entry);
				}
				pages.add(list);
			}
			return true;
		} catch (IOException e) {
			Log.e("ImageListGL", "error reading atlas " + infoFile.getAbsolutePath());
			entries.clear();
			pages.clear();
			return false;
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	public AtlasEntry getTexture(String name) {
		return entries.get(name);
	}

	public void setCallback(BitmapLoader loader) {
		this.loader = loader;
	}

	public void setListener(OnLoadedListener listener) {
		this.listener = listener;
	}

	/**
	 * Queues the upload of every page on the surface's GL thread. Each call makes new textures,
	 * because it follows a new GL context (TileGridLayer loads once per activation).
	 */
	public void load(GLSurfaceView view) {
		surface = view;
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				uploadPages();
			}
		});
	}

	/**
	 * Runs on the GL thread. A page that cannot be decoded leaves its entries at texture 0, which
	 * the renderers skip.
	 */
	synchronized void uploadPages() {
		int[] ids = new int[pages.size()];
		if (ids.length > 0)
			GLES20.glGenTextures(ids.length, ids, 0);
		for (int page = 0; page < ids.length; page++) {
			File file = new File(infoFile.getAbsolutePath() + "." + page);
			Bitmap bitmap = loader != null ? loader.loadBitmapFile(file, null) : BitmapFactory.decodeFile(file.getAbsolutePath());
			int id = 0;
			if (bitmap != null) {
				id = ids[page];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				if (loader != null)
					loader.recycleBitmap(bitmap);
			} else {
				Log.e("ImageListGL", "error loading atlas page " + file.getAbsolutePath());
			}
			for (AtlasEntry entry : pages.get(page))
				entry.setIndex(id);
		}
		// Unbinds, so the renderers' own bound-texture caches are not misled.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		textureIds = ids;

		OnLoadedListener l = listener;
		if (l != null)
			l.onLoaded(this);
	}

	/**
	 * Drops the entries and deletes the textures on the GL thread of the last load.
	 */
	public synchronized void release() {
		final int[] ids = textureIds;
		textureIds = null;
		if (ids != null && ids.length > 0 && surface != null) {
			surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					GLES20.glDeleteTextures(ids.length, ids, 0);
				}
			});
		}
		for (AtlasEntry entry : entries.values())
			entry.setIndex(0);
		entries.clear();
		pages.clear();
		listener = null;
	}
}
