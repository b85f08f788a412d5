/*
 * Holds a fixed boolean plist value: asInt maps true to 1 and false to 0.
 */
package com.meldetec.library.extensions.plist;

public class BooleanValue implements PlistValue {
	private final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}
	
	@Override
	public boolean asBoolean(){
		return value;
	}
	
	@Override
	public int asInt(){
		return value?1:0;
	}

}
