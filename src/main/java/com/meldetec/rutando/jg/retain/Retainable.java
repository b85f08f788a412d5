/*
 * Objects whose data is held per numbered level, retained and unloaded with an optional listener,
 * and filled from a database or a cached cursor.
 */
package com.meldetec.rutando.jg.retain;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

public interface Retainable {

	public void retainLevel(int retainLevel, RetainListener listener);
	public void unloadLevel(int retainLevel, RetainListener listener);

	public void loadDatabase(JGDatabase db, int retainLevel);
	public void loadCache(CursorReader cursor, int retainLevel);

	int getLevelCount();

	int getLevelMask();

}
