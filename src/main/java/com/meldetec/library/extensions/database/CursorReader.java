/*
 * Wraps an Android Cursor with null-tolerant getters that find columns either by a
 * case-insensitive name or by position. When the column is missing or the value is SQL NULL, each
 * getter returns a fixed default (0, false, an empty string or null) or one the caller supplies.
 * Name lookups go through a map from lower-cased column name to index, which is built on first use
 * and never rebuilt. The reader never positions the cursor itself, so callers advance rows with
 * moveToNext before reading and call close when done.
 */
package com.meldetec.library.extensions.database;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

public class CursorReader {

	public static final Date EPOCH_DATE = new Date(0L);
	public static final Date MAX_DATE = new Date(253370764800000L);
	
	/**
	 * Fixed at construction. A reader built with a null cursor has zero columns, so every
	 * position-based getter treats any index as out of range and returns its default.
	 */
	private int columnCount;
	private JGDatabase database;
	private Cursor cursor;
	/**
	 * Null until the first name lookup; buildColumnIndex then fills it once from the cursor's
	 * column names.
	 */
	private HashMap<String, Integer> columnIndexMap;

	public CursorReader(Cursor cursor, JGDatabase database) {
		
		this.database = database;		
		this.cursor = cursor;
		columnCount = (cursor != null) ? cursor.getColumnCount() : 0;
		columnIndexMap = null;
	}

	private void buildColumnIndex() {
		// A capacity equal to the column count and a load factor of 1.0 let the map hold every
		// column without resizing. Two names that differ only in case, such as "ID" and "id", both
		// become "id", and the later column's index wins.
		columnIndexMap = new HashMap<String, Integer>(columnCount, 1.0f);
		
		for (int i = 0; i < columnCount; i++) {
			columnIndexMap.put(cursor.getColumnName(i).toLowerCase(), i);
		}
	}

	/**
	 * Both the stored keys and the requested name are lower-cased, so matching ignores case. An
	 * unknown name, or any name on a reader with a null cursor, gives -1, and every name-based
	 * getter checks for this before touching the cursor.
	 */
	public int getColumnIndex(final String name) {
		
		if (columnIndexMap == null)
			buildColumnIndex();
		
		final Integer i = columnIndexMap.get(name.toLowerCase());
		if (i != null)
			return i;
		else
			return -1;
	}	
	
	public int getCount() {
		if (cursor != null) {
			return cursor.getCount();
		}
		else
			return 0;
	}

	public boolean hasColumn(final String name) {
		final int i = getColumnIndex(name);
		return i != -1;
	}

