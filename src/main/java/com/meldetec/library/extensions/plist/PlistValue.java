/*
 * Common conversions every parsed plist value offers.
 */
package com.meldetec.library.extensions.plist;

public interface PlistValue {
	String asString();
	boolean asBoolean();
	int asInt();
}
