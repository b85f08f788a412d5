/*
 * Keeps the route catalogue (routes, areas, programs, links and packages) in memory, loaded from
 * database 1, and handles staging and applying updates that arrive as database 2. update(force)
 * drives the work: reloadIfNeeded may merge a staged database through applyFullUpdate and reads
 * the timestamp, then reloadAll releases the old items and reloads every list in a fixed order
 * from one open connection. The state field is shared by the staging calls: markLoading sets 1,
 * stageUpdate sets 2, applyFullUpdate holds 3 while it runs, and markIdle and the end of each
 * merge reset it to 0. Index getters retain the item they hand out.
 */
package com.meldetec.rutando.jg.data.route;

import android.content.ContentValues;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.user.PurchaseList;
import com.meldetec.rutando.jg.retain.RetainableItem;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.jg.catalog.LinkLevel;
import com.meldetec.rutando.jg.catalog.ProductPackage;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.map.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RouteDataManager {

	/**
	 * Filled by loadRoutes; items are released in releaseData, but the list object itself is kept
	 * and appended to on the next load.
	 */
	private ArrayList<Route> routes;
	private ArrayList<LevelGroup> areas;
	private CaseInsensitiveMap<List<LinkLevel>> linksByGroup;
	private ArrayList<Program> programs;
	private Program headerProgram;
	private Program footerProgram;
	private CaseInsensitiveMap<ProductPackage> packages;
	private HashSet<String> disabledPackages;
	/**
	 * stageUpdate refuses new files while this is above 1, that is while a file is staged (2) or
	 * being merged (3).
	 */
	private int state;
	/**
	 * The area whose codArea, lowercased, is 'ad-fav'; the favourite methods do nothing while it
	 * is null.
	 */
	private LevelGroup favArea;
	private boolean loaded;
	private boolean textsLoaded;
	/**
	 * Read from database 1's metadata; 0 when that database is missing or cannot be opened.
	 */
	private int timestamp;
	
	public RouteDataManager() {
		state = 0;
		routes = null;
		areas = null;
		linksByGroup = null;
		packages = null;
		loaded = false;
		textsLoaded = false;
		timestamp = 0;
		programs = null;
		headerProgram = null;
		footerProgram = null;
		// Created once and only cleared afterwards, so it is never null, unlike the other
		// collections.
		disabledPackages = new HashSet<String>();
		
		//Allocate 30% of the allocatable memory, up to 64 MB, for the cache size
		CachedResource.setCacheSize(MemoryManager.getInstance().allocatableBytes(0.3f, 64 * 1024 * 1024));
	}
	
	/**
	 * Recomputes each route's status column in layers, each later UPDATE overriding the earlier
	 * one: 0, then 1 with a preview, then 4 when database 0's guias row has a dataVersion at least
	 * the route's, then 5 when it is older. Example: a route with a preview and a guia at the same
	 * version ends at 4.
	 */
	private void updateRouteStatus(JGDatabase activeDatabase) {
		if (activeDatabase.tableExists("Senda_Preview"))
			activeDatabase.execute("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
		else {
			ContentValues values = new ContentValues(1);
			values.put("hasPreview", 0);
			// Without the preview table, hasPreview is set to 0 with no row condition, so the
			// status pass below leaves those routes at 0.
			activeDatabase.update("senda", values, null);
		}
		activeDatabase.execute("UPDATE Senda SET status = 0");
		activeDatabase.execute("UPDATE Senda SET status = 1 WHERE hasPreview = 1");
		// Database 0 is attached as db1 so the guias queries can join across files; it is detached
		// only when attaching succeeded.
		if (activeDatabase.attachOther(DatabaseManager.getInstance().getDatabase(0), "db1")) {
			if (activeDatabase.hasTableInSchema("guias", "db1")) {
				activeDatabase.execute("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");
				// With forceReload on, outdated guides keep status 1 or 0 instead of being marked
				// 5.
				if (!AppSettings.forceReload) {
					activeDatabase.execute("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
				}
			}
			activeDatabase.detachDatabase("db1");
		}
	}
	
	private boolean isPackageDisabled(ProductPackage pack) {
		return disabledPackages.contains(pack.getItem());
	}
	
	private void loadLanguages(JGDatabase activeDatabase) {
		// reloadAll sets textsLoaded back to false right after this call, and loadTextsIfNeeded
		// clears it before calling, so in both callers the guard passes.
		if (!textsLoaded) {
			CursorReader c = activeDatabase.selectRaw("SELECT code FROM Languages_v2 WHERE onlyUI = 0");
			ArrayList<String> codes = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				codes.add(c.getStringAt(0));
			}
			c.close();
			JGTextManager.getInstance().setSecondaryLanguage(JGTextManager.getInstance().normalizeKeys(codes));
		}
	}
	
	private boolean reloadIfNeeded(boolean validateContent) {
		JGDatabase actualDB;
		state = 0;
		// The ternary is false when validateContent is false, so a staged database is merged only
		// on a forced update and only if database 2 exists; a forced update with no staged file
		// takes the else branch.
		if (validateContent ? DatabaseManager.getInstance().getDatabase(2).exists() : validateContent)
			applyFullUpdate();
		else {
			actualDB = DatabaseManager.getInstance().getDatabase(1);
			if (!actualDB.exists()) {
				timestamp = 0;
				return false;
			}
		}
		// Returns whether database 1 opened, which is what lets update go on to reloadAll.
		return readTimestamp();
	}
	
	private void loadRoutes(JGDatabase activeDatabase) {
		// headerOrder comes from HeaderSenda.orden when that table exists, otherwise from the
		// route's own id_header; areas is a ';'-joined list of area ids.
		CursorReader c = activeDatabase.selectRaw(activeDatabase.tableExists("HeaderSenda")
																? "SELECT Senda.*, "
																				+ "(SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, "
																				+ "(SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder "
																				+ "FROM senda"
																: "SELECT Senda.*, "
																				+ "(SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, "
																				+ "Senda.id_header AS headerOrder "
																				+ "FROM senda");
		// An existing list is not replaced; new rows are appended after whatever it still holds.
		if (routes == null)
			routes = new ArrayList<Route>(c.getCount());
		else
			routes.ensureCapacity(c.getCount());
		while (c.moveToNext())
			routes.add(Route.getOrCreateFromCursor(c.getInt("id_senda"), c));
		c.close();
		Route.reloadAll();
	}

	private void loadAreas(JGDatabase activeDatabase) {
		// guides is a ';'-joined list of the area's route ids, kept in their orden order.
		CursorReader c = activeDatabase.selectRaw("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area]");
		if (areas == null)
			areas = new ArrayList<LevelGroup>(c.getCount());
		else
			areas.ensureCapacity(c.getCount());
		while (c.moveToNext())
			areas.add(LevelGroup.getOrCreate(c.getInt("id_area"), c));
		c.close();
		c = activeDatabase.selectRaw("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'");
		// Only the first matching area is used; favArea keeps its previous value when none
		// matches.
		if (c.moveToNext())
			favArea = LevelGroup.get(c.getIntAt(0));
		c.close();
	}

	private void loadPrograms(JGDatabase activeDatabase) {
		// Root programs first, then the header (-2) and footer (-3) programs
		CursorReader c = activeDatabase.selectRaw(Program.buildChildrenQuery(0));
		if (programs == null)
			programs = new ArrayList<Program>(c.getCount());
		else
			programs.ensureCapacity(c.getCount());
		while (c.moveToNext())
			programs.add(Program.getOrLoadFromRecord(c.getInt("id_program"), c));
		c.close();
		// Only the first row of the header query is taken; the same goes for the footer below.
		c = activeDatabase.selectRaw(Program.buildChildrenQuery(-2));
		if (c.moveToNext()) {
			headerProgram = Program.getOrLoadFromRecord(c.getInt("id_program"), c);
			// getOrLoadFromRecord can return null here, so expansion is guarded.
			if (headerProgram != null)
				headerProgram.setExpanded(true);
		}
		c.close();
		c = activeDatabase.selectRaw(Program.buildChildrenQuery(-3));
		if (c.moveToNext()) {
			footerProgram = Program.getOrLoadFromRecord(c.getInt("id_program"), c);
			if (footerProgram != null)
				footerProgram.setExpanded(true);
		}
		c.close();
	}
	
	private void loadLinks(JGDatabase activeDatabase) {
		List<LinkLevel> links;
		LinkLevel curr;
		
		// The map is created once and reused; releaseData clears it but never sets it to null.
		if (linksByGroup == null)
			linksByGroup = new CaseInsensitiveMap<List<LinkLevel>>();
		if (activeDatabase.tableExists("links")) {
			// Rows are appended in cursor order, so sorting by groupId then orden leaves each
			// group's list in orden order.
			CursorReader c = activeDatabase.selectRaw("SELECT * FROM links ORDER BY groupId, orden");
			while (c.moveToNext()) {
				curr = new LinkLevel(c.getInt("id_link"));
				curr.loadCache(c);
				links = linksByGroup.get(curr.getGroupId());
				if (links == null) {
					links = new ArrayList<LinkLevel>();
					linksByGroup.putIgnoreCase(curr.getGroupId(), links);
				}
				links.add(curr);
			}
			c.close();
		}
	}

	private void loadPackages(JGDatabase activeDatabase) {
		CursorReader c;
		ProductPackage curr;
		
		if (activeDatabase.tableExists("paquetes")) {
			c = activeDatabase.selectRaw("SELECT * FROM paquetes");
			if (packages == null)
				packages = new CaseInsensitiveMap<ProductPackage>(c.getCount());
			while (c.moveToNext()) {
				curr = new ProductPackage(c.getStringOrEmpty("paqueteId").toLowerCase());
				curr.loadCache(c);
				// During reloadAll this is always false, because releaseData has just cleared
				// disabledPackages; updatePackageStates sets the real flags later.
				curr.setHidden(isPackageDisabled(curr));
				packages.putIgnoreCase(curr.getItem(), curr);
			}
			c.close();
			// Each loaded package is passed to Route.applyChangeSet against the same database.
			persistPackages(activeDatabase);
		}
	}

	private void persistPackages(JGDatabase activeDatabase) {
		if (packages != null) {
			// A null argument falls back to database 1; nothing is written when no packages are
			// loaded or the open fails.
			if (activeDatabase == null)
				activeDatabase = DatabaseManager.getInstance().getDatabase(1);
			
			if (activeDatabase != null && activeDatabase.open()) {
				for (ProductPackage curr : packages.values()) {
					Route.applyChangeSet(curr, activeDatabase);
				}
				activeDatabase.release();
			}
		}
	}
	
	private boolean readTimestamp() {
		JGDatabase actualDB = DatabaseManager.getInstance().getDatabase(1);
		if (actualDB.open()) {
			timestamp = actualDB.loadMetadata().getInt("timestamp", 0);
			actualDB.release();
			return true;
		}
		timestamp = 0;
		return false;
	}

	private void reloadAll() {
		JGDatabase activeDatabase;
		
		// Old items are released before anything is read, so the loads below start from emptied
		// caches and collections.
		releaseData();
		activeDatabase = DatabaseManager.getInstance().getDatabase(1);
		if (activeDatabase.open()) {
			updateRouteStatus(activeDatabase);
			loadLanguages(activeDatabase);
			textsLoaded = false;
			// Program's static flag is set from this database before any program is loaded.
			Program.useSubProgramSql = activeDatabase.tableExists("subProgram");
			loadRoutes(activeDatabase);
			loadAreas(activeDatabase);
			loadPrograms(activeDatabase);
			loadLinks(activeDatabase);
			loadPackages(activeDatabase);
			// Set only when database 1 opened; update returns this flag.
			loaded = true;
			activeDatabase.release();
		}
	}

	private void releaseData() {
		Route.setCacheEnabled(true);
		LevelGroup.setCacheEnabled(true);
		Program.setCacheEnabled(true);
		RetainableItem.releaseList(routes);
		RetainableItem.releaseList(areas);
		if (linksByGroup != null) {
			for (List<LinkLevel> links : linksByGroup.values()) {
				RetainableItem.releaseList(links);		
				links.clear();
			}
			linksByGroup.clear();
		}
		if (headerProgram != null) {
			headerProgram.release();
			headerProgram = null;
		}
		if (footerProgram != null) {
			footerProgram.release();
			footerProgram = null;
		}
		RetainableItem.releaseList(programs);
		if (packages != null) {
			// Nulled so loadPackages builds a fresh map sized to the new row count.
			RetainableItem.releaseMap(packages);
			packages.clear();
			packages = null;
		}
		disabledPackages.clear();
	}

	/**
	 * With the updateFullVersion preference, which defaults to true, the staged database is
	 * imported into database 1 after its temp tables are dropped; otherwise database 1 is
	 * synchronized from it and the staged file is deleted. Removing the preference afterwards
	 * makes the next merge default to a full import again.
	 */
	private synchronized void applyFullUpdate() {
		state = 3;
		JGDatabase cDb = DatabaseManager.getInstance().getDatabase(2);
		JGDatabase actualDb = DatabaseManager.getInstance().getDatabase(1);
		if (AppSettings.getPreferences().getBoolean("updateFullVersion", true)) {
			if (actualDb != null) {
				cDb.dropTempTables();
				JGDatabase.importFromDatabase(cDb, actualDb, true, null);
			}
		} else {
			actualDb.synchronizeFrom(cDb, true, null, null, false, false);
			cDb.deleteDatabase();
		}
		AppSettings.getPreferences().edit().remove("updateFullVersion").apply();
		state = 0;
	}

	public int getVersion() {
		return CachedResource.getCacheSize();
	}

	public int getVersionAt(int index) {
		return CachedResource.trimCache(index);
	}

	/**
	 * Returns null before links are loaded, for a null id, or when the group has no links.
	 */
	public List<LinkLevel> getLinks(String groupId) {
		if (linksByGroup != null && groupId != null)
			return linksByGroup.get(groupId);
		else
			return null;
	}

	/**
	 * The hidden set is rebuilt from scratch: a package is hidden exactly when the purchase list
	 * reports it as purchased.
	 */
	public void updatePackageStates(PurchaseList purchases) {
		disabledPackages.clear();
		if (packages != null && packages.size() > 0)
			for (ProductPackage curr : packages.values()) {
				curr.setHidden(purchases.isPurchased(curr.getItem()));
				if (curr.isHidden())
					disabledPackages.add(curr.getItem());
			}
	}

	public void setFavOrder(int[] favs) {
		if (favArea != null) {
			favArea.setLevels(favs, null);
		}
	}
	
	/**
	 * Imports the file into database 1 without reloading; call update afterwards to see the new
	 * data.
	 */
	public synchronized boolean importDatabase(File backupDB) {
		JGDatabase mainDb = DatabaseManager.getInstance().getDatabase(1);
		return mainDb != null && JGDatabase.importFromFile(backupDB, mainDb, true, null);
	}

	public synchronized boolean update(boolean force) {
		// Cleared first, so the result is true only when reloadAll actually opened database 1 on
		// this call.
		loaded = false;
		if (reloadIfNeeded(force))
			reloadAll();
		return loaded;
	}

	public synchronized int getTimestamp() {
		return timestamp;
	}

	public Program getProgramAt(int index) {
		// Out-of-range indexes return null; a returned program is retained before it is handed
		// out.
		if (programs == null || index < 0 || index >= getProgramCount())
			return null;
		else {
			Program result = programs.get(index);
			if (result != null)
				result.retain();
			return result;
		}
	}

	public synchronized boolean stageUpdate(File updatedDb) {
		// Example: after markLoading (1) a file is still accepted, but while state is 2 or 3 it is
		// refused.
		if (state > 1) return false;
		JGDatabase cDB = DatabaseManager.getInstance().getDatabase(2);
		// The file is moved into database 2's place; state becomes 2 only after the move
		// succeeded.
		if (cDB == null || !cDB.moveTo(updatedDb))
			return false;
		state = 2;
		return true;
	}

	public synchronized int getState() {
		return state;
	}

	public Program findProgramById(int idProgram) {
		Program result;
		// Id 0 stands for the only root program, if there is exactly one
		if (idProgram == 0) {
			if (getProgramCount() == 1)
				return findProgramById(programs.get(0).getItem());
			else
				return null;
		}
		// Cached programs are returned first; otherwise database 1 is opened to load the program,
		// and the result stays null if the open fails.
		result = Program.getById(idProgram);
		if (result == null) {
			JGDatabase cDB = DatabaseManager.getInstance().getDatabase(1);
			if (cDB.open()) {
				result = Program.getOrLoad(idProgram, cDB);
				cDB.release();
			}
		}
		return result;
	}

	public Route findRouteById(int idRoute) {
		// Id 0 never resolves to a route.
		if (idRoute == 0)
			return null;
		
		// Same lookup order as findProgramById: cache first, then database 1.
		Route result = Route.get(idRoute);
		if (result == null) {
			JGDatabase cDB = DatabaseManager.getInstance().getDatabase(1);
			if (cDB.open()) {
				result = Route.getOrCreate(idRoute, cDB);
				cDB.release();
			}
		}
		return result;
	}

	public synchronized void markLoading() {
		state = 1;
	}

	public Route getRoute(int index) {
		if (routes == null || index < 0 || index >= getRouteCount())
			return null;
		else {
			Route result = routes.get(index);
			if (result != null)
				result.retain();
			return result;
		}
	}

	public synchronized void markIdle() {
		state = 0;
	}

	public void updateFavArea(int id_level) {
		if (favArea != null)
			favArea.addLevel(id_level, null);
	}

	public synchronized boolean isTimestampZero() {
		return timestamp == 0;
	}

	public int getProgramCount() {
		if (programs != null)
			return programs.size();
		else
			return 0;
	}

	public void touchFavArea(int id) {
		if (favArea != null)
			favArea.removeLevel(id);
	}

	public Program getHeaderProgram() {
		return headerProgram;
	}

	public Program getFooterProgram() {
		return footerProgram;
	}

	public int getRouteCount() {
		if (routes != null)
			return routes.size();
		else
			return 0;
	}

	public synchronized boolean loadTextsIfNeeded() {
		JGDatabase actualDb;
		
		// Cleared first so loadLanguages' guard passes; the result is true only when database 1
		// exists and opens.
		textsLoaded = false;
		actualDb = DatabaseManager.getInstance().getDatabase(1);
		if (actualDb.exists() && actualDb.open()) {
			loadLanguages(actualDb);
			textsLoaded = true;
			actualDb.release();
		}
		return textsLoaded;
	}

}