	/**
	 * Only an open cursor is closed and dropped; a second call, or a call on an already closed
	 * cursor, does nothing.
	 */
	public void close() {
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
			cursor = null;
		}
	}
	
	public boolean hasRows() {
		return (cursor != null) && (cursor.getCount() > 0);
	}
	
	public JGDatabase getDatabase() {
		return database;
	}	

	/**
	 * The cursor starts before the first row, so this must return true once before any getter
	 * reads a value; false means there is no cursor or no further row.
	 */
	public boolean moveToNext() {
		if (cursor != null)
			return cursor.moveToNext();
		else
			return false;
	}	
	
	/**
	 * Returns true for an out-of-range index, for SQL NULL, or for a value whose string form is
	 * empty. The checks run left to right, so the cursor is only read when the index is valid and
	 * the value is not NULL.
	 */
	public boolean isEmptyAt(final int x) {
		return (x >= columnCount) || (x <= -1) || (cursor.isNull(x)) || (cursor.getString(x).length() == 0);
	}
	
	public String getStringOrEmpty(final String column) {

		final int x = getColumnIndex(column);
		
		// A missing column and SQL NULL both give an empty string instead of null.
		if ((x < 0) || (cursor.isNull(x)))
			return "";

		final String s = cursor.getString(x);
		return (s.length()==0) ? "" : s;
	}	
	
	public String getStringOrDefault(final String column, final String defaultValue) {

		final int x = getColumnIndex(column);
		
		// The default is used only for a missing column or SQL NULL; an empty stored string comes
		// back as "" rather than as the default.
		if (x < 0)
			return defaultValue;

		else if (cursor.isNull(x))
			return defaultValue;
		
		else {
			
			final String s = cursor.getString(x);
			return (s.length()==0) ? "" : s;
		}
	}
	
	public String getStringAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1) || (cursor.isNull(x))) {
			return "";
		}
		else
			return cursor.getString(x);
	}
	
	public Date getDate(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return null;
		
		else if(cursor.isNull(x))
			return null;

		// The column holds seconds, possibly fractional, which are scaled to milliseconds. For
		// example, 1.5 becomes new Date(1500), and the cast drops any fraction below one
		// millisecond.
		return new java.util.Date( (long)(1E3 * cursor.getDouble(x)));
	}
	
	/**
	 * Uses the same seconds-to-milliseconds conversion as getDate, but finds the column by
	 * position and returns the caller's default for an invalid index or NULL.
	 */
	public Date getDateAt(final int x, final Date defaultValue) {
		
		if ((x >= columnCount) || (x <= -1) || (cursor.isNull(x))) {
			return defaultValue;
		}
		else
			return new java.util.Date( (long)(1E3 * cursor.getDouble(x)));
	}	

	public int getInt(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return 0;
		
		else if(cursor.isNull(x))
			return 0;

		return cursor.getInt(x);
	}

	public int getIntOrDefault(final String column, final int defaultValue) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return defaultValue;
		
		else if (cursor.isNull(x))
			return defaultValue;

		return cursor.getInt(x);
	}
	
	public int getIntAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1))
			return 0;
		else if (cursor.isNull(x))
			return 0;

		return cursor.getInt(x);
	}
	
	public long getLong(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return (long)0;
		
		else if(cursor.isNull(x))
			return (long)0;

		return cursor.getLong(x);
	}

	public long getLongAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1))
			return (long)0;
		else if (cursor.isNull(x))
			return (long)0;

		return cursor.getLong(x);
	}
	
	public double getDoubleOrDefault(final String column, final double defaultValue) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return defaultValue;
		
		else if (cursor.isNull(x))
			return defaultValue;

		return cursor.getDouble(x);
	}		
	
	public float getFloatOrDefault(final String column, final float defaultValue) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return defaultValue;
		
		else if(cursor.isNull(x))
			return defaultValue;

		return cursor.getFloat(x);
	}
	
	public double getDouble(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return (double)0;
		
		else if(cursor.isNull(x))
			return (double)0;

		return cursor.getDouble(x);		
	}	
	
	public double getDoubleAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1))
			return (double)0;
		else if (cursor.isNull(x))
			return (double)0;

		return cursor.getDouble(x);
	}
	
	public float getFloat(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return (float)0;
		
		else if(cursor.isNull(x))
			return (float)0;

		return cursor.getFloat(x);
	}
	
	public float getFloatAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1))
			return (float)0;
		else if (cursor.isNull(x))
			return (float)0;

		return cursor.getFloat(x);
	}
	
	public boolean getBooleanOrDefault(final String column, final boolean defaultValue) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return defaultValue;
		
		else if (cursor.isNull(x))
			return defaultValue;

		// Any non-zero stored integer counts as true, so 2 or -1 give true and only 0 gives false.
		return cursor.getInt(x) != 0;
	}	
	
	public boolean getBoolean(final String column) {
		
		final int x = getColumnIndex(column);
		if (x < 0)
			return false;
		
		else if(cursor.isNull(x))
			return false;

		return cursor.getInt(x) != 0;
	}	
	
	public boolean getBooleanAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1) || (cursor.isNull(x))) {
			return false;
		}
		else
			return cursor.getInt(x) != 0;
	}
	
	/**
	 * Unlike the numeric getters, which fall back to 0, this returns null for an invalid index or
	 * a NULL value.
	 */
	public byte[] getBlobAt(final int x) {
		
		if ((x >= columnCount) || (x <= -1))
			return null;
		else if (cursor.isNull(x))
			return null;

		return cursor.getBlob(x);
	}		
}
