/*
 * Owns the app's database handles, chosen by an integer type. Types 0 to 6 are created once in the
 * constructor and returned as they are. Types 7 and 8 are per-id databases that are opened on
 * demand and shared through a reference count. Calls to openCollectionDatabase and
 * releaseCollectionDatabase must come in pairs, and the entry for an id is dropped when its count
 * reaches zero. Types below 5 resolve to the app's internal data directory and higher types to the
 * app-specific external files directory, and createDatabase and getDataFolder check that this
 * directory is mounted before using it.
 */
package com.meldetec.library.extensions.database;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

/**
 * Database Manager
 * 
 * Keeps the application's fixed databases (types 0 to 6) and two reference-counted
 * collections of databases stored in external storage (type 7 for guides, type 8 for maps).
 * 
 * The fixed databases are:
 * 0 "datosAplicacion.db"
 * 1 "datosProyectos.db"
 * 2 "updateDatosProyectos.db"
 * 3 "datosLog.db"
 * 4 "datosActualidad.db" (initialized from "initDatosActualidad.db")
 * 5 "datosActualidad.db" in external storage
 * 6 "updateDatosActualidad.db" in external storage
 * 
 * Types below 5 live in internal storage, the rest in external storage.
 */
public class DatabaseManager {

	/**
	 * Singleton instance of this class.
	 */
	private static DatabaseManager instance;

	private final String dataDir;
	private final File externalDir;
	private final File internalDir;

	/**
	 * Indexed directly by type, 0 to 6.
	 */
	private final JGDatabase databases[];
	/**
	 * Index 0 holds type 7 and index 1 holds type 8, each mapping a collection id to its open
	 * database. collectionCounts uses the same indexes and keys to count how many callers hold
	 * each database, and both are guarded by locking on collections.
	 */
	private final SparseArray<JGDatabase>[] collections;
	private final SparseIntArray[] collectionCounts;

	/**
	 * Returns the singleton instance of DatabaseManager, or null if
	 * initialize() has not been called yet.
	 */
	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Initializes the singleton instance of DatabaseManager using the given
	 * application context. Does nothing if the singleton already exists.
	 */
	public static void initialize(Context applicationContext) {
		if (instance == null) {
			instance = new DatabaseManager(applicationContext);
		}
	}

	public DatabaseManager(final Context context) {

		dataDir = context.getApplicationInfo().dataDir;
		externalDir = context.getExternalFilesDir(null);
		internalDir = new File(dataDir);

		databases = new JGDatabase[7];
		
		collections = new SparseArray[2];
		for(int i=0; i<collections.length; i++)
			collections[i] = new SparseArray<JGDatabase>();
		collectionCounts = new SparseIntArray[2];
		for(int i=0; i<collectionCounts.length; i++)
			collectionCounts[i] = new SparseIntArray();

		databases[0] = 		new JGDatabase(context, "/data/datosAplicacion.db", false, "datosAplicacion.db", false);
		databases[1] = 		new JGDatabase(context, "/data/datosProyectos.db", false, "datosProyectos.db", false);
		databases[2] = 		new JGDatabase("/data/updateDatosProyectos.db", internalDir, false);
		databases[3] = 		new JGDatabase("/data/datosLog.db", internalDir, false);
		databases[4] =		new JGDatabase(context, "/data/datosActualidad.db", false, "initDatosActualidad.db", true);
		databases[5] = 		new JGDatabase("/data/datosActualidad.db", externalDir, true);
		databases[6] = 		new JGDatabase("/data/updateDatosActualidad.db", externalDir, true);
		
	}

	public JGDatabase getDatabase(final int databaseType) {

		if (databaseType >= 7 || databaseType < 0) {
			Log.e(this.getClass().getSimpleName(), "Try to get a database with invalid type: " + databaseType);
			return null;
		}

		return databases[databaseType];
	}

	/**
	 * Types other than 7 and 8 fall through to getDatabase, so 0 to 6 return the fixed handles and
	 * any other type logs an error and gives null. For a collection type, the result is null when
	 * the id was never opened or has been fully released; for example, type 8 with id 3 reads
	 * collections[1].get(3).
	 */
	public JGDatabase getCollectionDatabase(final int databaseType, final int id) {
		
		if (databaseType >= 9 || databaseType < 7)
			return getDatabase(databaseType);
				
		synchronized (collections) {
			// collection types start at 7
			return collections[databaseType - 7].get(id);
		}
	}
	
