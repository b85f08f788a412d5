/*
 * Downloads the map tiles for a list of areas into a per-map collection database, and keeps
 * per-tile retain counts so that unneeded tiles can be deleted later. Areas come from XML and
 * become AreaSpec objects, each holding one TileRect per zoom level. startDownload builds a pool
 * of reusable requests and queues work on a shared serial executor. advanceArea walks the areas,
 * downloadNext walks each area's rectangles, and requestNextTiles walks the tiles of a rectangle
 * row by row. A rectangle is fetched either tile by tile or as one package whose database is
 * merged in. Listener callbacks hop back onto the executor, and received tiles are buffered until
 * flushTiles writes them. Static methods raise or lower retainCount for a guide's areas, and a
 * cleanup loop deletes rows whose count is below one, 200 at a time, while enabled.
 */
package com.meldetec.rutando.jg.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geo.TileKey;
import com.meldetec.library.extensions.geo.TileRect;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GuideMapDownloader {
	/**
	 * Both deletes select the same first 200 keys with retainCount below one, so tiles must be
	 * deleted before tilesInfo; removing the tilesInfo rows first would make the tiles subquery
	 * pick the next 200 keys instead.
	 */
	private static final String deleteTilesQuery = String.format("DELETE FROM tiles WHERE tileKey IN (%s)", "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
	private static final String deleteTilesInfoQuery = String.format("DELETE FROM tilesInfo WHERE tileKey IN (%s)", "SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
	/**
	 * Read once when the class loads and used by requestNextTiles as the flush threshold for
	 * buffered tile bytes.
	 */
	private static final int maxCacheBytes = getTileBudget();
	
	/**
	 * Shared by every instance, so download steps, response handling and the cleanup loop all run
	 * one at a time, in the order they were queued.
	 */
	private static final SerialExecutor executor = new SerialExecutor("mapGuideDownloadExecutor");
	/**
	 * Used as a set of map ids waiting for cleanup; key and value are both the map id.
	 */
	private static final SparseIntArray pendingMaps = new SparseIntArray();
	
	private ServerConnection downloader;
	/**
	 * Idle requests; a request is popped while its tile downloads and pushed back when its
	 * response is handled, so a full pool means no tile download is in flight.
	 */
	private ArrayDeque<DownloadRequest> requestPool;
	/**
	 * Received tiles not yet written to the database.
	 */
	private ArrayList<TileEntry> pendingTiles;
	private ArrayList<AreaSpec> areas;
	/**
	 * progress counts tiles passed, whether downloaded or skipped, and totalTiles is the sum over
	 * all areas; their ratio is the reported fraction.
	 */
	private int progress;
	private int totalTiles;
	/**
	 * Both are set to -1 before the first advance, so the first increment lands on index 0.
	 */
	private int areaIndex;
	private int tileIndex;
	/**
	 * Position of the current tile inside currentTile, moved in row-major order by moveToNextTile.
	 */
	private int tileX;
	private int tileY;
	/**
	 * 0 while running; set to 1 by cancel, 2 for bad constructor parameters, 3 when the database
	 * fails to open, 4 without a tile URL, and 6 when retries run out or a rectangle makes no
	 * progress.
	 */
	private int status; 
	/**
	 * Tile count of the current rectangle, set only when a package URL exists; reportProgress and
	 * onRequestDone use it, and finishMapRequest cancels mapRequest while it is non-zero.
	 */
	private int tilesInArea;
	private int pendingBytes; 
	/**
	 * Token/value pairs: even slots hold the placeholders and odd slots are filled before each
	 * replaceTokens call.
	 */
	private String tileUrlArgs[] = {"$x", "", "$y", "", "$z", ""};
	private String packageUrlArgs[] = {"$z", "", "$l", "", "$t", "", "$w", "", "$h", ""};
	/**
	 * Throttles progress notifications to at most one every 200 ms.
	 */
	private long nextProgressTime;
	private long tileKey;
	/**
	 * Set by shouldDownloadTile when the current tile was stored earlier without data, so that its
	 * entry updates only the size.
	 */
	private boolean tileIsNull;
	private String tileUrlTemplate;
	private String packageUrlTemplate;
	/**
	 * Keys already present in tilesInfo for the current rectangle, split by isNullData; cleared
	 * for each rectangle and refilled by downloadNext or skipTile.
	 */
	private HashSet<Long> storedTiles;
	private HashSet<Long> nullTiles;
	/**
	 * Number of tilesInfo rows in the current rectangle; if a retry of the same rectangle sees the
	 * same count as the previous attempt, the download ends with status 6.
	 */
	private int retainedCount;
	private int previousRetained;
	/**
	 * Single reusable package request, created only when a package URL is given.
	 */
	private DownloadRequest mapRequest;
	private final int mapId;
	private JGDatabase database;
	private MapDownloadListener listener;
	private TileRect currentTile;
	private String tempFileName;
	private boolean finished;
	private Handler handler;
	/**
	 * Posted to the main-thread handler so the listener gets progress on that thread.
	 */
	private Runnable updateProgressTask = new Runnable() {
		@Override
		public void run() {
			notifyListenerProgress();
		}
	};

	private int poolSize;
	
	/**
	 * When params is null, lacks "map", or has no parseable area, status becomes 2 and mapId -1;
	 * startDownload then only completes.
	 */
	public GuideMapDownloader(ParamMap params) {
		database = null;
		if (params == null) {
			status = 2;
			mapId = -1;
			return;
		}
		areas = parseAreas(params.getStringOr("area", ""));

		if (!params.containsKey("map") || areas == null) {
			areas = null;
			status =2;
			mapId = -1;
			return;								
		} 
		
		mapId = params.getInt("map", 0);
		// Only deleteTempFile uses this name.
		tempFileName = "gd_"+params.getStringOr("idGuia", String.valueOf(mapId))+".tmp";
		pendingBytes = 0;
		status = 0;
		listener = null;
		finished = false;
		storedTiles = new HashSet<Long>();
		nullTiles = new HashSet<Long>();
		handler = new Handler(Looper.getMainLooper());							
	}
	
	/**
	 * Returns null for an empty string, a parse error or a list without areas; callers treat null
	 * as nothing to do.
	 */
	public static ArrayList<AreaSpec> parseAreas(String area) {
		if (area.length() == 0) {
			return null;
		}
		
		ArrayList<AreaSpec> areaList;

		try {
			XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(area));
            areaList = readAreas(parser);
		} 
		catch (XmlPullParserException e) {
			Log.e("JGGuideMapDownload", "error parsing areas " +e.getMessage());
			areaList = null;
		}
		catch (IOException e) {
			Log.e("JGGuideMapDownload", "error parsing areas " +e.getMessage());
			areaList = null;
		}
		return areaList;
	}

	/**
	 * Only start tags named area become AreaSpec objects; every other start tag is also passed to
	 * skip.
	 */
	private static ArrayList<AreaSpec> readAreas(XmlPullParser parser) throws IOException, XmlPullParserException {
		XmlAttributeReader reader = new XmlAttributeReader(parser);
		ArrayList<AreaSpec> areaList = new ArrayList<AreaSpec>();
        parser.nextTag();

        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
        	}
        	
            if (parser.getName().equals("area")) {
            	areaList.add(new AreaSpec(reader));
            } 
            
            reader.skip();
        }
        
        return (areaList.size() > 0) ? areaList : null;
	}
	
	/**
	 * percentage is the fraction of the package already received, applied to the current
	 * rectangle. For example, with progress 100, tilesInArea 50, percentage 0.4 and totalTiles
	 * 400, the listener gets (100+20)/400 = 0.3.
	 */
	private void reportProgress(float percentage) {
		if (listener != null && nextProgressTime <= System.currentTimeMillis()) {
			nextProgressTime = System.currentTimeMillis() + 200;
			listener.onProgressChanged(this, (progress + tilesInArea*percentage)/totalTiles);
		}		
	}

	/**
	 * Acts only on a guide whose row still has retainedTiles = 1. It decrements retainCount for
	 * every tile of each rectangle and clears that flag in the same transaction, so a repeated
	 * call finds no row and changes nothing. It then queues cleanup for the map.
	 */
	public static void releaseGuideTiles(int guideId) {
		JGDatabase db = DatabaseManager.getInstance().getDatabase(0);
		ArrayList<AreaSpec> areas;
		int mapId = 0;

		if(db.open()) {
			CursorReader reader = db.selectRaw("SELECT map, area FROM guias WHERE retainedTiles = 1 AND map >= 0 AND id_guia = " + guideId);

			if(reader.moveToNext()) {
				areas = parseAreas(reader.getStringAt(1));
				mapId = reader.getIntAt(0);
			} else {
				areas = null;
			}

			reader.close();
			db.release();
		} else {
			areas = null;
		}

		if (areas == null || mapId < 0) {
			return;
		}

		// Each open of collection database 8 here is paired with releaseCollectionDatabase after
		// the block.
		JGDatabase prefs = DatabaseManager.getInstance().openCollectionDatabase(8, mapId, null);

		synchronized (prefs.getLock()) {
			if (prefs.open()) {
				// The main database is attached as db1 so that the guias update commits together
				// with the count changes.
				prefs.attachOther(db, "db1");

				if (prefs.beginTransaction()) {
					Object params[] = new Object[5];

					for (AreaSpec area : areas) {
						for (TileRect tile : area.tiles) {
							params[0] = tile.zoom;
							params[1] = tile.left;
							params[2] = tile.right;
							params[3] = tile.top;
							params[4] = tile.bottom;
							prefs.execute("UPDATE tilesInfo SET retainCount = retainCount - 1 " +
									" WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", params);
						}
					}
					prefs.execute("UPDATE db1.guias SET retainedTiles = 0 WHERE id_guia = " + guideId);
					prefs.commitTransaction();
				}

				prefs.detachDatabase("db1");
				prefs.release();
			}
		}

		DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
		GuideMapDownloader.scheduleCleanup(mapId);
	}

	/**
	 * Copies tiles and tilesInfo rows from the package database attached as db1. The NOT EXISTS
	 * filters leave rows already present, including their retainCount, unchanged.
	 */
	private void mergeTempDatabase(JGDatabase db) {
		synchronized (database.getLock()) {
			if (database.open()) {
				if (database.attachOther(db, "db1")) {
					if (database.beginTransaction()) {
						database.execute("INSERT INTO tiles(tileKey, image) SELECT tileKey,image FROM db1.tiles " +
								"WHERE NOT EXISTS (SELECT 1 FROM tiles WHERE TileKey = db1.tiles.tileKey)");
						database.execute("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData]) " +
								"SELECT tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData] FROM db1.tilesInfo WHERE NOT EXISTS " +
								"( SELECT 1 FROM tilesInfo WHERE tileKey = db1.tilesInfo.tileKey)");
						database.commitTransaction();
					}

					database.detachDatabase("db1");
				}
			}

			database.release();
		}
	}

	/**
	 * Handles a finished package. The downloaded file is opened as a type-8 database and merged,
	 * the whole rectangle is counted as progress, and downloadNext(false) moves on to the next
	 * rectangle.
	 */
	private void onRequestDone(DownloadRequest request, HttpResponse response) {
		if (isAborted()) {
			if (response != null) {
				response.discard();
			}
			return;
		}

		DatabaseManager dbm = DatabaseManager.getInstance();
		mergeTempDatabase(dbm.createDatabase(8, dbm.buildResourcePath(8, request.getFile().getName())));

		if (response != null) {
			response.discard();
		}

		// Resetting tilesInArea stops reportProgress from adding package progress and keeps
		// finishMapRequest from cancelling a completed request.
		progress += tilesInArea;
		tilesInArea = 0;

		if (listener != null && nextProgressTime <= System.currentTimeMillis()) {
			nextProgressTime = System.currentTimeMillis() + 200;
			handler.post(updateProgressTask);
		}

		downloadNext(false);
	}
	
	/**
	 * A null response yields an entry without data, later stored as a null-data row. The request
	 * goes back to the pool before advancing, so requestNextTiles can reuse it at once.
	 */
	private void onTileReceived(DownloadRequest request, HttpResponse response, TileListener listener) {
		TileEntry entry = listener.currentEntry;
		entry.data = (response != null) ? response.getBody() : null;
		pendingTiles.add(entry);
		pendingBytes += entry.getDataSize();

		if (response != null) {
			response.discard();
		}
		
		requestPool.push(request);
		
		// Each response moves the shared pointer one step past the tile it rested on. At the end
		// of the rectangle, resumeProcessing continues only after every request is back.
		if(advanceTile()) {
			requestNextTiles();
		} else {
			resumeProcessing();
		}		
	}

	/**
	 * Increments retainCount for every tile of each rectangle, then marks the download row and the
	 * guide object as retained. Tiles without a tilesInfo row yet are not affected.
	 */
	public static void retainGuideTiles(ArrayList<AreaSpec> areas, int mapId, GuideDownload guide) {
		if(areas == null) {
			return;
		}

		JGDatabase prefs = DatabaseManager.getInstance().openCollectionDatabase(8, mapId, null);
		synchronized (prefs.getLock()) {
			if (prefs.open()) {
				prefs.attachOther(DatabaseManager.getInstance().getDatabase(0), "db1");

				if (prefs.beginTransaction()) {
					Object params[] = new Object[5];

					for (AreaSpec area : areas) {
						for (TileRect tile : area.tiles) {
							params[0] = tile.zoom;
							params[1] = tile.left;
							params[2] = tile.right;
							params[3] = tile.top;
							params[4] = tile.bottom;
							prefs.execute("UPDATE tilesInfo SET retainCount = retainCount + 1 " +
									"WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", params);
						}
					}

					prefs.execute("UPDATE db1.download SET retainedExtra = 1 WHERE id = " + guide.getId());
					guide.setRetainedExtra(true);
					prefs.commitTransaction();
				}

				prefs.detachDatabase("db1");
				prefs.release();
			}
		}
		DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
	}
	
	// Bytes of tile data buffered before they are written to the database
	private static int getTileBudget() {
		return 307200;
	}
	
	/**
	 * Runs on the executor. It takes the first pending map and counts its rows with retainCount
	 * below one, then deletes them in batches with a 100 ms pause between batches. It counts again
	 * until none remain, drops the map from pendingMaps and recurses for the next map. When
	 * disabled, it stops and leaves the map pending, so enabling resumes it.
	 */
	private static void cleanupRetainCounts()  {
		int mapId;
		int count;
		JGDatabase prefs;
		
		synchronized (GuideMapDownloader.class) {
			if (!enabled || pendingMaps.size() == 0) {
				running  = false;
				return;
			}
			
			running = true;
		}
		
		synchronized (pendingMaps) {
			mapId = pendingMaps.keyAt(0);
		}
		
		prefs = DatabaseManager.getInstance().openCollectionDatabase(8, mapId, null);
		
		if(prefs.open()) {
			do {
				synchronized (pendingMaps) {
					synchronized(prefs.getLock()) {
						CursorReader reader = prefs.selectRaw("SELECT COUNT(tileKey) FROM tilesInfo WHERE retainCount < 1");
						
						if(reader.moveToNext()) {
							count = reader.getIntAt(0);
						} else {
							count = 0;
						}
						
						reader.close();
					}
					
					if (count == 0) {
						pendingMaps.delete(mapId);
						break;
					}
				}

				// Rounds up to whole batches: 450 rows give 2 + 1 = 3 batches of 200.
				count = count/200 + ((count % 200 != 0) ? 1 : 0); 

				if (isEnabled()) {
					for (int i = 0; i < count; i++) {
						synchronized(prefs.getLock()) {
							prefs.execute(deleteTilesQuery);
							prefs.execute(deleteTilesInfoQuery);
						}								
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.d("JGGuideMapDownload", "Thread interrupted");
						}
						
						if (!isEnabled()) {
							prefs.release();
							DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
							running = false;
							return;							
						}									
					}										
				}
			} while (isEnabled());					

			prefs.release();
		} else {
			synchronized (pendingMaps) {
				pendingMaps.delete(mapId);
			}
		}
		DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
		
		// Let's try with the next downloaded map
		GuideMapDownloader.cleanupRetainCounts();
	}	
	
	/**
	 * tiles is keyed by tileKey and tilesInfo by (tileZoom, tileY, tileX). With waitForTransaction
	 * false, the database is released again; false is returned only when open fails.
	 */
	private boolean ensureTables(JGDatabase db, boolean waitForTransaction) {
		if (db.open()) {
			db.execute("CREATE TABLE IF NOT EXISTS tiles(tileKey integer primary key, image blob)");
			
			db.execute("CREATE TABLE IF NOT EXISTS tilesInfo(tileKey integer, tileZoom integer, " +
			"tileY integer, tileX integer, size integer, retainCount integer, isNullData BOOL, " +
			"PRIMARY KEY (tileZoom,tileY,tileX))");
			
			if (!waitForTransaction) {
				db.release();
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Guarded by the class lock; running is true while cleanupRetainCounts is working, which keeps
	 * startCleanup from queuing another pass.
	 */
	private static boolean enabled;
	private static boolean running;
	
	private static synchronized boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Any change of the flag calls startCleanup, so enabling resumes maps left pending.
	 */
	public static synchronized void setEnabled(boolean value) {
		if (value != enabled) {
			enabled = value;
			startCleanup();
		}
	}
	
	/**
	 * Adds the map once, even if scheduled repeatedly, then starts a pass if cleanup is enabled
	 * and idle.
	 */
	public static void scheduleCleanup(int mapId) {
		synchronized(pendingMaps) {
			if (pendingMaps.get(mapId, -1) == -1) {
				pendingMaps.put(mapId, mapId);
			}
		}
		
		synchronized(GuideMapDownloader.class) {
			startCleanup();
		}
	}
	
	/**
	 * Callers hold the class lock, which protects enabled and running here.
	 */
	private static void startCleanup() {
		if (!running && enabled && pendingMaps.size() > 0) {
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					GuideMapDownloader.cleanupRetainCounts();
				}
			});
		}
	}
	
	/**
	 * With sameArea true and the current rectangle incomplete, the same rectangle is tried again.
	 * In every other case the next rectangle is taken.
	 */
	private void downloadNext(boolean sameArea) {
		if (isAborted()) {
			return;
		}
		
		// Everything buffered is written first, so the counts below include tiles just received.
		if (!flushTiles(0)) {
			return;
		}
			
		if (sameArea && !isTileComplete()) {
			if (retainedCount == previousRetained) {
				finishWithStatus(6);
				return;
			}
			previousRetained = retainedCount;
		} else {
			sameArea = false;
			retainedCount = 0;
			previousRetained = 0;
			tileIndex++;
		}
		
		AreaSpec area = areas.get(areaIndex);
		boolean requestPackage = true;
		
		storedTiles.clear();
		nullTiles.clear();

		// Past the last rectangle, advanceArea is queued on the serial executor and runs after the
		// current task returns.
		if (tileIndex >= area.tiles.size()) {
			executor.execute(new Runnable() {				
				@Override
				public void run() {
					advanceArea();
				}
			});
			return;
		}
					
		currentTile = area.tiles.get(tileIndex);
		
		if (database.open()) {
			boolean areaStored = false; 
			// Only with a package URL. For example, with 100 tiles and 40 existing rows the ratio
			// 0.4 is not above 1.1, so requestPackage becomes false and the rectangle is fetched
			// as a package. A rectangle whose rows all exist is skipped.
			if (packageUrlTemplate != null) {
				CursorReader reader;
				
				reader = database.select("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND " +  
						"tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", 
						new String[]{String.valueOf(currentTile.zoom), String.valueOf(currentTile.left), 
						String.valueOf(currentTile.right), String.valueOf(currentTile.top), String.valueOf(currentTile.bottom)});
				
				if(reader.moveToNext()) {
					retainedCount = reader.getIntAt(0);
				} else {
					retainedCount = 0;
				}
				tilesInArea = currentTile.getTileCount();
				requestPackage = (retainedCount/(float)tilesInArea  > 1.1f);
				areaStored = retainedCount == tilesInArea;
				
				reader.close();
			}
			
			// Tile-by-tile path: existing keys are loaded so that shouldDownloadTile skips stored
			// tiles and fetches null-data tiles again. Without a package URL, requestPackage stays
			// true and this path is always used.
			if (!areaStored && requestPackage) {
				CursorReader reader;
				
				reader = database.select("SELECT tileKey, [isNullData] FROM tilesInfo " +
						"WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", 
						new String[] {String.valueOf(currentTile.zoom), String.valueOf(currentTile.left),
						String.valueOf(currentTile.right), String.valueOf(currentTile.top), String.valueOf(currentTile.bottom)});
				
				areaStored = reader.getCount() == currentTile.getTileCount();
				
				if (!areaStored) {
					while (reader.moveToNext()) {
						if (reader.getBooleanAt(1)) {
							nullTiles.add(reader.getLongAt(0));
						} else {
							storedTiles.add(reader.getLongAt(0));
						}
					}
				}
				
				reader.close();
			}
			
			database.release();
			
			// A fully stored rectangle moves straight on to the next one.
			if (areaStored) {
				downloadNext(false);
				return;
			}
		}
		
		if (requestPackage) {
			startTile();
		} else {
			requestTileDownload();
		}
	}
		
	private synchronized void finishWithStatus(int value) {
		status = value;
		complete();
	}
	
	/**
	 * Writes the buffer when pendingBytes is at least minBytes; 0 forces a write. Tiles without
	 * data add nothing to pendingBytes, so they never trigger a flush on their own.
	 */
	private boolean flushTiles(int minBytes) {
		
		if (pendingBytes < minBytes) {
			return true;
		}
		
		pendingBytes = 0;
		
		TileEntry entry;
		Object params[] = new Object[2];
		Object infoParams[] = new Object[6];
		
		synchronized(database.getLock()) {				
			if (database.open()) {
				if (database.beginTransaction()) {
					Iterator<TileEntry> iter = pendingTiles.iterator();
					
					while(iter.hasNext()) {
						entry = iter.next();
						
						if (entry.data != null) {
							params[0] = entry.tileKey;
							params[1] = entry.data;
							database.execute("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)", params);
						}
						
						// An entry not flagged as null data gets its tilesInfo row replaced with
						// retainCount 0, which resets any earlier count for that tile. An entry
						// flagged as null data only has its size updated.
						if(!entry.isNullData){
							infoParams[0] = entry.tileKey;
							infoParams[1] = entry.tileZoom;
							infoParams[2] = entry.tileX;
							infoParams[3] = entry.tileY;
							infoParams[4] = entry.getDataSize();
							infoParams[5] = (entry.data != null)? 0 : 1;
							
							database.execute("INSERT OR REPLACE INTO tilesInfo(tileKey, tileZoom, tileX, tileY, size, retainCount , isNullData) " +
								"VALUES (?, ?, ?, ?, ?, 0, ?)", infoParams);						
						}else {
							params[0] = entry.getDataSize();
							params[1] = entry.tileKey;
							database.execute("UPDATE tilesInfo SET size = ? WHERE tileKey = ?", params);						
						}
					}
					
					database.commitTransaction();
				}
			}
			
			database.release();
		}
		
		pendingTiles.clear();
		return true;
	}
		
	/**
	 * Opens collection database 8 for this map and creates the tables if missing; false stops the
	 * download with status 3.
	 */
	private boolean openDatabase() {
		database = DatabaseManager.getInstance().openCollectionDatabase(8, mapId, null);

		synchronized (database.getLock()) {
			return (database != null && ensureTables(database, false));
		}
	}
	
	/**
	 * Moves in row-major order. With left 2, right 3, top 5 and bottom 6, the walk is (2,5),
	 * (3,5), (2,6), (3,6), then false. At the bottom-right tile the position stays unchanged.
	 */
	private boolean moveToNextTile() {
		if (tileX == currentTile.right) {
			if (tileY == currentTile.bottom) {
				return false;
			}

			tileX = currentTile.left;
			tileY++;
		} else {
			tileX++;
		}

		tileKey = TileKey.pack(tileX, tileY, currentTile.zoom);

		return true;
	}
	
	/**
	 * Counts one tile of progress for every step, whether the tile was downloaded or skipped.
	 */
	private boolean advanceTile() {
		progress++;

		if (listener != null && nextProgressTime <= System.currentTimeMillis()) {
			nextProgressTime = System.currentTimeMillis() + 200;
			handler.post(updateProgressTask);
		}
		
		return moveToNextTile();
	}
	
	/**
	 * A tile is fetched when it has no stored row or its stored row has no data.
	 */
	private boolean shouldDownloadTile() {
		tileIsNull = nullTiles.contains(tileKey);
		
		return !storedTiles.contains(tileKey) || tileIsNull; 
	}
	
	/**
	 * Only then does the next rectangle start, after every in-flight tile response has returned
	 * its request.
	 */
	private void resumeProcessing() {
		// If the request pool is full, the worker is idle
		if(requestPool.size() == poolSize) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					downloadNext(false);
				}
			});
		}
	}
	
	/**
	 * A non-zero status runs complete once, guarded by finished, and tells the caller to stop.
	 */
	private synchronized boolean isAborted() {
		if (status != 0) {
			if (!finished) {
				complete();
			}

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Before the first rectangle (tileIndex -1) this counts as complete. Otherwise it refreshes
	 * retainedCount and compares it with the rectangle's tile count.
	 */
	private boolean isTileComplete() {
		if (tileIndex >= 0 && database.open()) {
			CursorReader reader = database.select("SELECT count(tileKey) FROM tilesInfo " +
					"WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", 
					new String[]{String.valueOf(currentTile.zoom), String.valueOf(currentTile.left), 
					String.valueOf(currentTile.right), String.valueOf(currentTile.top), String.valueOf(currentTile.bottom)});

			if(reader.moveToNext()) {
				retainedCount = reader.getIntAt(0);
			} else {
				retainedCount = 0;
			}
			
			reader.close();
			database.release();
			
			return currentTile.getTileCount() == retainedCount;
		} else {
			return tileIndex < 0;
		}
	}
	
	/**
	 * Rewinds to the top-left tile of the rectangle and starts filling the request pool.
	 */
	private void startTile() {
		tileX = currentTile.left;
		tileY = currentTile.top;
		tileUrlArgs[5] = String.valueOf(currentTile.zoom);
		tileKey = TileKey.pack(tileX, tileY, currentTile.zoom);
		requestNextTiles();
	}
	
	/**
	 * Fallback when a package fails or its URL is malformed: known keys are loaded and the
	 * rectangle is downloaded tile by tile.
	 */
	private void skipTile() {		
		if (database.open()) {
			CursorReader reader = database.select("SELECT tileKey, [isNullData] FROM tilesInfo " +
					"WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", 
					new String[] {String.valueOf(currentTile.zoom), String.valueOf(currentTile.left),
					String.valueOf(currentTile.right), String.valueOf(currentTile.top), String.valueOf(currentTile.bottom)});
						
			while (reader.moveToNext()) {
				if (reader.getBooleanAt(1)) {
					nullTiles.add(reader.getLongAt(0));
				} else {
					storedTiles.add(reader.getLongAt(0));
				}
			}

			reader.close();
			database.release();
		}	
		
		startTile();
	}
	
	/**
	 * Fills the package tokens from the rectangle, then downloads into a .pkg file named from the
	 * same tokens in the database directory. The request has 5 attempts.
	 */
	private void requestTileDownload() {
		packageUrlArgs[1] = String.valueOf(currentTile.zoom);
		packageUrlArgs[3] = String.valueOf(currentTile.left);
		packageUrlArgs[5] = String.valueOf(currentTile.top);
		packageUrlArgs[7] = String.valueOf(currentTile.getWidth());
		packageUrlArgs[9] = String.valueOf(currentTile.getHeight());
		
		try {
			mapRequest.setUrl(new URL(JGTextManager.replaceTokens(packageUrlTemplate, packageUrlArgs)));
			mapRequest.setFile(new File(database.getDirectory(), JGTextManager.replaceTokens("$l_$t_$w_$h.pkg", packageUrlArgs)));
			((TileListener) mapRequest.getListener()).retriesLeft = 5;
			downloader.processRequest(mapRequest);						
		} catch (MalformedURLException e) {
			skipTile();
		}				
	}
	
	/**
	 * On error or cancel, an in-flight package is cancelled and cleanup is queued; because new
	 * rows carry retainCount 0, they are deleted unless retainGuideTiles raised their count. On
	 * success, the buffer is flushed. The database is released once and nulled so later calls skip
	 * the release.
	 */
	private synchronized void complete() {
		finished = true;
		if (status != 0) {
			finishMapRequest();
			GuideMapDownloader.scheduleCleanup(mapId);
		} else if (database != null && !flushTiles(0)){
			return;
		} 

		if (database != null) {
			DatabaseManager.getInstance().releaseCollectionDatabase(8, mapId);
			database = null;
		}

		if (listener != null) {
			if (status == 0) {
				listener.onStateChanged(this);
			} else {
				listener.onStatusChanged(this, status);
			}
		}			
	}
	
	/**
	 * tilesInArea is non-zero only when a package URL exists, and mapRequest is created in that
	 * case, so it is non-null here.
	 */
	private void finishMapRequest() {
		if(tilesInArea != 0) {
			mapRequest.cancel();	
		}
	}
	
	public void setListener(MapDownloadListener listener) {
		this.listener = listener;
	}
	
	public int getMapId() {
		return mapId;
	}
	
	/**
	 * An error status completes on the executor. Zero tiles complete at once on the caller's
	 * thread, which also avoids dividing by a zero totalTiles. Priority -1 becomes 3, and the pool
	 * holds at least one request, each with its own TileListener. The database is opened and the
	 * first area started on the executor.
	 */
	public synchronized void startDownload(String urlTile, String urlIMG, ServerConnection connection, int priority, int pool) {
		if (finished) {
			return;
		}
		
		if (urlTile == null || urlTile.length() == 0) {
			status = 4;
		}
		
		if (status != 0) {
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					complete();
				}
			});
			
			return;
		}
	
		totalTiles = 0;
		progress = 0;
		
		for (AreaSpec spec : areas) {
			totalTiles += spec.tileCount;
		}
		
		if (totalTiles == 0) {
			complete();
			return;
		}

		areaIndex = -1;
		packageUrlTemplate = urlIMG;
		tileUrlTemplate = urlTile;
		
		if (priority == -1) {
			priority = 3;
		}
		
		downloader = connection;		
		nextProgressTime = System.currentTimeMillis() + 200;
		previousRetained = 0;
		retainedCount = 0;
		
		poolSize = Math.max(pool, 1);
		requestPool = new ArrayDeque<DownloadRequest>(pool);
		pendingTiles = new ArrayList<GuideMapDownloader.TileEntry>();

		DownloadRequest request;
		TileListener listener;
		
		for (int i = 0; i < poolSize; i++) {
			request = new DownloadRequest(1, priority, null);
			request.setFile((File)null);
			request.setIgnoreCookies(true);
            
            listener = new TileListener();
            request.setListener(listener);
			
			requestPool.push(request);
		}
		
		if(packageUrlTemplate != null) {
			mapRequest = new DownloadRequest(1, priority, null);
		    mapRequest.setIgnoreCookies(true);
	        mapRequest.setListener(new MapRequestListener());
		}

        executor.execute(new Runnable() {
			
			@Override
			public void run() {
    	        if (!openDatabase()) {
    	        	status = 3;
    	        	complete();
        		} else {
        			advanceArea();	        			            	
        		}				
			}
		});
	}
		
	public int getStatus() {
		return status;
	}
	
	public ArrayList<AreaSpec> getAreas() {
		return areas;
	}
	
	/**
	 * Only while status is 0. Before finishing, it sets status 1, which the next isAborted check
	 * acts on. After finishing, it queues cleanup of unretained tiles.
	 */
	public synchronized void cancel() {
		if (status == 0) {
			if (!finished) {
	    		status = 1;
	    	} else {
	    		scheduleCleanup(mapId);
	    	}
		}
	}
	
	/**
	 * Flushes if the buffer exceeds the budget, then gives each idle request the next tile that
	 * needs downloading, skipping stored ones on the way.
	 */
	private void requestNextTiles() {
		if (isAborted()) {
			return;
		}
		
		boolean done = !flushTiles(maxCacheBytes);
		
		if (done) {
			return;
		}

		done = requestPool.size() == 0;
		
		while(!done) {
			while (!shouldDownloadTile()) {
				if (!advanceTile()) {
					resumeProcessing();
					return;
				}
			}

			DownloadRequest request = requestPool.pop();
			try {
				tileUrlArgs[1] = String.valueOf(tileX);
				tileUrlArgs[3] = String.valueOf(tileY);
				done = requestPool.size() == 0;
				TileListener listener = (TileListener)request.getListener();
				
				request.setUrl(new URL(JGTextManager.replaceTokens(tileUrlTemplate, tileUrlArgs)));
				listener.retriesLeft = 3;
				listener.currentEntry = new GuideMapDownloader.TileEntry(tileKey, tileX, tileY, currentTile.zoom, tileIsNull);				
				
				downloader.processRequest(request);
				
				// When the last idle request leaves, the method returns without advancing, so the
				// pointer rests on the most recently sent tile until a response moves it.
				if (done) {
					return;
				}
			} catch (MalformedURLException e) {
				requestPool.push(request);
				done = false;
				Log.e("JGGuideMapDownload", "error in url map " +e.getMessage());
			}
			
			if (!advanceTile()) {
				resumeProcessing();
				return;
			}
		}
	}
	
	/**
	 * Deletes the type-8 database file named in the constructor, if it exists.
	 */
	public void deleteTempFile() {
		DatabaseManager dbm = DatabaseManager.getInstance();
		JGDatabase db = dbm.createDatabase(8, dbm.buildResourcePath(8, tempFileName));
		if (db.exists()) {
			db.deleteDatabase();
		}
	}
	
	/**
	 * Runs on the main thread; totalTiles is non-zero once startDownload has passed its zero
	 * check.
	 */
	private void notifyListenerProgress() {
		if (listener != null) {
			listener.onProgressChanged(this, (float)progress/totalTiles);
		}	
	}
	
	/**
	 * Areas with no tiles are skipped. tileIndex is set to -1 so that downloadNext's increment
	 * starts at the first rectangle. Past the last area, the download completes.
	 */
	private void advanceArea() {
		if (isAborted()) {
			return;
		}
		
		while (true) {
			areaIndex++;
			
			if (areaIndex == areas.size()) {
				complete();
				return;
			} else {
				AreaSpec area = areas.get(areaIndex);
				if (area.tileCount != 0) {
					tileIndex = -1;
					downloadNext(false);
					return;
				}
			}
		}
	}
	
	/**
	 * Bounds default to 0 and zoom to the range 0 to 28, with one rectangle per zoom level. For
	 * example, zmin 10 and zmax 12 give 3 rectangles and their summed tile count. When zmax is
	 * below zmin, tiles is null and tileCount is 0, so advanceArea skips the area.
	 */
	private static class AreaSpec {
		ArrayList<TileRect> tiles;
		int tileCount;

		AreaSpec(XmlAttributeReader reader) {
			int zoomMin = reader.getInt("zmin", 0);
			int zoomMax = reader.getInt("zmax", 28);
			double left = reader.getDouble("xmin", 0);
			double right = reader.getDouble("xmax", 0);
			double top = reader.getDouble("ymin", 0);
			double bottom = reader.getDouble("ymax", 0);
			
			int zoomCount = zoomMax - zoomMin + 1;
			TileRect tileRect;
			tileCount = 0;
			
			if (zoomCount > 0) {
				tiles = new ArrayList<>(zoomCount);
				
				for (int i = zoomMin; i <= zoomMax; i++ ) {
					tileRect = TileRect.fromMercator(left, top, right, bottom, i);
					
					tileCount += tileRect.getTileCount();
					tiles.add(tileRect);
				}
			} else {
				tiles = null;
			}
		}
	}
	
	/**
	 * One received tile waiting in pendingTiles; data is null when the response had no body or was
	 * a client error.
	 */
	private static class TileEntry {
		private long tileKey;
		private int tileX;
		private int tileY;
		private int tileZoom;
		private byte[] data;
		private boolean isNullData;
		
		TileEntry(long tileKey, int x, int y, int tileZoom, boolean nullData) {
			this.tileKey = tileKey;
			this.tileX = x;
			this.tileY = y;
			this.tileZoom = tileZoom;
			this.isNullData = nullData;
		}		
		
		public int getDataSize() {
			return (data != null) ? data.length : 0;
		}
	}

	/**
	 * Handles the package request. A null response, including the 4xx case routed by onFinished,
	 * falls back to a tile-by-tile download through skipTile. It inherits the retry logic of
	 * TileListener.
	 */
	private class MapRequestListener extends TileListener {
		@Override
		public void onResponse(final DownloadRequest request, final HttpResponse response) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					if (response == null) {
						skipTile();
					} else {
						onRequestDone(request, response);
					}
				}
			});
		}

		@Override
		public void onProgress(DownloadRequest request, float progress) {
			reportProgress(progress);
		}

		@Override
		public boolean canProceed(DownloadRequest request) {
			return true;
		}
	}

	/**
	 * Each pooled request owns one listener, which holds the tile in flight and its remaining
	 * attempts.
	 */
	private class TileListener extends DownloadListenerAdapter {
		private int retriesLeft;
		private GuideMapDownloader.TileEntry currentEntry;

		@Override
		public void onResponse(final DownloadRequest request, final HttpResponse response) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					onTileReceived(request, response, TileListener.this);
				}
			});
		}

		@Override
		public void onFinished(final DownloadRequest request, int method, int errorCode, ParamMap link) {
			if (method == 3 && errorCode >= 400 && errorCode < 500) {
				// Client error: handled as a response without data
				onResponse(request, null);
			} else {
				// Retries happen while more than one attempt remains: 3 allows the first try plus
				// two retries, and 5 allows four retries. After that the whole download ends with
				// status 6.
				if (retriesLeft > 1) {
					retriesLeft--;
					// processRequest blocks until the result, which is delivered on this (main)
					// thread, so the retry is sent from the executor.
					executor.execute(new Runnable() {

						@Override
						public void run() {
							downloader.processRequest(request);
						}
					});
				} else {
					executor.execute(new Runnable() {

						@Override
						public void run() {
							finishWithStatus(6);
						}
					});
				}
			}
		}
	}
}
