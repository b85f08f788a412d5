/*
 * Holds process-wide configuration in static fields that initialize fills once at startup.
 * initialize sizes the bitmap cache limits from screen density and the MemoryManager budget, opens
 * the "VAlcala" shared preferences, reconciles the stored version with the requested one, picks
 * server settings for that version, then calls clearStaleData. When the version changed,
 * clearStaleData deletes the database files, empties their "_res" folders and removes temporary
 * files under the app's data directory. getPreferences returns null until initialize has run.
 */
package com.meldetec.rutando.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.help.JGUtilManager.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/*
 * Central class for configuring application behavior
 */
public class AppSettings
{
	/**
	 * Five minutes (5 × 60 × 1000 = 300000 ms); initialize sets 10000 ms for version 0.
	 */
	public static int sessionTimeoutMs = 5 * 60 * 1000;
	public static boolean keepStoredVersion = true;

	/**
	 * Controls if the LRU cache is recycled resources automatically
	 */
	public static boolean cleanupEnabled = true;

	/**
	 * Controls if common debug stuff is enabled
	 */
	public static boolean debugEnabled = false;

	/**
	 * Single-guide mode, read from the "singleGuide" key of appData.plist by MainApp
	 */
	public static boolean singleGuide = false;

	/**
	 * Optional debug task, set for some versions
	 */
	public static Runnable debugTask = null;

	public static int maxCacheWidth;
	public static int maxCacheHeight;

	public static String serverName;
	public static boolean useRemoteServer;
	public static boolean useStaging;
	public static boolean useLocalData;

	/** Indicates that the application should ignore local versions and reload what is on the server */
	public static boolean forceReload;

	public static final boolean isLegacyAndroid = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
	private static SharedPreferences preferences;

	/** Stale data cleanup flags */
	private static boolean clearMainDb;
	private static boolean clearProjectsDb;
	private static boolean clearNewsDb;
	private static boolean clearUpdateDb;
	private static boolean clearLogDb;
	private static boolean clearResources;
	private static boolean copyMainDb;

	public static SharedPreferences getPreferences()
	{
		return preferences;
	}

	/**
	 * Low density wins over memory. Examples: density 1.5 gives 1024×1024 whatever the memory;
	 * density 2.0 with 128 MB gives 2048×2048, with 32 MB 2048×512, with 64 MB 2048×1024. The
	 * early returns skip the shared height assignment at the end.
	 */
	private static void configureCacheLimits(float density, int maxMemoryMB)
	{
		int size = 2048;

		if(density < 1.7)
			maxCacheWidth = 1024;
		else if(maxMemoryMB > 110 || (density > 2.1 && maxMemoryMB > 80))
		{
			maxCacheWidth = size;
			maxCacheHeight = size;
			return;
		}
		else if(maxMemoryMB <= 40)
		{
			maxCacheWidth = size;
			maxCacheHeight = 512;
			return;
		}
		else
			maxCacheWidth = size;

		maxCacheHeight = 1024;
	}

	/**
	 * Configures the cache limits, the server settings and the stale data cleanup for a version
	 * @param version configuration version
	 */
	public static void initialize(int version, Context context)
	{

		MemoryManager memoryManager = MemoryManager.getInstance();
		// The budget is converted from bytes to whole megabytes, so 100663296 bytes becomes 96.
		configureCacheLimits(context.getResources().getDisplayMetrics().density, (int)(memoryManager.getBudget() / (1024 * 1024)));

		if(preferences == null)
			preferences = context.getSharedPreferences("VAlcala", Context.MODE_PRIVATE);

		// Defaults to the requested version, so a first run with nothing stored counts as
		// unchanged.
		int storedVersion = preferences.getInt("version", version);
		// With keepStoredVersion true, version becomes storedVersion, so the comparison below
		// reports a change only when keepStoredVersion is false and the caller passes a different
		// number.
		if(AppSettings.keepStoredVersion)
			version = storedVersion;

		Boolean versionChanged = storedVersion != version;

		// Force new content check on version changes
		if (versionChanged)
			AppSettings.getPreferences().edit().remove("checkServerData").apply();

		AppSettings.getPreferences().edit().putInt("version", version).apply();

		// Flags are reset on every call, so an earlier initialize cannot leave any of them set.
		clearMainDb = versionChanged;
		clearProjectsDb = versionChanged;
		clearUpdateDb = versionChanged;
		clearLogDb = versionChanged;
		clearResources = versionChanged;
		clearNewsDb = false;
		useLocalData = true;
		forceReload = false;
		copyMainDb =  false;

		// Versions without a case, such as 2, leave the server fields at whatever values they
		// already hold.
		switch (version)
		{
			case 0:
				sessionTimeoutMs = 10000;
				useRemoteServer = false;
				serverName = "server_debug";
				useStaging = false;
				debugTask = new Runnable() {
										@Override public void run() {
											MemoryManager.getInstance().recycleObjects();
										}
									};
				break;
			case 3:
				useRemoteServer = true;
				serverName = "server";
				useStaging = false;
				break;
			case 1:
				useRemoteServer = true;
				serverName = "server_calidad";
				useStaging = false;
				break;
			case 4:
				useRemoteServer = true;
				useStaging = false;
				serverName = "server_debug";
				useLocalData = false;
				break;
			default:
				break;
		}

		// Clean stale data on creation
		clearStaleData(context);
	}