	public JGDatabase openCollectionDatabase(final int databaseType, final int id, final String name) {
		
		if (databaseType >= 9 || databaseType < 7) {
			Log.e(this.getClass().getSimpleName(), "Try to add new database to collection with invalid type: " + databaseType);
			return null;
		}
		
		final JGDatabase db;
		final int i = databaseType - 7;
		
		synchronized (collections) {
			
			// The count is read and raised before the decision, so the first caller for an id
			// (count 0) creates the database. Every later caller receives the shared instance and
			// adds one more reference.
			int count = collectionCounts[i].get(id, 0);
			
			collectionCounts[i].append(id,count+1);
		
			if (count>0)
				return collections[i].get(id);
			
			// A null name falls back to the generated collection path, for example
			// "/map/datosCarto.db" for type 8 and id 0.
			final String path = (name==null) ? buildCollectionName(databaseType, id) : name;
			db = new JGDatabase(path, externalDir, true);
			collections[i].append(id,db);
		}
		
		return db;
	}

	/**
	 * Builds a new handle that is stored in neither databases nor collections, so the caller keeps
	 * it. Types 0 to 4 go to internal storage; types 5 to 8 need mounted external storage and
	 * otherwise get null.
	 */
	public JGDatabase createDatabase(final int databaseType, final String name) {

		if (databaseType < 0 || databaseType >= 9)
			return null;

		if (databaseType < 5) {
			return new JGDatabase(name, internalDir, false);
		}
		else {
			
			final String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Log.e("JGDatabaseManager", "error media is not mounted ");
				return null;
			}
		
			return new JGDatabase(name, externalDir, true);
		}
	}
	
	/**
	 * Any type other than 8, including the fixed types, maps to the guide folder.
	 */
	public String buildResourcePath(final int databaseType, final String name) {
		switch (databaseType) {
			case 7:
				return "/guide/" + name;
			case 8:
				return "/map/" + name;
			default:
				return "/guide/" + name;
		}
	}

	/**
	 * After two opens of the same id, the first release only lowers the count from 2 to 1. The
	 * second release sees 1 and removes both the database entry and the count. Releasing an id
	 * that has no count does nothing.
	 */
	public void releaseCollectionDatabase(int databaseType, int id) {
		
		if (databaseType >= 9 || databaseType < 7) {
			Log.e(this.getClass().getSimpleName(), "Try to delete database to collection with invalid type: " + databaseType);
			return;
		}
		
		final int i = databaseType - 7;
		
		synchronized (collections) {
			
			int count = collectionCounts[i].get(id,0);
			
			if (count>0) {
				
				collectionCounts[i].append(id,count-1);
				if (count<2) {
										
					collections[i].delete(id);
					collectionCounts[i].delete(id);
				}
			}
		}
	}
	
	public boolean isStorageAvailable(final int databaseType) {
		
		return (databaseType < 5)
			|| Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * size is compared with File.getFreeSpace, which reports bytes, so it is the number of bytes
	 * the caller needs; zero or a negative size always passes. A missing folder is created. The
	 * result is null for an invalid type, unmounted external storage, a failed mkdirs or too
	 * little space.
	 */
	public File getDataFolder(final int type, final int size) {
		
		if (type < 0 || type >= 9)
			return null;

		File dataDir = null;
		// The local dataDir shadows the field, hence this.dataDir. Types 0 to 4 all share the
		// internal data folder.
		if (type < 5) {
			dataDir = new File(this.dataDir + "/data");			
		}
		else {
			
			switch (type) {
				case 7:
					dataDir = new File(externalDir, "/guide");
					break;
				case 8:
					dataDir = new File(externalDir, "/map");
					break;
				default:
					// Types 5 and 6 share the external data folder.
					dataDir = new File(externalDir, "/data");
			}

			// The mount check runs before mkdirs, so no folder is created on unmounted storage,
			// and the log names the folder that would have been used.
			final String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Log.e("JGDatabaseManager", "error media is not mounted " + dataDir.getAbsolutePath());
				return null;
			}
		}
		
		if (!dataDir.exists()) {
			if (!dataDir.mkdirs()) {
				Log.e("JGDatabaseManager", "error creating project data folder " + dataDir.getAbsolutePath());
				return null;
			}
		}
		
		final long l = dataDir.getFreeSpace();
		if (l < size) {
			Log.e("JGDatabaseManager", "insufficient space for project data download: " + size + " required, " + l + " available");
			return null;
		}

		return dataDir;
	}
	
	/**
	 * Guide collections are named by the bare id, for example "/guide/12". Map collections get a
	 * database file whose suffix is the id, except for id 0: id 0 gives "/map/datosCarto.db" and
	 * id 5 gives "/map/datosCarto5.db".
	 */
	public String buildCollectionName(final int type, final int id) {
		
		switch (type) {
			
			case 7:
				return "/guide/" + String.valueOf(id);
				
			case 8:
				return "/map/datosCarto" + ((id == 0) ? "" : String.valueOf(id)) + ".db";
				
			default:
				return "/guide/" + String.valueOf(id);
		}		
	}

}
