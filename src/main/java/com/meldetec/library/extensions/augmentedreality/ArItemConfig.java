/*
 * Reads an item's display settings from XML attributes through XmlAttributeReader, passing a
 * default for each: factors of 1, offsets of 0, totem, ficha and text on, and 3D off. ArItem
 * copies these values in its constructor; most getters are package-private, and offsetX and
 * offsetY are public.
 */
package com.meldetec.library.extensions.augmentedreality;

import com.meldetec.library.extensions.XmlAttributeReader;

public class ArItemConfig
{
	private float factorX;
	private float factorZ;
	private boolean totem;
	private boolean ficha;
	private boolean text;
	private float offsetX;
	private float offsetY;
	private boolean use3d;
	private float offsetZ;

	public ArItemConfig(XmlAttributeReader r)
	{
		factorX = r.getFloat("factorx", 1);
		factorZ = r.getFloat("factorz", 1);
		offsetX = r.getFloat("offsetx", 0);
		offsetY = r.getFloat("offsety", 0);
		offsetZ = r.getFloat("offsetz", 0);
		totem = r.getBoolean("totem", true);
		ficha = r.getBoolean("ficha", true);
		text = r.getBoolean("text", true);
		use3d = r.getBoolean("use3d", false);
	}

	float factorX()
	{
		return factorX;
	}

	float factorZ()
	{
		return factorZ;
	}

	public float offsetX()
	{
		return offsetX;
	}

	public float offsetY()
	{
		return offsetY;
	}

	float offsetZ()
	{
		return offsetZ;
	}

	boolean hasTotem()
	{
		return totem;
	}

	boolean hasFicha()
	{
		return ficha;
	}

	boolean hasText()
	{
		return text;
	}

	boolean isUse3d()
	{
		return use3d;
	}
}
