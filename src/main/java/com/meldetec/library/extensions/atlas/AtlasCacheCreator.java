/*
 * Packs bitmaps into large atlas bitmaps, leaving a one-pixel gap around each, and saves each full
 * atlas as a PNG beside a binary info file. addImage and addScaledImage create the canvas on first
 * use, reserve a slot through addEntry, then draw. When a slot no longer fits within the maximum
 * size, flushToDisk saves the used power-of-two region and its entries, and reset clears the same
 * bitmap for the next atlas. The info file holds a completion flag, the atlas count, then each
 * atlas's entry count, width, height and entries; finish writes the last atlas and sets the flag.
 */
package com.meldetec.library.extensions.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.meldetec.library.extensions.BitmapLoader;
import com.meldetec.library.extensions.geo.WebMercator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AtlasCacheCreator {

	/**
	 * Set only to false here, so addEntry always packs through reserveColumn and the bitmap is
	 * maxWidth by maxHeight.
	 */
	private boolean rotated;
	private File infoFile;

	private Canvas canvas;
	private Bitmap atlasBitmap;
	private Paint paint;
	private int padding; // fixed to 1
	private int cursorX, cursorY; // top-left coordinates of next drawing rect
	private int maxHeight, maxWidth;
	private int atlasWidth, atlasHeight; // power-of-two used size of the atlas (start with 2, 2)
	/**
	 * Extent of the tallest slot in the current row (in column mode), used to step the cursor to
	 * the next row.
	 */
	private int rowHeight;
	/**
	 * Suffix of the next texture file and layer given to entries placed now; it advances only when
	 * flushToDisk gets past writing the PNG.
	 */
	private int fileIndex;

	private ArrayList<AtlasEntry> entries;

	private BitmapLoader provider;

	public AtlasCacheCreator(File infoFile, int maxWidth, int maxHeight) {
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		entries = new ArrayList<AtlasEntry>();

		this.infoFile = infoFile;
		// Removes files from an earlier run, so flushToDisk rebuilds the info file from offset 0.
		deleteStaleFiles();

		fileIndex = 0;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		rotated = false;
		padding = 1;
		atlasBitmap = null;
		canvas = null;
	}

	private Bitmap createBitmap(int w, int h) {
		if (provider != null)
			return provider.createBitmap(w,h);
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Reserving comes first because reserveColumn may flush and reset, moving the cursor to 0,0;
	 * placeEntry then reads the final cursor, and the step past the slot includes padding on both
	 * sides, e.g. w=30 moves cursorX by 32.
	 */
	private void addEntry(AtlasEntry entry, int w, int h) {
		if (rotated) {
			reserveRow(w, h);
			placeEntry(entry, w, h);
			cursorY += h + padding * 2;
		} else {
			reserveColumn(w, h);
			placeEntry(entry, w, h);
			cursorX += w + padding * 2;
		}
	}

	private void placeEntry(AtlasEntry entry, int w, int h) {
		entry.setBounds(cursorX + padding, cursorY + padding, w, h);
		entry.setLayer(fileIndex);
		entries.add(entry);
	}

	/**
	 * Mirror of reserveColumn with axes swapped: slots stack downward and wrap into a new column,
	 * with limits swapped to match the swapped bitmap from ensureCanvas.
	 */
	private void reserveRow(int w, int h) {
		int pty = cursorY + h + padding * 2;
		if (atlasHeight < maxWidth && pty > atlasHeight) {
			atlasHeight = 1 << (int) Math.ceil(WebMercator.invLn2 * Math.log(pty));
			atlasHeight = atlasHeight > maxWidth ? maxWidth : atlasHeight;
		}

		if (pty > atlasHeight) {
			cursorY = 0;
			cursorX = cursorX + rowHeight + padding * 2;
			rowHeight = 0;
		}

		if (rowHeight < w) {
			rowHeight = w;
			int ptx = cursorX + rowHeight + padding * 2;
			if (ptx > atlasWidth) {
				if (ptx > maxHeight) {
					flushToDisk();
					reset();
					reserveRow(w, h);
				} else {
					atlasWidth = 1 << (int) Math.ceil(WebMercator.invLn2 * Math.log(ptx));
					atlasWidth = atlasWidth > maxHeight ? maxHeight : atlasWidth;
				}
			}
		}

	}

	/**
	 * Grows the used width to the smallest power of two covering the slot, e.g. ptx=40 gives log2
	 * about 5.32, ceil 6, width 64. Once the width is capped and the slot still overflows, the
	 * cursor wraps to a new row; if that row passes maxHeight, the atlas is flushed and reset and
	 * the slot is reserved again in the empty atlas.
	 */
	private void reserveColumn(int w, int h) {
		int ptx = cursorX + w + padding * 2;
		if (atlasWidth < maxWidth && ptx > atlasWidth) {
			atlasWidth = 1 << (int) Math.ceil(WebMercator.invLn2 * Math.log(ptx));
			atlasWidth = atlasWidth > maxWidth ? maxWidth : atlasWidth;
		}

		if (ptx > atlasWidth) {
			cursorX = 0;
			cursorY = cursorY + rowHeight + padding * 2;
			rowHeight = 0;
		}

		if (rowHeight < h) {
			rowHeight = h;
			int pty = cursorY + rowHeight + padding * 2;
			if (pty > atlasHeight) {
				if (pty > maxHeight) {
					flushToDisk();
					reset();
					reserveColumn(w, h);
				} else {
					atlasHeight = 1 << (int) Math.ceil(WebMercator.invLn2 * Math.log(pty));
					atlasHeight = atlasHeight > maxHeight ? maxHeight : atlasHeight;
				}
			}
		}

	}

	private void deleteStaleFiles() {

		if (!infoFile.exists()) {
			return;
		}

		// delete any file left from previous delete attempt

		try {

			FileInputStream in = new FileInputStream(infoFile.getAbsolutePath());
			DataInputStream data = new DataInputStream(in);
			int fileCount;
			try {
				// The first int is the flag set by finish; a count is read only when it is
				// nonzero, so texture files of an unfinished build are not deleted here.
				fileCount = data.readInt() != 0 ? data.readInt() : 0;
			} finally {
				data.close();
			}
			for (int i = 0; i < fileCount; i++) {
				File textureFile = new File(infoFile.getAbsolutePath() + "." + i);
				if (textureFile.exists() && !textureFile.delete()) {
					Log.e("JGImageListCacheCreator", "error deleting texture File: "
							+ textureFile.getAbsolutePath());
				}
			}
		} catch (IOException exception) {
			Log.e("JGImageListCacheCreator", "error reading texture File "
					+ infoFile.getAbsolutePath());
		}

		// Reached even when reading failed, so the info file is still removed.
		if (!infoFile.delete()) {
			Log.e("JGImageListCacheCreator", "Can´t delete info file" + infoFile.getAbsolutePath());
		}
	}

	/**
	 * The maximum-size bitmap is created once and reused for every atlas; flushToDisk saves only
	 * the used top-left region.
	 */
	private void ensureCanvas() {
		if (atlasBitmap != null) {
			return;
		}

		int w = this.rotated ? this.maxHeight : this.maxWidth;
		int h = this.rotated ? this.maxWidth : this.maxHeight;

		atlasBitmap = createBitmap(w, h);

		canvas = new Canvas(atlasBitmap);
		reset();
	}

	private void reset() {
		this.cursorX = 0;
		this.cursorY = 0;
		this.rowHeight = 0;
		this.atlasWidth = 2;
		this.atlasHeight = 2;

		Paint clear = new Paint();
		clear.setStyle(Paint.Style.FILL);
		clear.setColor(0x000000);
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// CLEAR zeroes every pixel including alpha, so nothing from the previous atlas shows in
		// the gaps.
		canvas.drawRect(0, 0, atlasBitmap.getWidth(), atlasBitmap.getHeight(), clear);

		// Entries already flushed are dropped, so each info block lists only its own atlas.
		entries.clear();
	}


	private void flushToDisk() {
		boolean createInfoFile;

		// Create texture file

		File textureFile = new File(infoFile.getAbsolutePath() + "." + this.fileIndex);

		if (textureFile.exists() && !textureFile.delete()) {
			Log.e("JGImageListCacheCreator", "Can´t delete texture file"
					+ textureFile.getAbsolutePath());
			// Gives up before writing anything, leaving fileIndex unchanged.
			return;
		}

		try {

			FileOutputStream fileOutputStream = new FileOutputStream(
					textureFile.getAbsolutePath(), false);
			try {
			if (atlasBitmap == null)
				ensureCanvas();

			Bitmap target = atlasBitmap;

			// Crops to the used power-of-two size, e.g. 64 by 32, when that is smaller than the
			// bitmap.
			if (atlasHeight < atlasBitmap.getHeight() || atlasWidth < atlasBitmap.getWidth()) {
				target = Bitmap.createBitmap(atlasBitmap, 0, 0, atlasWidth, atlasHeight);
			}

			target.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
			fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException exception) {
			Log.e("JGImageListCacheCreator", "Can´t create texture file" + textureFile.getAbsolutePath());
			return;
		}

		// Append or create info File

		try {
			createInfoFile = !infoFile.exists();
			RandomAccessFile rndFp = new RandomAccessFile(infoFile, "rw");
			try {

			// A new file starts with flag 0; an existing one keeps its flag and only the atlas
			// count at offset 4 is rewritten.
			if (createInfoFile) {
				rndFp.seek(0);
				rndFp.writeInt(0);

			} else {
				rndFp.seek(4);
			}

			rndFp.writeInt(fileIndex + 1);
			// Each atlas block is appended at the end. writeTo does not store the layer, so block
			// order is what ties entries to the texture file suffix.
			rndFp.seek(rndFp.length());
			rndFp.writeInt(entries.size());

         rndFp.writeInt(this.atlasWidth);
         rndFp.writeInt(this.atlasHeight);

			for (AtlasEntry atlasEntry : entries) {
				atlasEntry.writeTo(rndFp);
			}
			} finally {
				rndFp.close();
			}
		} catch (IOException exception) {
			Log.e("JGImageListCacheCreator", "Can´t create info file"
					+ textureFile.getAbsolutePath());
		}

		this.fileIndex++;

	}

	public void setBitmapProvider(BitmapLoader provider) {
		this.provider = provider;
	}
	public void addImage(AtlasEntry entry, Bitmap image) {
		ensureCanvas();
		addEntry(entry, image.getWidth(), image.getHeight());
		// Drawing after addEntry means that after a flush the image lands in the freshly cleared
		// atlas, at the padded position placeEntry gave it.
		canvas.drawBitmap(image, entry.getX(), entry.getY(), null);
	}

	public void addScaledImage(AtlasEntry entry, Bitmap image, float scale) {
		ensureCanvas();

		// The slot rounds the scaled size up, e.g. 11 px at scale 1.5 is 16.5 and reserves 17,
		// while the filtered draw below uses the exact 16.5.
		addEntry(entry, (int) Math.ceil(image.getWidth() * scale),
				(int) Math.ceil(image.getHeight() * scale));

		RectF dstf = new RectF(entry.getX(), entry.getY(), entry.getX() + image.getWidth() * scale,
				entry.getY() + image.getHeight() * scale);
		canvas.drawBitmap(image, null, dstf, paint);
	}

	public boolean isRotated() {
		return rotated;
	}

	public boolean finish() {

		// The flag is set only after the last atlas is written, so a file still holding 0 marks a
		// build that did not finish.
		flushToDisk();
		releaseBitmap();

		// Mark the info file header as complete

		try {
			RandomAccessFile rndFp = new RandomAccessFile(infoFile, "rw");
			rndFp.seek(0);
			rndFp.writeInt(1);
			rndFp.close();
		} catch (IOException exception) {
			Log.e("JGImageListCacheCreator", "error update texture file "
					+ infoFile.getAbsolutePath());
			return false;
		}
		return true;
	}

	/**
	 * After this, a later addImage allocates a fresh bitmap through ensureCanvas.
	 */
	public void releaseBitmap() {
		if (provider != null)
			provider.recycleBitmap(atlasBitmap);
		canvas = null;
		atlasBitmap = null;
	}

}
