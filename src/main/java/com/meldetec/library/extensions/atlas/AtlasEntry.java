/*
 * Describes one image's rectangle inside an atlas, with its name, offsets, kind and scale, and the
 * normalized texture coordinates derived from the rectangle. writeTo and readFrom share one field
 * order, and index, layer and the UV values are not part of that record. updateUv must run before
 * trim or applyUvUniforms, since both depend on the UV values.
 */
package com.meldetec.library.extensions.atlas;

import android.opengl.GLES20;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AtlasEntry {
	private float width, height;
	private float x, y;
	private String name;
	private float offsetX, offsetY;
	private int kind;
	private float scale;
	private int index;
	private int layer;
   /**
    * Rectangle divided by atlas size; all 0 until updateUv runs.
    */
   private float uvX, uvY, uvWidth, uvHeight;

	public AtlasEntry(DataInput src) throws IOException {
		readFrom(src);
	}

	public AtlasEntry(String name, float offsetX, float offsetY, int kind, float scale) {
		this.name = name;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.kind = kind;
		this.scale = scale;
	}

  public int getIndex() {
    return index;
  }

  /**
   * For example x=33 in an atlas 64 wide gives uvX 0.515625.
   */
  public void updateUv(float atlasWidth, float atlasHeight) {
    uvX = x / atlasWidth;
    uvY = y / atlasHeight;
    uvWidth = width / atlasWidth;
    uvHeight = height / atlasHeight;
  }

	public void setBounds(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Sends position and size to two vec2 uniforms; needs a current GL context and the program
   * owning these locations in use.
   */
  public void applyUvUniforms(int uvRectPosLoc, int uvRectSizeLoc) {
    GLES20.glUniform2f(uvRectPosLoc, uvX, uvY);
    GLES20.glUniform2f(uvRectSizeLoc, uvWidth, uvHeight);
  }

	/**
	 * Must mirror writeTo field for field; index, layer and UV keep their current values.
	 */
	public void readFrom(DataInput src) throws IOException {
		name = src.readUTF();
		kind = src.readInt();
		offsetX = src.readFloat();
		offsetY = src.readFloat();
		scale = src.readFloat();
		x = src.readFloat();
		y = src.readFloat();
		width = src.readFloat();
		height = src.readFloat();

	}

	public void writeTo(DataOutput dest) throws IOException {
		dest.writeUTF(name);
		dest.writeInt(kind);
		dest.writeFloat(offsetX);
		dest.writeFloat(offsetY);
		dest.writeFloat(scale);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeFloat(width);
		dest.writeFloat(height);
	}

	public String getName() {
		return name;
	}

	/**
	 * Recovers the atlas size from pixel and UV widths, e.g. 30 / (30/64) rounds to 64, then
	 * shrinks the rectangle by the margins and recomputes UVs; this needs updateUv to have run,
	 * since a zero UV size gives no usable atlas size.
	 */
	public void trim(float left, float top, float right, float bottom) {
		int uvSpriteSheetWidth = Math.round(width / uvWidth);
		int uvSpriteSheetHeight = Math.round(height / uvHeight);
		x = x + left;
		y = y + top;
		width = width - (left + right);
		height = height - (top + bottom);
		updateUv(uvSpriteSheetWidth, uvSpriteSheetHeight);
	}

	public void setLayer(int value) {
		this.layer = value;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/**
	 * Atlas pixels back to logical size, e.g. 15 px at scale 1.5 gives 10.
	 */
	public float getLogicalWidth() {
		return width / scale;
	}

	public float getLogicalHeight() {
		return height / scale;
	}

	public int getLayer() {
		return layer;
	}
}