	private static void clearStaleData(Context context)
	{
		// The copy runs before the deletes, so a copied main database is taken before it is
		// removed.
		if(copyMainDb)
			copyToExternal("/data/datosAplicacion.db", context);

		if(clearMainDb)
			deleteDatabaseFiles("/data/datosAplicacion.db", context);
		if(clearProjectsDb)
			deleteDatabaseFiles("/data/datosProyectos.db", context);
		if(clearUpdateDb)
			deleteDatabaseFiles("/data/updateDatosProyectos.db", context);
		if(clearNewsDb)
			deleteDatabaseFiles("/data/datosActualidad.db", context);
		if(clearLogDb)
			deleteDatabaseFiles("/data/datosLog.db", context);
		if (clearResources)
			deleteTempFiles("/data", context);
	}

	/**
	 * Reapplies the layout params of a view on legacy Android versions
	 * @param view view to relayout
	 */
	public static void refreshLayout(View view)
	{
		// Setting the same params again makes the view request a new layout.
		if(AppSettings.isLegacyAndroid)
		{
			ViewGroup.LayoutParams params = view.getLayoutParams();
			view.setLayoutParams(params);
		}
	}

	// Deletes the files in the target directory
	private static void deleteRecursively(File target)
	{
		if(!target.isDirectory())
			return;

		// Only direct children are deleted and target itself stays; a non-empty child directory
		// fails to delete and is only logged.
		for(String childName : target.list())
		{
			File file = new File(target, childName);
			if(!file.delete())
			{
				Log.w("VAlcala", "Can't delete file " + childName);
			}
		}
	}

	private static void deleteDatabaseFiles(String target, Context context)
	{
		File databaseFile;
		File rootDir = new File(context.getApplicationInfo().dataDir);

		databaseFile = new File(rootDir, target);
		if(databaseFile.exists())
		{
			if (databaseFile.delete() == false)
				Log.e("VAlcala", "Can\u00b4t delete file " + target);
		}

		// Resources directory
		int extensionPos = target.lastIndexOf(".");
		// The extension is stripped only when a dot lies after position 0:
		// "/data/datosAplicacion.db" becomes "/data/datosAplicacion", so
		// "/data/datosAplicacion_res" under dataDir is emptied.
		String basePath = extensionPos > 0 ? target.substring(0, extensionPos) : target;
		databaseFile = new File(rootDir, basePath + "_res");
		if(databaseFile.exists())
			deleteRecursively(databaseFile);
	}

	/**
	 * Copies to the same relative path under the external files directory in one channel transfer;
	 * an IOException is only printed.
	 */
	private static void copyToExternal(String target, Context context)
	{
		File srcFile, dstFile;
		File rootDir = new File(context.getApplicationInfo().dataDir);

		srcFile = new File(rootDir, target);
		dstFile = new File(context.getExternalFilesDir(null), target);

		try
		{
			FileInputStream in = new FileInputStream(srcFile);
			FileOutputStream out = new FileOutputStream(dstFile);
			in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
			in.close();
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes files ending in ".tmp", matched case-insensitively, directly inside the folder;
	 * subfolders are not visited and a missing folder returns early.
	 */
	private static void deleteTempFiles(String target, Context context)
	{
		File databaseFile;
		File rootDir = new File(context.getApplicationInfo().dataDir);

		databaseFile = new File(rootDir, target);
		if(!databaseFile.isDirectory())
			return;

		String[] files = databaseFile.list(new FilenameFilter()
		{
			@Override public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".tmp");
			}
		});
		for(String file: files)
		{
			if (new File(databaseFile, file).delete() == false)
				Log.w("VAlcala", "Can't delete file " + file);
		}
	}
}
