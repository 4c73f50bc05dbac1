/*
 * Keeps one shared set of database helpers for the process: an app-wide helper built on first use,
 * and a map of per-event helpers keyed by event oid, each guarded by its own static lock object.
 * Callers ask for a writable database either by context type or by DBContext. Event lookups by
 * type go through the static active event oid, so they return null until setEventDatabaseOid has
 * been given a non-null value. The close and reload methods drop cached helpers so that the next
 * lookup builds a new one. The class also builds file names for event databases and prepares the
 * asset directory on disk.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles to databases and assets on filesystem.
 * 
 * A singleton
 * 
 */
public class StorageManager {

    /**
     * Shared by the instance and all static helpers; null means no event is selected, so
     * getEventDBName() and getCurrentDbContext return null.
     */
    protected static String activeEventOid;

    /**
     * Holds one helper per event oid; entries are added in getEventDatabaseOpenHelper and removed
     * when an event database is closed or reloaded.
     */
    private final Map<String, DatabaseHelper> eventDatabases = new HashMap<String, DatabaseHelper>();
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share a
     * single instance.
     */
    private volatile static StorageManager instance;
    /**
     * Built on first request under APP_DB_MUTEX and set back to null on close or reload, so the
     * next request builds a fresh helper.
     */
    private DatabaseHelper appDatabaseHelper;
    private DatabaseQueryHelper queryHelper;
    private static final Object EVENT_DB_MUTEX = new Object();
    private static final Object APP_DB_MUTEX = new Object();
    public static final String TAG = StorageManager.class.getSimpleName();

    private StorageManager() {

    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }

