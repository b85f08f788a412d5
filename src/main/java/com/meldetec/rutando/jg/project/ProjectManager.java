/*
 * Coordinates an Android app's server work: a one-time startup from the local database, a
 * repeating server check that pulls catalog and news updates, user login and redeem codes, and a
 * serial queue that downloads and installs guides step by step. Work runs on two SerialExecutors
 * (serverExecutor for startup, checks and data updates; downloadExecutor for the guide queue),
 * while most listener callbacks are posted to the main Handler. Update progress lives in
 * SharedPreferences keys such as projectDataVersion, dataDownloadCode, newsDataVersion and
 * checkServerData, which resumeUpdates reads to pick the next step, so an interrupted update
 * continues where it stopped. Guide downloads move through steps chosen by the download's result
 * code, and each step calls prepareDownload again before sending its request. init() must run
 * before getInstance() returns anything, start() loads the data, and the server check loop only
 * begins once a synced login calls markReady.
 */
package com.meldetec.rutando.jg.project;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.help.AppSettings;
import com.meldetec.rutando.help.JGUtilManager.BitmapManager;
import com.meldetec.rutando.help.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.help.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.map.MapLoader;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.data.route.RouteDataManager;
import com.meldetec.rutando.jg.news.NewsCache;
import com.meldetec.rutando.jg.download.DownloadListenerAdapter;
import com.meldetec.rutando.jg.download.DownloadRequest;
import com.meldetec.rutando.jg.download.GuideDownload;
import com.meldetec.rutando.jg.download.GuideMapDownloader;
import com.meldetec.rutando.jg.download.HttpResponse;
import com.meldetec.rutando.jg.download.MapDownloadListener;
import com.meldetec.rutando.jg.download.ServerConnection;
import com.meldetec.rutando.jg.download.ServerListener;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.user.PurchaseList;
import com.meldetec.rutando.jg.user.SubscriptionList;
import com.meldetec.rutando.jg.user.User;
import com.meldetec.rutando.jg.user.UserListener;
import com.meldetec.rutando.jg.user.UserRepository;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ProjectManager implements ServerListener, UserListener {
    /**
     * Set once by init; getInstance returns null until then.
     */
    private static ProjectManager instance;
    /**
     * add and remove hold the instance lock; most notifications iterate this list inside runnables
     * posted to mainHandler, and a few iterate it on the calling thread.
     */
    private final ArrayList<MapEventListener> listeners;
    private Handler mainHandler;
    private JGMessageManager messageManager;
    private RouteDataManager projectData;
    private DatabaseManager databaseManager;
    private UserRepository userManager;
    /**
     * Every request in this class is enqueued here; start() registers this object as its
     * ServerListener.
     */
    private ServerConnection requestQueue;
    /**
     * While true, a staged catalog update stays on disk and is applied only after
     * setUpdatesPaused(false) or tryStartDataUpdate(true).
     */
    private boolean updatesPaused;
    /**
     * Guards start() so its body runs a single time.
     */
    private boolean serverReady;
    /**
     * Set by markReady after the first synced login; scheduleCheck and the delayed retry runnables
     * that test it do nothing while it is false.
     */
    private boolean started;
    /**
     * Set by prepareDownload when there is no connection; onStatusChanged redispatches the active
     * item when the state then turns to 1.
     */
    private boolean waitingForConnection;
    /**
     * Last state reported by requestQueue; 1 counts as connected in isConnected, and 0 together
     * with serverUnavailable makes publishState report -2.
     */
    private int connectionState;
    /**
     * Values set in this class: 1 while loading, 2 while fetching catalog data with no usable
     * catalog, 3 ready, 4 applying an update, -1 failure.
     */
    private int state;
    /**
     * Last value sent through onCountChanged; publishState compares against it so listeners only
     * hear about changes.
     */
    private int publishedState;
    private float scale;
    /**
     * "0" marks an install that is not registered yet; applyServerResponse replaces it with the id
     * the server returns.
     */
    private String idInstall;
    private float appVersion;
    private boolean installRegistered;
    private String deviceInfo;
    private int scaleLevel;
    private SerialExecutor serverExecutor;
    private boolean messagesEnabled;
    private boolean firstRestore;
    /**
     * Redeem code held while connected but not yet started; markReady consumes it, and saveState
     * and restoreState carry it across recreation.
     */
    private String pendingApplyCode;
    /**
     * True when no usable local catalog exists (load failed or its timestamp is zero); catalog
     * data then downloads in mode 1 and is imported directly instead of staged.
     */
    private boolean serverUnavailable;
    private final SerialExecutor downloadExecutor;
    /**
     * Routes waiting to download. It, activeItem and itemRunning are changed while holding the
     * pendingItems lock, and updateQueuePositions writes positions in its order.
     */
    private final ArrayDeque<Route> pendingItems;
    /**
     * Route currently going through the download steps; it only has meaning while itemRunning is
     * true.
     */
    private Route activeItem;
    private boolean itemRunning;
    /**
     * Set when the active download needs a better connection than requestQueue.getConnectivity()
     * reports; the item stays active but is not dispatched.
     */
    private boolean slotsFull;
    /**
     * Set from a download's connection value after the listener prompt in prepareDownload;
     * together with wifiOnly it makes getDownloadMode return 3 for new downloads.
     */
    private boolean wifiRequired;
    private boolean wifiOnly;
    /**
     * True once the logged-in user has an install code; processQueue starts no download until
     * then.
     */
    private boolean installCodeSet;
    /**
     * Caller-controlled switch. GuideMapDownloader is enabled only when this is true, no guide
     * download runs and no guide is being deleted.
     */
    private boolean networkAllowed;
    private NewsCache newsStore;
    /**
     * Set to 2 when a news update starts and to 3 while it is applied, then back to 1;
     * setDataState notifies listeners only on a change.
     */
    private int dataState;
    private boolean newsUpdateBusy;
    /**
     * Timestamp of a catalog update staged while updates were paused. applyDataResponse compares
     * against it so the same version is not fetched again, and refreshProjectData zeroes it once
     * the update is applied.
     */
    private int localDataTimestamp = 0;
    /**
     * Reused runnable that scheduleCheck hands to serverExecutor to run one server check.
     */
    private Runnable checkServerTask = new Runnable() {
        @Override
        public void run() {
            ProjectManager.this.checkServer();
        }
    };
    /**
     * True only while deleteGuide runs; it keeps GuideMapDownloader disabled during the deletion.
     */
    private boolean deleting;

    /**
     * Builds all helpers but starts no work; start() loads data and contacts the server. The
     * closing setUpdatesPaused(true) flips the flag from its default false, and the
     * tryStartDataUpdate call inside it returns at once because updates are now paused.
     */
    public ProjectManager(float scale2) {
        scale = scale2;
        mainHandler = new Handler(Looper.getMainLooper());
        databaseManager = DatabaseManager.getInstance();
        requestQueue = new ServerConnection(AppSettings.serverName);
        newsStore = new NewsCache();
        projectData = new RouteDataManager();
        messageManager = new JGMessageManager();
        messagesEnabled = true;
        firstRestore = true;
        userManager = new UserRepository();
        listeners = new ArrayList<>();
        serverReady = false;
        started = false;
        waitingForConnection = false;
        state = 0;
        dataState = 1;
        publishedState = state;
        serverExecutor = new SerialExecutor("serverManagerQueue");
        downloadExecutor = new SerialExecutor("downloadsQueue");
        activeItem = null;
        pendingItems = new ArrayDeque<>();
        // The wifi-only choice persists under "onlyWifi"; it steers the catalog and news download
        // modes and the mode given to new guide downloads.
        wifiOnly = AppSettings.getPreferences().getBoolean("onlyWifi", false);
        wifiRequired = false;
        slotsFull = false;
        itemRunning = false;
        installCodeSet = false;
        networkAllowed = true;
        deleting = false;
        setUpdatesPaused(true);
    }

    /**
     * Reports -2 instead of state while there is no usable catalog and the connection state is 0,
     * so listeners can tell "offline without data" apart from the other states. The posted
     * runnable reads publishedState when it runs rather than capturing it, so two quick changes
     * can both deliver the latest value.
     */
    private void publishState() {
        int newState;
        if (serverUnavailable && connectionState == 0) {
            newState = -2;
        } else {
            newState = state;
        }
        if (publishedState != newState) {
            publishedState = newState;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = ProjectManager.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((MapEventListener) it.next()).onCountChanged(ProjectManager.this, ProjectManager.this.publishedState);
                    }
                }
            });
        }
    }

    /**
     * Applies a staged catalog. On success the user's favorites and packages are reapplied without
     * rebuilding the download queue and the state goes to 3; otherwise it goes to -1.
     * localDataTimestamp is zeroed first because the staged version is no longer pending.
     */
    private void refreshProjectData() {
        localDataTimestamp = 0;
        int newState;
        if (projectData.update(true)) {
            loadUserData(false, true);
            newState = 3;
        } else {
            newState = -1;
        }
        setState(newState);
    }

    /**
     * Normalizes a guide database's metadata before installGuide copies it into the guias row.
     * Example: a guide with map 5 gets openType "0"; one with map -1 gets "1" and, if it names a
     * defaultCard without a cardType, the type is looked up with PoiCard.queryFichaType and
     * written back. The card branch keys on the map value, not on an openType already stored.
     * Returns null when the database cannot be opened.
     */
    private ParamMap prepareSettings(JGDatabase database) {
        if (database.open()) {
            ParamMap settings = database.loadMetadata();
            int defaultType = settings.getIntOrZero("map") >= 0 ? 0 : 1;
            // getStringOr stores the default when the key is missing
            settings.getStringOr("openType", String.valueOf(defaultType));
            // The value is written back to the database even when it was already present, so the
            // database and the returned map agree.
            database.putMetadata("openType", settings.getString("openType"));
            if (defaultType == 1) {
                String card = settings.getStringOr("defaultCard", "");
                if (!card.isEmpty()) {
                    int cardType = settings.getInt("cardType", -1);
                    if (cardType == -1) {
                        cardType = PoiCard.queryFichaType(card, database);
                    }
                    settings.getStringOr("cardType", String.valueOf(cardType));
                    database.putMetadata("cardType", settings.getString("cardType"));
                }
            }
            database.release();
            return settings;
        }
        return null;
    }

    public static ProjectManager getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; scales passed to later calls are ignored.
     */
    public static void init(float scale2) {
        if (instance == null) {
            instance = new ProjectManager(scale2);
        }
    }

    /**
     * Synchronized so state changes from serverExecutor and tryStartDataUpdate don't interleave;
     * publishState runs only when the value really changes.
     */
    private synchronized void setState(int newState) {
        if (state != newState) {
            state = newState;
            publishState();
        }
    }

    /**
     * Runs on the calling thread, a download callback, unlike most notifications. The first
     * argument is 0 for catalog and 1 for news downloads, and the second is the expected file
     * size.
     */
    private void notifyListeners(int minMapId, int maxMapId) {
        for (MapEventListener listener : listeners) {
            listener.onCodeChanged(this, minMapId, maxMapId);
        }
    }

    /**
     * Posts onDataChanged to the main thread. Ids used in this class: 0 for a redeem-code login
     * response, 1 to 4 for server codes 43 to 46, and 5 for a redeem attempt while neither started
     * nor connected.
     */
    private void notifyGuideSettings(final int id, final ParamMap params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = ProjectManager.this.listeners.iterator();
                while (it.hasNext()) {
                    ((MapEventListener) it.next()).onDataChanged(ProjectManager.this, id, params);
                }
            }
        });
    }

    /**
     * Setting deleting before setNetworkAllowed(networkAllowed) turns GuideMapDownloader off for
     * the duration without changing networkAllowed; the second call, after clearing the flag,
     * re-enables it if nothing else blocks it. The guide database, the retained tiles and the
     * guias row are removed in that order, then listeners get onRemoved on the main thread.
     */
    private void deleteGuide(final int itemID, String baseFile) {
        deleting = true;
        setNetworkAllowed(networkAllowed);
        JGDatabase database = databaseManager.createDatabase(7, databaseManager.buildResourcePath(7, baseFile));
        if (database.exists()) {
            database.deleteDatabase();
        }
        GuideMapDownloader.releaseGuideTiles(itemID);
        JGDatabase mainDb = databaseManager.getDatabase(0);
        if (mainDb != null && mainDb.open()) {
            mainDb.delete("guias", "id_guia = " + itemID, null);
            mainDb.release();
        }
        deleting = false;
        setNetworkAllowed(networkAllowed);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = ProjectManager.this.listeners.iterator();
                while (it.hasNext()) {
                    ((MapEventListener) it.next()).onRemoved(ProjectManager.this, itemID);
                }
            }
        });
    }

    /**
     * Synchronized like setState; only a real change is published, together with the optional set
     * of changed items.
     */
    private synchronized void setDataState(int newState, Set<Object> changes) {
        if (dataState != newState) {
            dataState = newState;
            notifyDataState(newState, changes);
        }
    }

    /**
     * Central step of the update cycle; it decides from preferences what to do next. A pending
     * catalog version goes first (download if a code is stored, otherwise ask for one), then a
     * pending news version the same way. With neither, it clears checkServerData and schedules the
     * next check after 10 s when there is no usable catalog, or after sessionTimeoutMs otherwise.
     * Because the keys persist, a cycle cut off by a restart resumes here through checkServer.
     */
    private void resumeUpdates(final SharedPreferences prefs) {
        if (prefs.contains("projectDataVersion")) {
            projectData.markLoading();
            if (prefs.contains("dataDownloadCode")) {
                downloadProjectData(prefs);
                return;
            } else {
                requestProjectInfo(prefs);
                return;
            }
        } else if (prefs.contains("newsDataVersion")) {
            setDataState(2, null);
            newsStore.beginLoad();
            if (prefs.contains("newsDownloadCode")) {
                downloadNewsData(prefs);
                return;
            } else {
                requestNewsInfo(prefs);
                return;
            }
        } else {
            // Removing checkServerData marks the cycle finished, so the next checkServer sends a
            // fresh request instead of resuming.
            SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
            editor.remove("checkServerData");
            editor.apply();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProjectManager.this.scheduleCheck();
                }
            }, serverUnavailable ? 10000L : AppSettings.sessionTimeoutMs);
            return;
        }
    }

    /**
     * Migrations are cumulative: each block runs when the stored version is below its number, so a
     * database at version 3 gets the 4, 5, 6 and 7 steps in order. Everything runs in one
     * transaction; if it cannot begin, nothing changes and the stored version stays, so
     * loadDatabase tries again at the next start.
     */
    private void upgradeDatabase(JGDatabase db, int fromVersion) {
        if (!db.beginTransaction()) {
            return;
        }
        if (fromVersion < 2) {
            db.execute("ALTER TABLE download ADD COLUMN programId TEXT");
            db.execute("ALTER TABLE download ADD COLUMN areaId TEXT");
            db.execute("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
            db.execute("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
            ContentValues values = new ContentValues(1);
            // Rows that existed before the connection column get 1; the column default 0 applies
            // to rows inserted later.
            values.put("connection", 1);
            db.update("download", values, null);
        }
        if (fromVersion < 3) {
            db.execute("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
        }
        if (fromVersion < 4) {
            db.execute("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
            db.execute("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
            db.execute("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
            db.execute("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
            db.execute("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
        }
        if (fromVersion < 5) {
            db.execute("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
            db.execute("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
            db.execute("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
            db.execute("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
            db.execute("CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
        }
        if (fromVersion < 6) {
            db.execute(String.format(Locale.ENGLISH, "ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT %d", Integer.valueOf(0)));
        }
        if (fromVersion < 7) {
            db.execute("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
        }
        // Stamps the target version from SettingsManager "dataVersion" (default "6") before
        // committing, so loadDatabase does not repeat the upgrade.
        db.putMetadata("version", SettingsManager.getInstance().getString("dataVersion", "6"));
        db.commitTransaction();
    }

    /**
     * Moves error handling to the main thread, so handleDownloadError queues its message and calls
     * listeners there.
     */
    private void reportError(final Route item, final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleDownloadError(item, type);
            }
        });
    }

    /**
     * Result of the first download step: the download absorbs the server response, then the guide
     * file step starts at once on the same thread. A null from prepareDownload means the item was
     * canceled or must wait.
     */
    private void applyDownloadResponse(Route item, HttpResponse response) {
        GuideDownload download = prepareDownload(item);
        if (download != null) {
            download.updateFromResponse(response);
            startMapDownload(item);
        }
    }

    /**
     * Handles the getApp response on the network callback thread. settings starts empty and
     * collects only the keys that changed. Example: stored version 1.0 with server 1.005 differs
     * by 0.005, so nothing happens; server 1.1 triggers onOpened. Listeners here run on the
     * calling thread, and when local data is in use the user login is refreshed afterwards.
     */
    private void applyServerResponse(HttpResponse response) {
        ParamMap settings = new ParamMap();
        String newId = response.getString("id", idInstall);
        if (!newId.equals(idInstall)) {
            settings.getStringOr("idInstall", newId);
            idInstall = newId;
        }
        if (Math.abs(response.getFloat("version", appVersion) - appVersion) > 0.01) {
            settings.getStringOr("appVersion", String.valueOf(appVersion));
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((MapEventListener) it.next()).onOpened(this);
            }
        }
        if (settings.size() > 0) {
            JGDatabase db = databaseManager.getDatabase(0);
            if (db != null) {
                db.saveMetadata(settings);
            }
        }
        Iterator it2 = listeners.iterator();
        while (it2.hasNext()) {
            ((MapEventListener) it2.next()).onClosed(this);
        }
        if (AppSettings.useLocalData) {
            refreshUserState();
        }
    }

    /**
     * Reads the checkServer response on serverExecutor and records in preferences what must be
     * fetched, then resumeUpdates acts on it. Logs sent with the request are deleted up to
     * logToken only when the server confirms with "data". A catalog version is wanted when the
     * local timestamp is zero or both the loaded and any staged timestamp are older: loaded 100,
     * staged 120 and remote 120 give max 120, not older, so nothing is fetched.
     */
    private void applyDataResponse(HttpResponse response, long logToken) {
        if (logToken >= 0 && response.getBoolean("data", false)) {
            LogManager.getInstance().deleteUpTo(logToken);
        }
        SharedPreferences.Editor editor = AppSettings.getPreferences().edit();
        if (projectData.getState() == 0) {
            // Defaulting to the current timestamp means a response without versionData never
            // starts a catalog update.
            int remoteVersion = response.getInt("versionData", projectData.getTimestamp());
            if (projectData.isTimestampZero() || Math.max(projectData.getTimestamp(), this.localDataTimestamp) < remoteVersion) {
                boolean compatible = response.getBoolean("compatibleData", false);
                editor.putBoolean("checkServerData", true);
                editor.putInt("projectDataVersion", remoteVersion);
                editor.putBoolean("projectCompatibleVersion", compatible);
                projectData.markLoading();
            }
        }
        // News is checked only when no news load runs and storage area 5 is available. The server
        // sends seconds, so 12.5 becomes 12500 ms to compare with the local timestamp.
        if (!(this.newsStore.isBusy() || !this.databaseManager.isStorageAvailable(5))) {
            long remoteNews = (long) (response.getDouble("timestampNews", 0.0d) * 1000.0d);
            if (this.newsStore.getTimestamp() < remoteNews) {
                editor.putBoolean("checkServerData", true);
                editor.putLong("newsDataVersion", remoteNews);
                this.newsStore.beginLoad();
            }
        }
        // apply() updates the in-memory preferences at once, so resumeUpdates below already sees
        // these keys.
        editor.apply();
        resumeUpdates(AppSettings.getPreferences());
    }

    /**
     * Completes a login on serverExecutor. The user is updated from the response and saved, the
     * presence of an install code gates the download queue, and the boolean returned by
     * userManager.setUser decides whether the queue is rebuilt from the database. A synced user
     * starts the server check loop through markReady. Listeners get onStatusChanged on the main
     * thread with whatever user is current when the runnable runs.
     */
    private void applyUserResponse(HttpResponse response, User user) {
        user.loadFromServer(response);
        installCodeSet = user.getInstallCode() != null;
        JGDatabase mainDb = databaseManager.getDatabase(0);
        user.save(mainDb);
        // loadDatabase reloads this user at the next start.
        if (mainDb.open()) {
            mainDb.putMetadata("idUser", String.valueOf(user.getIdUser()));
            mainDb.release();
        }
        loadUserData(userManager.setUser(user), false);
        if (user.isSynced()) {
            markReady();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                User currentUser = userManager.getUser();
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ((MapEventListener) it.next()).onStatusChanged(ProjectManager.this, currentUser);
                }
            }
        });
    }

    /**
     * Removes what a canceled download left behind: retained map tiles, the temporary guide
     * database named after its download code, and its row in the download table.
     */
    private void cleanupDownload(GuideDownload download) {
        if (download.isRetainedExtra()) {
            GuideMapDownloader.releaseGuideTiles(download.getItemId());
        }
        if (download.getCodDownload() != null) {
            JGDatabase file = databaseManager.createDatabase(7, databaseManager.buildResourcePath(7, download.getCodDownload() + ".tmp"));
            if (file.exists()) {
                file.deleteDatabase();
            }
        }
        JGDatabase mainDb = databaseManager.getDatabase(0);
        if (mainDb != null && mainDb.open()) {
            mainDb.execute("DELETE FROM download WHERE id = " + download.getId());
            mainDb.release();
        }
    }

    /**
     * A non-empty stored pass selects login by user id and code; otherwise the login and guest
     * pass are used.
     */
    private void processUser(User user) {
        requestUser(user, user.getPass().length() > 0);
    }

    /**
     * Sends loginUser with one of two credential sets; successful responses are applied on
     * serverExecutor. On failure, state 4 codes 11 and 12 stop; codes 14 and 15 switch the same
     * request to login and guest pass and retry; other state-4 codes and state 3 retry unchanged.
     * Each retry re-enqueues the same request after 20 s, with no limit on the number of retries.
     */
    private void requestUser(final User user, boolean useCreatedCode) {
        HashMap<String, String> params;
        if (useCreatedCode) {
            String[] strArr = new String[8];
            strArr[0] = "tipo";
            strArr[1] = "loginUser";
            strArr[2] = "id";
            strArr[3] = idInstall;
            strArr[4] = "user";
            strArr[5] = String.valueOf(user.getIdUser());
            strArr[6] = "cod";
            strArr[7] = user.getPass();
            params = DownloadRequest.createParams(strArr);
        } else {
            String[] strArr2 = new String[8];
            strArr2[0] = "tipo";
            strArr2[1] = "loginUser";
            strArr2[2] = "id";
            strArr2[3] = idInstall;
            strArr2[4] = "login";
            strArr2[5] = user.getLogin();
            strArr2[6] = "pass";
            strArr2[7] = user.getGuestPass();
            params = DownloadRequest.createParams(strArr2);
        }
        final DownloadRequest request = new DownloadRequest(0, 1, params);
        request.setAttempt(0);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onResponse(DownloadRequest responseRequest, final HttpResponse response) {
                ProjectManager.this.serverExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ProjectManager.this.applyUserResponse(response, user);
                    }
                });
            }

            @Override
            public void onFinished(final DownloadRequest finishedRequest, int state, int code, ParamMap result) {
                boolean retry = false;
                if (state == 4) {
                    switch (code) {
                        case 11:
                        case 12:
                            break;
                        case 14:
                        case 15:
                            // The hasParam check makes the switch happen once; afterwards the
                            // request already carries login and pass.
                            if (finishedRequest.hasParam("user")) {
                                finishedRequest.removeParam("user");
                                finishedRequest.removeParam("cod");
                                finishedRequest.putParam("login", user.getLogin());
                                finishedRequest.putParam("pass", user.getGuestPass());
                            }
                            retry = true;
                            break;
                        default:
                            retry = true;
                            break;
                    }
                } else if (state == 3) {
                    retry = true;
                }
                if (retry) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestQueue.enqueue(finishedRequest);
                        }
                    }, 20000L);
                }
            }
        });
        requestQueue.enqueue(request);
    }

    /**
     * Handles a complete catalog file on serverExecutor. With no usable catalog, the file is
     * imported and loaded at once (state 4, then 1 while user data reloads, then 3); if import or
     * load fails, the whole cycle is reset and a new check starts immediately. With a catalog
     * present, the file is staged and applied now only when updates are not paused; otherwise its
     * timestamp goes to localDataTimestamp. A successful import and a failed staging both reach
     * resetUpdateState, which clears the catalog keys and continues with news.
     */
    private void handleProjectUpdate(File updateFile) {
        if (this.serverUnavailable) {
            if (projectData.importDatabase(updateFile)) {
                setState(4);
                // serverUnavailable stays true when the imported catalog can't be loaded, which
                // sends the code into the reset branch below.
                this.serverUnavailable = !projectData.update(false);
            } else {
                this.serverUnavailable = true;
            }
            if (this.serverUnavailable) {
                resetUpdateState(true, true, true);
                return;
            }
            setState(1);
            loadUserData(true, true);
            setState(3);
        } else {
            boolean proceed = false;
            if (projectData.stageUpdate(updateFile)) {
                // updateFullVersion carries the staged download's full-version flag forward; the
                // download keys are removed so resumeUpdates moves on to news.
                AppSettings.getPreferences().edit().putBoolean("updateFullVersion", AppSettings.getPreferences().getBoolean("dataFullVersion", true)).remove("projectDataVersion").remove("projectCompatibleVersion").remove("dataFullVersion").remove("dataDownloadCode").remove("dataDownloadSize").apply();
                // Checked under the instance lock that setUpdatesPaused and tryStartDataUpdate
                // also hold; setting state 4 here makes a concurrent tryStartDataUpdate return
                // false instead of starting a second refresh.
                synchronized (this) {
                    if (!this.updatesPaused) {
                        setState(4);
                        proceed = true;
                    }
                }
                if (proceed) {
                    refreshProjectData();
                } else {
                    // Database 2 supplies the staged version's timestamp, which applyDataResponse
                    // then compares remote versions against.
                    this.localDataTimestamp = DatabaseManager.getInstance().getDatabase(2).loadMetadata().getInt("timestamp", 0);
                }
                resumeUpdates(AppSettings.getPreferences());
                return;
            }
            if (!updateFile.delete()) {
                Log.w("JGProjectManager", "unable to delete update file :" + updateFile.getAbsolutePath());
            }
        }
        resetUpdateState(true, false, false);
    }

    /**
     * A downloadOkNews request carrying the download code is queued first, with no listener and
     * whatever the import's outcome. A bundled news store imports the file and reloads fully,
     * publishing data state 3 then 1. Otherwise the file is loaded and, unless newsUpdateBusy is
     * set, applied with the changed items passed to listeners; a failed load deletes the file and
     * resets both update kinds.
     */
    private void handleNewsUpdate(File updateFile, final String downloadCode) {
        HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "downloadOkNews", "id", this.idInstall, "codDescarga", downloadCode});
        final DownloadRequest closeRequest = new DownloadRequest(0, 1, params);
        this.requestQueue.enqueue(closeRequest);
        if (this.newsStore.isBundled()) {
            this.newsStore.importDatabase(updateFile);
            this.newsStore.reload(null);
            // Two calls let listeners see the 3 then 1 transition; each fires because the value
            // differs from the one before.
            setDataState(3, null);
            setDataState(1, null);
            // Clears the pending news keys and continues the check cycle.
            resetUpdateState(false, true, false);
        } else if (this.newsStore.loadFile(updateFile)) {
            AppSettings.getPreferences().edit().putBoolean("updateFullVersionNews", AppSettings.getPreferences().getBoolean("newsFullVersion", true)).remove("newsDataVersion").remove("newsFullVersion").remove("newsDownloadCode").remove("newsDownloadSize").apply();
            boolean beginReload = false;
            synchronized (this) {
                if (!this.newsUpdateBusy) {
                    setDataState(3, null);
                    this.newsStore.endLoad();
                    beginReload = true;
                }
            }
            if (beginReload) {
                finishNewsUpdate();
            }
            resumeUpdates(AppSettings.getPreferences());
        } else {
            if (!updateFile.delete()) {
                Log.w("JGProjectManager", "unable to delete news update file :" + updateFile.getAbsolutePath());
            }
            resetUpdateState(true, true, false);
        }
    }

    /**
     * Reapplies the current user's favorites, purchases and subscriptions to routes and catalog;
     * with no current user nothing happens. When checkUpdates is false, a purchase or subscription
     * list whose validity flag is false is passed as null, so only valid lists are applied.
     */
    private void loadUserData(boolean resetDownloads, boolean checkUpdates) {
        User user = userManager.getUser();
        if (user != null) {
            user.setListener(this);
            int[] favorites = user.getFavoriteGuides();
            Route.markSelected(favorites);
            projectData.setFavOrder(favorites);
            applyDataPackage(!checkUpdates && !user.isPurchasesValid() ? null : user.getPurchases(),
                    !checkUpdates && !user.isSubscriptionValid() ? null : user.getSubscriptions());
            user.invalidate();
            synchronized (pendingItems) {
                // On reset the queue is rebuilt from the database. A running item of another user is
                // aborted with 10006, which cancels it without a message; one of this user keeps
                // running and loadDownloads skips its row.
                if (resetDownloads) {
                    pendingItems.clear();
                    if (itemRunning && (activeItem.getActiveRoute() == null || activeItem.getActiveRoute().getUserId() != user.getIdUser())) {
                        reportError(activeItem, 10006);
                        activeItem = null;
                        itemRunning = false;
                        GuideMapDownloader.setEnabled(networkAllowed);
                    }
                    loadDownloads(user);
                } else if (installCodeSet && !itemRunning && pendingItems.size() > 0) {
                    downloadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processQueue();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the preference keys of the chosen update kinds and marks them idle. With goIdle the
     * cycle ends and a check is scheduled at once; otherwise resumeUpdates picks the next pending
     * kind or, with none left, schedules the check after a delay. Example: resetUpdateState(true,
     * true, false) clears both kinds, so resumeUpdates reaches its last branch and waits 10 s or
     * sessionTimeoutMs.
     */
    private void resetUpdateState(boolean resetProject, boolean resetNews, boolean goIdle) {
        SharedPreferences prefs = AppSettings.getPreferences();
        if (resetProject) {
            prefs.edit().remove("projectDataVersion").remove("projectCompatibleVersion").remove("dataDownloadCode").remove("dataFullVersion").remove("dataDownloadSize").apply();
            projectData.markIdle();
        }
        if (resetNews) {
            prefs.edit().remove("newsDataVersion").remove("newsDownloadCode").remove("newsFullVersion").remove("newsDownloadSize").apply();
            newsStore.endLoad();
        }
        if (goIdle) {
            prefs.edit().remove("checkServerData").apply();
            scheduleCheck();
            return;
        }
        resumeUpdates(prefs);
    }

    /**
     * Maps a display scale to the level sent to the server. From 1.9 up it rounds to the nearest
     * integer, so 2.6 gives 3, and 4.0 or more gives 4; below 1.4 it gives 1.
     */
    private int computeScale(float displayScale) {
        if (((double) displayScale) < 1.9d) {
            if (((double) displayScale) < 1.4d) {
                return 1;
            }
            return 150;
        } else if (displayScale >= 4.0f) {
            return 4;
        } else {
            return Math.round(displayScale);
        }
    }

    /**
     * Posts onSetChanged to the main thread with the given state and optional change set, without
     * touching dataState; applyDataPackage calls it directly.
     */
    private void notifyDataState(final int newState, final Set<Object> updates) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator it = ProjectManager.this.listeners.iterator();
                while (it.hasNext()) {
                    ((MapEventListener) it.next()).onSetChanged(ProjectManager.this, newState, updates);
                }
            }
        });
    }

    /**
     * Asks the server for a download code for catalog version toDataVersion, counting from the
     * local timestamp. A response without codDescarga (read with "@" as default) means the code is
     * not ready, so the same request is re-enqueued after 10 s while started. With a code, the
     * code, size and full-version flag are stored so a restart can resume, and the download
     * starts.
     */
    private void requestProjectInfo(final SharedPreferences prefs) {
        String[] strArr = new String[10];
        strArr[0] = "tipo";
        strArr[1] = "updateInfoData";
        strArr[2] = "id";
        strArr[3] = this.idInstall;
        strArr[4] = "fromDataVersion";
        strArr[5] = String.valueOf(this.projectData.getTimestamp());
        strArr[6] = "toDataVersion";
        strArr[7] = String.valueOf(prefs.getInt("projectDataVersion", 0));
        strArr[8] = "compatible";
        strArr[9] = prefs.getBoolean("projectCompatibleVersion", false) ? "1" : "0";
        final DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(strArr));
        request.setAttempt(0);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onResponse(final DownloadRequest responseRequest, final HttpResponse response) {
                ProjectManager.this.serverExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (response.getString("codDescarga", "@").equals("@")) {
                            ProjectManager.this.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ProjectManager.this.started) {
                                        ProjectManager.this.serverExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestQueue.enqueue(responseRequest);
                                            }
                                        });
                                    }
                                }
                            }, 10000L);
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("dataDownloadCode", response.getString("codDescarga", ""));
                        editor.putInt("dataDownloadSize", response.getInt("tamDescarga", 0));
                        editor.putBoolean("dataFullVersion", response.getBoolean("isFullVersion", true));
                        editor.apply();
                        downloadProjectData(prefs);
                    }
                });
            }

            @Override
            public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                // States other than 3 and 4 abandon the cycle until the next delayed check; state
                // 4 with code 3 ends it with an immediate check; other failures retry after 10 s
                // without usable catalog, else after sessionTimeoutMs.
                if (state != 4 && state != 3) {
                    resetUpdateState(true, true, false);
                    return;
                }
                if (state == 4 && code == 3) {
                    resetUpdateState(true, true, true);
                    return;
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ProjectManager.this.started) {
                            ProjectManager.this.serverExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ProjectManager.this.requestQueue.enqueue(responseRequest);
                                }
                            });
                        }
                    }
                }, serverUnavailable ? 10000L : AppSettings.sessionTimeoutMs);
            }
        });
        this.requestQueue.enqueue(request);
    }

    /**
     * Codes 15 and 16 keep the item, put it back at the head of the queue and refresh the login
     * instead; the login's loadUserData restarts the queue. Every other code cancels it;
     * all but 10006 also queue a message, when enabled, and notify listeners on the calling
     * thread.
     */
    private void handleDownloadError(Route item, int code) {
        switch (code) {
            case 15:
            case 16:
                synchronized (pendingItems) {
                    if (activeItem == item) {
                        pendingItems.addFirst(item);
                        activeItem = null;
                        itemRunning = false;
                    }
                }
                refreshUserState();
                return;
            default:
                cancelDownload(item);
                if (code != 10006) {
                    if (messagesEnabled) {
                        Bundle data = new Bundle();
                        data.putInt("guideId", item.getItem());
                        data.putInt("errorType", code);
                        messageManager.enqueue(1, data);
                    }
                    for (MapEventListener mapEventListener : listeners) {
                        mapEventListener.onItemChanged(this, item, code);
                    }
                }
                return;
        }
    }

    /**
     * Applies a redeem-code response on serverExecutor. The current user is updated and saved,
     * listeners get id 0 with the raw parameters, and only valid purchase and subscription lists
     * are applied. It needs a current user, which consumeRedeemCode checked before sending.
     */
    private void applyLoginResponse(HttpResponse response) {
        User user = userManager.getUser();
        user.loadFromServer(response);
        user.save(databaseManager.getDatabase(0));
        notifyGuideSettings(0, response.getParams());
        applyDataPackage(user.isPurchasesValid() ? user.getPurchases() : null, user.isSubscriptionValid() ? user.getSubscriptions() : null);
        user.invalidate();
    }

    /**
     * Called from loadUserData with the pendingItems lock held. Reads this user's uncanceled
     * download rows, ordered by priority then id; while an item runs, its row is excluded so it is
     * not queued twice. The rows become GuideDownloads attached to routes and are appended, and
     * the queue starts at once if the install code is known.
     */
    private void loadDownloads(User user) {
        JGDatabase db = databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            CursorReader reader = itemRunning
                    ? db.select("SELECT * FROM download WHERE canceled = 0 AND idUser = ? AND idItem <> ? ORDER BY priority, id",
                            new String[]{String.valueOf(user.getIdUser()), String.valueOf(activeItem.getItem())})
                    : db.selectRaw("SELECT * FROM download WHERE canceled = 0 AND idUser = " + user.getIdUser() + " ORDER BY priority, id");
            if (reader.hasRows()) {
                GuideDownload[] results = new GuideDownload[reader.getCount()];
                int index = 0;
                while (reader.moveToNext()) {
                    results[index] = new GuideDownload(reader);
                    index++;
                }
                reader.close();
                boolean codeSet = this.installCodeSet;
                ArrayList<Route> routes = Route.attachRoutes(results);
                synchronized (pendingItems) {
                    pendingItems.addAll(routes);
                }
                if (codeSet) {
                    processQueue();
                }
            } else {
                reader.close();
            }
            db.release();
        }
    }

    /**
     * Runs on serverExecutor. When started with a user, it sends consumeRedeemCode, allowing three
     * sends: remainingAttempts drops to 2 and 1 with retries after 2 s, and reaches 0 on the third
     * failure. State 4 codes 43 to 46 report ids 1 to 4; other state-4 codes stop silently. When
     * connected but not started, the code waits in pendingApplyCode for markReady; otherwise
     * listeners get id 5.
     */
    private void consumeRedeemCode(final String code) {
        User user = userManager.getUser();
        if (started && user != null) {
            final DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "consumeRedeemCode", "id", idInstall, "idUser", String.valueOf(user.getIdUser()), "install_code", String.valueOf(user.getInstallCode()), "redeem_code", code}));
            request.setListener(new DownloadListenerAdapter() {
                private int remainingAttempts = 3;

                @Override
                public void onResponse(DownloadRequest responseRequest, final HttpResponse response) {
                    ProjectManager.this.serverExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyLoginResponse(response);
                        }
                    });
                }

                @Override
                public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                    boolean retry = false;
                    this.remainingAttempts--;
                    if (this.remainingAttempts > 0) {
                        retry = true;
                    }
                    // Only state 3 is retried; any other state besides 4 ends the attempts.
                    if (state != 4) {
                        if (retry && state == 3) {
                            retry = true;
                        } else {
                            retry = false;
                        }
                    } else if (code < 43 || code > 46) {
                        return;
                    } else {
                        switch (code) {
                            case 43:
                                notifyGuideSettings(1, result);
                                return;
                            case 44:
                                notifyGuideSettings(2, result);
                                return;
                            case 45:
                                notifyGuideSettings(3, result);
                                return;
                            case 46:
                                notifyGuideSettings(4, result);
                                return;
                            default:
                                return;
                        }
                    }
                    if (retry) {
                        ProjectManager.this.mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProjectManager.this.requestQueue.enqueue(responseRequest);
                            }
                        }, 2000L);
                    }
                }
            });
            this.requestQueue.enqueue(request);
            return;
        }
        if (connectionState == 1) {
            pendingApplyCode = code;
            return;
        }
        notifyGuideSettings(5, null);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Downloads the catalog file named by dataDownloadCode into "<code>.tmp", resuming from the
     * bytes already on disk. The mode is 1 with no usable catalog; otherwise 3 for wifi-only, else
     * 1 up to 1 MiB remaining and 2 above. Example: size 3,000,000 with 2,500,000 on disk leaves
     * 500,000, so mode 1. A file that is already complete goes straight to handleProjectUpdate.
     */
    private void downloadProjectData(final SharedPreferences prefs) {
        if (this.serverUnavailable) {
            // With no catalog, state 2 tells listeners the first catalog is being fetched.
            setState(2);
        }
        final int fileSize = prefs.getInt("dataDownloadSize", 0);
        File dataFile = databaseManager.getDataFolder(1, fileSize);
        // A null folder for this size abandons the cycle until the delayed recheck.
        if (dataFile == null) {
            resetUpdateState(true, true, false);
            return;
        }
        String code = prefs.getString("dataDownloadCode", "");
        final File tempFile = new File(dataFile, code + ".tmp");
        long remaining = ((long) fileSize) - tempFile.length();
        if (remaining > 0) {
            HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "downloadData", "id", this.idInstall, "codDescarga", code});
            DownloadRequest request = new DownloadRequest(1, (!this.serverUnavailable) ? wifiOnly ? 3 : remaining <= 1048576L ? 1 : 2 : 1, params);
            request.setAttempt(0);
            request.setFile(tempFile);
            request.setResume(true);
            request.setListener(new DownloadListenerAdapter() {
                @Override
                public void onProgress(DownloadRequest responseRequest, float prog) {
                    Iterator it = ProjectManager.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((MapEventListener) it.next()).onProgress(ProjectManager.this, prog);
                    }
                }

                @Override
                public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                    // State 6 also reports the expected size to listeners through onCodeChanged
                    // before the cycle is abandoned.
                    if (state != 4 && state != 3) {
                        if (state == 6) {
                            notifyListeners(0, fileSize);
                        }
                        resetUpdateState(true, true, false);
                        return;
                    }
                    // After a state-4 failure the partial file is deleted, so the next attempt
                    // starts from zero instead of resuming.
                    if (state == 4 && tempFile.exists() && !tempFile.delete()) {
                        Log.e("JGServerManger", "unable to delete file " + tempFile.getAbsolutePath());
                    }
                    if (state == 4 && code == 3) {
                        resetUpdateState(true, true, true);
                        return;
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ProjectManager.this.started) {
                                ProjectManager.this.serverExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProjectManager.this.requestQueue.enqueue(responseRequest);
                                    }
                                });
                            }
                        }
                    }, serverUnavailable ? 10000L : AppSettings.sessionTimeoutMs);
                }

                @Override
                public void onResponse(DownloadRequest responseRequest, HttpResponse response) {
                    // setKeepFile keeps the downloaded file for handleProjectUpdate, which runs
                    // later on serverExecutor.
                    response.setKeepFile(true);
                    ProjectManager.this.serverExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleProjectUpdate(tempFile);
                        }
                    });
                }

                @Override
                public boolean canProceed(DownloadRequest responseRequest) {
                    return ProjectManager.this.serverUnavailable;
                }
            });
            requestQueue.enqueue(request);
            return;
        }
        handleProjectUpdate(tempFile);
    }

    /**
     * Requests a news download code, sending the image scale, the local and target timestamps in
     * seconds and the saved field list. Any finish event resets both kinds and waits for the next
     * check; a missing code re-enqueues the request after 10 s while started. Without a pending
     * news version it just continues the cycle.
     */
    private void requestNewsInfo(final SharedPreferences prefs) {
        if (prefs.contains("newsDataVersion")) {
            int computeScale = computeScale(BitmapManager.getInstance().getScale());
            final DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "updateInfoNews", "id", this.idInstall, "scale", String.valueOf(computeScale), "fromTimeStamp", String.valueOf(((double) this.newsStore.getTimestamp()) * 0.001d), "toTimeStamp", String.valueOf(((double) prefs.getLong("newsDataVersion", 0L)) * 0.001d), "fields", this.newsStore.getSavedFields()}));
            request.setMultipart(true);
            request.setAttempt(5);
            request.setListener(new DownloadListenerAdapter() {
                @Override
                public void onFinished(DownloadRequest responseRequest, int state, int code, ParamMap result) {
                    resetUpdateState(true, true, false);
                }

                @Override
                public void onResponse(final DownloadRequest responseRequest, final HttpResponse response) {
                    ProjectManager.this.serverExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String code = response.getString("codDescarga", "@");
                            if (code.equals("@")) {
                                ProjectManager.this.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ProjectManager.this.started) {
                                            ProjectManager.this.serverExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestQueue.enqueue(responseRequest);
                                                }
                                            });
                                        }
                                    }
                                }, 10000L);
                                return;
                            }
                            prefs.edit().putString("newsDownloadCode", code).putInt("newsDownloadSize", response.getInt("tamDescarga", 0)).putBoolean("newsFullVersion", response.getBoolean("isFullVersion", true)).apply();
                            downloadNewsData(prefs);
                        }
                    });
                }
            });
            this.requestQueue.enqueue(request);
            return;
        }
        resumeUpdates(prefs);
    }

    /**
     * Same resumable scheme as the catalog download, into "<code>_n.tmp": mode 3 for wifi-only,
     * else 1 up to 1 MiB remaining and 2 above. A file that is already complete is handled at
     * once.
     */
    private void downloadNewsData(SharedPreferences prefs) {
        final int fileSize = prefs.getInt("newsDownloadSize", 0);
        File dataFile = this.databaseManager.getDataFolder(5, fileSize);
        if (dataFile == null) {
            resetUpdateState(true, true, false);
            return;
        }
        final String code = prefs.getString("newsDownloadCode", "");
        final File tempFile = new File(dataFile, code + "_n.tmp");
        long remaining = ((long) fileSize) - tempFile.length();
        if (remaining > 0) {
            final DownloadRequest request = new DownloadRequest(1, this.wifiOnly ? 3 : remaining <= 1048576L ? 1 : 2, DownloadRequest.createParams(new String[]{"tipo", "downloadNews", "id", this.idInstall, "codDescarga", code}));
            request.setAttempt(0);
            request.setFile(tempFile);
            request.setResume(true);
            request.setListener(new DownloadListenerAdapter() {
                @Override
                public void onFinished(DownloadRequest responseRequest, int state, int code, ParamMap result) {
                    // States 3 and 4 reset both kinds, and only state 4 with code 3 starts the
                    // next check at once. State 6 reports the size and resets with a delayed
                    // check; other states do nothing here.
                    boolean success = true;
                    if (state == 4 || state == 3) {
                        if (state == 4 && tempFile.exists() && !tempFile.delete()) {
                            Log.e("JGServerManger", "unable to delete file " + tempFile.getAbsolutePath());
                        }
                        if (state != 4 || code != 3) {
                            success = false;
                        }
                        resetUpdateState(true, true, success);
                        return;
                    } else if (state == 6) {
                        notifyListeners(1, fileSize);
                        resetUpdateState(true, true, false);
                    }
                }

                @Override
                public void onResponse(DownloadRequest responseRequest, HttpResponse response) {
                    response.setKeepFile(true);
                    ProjectManager.this.serverExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ProjectManager.this.handleNewsUpdate(tempFile, code);
                        }
                    });
                }
            });
            this.requestQueue.enqueue(request);
            return;
        }
        handleNewsUpdate(tempFile, code);
    }

    /**
     * Locks on the downloadExecutor object only to read the route's active download; a null route
     * or no active download gives null.
     */
    private GuideDownload getDownload(Route item) {
        synchronized (downloadExecutor) {
            if (item == null) {
                return null;
            }
            GuideDownload activeRoute = item.getActiveRoute();
            return activeRoute;
        }
    }

    /**
     * Re-evaluates slotsFull for the route and dispatches it when the current connectivity meets
     * its connection need; returns whether it was dispatched.
     */
    private boolean checkStartItem(Route route) {
        slotsFull = route.getActiveRoute().getConnection() > requestQueue.getConnectivity();
        if (!slotsFull) {
            dispatchItem(route);
        }
        return !slotsFull;
    }

    /**
     * Resumes a download at the step its result code records, so one call serves new items,
     * retries and reconnects: -1 cancels and cleans up, 1 asks for download info, 3 fetches the
     * guide file, 4 the purchases, 5 map files, 6 installs. A route without a download makes
     * processQueue pick the next item; other codes do nothing.
     */
    private void dispatchItem(Route item) {
        if (item == null || item.getActiveRoute() == null) {
            processQueue();
            return;
        }
        switch (item.getActiveRoute().getResultCode()) {
            case -1:
                onDownloadFinished(item);
                return;
            case 1:
                startDownloadStep(item);
                return;
            case 3:
                startMapDownload(item);
                return;
            case 4:
                beginDownload(item);
                return;
            case 5:
                startDownloadFiles(item);
                return;
            case 6:
                installGuide(item);
                return;
            default:
                return;
        }
    }

    /**
     * Gate at the start of every step; null means stop this step. It returns null for a missing or
     * canceled (-1) download and while disconnected, recording waitingForConnection so
     * onStatusChanged can resume. A download with connection -1 on connectivity below 3 is not
     * started: with neither wifi flag set, listeners are asked on the main thread whether they
     * handle the route, and a callback stored on the download restarts it through checkStartItem;
     * otherwise it is fixed to 3 and left waiting for a better connection.
     */
    private GuideDownload prepareDownload(final Route route) {
        final GuideDownload download = getDownload(route);
        waitingForConnection = !isConnected();
        if (download != null && download.getResultCode() != -1) {
            if (waitingForConnection) {
                return null;
            }
            if (download.getConnection() == -1 && requestQueue.getConnectivity() < 3) {
                if (!wifiRequired && !wifiOnly) {
                    // The callback clears itself first so it runs once, then checks on
                    // downloadExecutor that the download was not canceled meanwhile.
                    download.setOnFinished(new Runnable() {
                        @Override
                        public void run() {
                            download.setOnFinished((Runnable) null);
                            ProjectManager.this.downloadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (download.getResultCode() != -1) {
                                        ProjectManager.this.wifiRequired = download.getConnection() == 3;
                                        checkStartItem(route);
                                    }
                                }
                            });
                        }
                    });
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The first listener that accepts the route ends the loop; if none
                            // does, the download is set to connection 1.
                            for (MapEventListener mapEventListener : listeners) {
                                if (mapEventListener.canHandle(ProjectManager.this, route)) {
                                    return;
                                }
                            }
                            download.setConnection(1);
                        }
                    });
                    return null;
                }
                download.setConnection(3);
                slotsFull = true;
                return null;
            }
            return download;
        }
        return null;
    }

    /**
     * Step 1: requests the download info; applyDownloadResponse applies it and starts the guide
     * file step.
     */
    private void startDownloadStep(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            DownloadRequest stepDownloadRequest = download.getDownloadInfoRequest(this.idInstall, this.userManager.getUser());
            stepDownloadRequest.setListener(new ResponseHandler(route) {
                @Override
                public void handleResponse(HttpResponse response, Route route) {
                    // A null response arrives on cancel.
                    if (response != null) {
                        applyDownloadResponse(route, response);
                    }
                }
            });
            this.requestQueue.enqueue(stepDownloadRequest);
        }
    }

    /**
     * Step 3: fetches the guide database into "<code>.tmp" in folder 7, resuming a partial file; a
     * null folder reports 10001. Once the file is complete, with or without a request, the data
     * confirmation step follows.
     */
    private void startMapDownload(Route route) {
        final GuideDownload download = prepareDownload(route);
        if (download != null) {
            int size = download.getSize();
            File dataFile = this.databaseManager.getDataFolder(7, size);
            if (dataFile == null) {
                reportError(route, 10001);
                return;
            }
            final File tempFile = new File(dataFile, download.getCodDownload() + ".tmp");
            if (((long) size) - tempFile.length() > 0) {
                DownloadRequest downloadRequest = download.getDownloadRequest(this.idInstall, this.userManager.getUser(), tempFile);
                downloadRequest.setListener(new ResponseHandler(route) {
                    @Override
                    public void onProgress(DownloadRequest responseRequest, float prog) {
                        download.setProgress(prog);
                    }

                    @Override
                    public void handleResponse(HttpResponse response, Route route) {
                        // A null response arrives on cancel. Only a real response attaches the
                        // file and moves on.
                        if (response != null) {
                            download.setFile(tempFile);
                            response.setKeepFile(true);
                            startDataDownload(route);
                        }
                    }

                    @Override
                    public boolean canProceed(DownloadRequest responseRequest) {
                        return true;
                    }
                });
                this.requestQueue.enqueue(downloadRequest);
                return;
            }
            startDataDownload(route);
        }
    }

    /**
     * Mode for new downloads: 3 when wifi is required or chosen, -1 otherwise, which
     * prepareDownload treats as not yet decided.
     */
    private int getDownloadMode() {
        return (this.wifiOnly || this.wifiRequired) ? 3 : -1;
    }

    /**
     * Sends the downloaded-guide confirmation. Its handler does not test for null, so the cancel
     * event also reaches finishDownload, where prepareDownload decides whether to continue.
     */
    final void startDataDownload(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            DownloadRequest dataDownloadRequest = download.getDownloadedGuideRequest(this.idInstall, this.userManager.getUser());
            dataDownloadRequest.setListener(new ResponseHandler(route) {
                @Override
                public void handleResponse(HttpResponse response, Route route) {
                    finishDownload(route);
                }
            });
            this.requestQueue.enqueue(dataDownloadRequest);
        }
    }

    /**
     * Builds "brand model (serial)" cut to 80 characters, plus the scale level sent by
     * requestAppInfo; it runs after loadDatabase may have replaced scale with the saved value.
     */
    @SuppressLint({"HardwareIds"})
    private void loadDeviceInfo() {
        this.deviceInfo = String.format("%s %s (%s)", new Object[]{Build.BRAND, Build.MODEL, Build.SERIAL});
        if (this.deviceInfo.length() > 80) {
            this.deviceInfo = this.deviceInfo.substring(0, 80);
        }
        this.scaleLevel = computeScale(this.scale);
    }

    /**
     * Marks the guide file as confirmed and moves on to the purchases step.
     */
    final void finishDownload(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            download.markDownloaded();
            beginDownload(route);
        }
    }

    /**
     * Startup cleanup order: guides marked removed are deleted first, then leftovers of canceled
     * downloads, then map cleanup is scheduled.
     */
    private void loadLocalData() {
        restoreRemovedGuides();
        cleanCanceledDownloads();
        loadGuideMaps();
    }

    /**
     * A download restored from the database has no file attached; this reattaches "<code>.tmp"
     * when it exists. A null folder reports 10001, a missing file 10002, and false stops the step.
     */
    private boolean checkTempFile(Route item) {
        if (item.getActiveRoute().getFile() == null) {
            File tempPath = databaseManager.getDataFolder(7, 0);
            int code;
            if (tempPath == null) {
                code = 10001;
            } else {
                File tempFile = new File(tempPath, item.getActiveRoute().getCodDownload() + ".tmp");
                if (tempFile.exists()) {
                    item.getActiveRoute().setFile(tempFile);
                    return true;
                }
                code = 10002;
            }
            reportError(item, code);
            return false;
        }
        return true;
    }

    /**
     * Drops guias rows whose map collection database no longer exists, then schedules
     * GuideMapDownloader cleanup for every map id found by the first query. The SparseArray holds
     * one list per map id from that query, so maps.get in the second loop always finds its key.
     */
    private void loadGuideMaps() {
        JGDatabase db = databaseManager.getDatabase(0);
        int i = 0;
        if (db != null && db.open()) {
            CursorReader reader = db.selectRaw("SELECT DISTINCT map FROM guias WHERE map >= 0");
            SparseArray<ArrayList<Pair<Integer, String>>> maps = new SparseArray<>(reader.getCount());
            while (reader.moveToNext()) {
                maps.put(reader.getIntAt(0), new ArrayList<Pair<Integer, String>>());
            }
            reader.close();
            for (int i2 = 0; i2 < maps.size(); i2++) {
                int mapId = maps.keyAt(i2);
                JGDatabase mapDb = databaseManager.createDatabase(8, databaseManager.buildCollectionName(8, mapId));
                if (mapDb == null || !mapDb.exists()) {
                    db.delete("guias", "map = " + mapId, null);
                }
            }
            reader = db.selectRaw("SELECT map, id_guia, base FROM guias WHERE map >= 0");
            while (reader.moveToNext()) {
                maps.get(reader.getIntAt(0)).add(new Pair<>(Integer.valueOf(reader.getIntAt(1)), reader.getStringAt(2)));
            }
            reader.close();
            db.release();
            while (i < maps.size()) {
                GuideMapDownloader.scheduleCleanup(maps.keyAt(i));
                i++;
            }
        }
    }

    /**
     * Step 4 entry: resets purchase progress to 0 on the main thread, then sends the purchases
     * request.
     */
    private void beginDownload(final Route item) {
        final GuideDownload download = prepareDownload(item);
        if (download != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    download.setPurchasesProgress(0.0f);
                }
            });
            requestDownload(item);
        }
    }

    /**
     * Sends the downloaded-purchases request. The handler calls completeDownload even for the null
     * cancel response and relies on prepareDownload there.
     */
    private void requestDownload(final Route item) {
        final GuideDownload download = prepareDownload(item);
        if (download != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    download.setPurchasesProgress(1.0f);
                }
            });
            DownloadRequest purchasesDownloadRequest = download.getDownloadedPurchasesRequest(this.idInstall, this.userManager.getUser());
            purchasesDownloadRequest.setListener(new ResponseHandler(item) {
                @Override
                public void handleResponse(HttpResponse response, Route route) {
                    completeDownload(route);
                }
            });
            this.requestQueue.enqueue(purchasesDownloadRequest);
        }
    }

    /**
     * Opens the main database, restoring it from the bundled asset if it cannot open; if both fail
     * it logs event 1001 with "irreparable" and returns false. Metadata supplies the install id,
     * the app version (raised to at least 1.0), the scale (saved on first run, loaded afterwards)
     * and the user id. An empty metadata set is treated as version 1 with user "0". The schema is
     * upgraded when it is older than SettingsManager's dataVersion.
     */
    private boolean loadDatabase() {
        JGDatabase db = this.databaseManager.getDatabase(0);
        if (!db.open()) {
            if (!db.restoreFromAsset()) {
                LogManager.logEvent(1001, "", "irreparable");
                return false;
            }
            LogManager.logEvent(1001);
        }
        this.installRegistered = false;
        ParamMap settings = db.loadMetadata();
        String userId;
        int storedVersion;
        if (settings.size() > 0) {
            this.idInstall = settings.getStringOr("idInstall", "0");
            this.installRegistered = !this.idInstall.equals("0");
            this.appVersion = settings.getFloat("appVersion", 0.0f);
            if (this.appVersion < 1.0f) {
                this.appVersion = 1.0f;
                db.putMetadata("appVersion", String.valueOf(this.appVersion));
            }
            float savedScale = settings.getFloat("scale", -1.0f);
            if (savedScale < 0.0f) {
                db.putMetadata("scale", String.valueOf(this.scale));
            } else {
                this.scale = savedScale;
            }
            userId = settings.getStringOr("idUser", "0");
            storedVersion = settings.getInt("version", 0);
        } else {
            userId = "0";
            storedVersion = 1;
        }
        if (storedVersion < SettingsManager.getInstance().getInt("dataVersion", 0)) {
            upgradeDatabase(db, storedVersion);
        }
        // An install that was never registered always sends id "0".
        if (!this.installRegistered) {
            this.idInstall = "0";
        }
        this.userManager.loadUser(db, Long.parseLong(userId));
        db.release();
        loadDeviceInfo();
        return true;
    }

    /**
     * Does nothing before markReady; checks run one at a time on serverExecutor.
     */
    private void scheduleCheck() {
        if (this.started) {
            this.serverExecutor.execute(this.checkServerTask);
        }
    }

    /**
     * Marks purchases as downloaded and moves to step 5, the map files.
     */
    final void completeDownload(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            download.markPurchasesDownloaded();
            startDownloadFiles(route);
        }
    }

    /**
     * Sets started only once: the first synced login starts the check loop and applies any redeem
     * code that was waiting.
     */
    private void markReady() {
        if (!this.started) {
            this.started = true;
            scheduleCheck();
            if (this.pendingApplyCode != null) {
                consumeRedeemCode(this.pendingApplyCode);
                this.pendingApplyCode = null;
            }
        }
    }

    /**
     * The changed items are collected first, so reload and listeners get the same set; dataState
     * then returns to 1.
     */
    private void finishNewsUpdate() {
        Set<Object> changes = newsStore.collectChanges();
        newsStore.reload(changes);
        setDataState(1, changes);
    }

    /**
     * Step 5. When the guide has extra map data not yet fetched, the temp guide file must exist, a
     * GuideMapDownloader is built from its metadata and, if idle (status 0), gets a listener and
     * the map URLs before starting; its state change then runs the package step. Folder errors
     * report 10001 or 10005, and a busy downloader reports 10004. Guides without pending extras go
     * to the package step directly.
     */
    private void startDownloadFiles(final Route item) {
        final GuideDownload download = prepareDownload(item);
        if (download != null) {
            if (download.hasExtra() && !download.isExtraDownloaded()) {
                File dataFolder = this.databaseManager.getDataFolder(8, 0);
                int error;
                if (dataFolder == null) {
                    error = 10001;
                } else if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                    error = 10005;
                } else {
                    if (!checkTempFile(item)) {
                        return;
                    }
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            download.setProgress(1.0f);
                        }
                    });
                    final GuideMapDownloader downloader = createDownloader(item);
                    if (downloader == null) {
                        return;
                    }
                    if (downloader.getStatus() == 0) {
                        downloader.setListener(new MapDownloadListener() {
                            @Override
                            public void onStateChanged(GuideMapDownloader mapDownloader) {
                                ProjectManager.this.downloadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestPackageData(item);
                                    }
                                });
                            }

                            @Override
                            public void onProgressChanged(GuideMapDownloader mapDownloader, float progress) {
                                download.setExtraProgress(progress);
                            }

                            @Override
                            public void onStatusChanged(GuideMapDownloader mapDownloader, int status) {
                                if (status != 1) {
                                    reportError(item, 10004);
                                }
                            }
                        });
                        download.setMapDownload(downloader);
                        DownloadRequest mapDownloadRequest = download.getMapUrlRequest(this.idInstall);
                        mapDownloadRequest.setListener(new DownloadListenerAdapter() {
                            @Override
                            public void onResponse(DownloadRequest responseRequest, HttpResponse response) {
                                downloader.startDownload(requestQueue.resolveUrl(response.getString("urlMap", "")), requestQueue.resolveUrl(response.getString("urlPackage", null)), requestQueue, download.getConnection(), 2);
                            }

                            @Override
                            public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                                // State 4 fails the item with 10004 at once, on the callback
                                // thread; other finishes retry the URL request after 60 s.
                                if (state == 4) {
                                    handleDownloadError(item, 10004);
                                    return;
                                }
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestQueue.enqueue(responseRequest);
                                    }
                                }, 60000L);
                            }
                        });
                        this.requestQueue.enqueue(mapDownloadRequest);
                        return;
                    }
                    error = 10004;
                }
                reportError(item, error);
                return;
            }
            requestPackageData(item);
        }
    }

    /**
     * The downloader is configured from the temp guide database's metadata; a null database
     * reports 10001 and a missing one 10002.
     */
    private GuideMapDownloader createDownloader(Route item) {
        JGDatabase file = this.databaseManager.createDatabase(7, this.databaseManager.buildResourcePath(7, item.getActiveRoute().getCodDownload() + ".tmp"));
        if (file != null && file.exists()) {
            return new GuideMapDownloader(file.loadMetadata());
        }
        reportError(item, file == null ? 10001 : 10002);
        return null;
    }

    /**
     * Sends getApp with the install id, app id, scale level, device text, catalog timestamp, SDK
     * level and news version. States 3 and 4 retry the same request after 5 s for codes 408 or
     * 409, after 120 s once registered, and after 2 s before that. Responses are handled directly
     * on the callback thread.
     */
    private void requestAppInfo() {
        final DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "getApp", "id", this.idInstall, "idApp", this.requestQueue.getAppId(), "escala", String.valueOf(this.scaleLevel), "device", this.deviceInfo, "versionData", String.valueOf(this.projectData.getTimestamp()), "osVersion", String.valueOf(Build.VERSION.SDK_INT), "news", String.valueOf(this.newsStore.getNewsVersion()), "appVersion", String.valueOf(1.0F)}));
        request.setAttempt(0);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                if (state == 4 || state == 3) {
                    long retryDelay;
                    if (code == 408 || code == 409) {
                        retryDelay = 5000L;
                    } else if (installRegistered) {
                        retryDelay = 120000L;
                    } else {
                        retryDelay = 2000L;
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestQueue.enqueue(responseRequest);
                        }
                    }, retryDelay);
                }
            }

            @Override
            public void onResponse(DownloadRequest responseRequest, HttpResponse response) {
                applyServerResponse(response);
            }
        });
        this.requestQueue.enqueue(request);
    }

    /**
     * Sets extra progress to 1, sends the downloaded-extra request and, on a real response, ends
     * step 5 through finishMapDownload.
     */
    private void requestPackageData(final Route item) {
        final GuideDownload download = prepareDownload(item);
        if (download != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    download.setExtraProgress(1.0f);
                }
            });
            DownloadRequest packageDownloadRequest = download.getDownloadedExtraRequest(this.idInstall, this.userManager.getUser());
            packageDownloadRequest.setListener(new ResponseHandler(item) {
                @Override
                public void handleResponse(HttpResponse response, Route route) {
                    if (response != null) {
                        finishMapDownload(route);
                    }
                }
            });
            this.requestQueue.enqueue(packageDownloadRequest);
        }
    }

    /**
     * Returns whether a login was started.
     */
    private boolean refreshUserState() {
        if (this.userManager.getUser() != null) {
            processUser(this.userManager.getUser());
            return true;
        }
        return false;
    }

    /**
     * One server check. An unfinished cycle (checkServerData present) is resumed instead of asking
     * again. Otherwise leftover version and catalog download keys are cleared, and checkServerData
     * is sent with the catalog timestamp, running time and news timestamp in seconds, plus
     * exported logs as multipart data when the log token is 0 or more. Any finish event retries
     * the same request after sessionTimeoutMs while started.
     */
    private void checkServer() {
        if (AppSettings.getPreferences().contains("checkServerData")) {
            resumeUpdates(AppSettings.getPreferences());
            return;
        }
        clearUpdateInfo();
        final DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "checkServerData", "id", this.idInstall, "versionData", String.valueOf(this.projectData.getTimestamp()), "runningTime", String.valueOf(LogManager.getInstance().getRunningTime() * 0.001d), "timeStamp", String.valueOf(((double) this.newsStore.getTimestamp()) * 0.001d)}));
        final Pair<Long, String> logPair = LogManager.getInstance().exportLogsXml();
        if (((Long) logPair.first).longValue() >= 0) {
            request.setMultipart(true);
            request.putParam("data", (String) logPair.second);
        }
        request.setAttempt(0);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onFinished(final DownloadRequest responseRequest, int state, int code, ParamMap result) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ProjectManager.this.started) {
                            ProjectManager.this.serverExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ProjectManager.this.requestQueue.enqueue(responseRequest);
                                }
                            });
                        }
                    }
                }, AppSettings.sessionTimeoutMs);
            }

            @Override
            public void onResponse(DownloadRequest responseRequest, final HttpResponse response) {
                ProjectManager.this.serverExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The token lets applyDataResponse delete exactly the logs this request
                        // carried.
                        applyDataResponse(response, ((Long) logPair.first).longValue());
                    }
                });
            }
        });
        this.requestQueue.enqueue(request);
    }

    /**
     * Marks extras as downloaded and moves to step 6, installation.
     */
    final void finishMapDownload(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            download.markExtraDownloaded();
            installGuide(route);
        }
    }

    private void clearUpdateInfo() {
        AppSettings.getPreferences().edit().remove("projectDataVersion").remove("projectCompatibleVersion").remove("dataDownloadCode").remove("dataDownloadSize").remove("newsDataVersion").apply();
    }

    /**
     * Step 6 installs the guide as "<download id>.db". A full version imports the temp file into a
     * new database and later removes any old one; an update merges the temp file into the existing
     * database, which must exist (10007 otherwise), and reloads icons only if table "iconos"
     * changed. File problems report 10001 or 10002, metadata problems 10003. The guias row is
     * written and the download row deleted in one transaction, a success message is queued, and
     * the next item starts.
     */
    private void installGuide(Route route) {
        GuideDownload download = prepareDownload(route);
        if (download != null) {
            String baseFile = download.getId() + ".db";
            File dataFile = this.databaseManager.getDataFolder(7, 0);
            if (dataFile == null) {
                reportError(route, 10001);
                return;
            }
            JGDatabase guidesDatabase = null;
            if (!route.getBasePath().isEmpty()) {
                guidesDatabase = this.databaseManager.createDatabase(7, this.databaseManager.buildResourcePath(7, route.getBasePath()));
            }
            if (guidesDatabase == null && !download.isFullVersion()) {
                reportError(route, 10007);
                return;
            }
            boolean removeOldDb = download.isFullVersion() && guidesDatabase != null;
            File tempFile = new File(dataFile, route.getActiveRoute().getCodDownload() + ".tmp");
            JGDatabase newDatabase = null;
            boolean updatePackages = true;
            if (tempFile.exists()) {
                if (download.isFullVersion()) {
                    newDatabase = JGDatabase.openAndImport(tempFile, new File(dataFile, baseFile), true, null);
                } else if (guidesDatabase != null) {
                    JGDatabase sourceDb = new JGDatabase(tempFile);
                    HashSet<Object> changedTables = new HashSet<>();
                    // The temp source database is deleted whether or not the merge succeeded.
                    if (guidesDatabase.synchronizeFrom(sourceDb, true, null, changedTables, false, false)) {
                        newDatabase = guidesDatabase;
                    }
                    sourceDb.deleteDatabase();
                    updatePackages = changedTables.contains("iconos");
                }
                if (newDatabase == null) {
                    reportError(route, 10002);
                    return;
                }
            } else if (download.isFullVersion()) {
                newDatabase = this.databaseManager.createDatabase(7, this.databaseManager.buildResourcePath(7, baseFile));
            } else {
                newDatabase = guidesDatabase;
            }
            if (newDatabase == null || !newDatabase.exists()) {
                reportError(route, newDatabase == null ? 10001 : 10002);
                return;
            }
            ParamMap settings = null;
            if (newDatabase.open()) {
                ParamMap settings2 = prepareSettings(newDatabase);
                if (settings2 == null) {
                    reportError(route, 10003);
                    return;
                }
                // Records the installed data version in the guide's own metadata.
                newDatabase.putMetadata("dataversion", String.valueOf(download.getToVersion()));
                if (updatePackages) {
                    MapLoader.loadIcons(newDatabase, route.getItem());
                }
                newDatabase.release();
                settings = settings2;
            }
            if (settings == null) {
                reportError(route, 10003);
                return;
            }
            GuideMapDownloader retainSource;
            if (!download.isRetainedExtra() && !download.isExtraDownloaded()) {
                retainSource = download.getMapDownload();
                if (retainSource != null) {
                    GuideMapDownloader.retainGuideTiles(retainSource.getAreas(), retainSource.getMapId(), download);
                } else {
                    GuideMapDownloader.retainGuideTiles(GuideMapDownloader.parseAreas(settings.getStringOr("area", "")), settings.getInt("map", 0), download);
                }
            }
            if (!download.isExtraDownloaded()) {
                GuideMapDownloader.releaseGuideTiles(route.getItem());
            }
            // The old database is removed only after the new one is ready, so a failure above
            // leaves the previous guide database in place.
            if (removeOldDb && guidesDatabase.exists()) {
                guidesDatabase.deleteDatabase();
            }
            JGDatabase mainDb = this.databaseManager.getDatabase(0);
            if (mainDb.open()) {
                if (mainDb.beginTransaction()) {
                    ContentValues cv = new ContentValues(18);
                    cv.put("id_guia", Integer.valueOf(settings.getInt("idGuia", download.getItemId())));
                    cv.put("zMin", settings.getStringOr("zMin", "0"));
                    cv.put("zMax", settings.getStringOr("zMax", "28"));
                    cv.put("zOrig", settings.getStringOr("zOrig", "0"));
                    cv.put("xOrig", settings.getStringOr("xOrig", "0"));
                    cv.put("yOrig", settings.getStringOr("yOrig", "0"));
                    cv.put("tipo", settings.getStringOr("tipo", "0"));
                    cv.put("area", settings.getStringOr("area", "<xml></xml>"));
                    cv.put("map", settings.getStringOr("map", "0"));
                    cv.put("timeStamp", Double.valueOf(download.getCreatedTime()));
                    cv.put("dataVersion", Integer.valueOf(download.getToVersion()));
                    cv.put("defaultPerfil", Boolean.valueOf(settings.getBoolean("perfil", false)));
                    cv.put("showPerfil", Boolean.valueOf(settings.getBoolean("showPerfil", true)));
                    cv.put("card", settings.getStringOr("defaultCard", ""));
                    cv.put("cardType", Integer.valueOf(settings.getInt("cardType", -1)));
                    cv.put("openType", Integer.valueOf(settings.getInt("openType", -1)));
                    cv.put("added", Boolean.valueOf(true));
                    cv.put("removed", Boolean.valueOf(false));
                    cv.put("removable", Boolean.valueOf(true));
                    cv.put("retainedTiles", Boolean.valueOf(true));
                    // A full install deletes the existing row first when an old database existed,
                    // then inserts; an update keeps the row and rewrites its columns.
                    if (download.isFullVersion()) {
                        cv.put("base", baseFile);
                        if (removeOldDb) {
                            mainDb.delete("guias", "id_guia = " + download.getItemId(), null);
                        }
                        mainDb.insert("guias", cv);
                    } else {
                        mainDb.update("guias", cv, "id_guia = " + download.getItemId());
                    }
                    mainDb.delete("download", "id = " + download.getId(), null);
                    mainDb.commitTransaction();
                }
                mainDb.release();
            }
            route.refreshStatus();
            final Bundle data = new Bundle();
            data.putInt("guideId", route.getItem());
            if (messagesEnabled) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageManager.enqueue(0, data);
                    }
                });
            }
            // Clearing the active item and starting the next one happen under the queue lock, as
            // everywhere else the queue changes.
            synchronized (pendingItems) {
                activeItem = null;
                itemRunning = false;
                processQueue();
            }
        }
    }

    /**
     * Numbers queued downloads from 1 in queue order, skipping routes without a download: A
     * (with), B (without), C (with) get 1 and 2.
     */
    private void updateQueuePositions() {
        int i = 1;
        Iterator<Route> it = pendingItems.iterator();
        while (it.hasNext()) {
            GuideDownload d = it.next().getActiveRoute();
            if (d != null) {
                int i2 = i + 1;
                d.setStatus(i);
                i = i2;
            }
        }
    }

    /**
     * Compares item ids, so a different Route object for the same guide still counts as queued, as
     * does the active item. The caller holds the pendingItems lock.
     */
    private boolean isQueued(Route item) {
        Iterator<Route> it = pendingItems.iterator();
        while (it.hasNext()) {
            if (it.next().getItem().equals(item.getItem())) {
                return true;
            }
        }
        return activeItem != null && activeItem.getItem().equals(item.getItem());
    }

    /**
     * Purges downloads canceled in an earlier run: each row's temp database is deleted and its row
     * removed. When data with map extras was already downloaded, the map downloader's temp file is
     * deleted at most once per map id, tracked in the SparseIntArray, and cleanup is scheduled for
     * those maps.
     */
    private void cleanCanceledDownloads() {
        JGDatabase db = this.databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            CursorReader reader = db.selectRaw("SELECT * FROM download WHERE canceled = 1");
            SparseIntArray openedTempFiles = new SparseIntArray();
            while (reader.moveToNext()) {
                GuideDownload download = new GuideDownload(reader);
                if (download.getCodDownload() != null) {
                    JGDatabase downloadDb = this.databaseManager.createDatabase(7, this.databaseManager.buildResourcePath(7, download.getCodDownload() + ".tmp"));
                    if (downloadDb.exists()) {
                        if (download.hasExtra() && download.isDownloadedData()) {
                            GuideMapDownloader mapDownload = new GuideMapDownloader(downloadDb.loadMetadata());
                            if (openedTempFiles.get(mapDownload.getMapId(), 0) == 0) {
                                mapDownload.deleteTempFile();
                                openedTempFiles.put(mapDownload.getMapId(), 1);
                            }
                        }
                        downloadDb.deleteDatabase();
                    }
                }
                db.execute("DELETE FROM download WHERE id = " + download.getId());
            }
            reader.close();
            db.release();
            if (openedTempFiles.size() > 0) {
                for (int i = 0; i < openedTempFiles.size(); i++) {
                    GuideMapDownloader.scheduleCleanup(openedTempFiles.keyAt(i));
                }
            }
            GuideMapDownloader.setEnabled(this.networkAllowed && !this.itemRunning && !this.deleting);
        }
    }

    /**
     * Cancels a download wherever it sits: the active item frees the slot and the next one starts,
     * a waiting one is removed and positions are renumbered. hasCodDownload is read before cancel,
     * and only then are the files and row removed, outside the lock. Listeners get onItemUpdated
     * on the main thread.
     */
    private void onDownloadFinished(final Route route) {
        final GuideDownload download = route.getActiveRoute();
        if (download != null && download.isAvailable()) {
            boolean execute;
            synchronized (pendingItems) {
                execute = download.hasCodDownload();
                download.cancel();
                if (activeItem == route) {
                    activeItem = null;
                    itemRunning = false;
                    processQueue();
                } else if (pendingItems.contains(route)) {
                    pendingItems.remove(route);
                    updateQueuePositions();
                }
            }
            if (execute) {
                cleanupDownload(download);
            }
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = ProjectManager.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((MapEventListener) it.next()).onItemUpdated(ProjectManager.this, route, download);
                    }
                }
            });
        }
    }

    /**
     * Starts the next download when allowed. Without an install code only the map downloader flag
     * is refreshed. Otherwise routes are polled until one has a download, and it is dispatched
     * only if current connectivity meets its connection need. The map downloader stays enabled
     * only while no guide download runs.
     */
    private void processQueue() {
        synchronized (pendingItems) {
            if (!installCodeSet) {
                GuideMapDownloader.setEnabled(this.networkAllowed);
                return;
            }
            if (!this.itemRunning && pendingItems.size() > 0) {
                GuideDownload download = null;
                while (download == null && pendingItems.size() > 0) {
                    activeItem = pendingItems.poll();
                    download = activeItem.getActiveRoute();
                }
                updateQueuePositions();
                if (download != null) {
                    this.itemRunning = true;
                    // A fresh download (result code 0) begins at step 1; a restored one keeps the
                    // step it reached.
                    if (download.getResultCode() == 0) {
                        download.setResultCode(1);
                    }
                    this.slotsFull = activeItem.getActiveRoute().getConnection() > this.requestQueue.getConnectivity();
                    if (!this.slotsFull) {
                        dispatchItem(activeItem);
                    }
                }
            }
            GuideMapDownloader.setEnabled(this.networkAllowed && !this.itemRunning && !this.deleting);
        }
    }

    /**
     * The removed flag is written first, so if the deletion is interrupted, restoreRemovedGuides
     * finishes it at the next start.
     */
    private void removeGuide(Route route) {
        JGDatabase db = this.databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            ContentValues cv = new ContentValues(1);
            cv.put("removed", Boolean.valueOf(true));
            db.update("guias", cv, "id_guia = " + String.valueOf(route.getItem()));
            db.release();
            deleteGuide(route.getItem(), route.getBasePath());
            route.clearCardInfo();
            route.resetStatus();
        }
    }

    /**
     * Finishes deleting guides still marked removed in the guias table.
     */
    private void restoreRemovedGuides() {
        JGDatabase db = this.databaseManager.getDatabase(0);
        if (db != null && db.open()) {
            CursorReader reader = db.selectRaw("SELECT id_guia, base FROM guias WHERE removed");
            while (reader.moveToNext()) {
                deleteGuide(reader.getIntAt(0), reader.getStringAt(1));
            }
            reader.close();
            db.release();
        }
    }

    /**
     * Subtracts the amount the news cache trimmed from id and passes any positive remainder to
     * projectData.getVersionAt.
     */
    public void trimMemory(long id) {
        if (this.newsStore != null) {
            id -= (long) this.newsStore.trimCache();
        }
        if (id > 0 && this.projectData != null) {
            this.projectData.getVersionAt((int) id);
        }
    }

    /**
     * Saves the message queue and any waiting redeem code.
     */
    public void saveState(Bundle state) {
        if (state != null) {
            this.messageManager.saveState(state);
            state.putString("pendingApplyCode", this.pendingApplyCode);
        }
    }

    /**
     * The route, catalog and favorites table are updated only when the user's list actually
     * changed, that is when addFavorite returns true.
     */
    public void addFavorite(final Route route) {
        User user = this.userManager.getUser();
        if (user != null && user.addFavorite(route.getItem())) {
            route.setHighlighted(true);
            this.projectData.updateFavArea(route.getItem());
            JGDatabase db = this.databaseManager.getDatabase(0);
            if (db.open()) {
                ContentValues cv = new ContentValues(2);
                cv.put("id_guia", route.getItem());
                cv.put("id_user", Long.valueOf(user.getIdUser()));
                db.replace("favorites", cv);
                db.release();
            }
        }
    }

    /**
     * ServerListener callback, run under the instance lock. With no usable catalog the published
     * state is recomputed, since -2 depends on the connection state. The first connected event
     * after prepareDownload found no connection redispatches the active item on this thread, if
     * the install code is known and its connection need is met. Listeners get onFlagChanged on the
     * main thread.
     */
    @Override
    public synchronized void onStatusChanged(ServerConnection queue, int newState) {
        if (newState != this.connectionState) {
            this.connectionState = newState;
            if (this.serverUnavailable) {
                publishState();
            }
            if (this.waitingForConnection && newState == 1) {
                if (this.installCodeSet && this.itemRunning && !this.slotsFull) {
                    dispatchItem(this.activeItem);
                }
                this.waitingForConnection = false;
            }
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator it = ProjectManager.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((MapEventListener) it.next()).onFlagChanged(ProjectManager.this, ProjectManager.this.isConnected());
                    }
                }
            });
        }
    }

    /**
     * A new listener receives the current published state at once, on the calling thread.
     */
    public synchronized void addListener(MapEventListener listener) {
        this.listeners.add(listener);
        if (listener != null) {
            listener.onCountChanged(this, this.publishedState);
        }
    }

    /**
     * Purchases update catalog package states and the news filter; a filter change is announced as
     * data state 3 then 1 without changing dataState. Null arguments are skipped.
     */
    public void applyDataPackage(PurchaseList purchases, SubscriptionList schedule) {
        if (purchases != null) {
            this.projectData.updatePackageStates(purchases);
            if (this.newsStore.setFilter(purchases)) {
                notifyDataState(3, null);
                notifyDataState(1, null);
            }
        }
        if (schedule != null) {
            Route.applySchedule(schedule);
        }
    }

    /**
     * Runs on serverExecutor so it is ordered with login and check work.
     */
    public void redeemCode(final String code) {
        serverExecutor.execute(new Runnable() {
            @Override
            public void run() {
                consumeRedeemCode(code);
            }
        });
    }

    /**
     * Takes both locks; the flag, combined with the running and deleting flags, decides whether
     * GuideMapDownloader may run.
     */
    public synchronized void setNetworkAllowed(boolean allowed) {
        synchronized (pendingItems) {
            if (this.networkAllowed != allowed) {
                this.networkAllowed = allowed;
            }
            GuideMapDownloader.setEnabled(this.networkAllowed && !this.itemRunning && !this.deleting);
        }
    }

    /**
     * Message queue state is restored only on the first call; the redeem code is restored on every
     * call with a bundle.
     */
    public void restoreState(Bundle state) {
        if (this.firstRestore) {
            if (state != null) {
                this.messageManager.restoreState(state);
            }
            this.firstRestore = false;
        }
        if (state != null) {
            this.pendingApplyCode = state.getString("pendingApplyCode");
        }
    }

    /**
     * Mirror of addFavorite: the row for this guide and user is deleted only when the list
     * changed.
     */
    public void removeFavorite(final Route route) {
        User user = this.userManager.getUser();
        if (user != null && user.removeFavorite(route.getItem())) {
            route.setHighlighted(false);
            this.projectData.touchFavArea(route.getItem());
            JGDatabase db = this.databaseManager.getDatabase(0);
            if (db.open()) {
                db.delete("favorites", "id_guia = ? AND id_user = ?", new String[]{String.valueOf(route.getItem()), String.valueOf(user.getIdUser())});
                db.release();
            }
        }
    }

    public void setMessagesEnabled(boolean enabled) {
        this.messagesEnabled = enabled;
    }

    public synchronized boolean removeListener(MapEventListener listener) {
        return this.listeners.remove(listener);
    }

    public void freeMemory() {
        if (this.newsStore != null) {
            this.newsStore.trimCache();
        }
        if (this.projectData != null) {
            Log.d("Memory", String.format("freed %d memory", new Object[]{Integer.valueOf(this.projectData.getVersion())}));
        }
    }

    /**
     * Unpausing tries to apply a staged catalog at once; pausing leaves an update already running
     * alone.
     */
    public synchronized void setUpdatesPaused(boolean paused) {
        if (this.updatesPaused != paused) {
            this.updatesPaused = paused;
            tryStartDataUpdate(false);
        }
    }

    /**
     * Returns false for a null route or no user. A route not yet queued gets a new GuideDownload
     * with getDownloadMode and is appended; one already queued is not duplicated and still returns
     * true. If nothing runs, the queue starts on downloadExecutor; otherwise the new download's
     * status is its position, e.g. 3 after two others.
     */
    public boolean enqueueDownload(final Route item) {
        if (item == null) {
            return false;
        }
        if (this.userManager.getUser() == null) {
            return false;
        }
        boolean isLocked;
        GuideDownload download = null;
        synchronized (pendingItems) {
            isLocked = isQueued(item);
            if (!isLocked) {
                download = GuideDownload.create(item, this.userManager.getUser(), getDownloadMode());
                pendingItems.add(item);
            }
            if (!itemRunning) {
                downloadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processQueue();
                    }
                });
            } else if (download != null) {
                download.setStatus(pendingItems.size());
            }
        }
        return isLocked || download != null;
    }

    public ServerConnection getRequestQueue() {
        return this.requestQueue;
    }

    /**
     * Cancellation runs on downloadExecutor, behind any step already queued there.
     */
    public void cancelDownload(final Route item) {
        if (item != null) {
            this.downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onDownloadFinished(item);
                }
            });
        }
    }

    /**
     * Applies a staged catalog when possible: not while already applying (state 4), not while
     * paused unless forced, not without a usable catalog, and only when projectData state is 2.
     * State 4 is set under the lock before the work is queued, so a second call returns false.
     */
    public synchronized boolean tryStartDataUpdate(boolean force) {
        boolean allowed = !this.updatesPaused || force;
        if (this.state == 4 || !allowed || this.serverUnavailable || this.projectData.getState() != 2) {
            return false;
        }
        setState(4);
        this.serverExecutor.execute(new Runnable() {
            @Override
            public void run() {
                refreshProjectData();
            }
        });
        return true;
    }

    public NewsCache getNewsStore() {
        return this.newsStore;
    }

    /**
     * Only removable items in state 4 or 5 are removed; the route is marked at once and the
     * deletion runs on downloadExecutor.
     */
    public void cancelGuideDownload(final Route item) {
        if (item != null && item.isRemovable() && (item.getState() == 4 || item.getState() == 5)) {
            item.markInstalled();
            this.downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    removeGuide(item);
                }
            });
        }
    }

    public JGMessageManager getMessageManager() {
        return this.messageManager;
    }

    public synchronized int getDataState() {
        return this.dataState;
    }

    /**
     * Connected means connection state 1 as last reported to onStatusChanged or read in start().
     */
    public synchronized boolean isConnected() {
        return this.connectionState == 1;
    }

    /**
     * Runs once. Local data is purged before project data loads. serverUnavailable is set when
     * project data fails to load or holds no catalog yet. The connection state is read before the
     * listener is registered.
     */
    public void start() {
        // serverReady blocks a second start; state 1 is published before loading begins.
        if (!this.serverReady) {
            this.serverReady = true;
            setState(1);
            this.projectData.loadTextsIfNeeded();
            this.serverExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (loadDatabase()) {
                        loadLocalData();
                        // The shipped catalog is empty (timestamp 0); like a missing one, it is
                        // replaced by the server's catalog as soon as that arrives.
                        serverUnavailable = !projectData.update(true) || projectData.isTimestampZero();
                        connectionState = requestQueue.getConnectionState();
                        requestQueue.setListener(ProjectManager.this);
                        // With a catalog, user data loads and the download queue is rebuilt;
                        // without one only the state, possibly -2, is published.
                        if (!serverUnavailable) {
                            loadUserData(true, true);
                            setState(3);
                        } else {
                            publishState();
                        }
                        // requestAppInfo is sent only when local data is in use.
                        if (AppSettings.useLocalData) {
                            requestAppInfo();
                            return;
                        }
                        return;
                    }
                    // A database that can neither be opened nor restored ends in state -1.
                    setState(-1);
                }
            });
        }
    }

    public RouteDataManager getProjectData() {
        return this.projectData;
    }

    /**
     * Listener bound to one route for the download steps. Responses and the cancel event both run
     * handleResponse on downloadExecutor, so step code never runs on the network callback thread.
     */
    abstract class ResponseHandler extends DownloadListenerAdapter {
        private final Route guideItem;

        public abstract void handleResponse(HttpResponse httpResponse, Route route);

        ResponseHandler(Route item) {
            this.guideItem = item;
        }

        @Override
        public void onCancelled(DownloadRequest request) {
            // The cancel event is forwarded as a response with null, so every handleResponse must
            // accept a null response.
            onResponse(request, null);
        }

        @Override
        public void onResponse(DownloadRequest request, final HttpResponse response) {
            ProjectManager.this.downloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleResponse(response, guideItem);
                }
            });
        }

        /**
         * State 3 reruns the route's current step after 60 s (5 s for codes 408 or 409); state 4
         * passes its code to handleDownloadError; any other state cancels the item through code
         * -1.
         */
        @Override
        public void onFinished(DownloadRequest request, int state, int code, ParamMap result) {
            switch (state) {
                case 3:
                    ProjectManager.this.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProjectManager.this.downloadExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchItem(guideItem);
                                }
                            });
                        }
                    }, (code != 408 && code != 409) ? 60000L : 5000L);
                    return;
                case 4:
                    ProjectManager.this.handleDownloadError(guideItem, code);
                    return;
                default:
                    ProjectManager.this.handleDownloadError(guideItem, -1);
                    return;
            }
        }
    }
}