        return instance;
    }

    /**
     * APP maps to APP_DB_MUTEX; every other value, null included, maps to EVENT_DB_MUTEX.
     */
    public static Object getMutexObject(DBContextType contextType) {
        if (contextType == DBContextType.APP) {
            return APP_DB_MUTEX;
        }

        return EVENT_DB_MUTEX;
    }

    public static String getEventDBName() {
        return getEventDBName(null);
    }

    /**
     * @param eventOid
     *            The event oid to get the database name for. Uses the active
     *            event oid if eventOid is null.
     * @return the database file name, or null if there is no event oid
     */
    public static String getEventDBName(String eventOid) {
        if (eventOid == null) {
            eventOid = activeEventOid;
        }

        if (eventOid == null) {
            return null;
        }

        // For example, eventOid "abc" gives "abc.sqlite3".
        return String.format("%s.sqlite3", eventOid);
    }

    public static String getEventDBSourceName(String oid) {
        if (oid == null) {
            return null;
        }
        // For example, oid "abc" gives "database-abc.db".
        return String.format("database-%s.db", oid);
    }

    public static void setEventDatabaseOid(String eventOid) {
        activeEventOid = eventOid;
    }

    public static String getEventDatabaseOid() {
        return activeEventOid;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        // Built on first use without a lock, unlike the database helpers.
        if (queryHelper == null) {
            queryHelper = new DatabaseQueryHelper();
        }

        return queryHelper;
    }

    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext context) {

        uiThreadCheck();

        // TODO how do we tell which mutex to grab?
        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            // Resolves the context to the app helper or its event helper; null when the context
            // has no event oid or the event has no database name.
            DatabaseHelper dbOpenHelper = getDatabaseOpenHelper(context);
            return dbOpenHelper != null ? dbOpenHelper.getWritableDatabase() : null;
        }
    }

    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContextType contextType) {
        // An EVENT request resolves through the active event oid and may give null; any other
        // type, null included, gets the app helper, which is created if it is missing.
        if (DBContextType.EVENT.equals(contextType)) {
            DatabaseHelper dbOpenHelper = getDatabaseOpenHelper(contextType);
            return dbOpenHelper != null ? dbOpenHelper.getWritableDatabase() : null;
        } else {
            return getAppDatabaseOpenHelper().getWritableDatabase();
        }
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        uiThreadCheck();

        // Returns the database for the active event, or null when no event is active.
        return getWritableDatabaseForDBContext(DBContextType.EVENT);
    }

    protected DatabaseHelper getAppDatabaseOpenHelper() {
        synchronized (APP_DB_MUTEX) {
            // The check and the creation both run under the lock, so concurrent first callers get
            // the same helper.
            if (appDatabaseHelper == null) {
                appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
            }

            return appDatabaseHelper;
        }
    }

    /**
     * Open Event Database open helper This method will open and return a
     * Database Open Helper for the event oid of the given context.
     *
     *
     * @return EventDatabaseOpenHelper the open helper, null if the context has
     *         no event oid or the helper has no database name
     */
    public DatabaseHelper getEventDatabaseOpenHelper(DBContext context) {
        // Only the oid carried by the context is used; the active event oid is not consulted here.
        String eventOid = null;
        if (context.getEventOid() != null) {
            eventOid = context.getEventOid();
        }

        if (eventOid == null) {
            return null;
        }

        // The lookup and the insert share one lock, so two threads asking for the same oid end up
        // with one cached helper.
        synchronized (EVENT_DB_MUTEX) {
            // IF NO HELPER IS CACHED FOR THIS EVENT,
            // CREATE IT.
            if (eventDatabases.get(eventOid) == null) {
                EventDatabaseOpenHelper helper = new EventDatabaseOpenHelper(ApplicationDelegate
                        .getContext(), eventOid);
                // CHECK IF THE HELPER HAS NO DATABASE NAME
                // IN CASE THE EVENT DOESN'T EXIST
                if (helper.getDBName() == null) {
                    CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ",
                            "attempted to open event database without event");
                    return null;
                }
                eventDatabases.put(eventOid, helper);
            }

            return eventDatabases.get(eventOid);
        }
    }

    protected DatabaseHelper getDatabaseOpenHelper(DBContextType contextType) {
        DatabaseHelper dbHelper = null;

        if (DBContextType.APP == contextType) {
            dbHelper = getAppDatabaseOpenHelper();
        } else {
            // Builds an EventDb for the active oid; with no active event, the event branch returns
            // null.
            DBContext context = getCurrentDbContext();
            if (context == null) {
                return null;
            }
            dbHelper = getDatabaseOpenHelper(context);
        }

        return dbHelper;
    }

    protected DatabaseHelper getDatabaseOpenHelper(DBContext context) {

        DatabaseHelper dbHelper = null;

        // AppDb contexts get the shared app helper; every other context goes to the event lookup,
        // which can return null.
        if (context instanceof DBContext.AppDb) {
            dbHelper = getAppDatabaseOpenHelper();
        } else {
            dbHelper = getEventDatabaseOpenHelper(context);
        }

        return dbHelper;
    }

    public void closeEventDatabase(String eventOid) {
        if (eventOid == null) {
            CCLogger.warn(TAG, "event oid is null");
            return;
        }
        // Wraps the oid in an EventDb context so the same cache key is used as in the lookup.
        closeEventDatabase(new DBContext.EventDb(eventOid));
    }

    public void closeEventDatabase(DBContext context) {
        // Does nothing when no helper is cached for the oid; after removal, the next lookup for
        // that oid opens a new helper.
        if (eventDatabases.get(context.getEventOid()) != null) {
            synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
                eventDatabases.get(context.getEventOid()).close();
            }
            eventDatabases.remove(context.getEventOid());
        }
    }

    public void closeAppDatabase() {
        if (appDatabaseHelper != null) {
            synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
                appDatabaseHelper.close();
            }

            // Clearing the field makes getAppDatabaseOpenHelper build a new helper on the next
            // request.
            appDatabaseHelper = null;
        }
    }

    public void forceReloadDatabase(DBContext context) {
        String oid = context.getEventOid();

        // A context with a null oid skips this part and only resets the app helper below.
        if (oid != null) {
            synchronized (StorageManager.EVENT_DB_MUTEX) {
                if (eventDatabases.get(oid) != null) {
                    eventDatabases.get(oid).close();
                    eventDatabases.remove(oid);
                }
            }
        }

        // The app helper is reset as well, so both databases are reopened on their next request.
        forceReloadAppDatabase();
    }

    public void forceReloadAppDatabase() {
        synchronized (APP_DB_MUTEX) {
            if (appDatabaseHelper != null) {
                appDatabaseHelper.close();
                appDatabaseHelper = null;
            }
        }
    }

    /**
     * setup directory that stores assets
     */
    public static void initAssetFileSystem() {
        final String assetAbsolutePath = FileManager.getAssetAbsolutePath();

        try {
            // Create asset path directory if not exist
            final File assetBasePath = new File(assetAbsolutePath);

            // The exists check comes first, so a directory that is already there is not reported
            // as a mkdirs failure; a failure is logged and the method carries on.
            if (!assetBasePath.exists() && !assetBasePath.mkdirs()) {
                CCLogger.error("StorageManager failed to make asset file path directory");
            }

            // Writing a .nomedia file to the asset path tells media scanners not to scan that
            // directory
            final File noMedia = new File(assetAbsolutePath + ".nomedia");

            // createNewFile returns false without an error when the file already exists, so
            // repeated calls do not fail.
            noMedia.createNewFile();

        } catch (Exception e) {
            CCLogger.error(
                    TAG,
                    "initAssetFileSystem",
                    String.format(
                            "Error - failed to create .nomedia file. assetPath = %s Error message = %s",
                            assetAbsolutePath, e.getLocalizedMessage()), e);
        }

    }

    private DBContext getCurrentDbContext() {
        if (activeEventOid == null) {
            return null;
        }

        // A new context object is built on each call from the current active oid.
        return new DBContext.EventDb(activeEventOid);
    }

    private static void uiThreadCheck() {
        if (ThreadUtil.isOnMainThread()) {
            // Only logs, with a Throwable to record the stack trace; the database access still
            // goes ahead.
            CCLogger
                    .error(TAG, "query: ",
                            "database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception.",
                            new Throwable("Database access from UI thread"));
        }
    }

}
