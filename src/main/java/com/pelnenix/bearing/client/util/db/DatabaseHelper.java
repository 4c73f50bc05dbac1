package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

/**
 * To simplify execution of arbitrary SQL, this class should be used instead of
 * the native android implementation. A simple subclass that populates the abstract methods
 * and sets the schema version is sufficient to create a database helper subclass.
 * <p/>
 * Calls to getWritableDatabase() will return a SQLiteDatabaseHolder object.
 * If there is no database, it will copy the bundled database to the default android
 * database directory.
 */
@Deprecated
public abstract class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";
    Exception e;
    private final SQLiteDatabase.CursorFactory cursorFactory;
    private final int newVersion;
    private SQLiteDatabaseHolder writableDatabase;
    private boolean isLoading = false;
    private String name;
    private boolean databaseExists = false;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * If the name is not empty, the database is created and validated right away.
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for a temporary database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     will be upgraded or degraded as necessary
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) throws IllegalStateException {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        this.name = name;
        cursorFactory = factory;
        newVersion = version;
        // init runs inside the constructor and calls overridden methods such as getDBContextType
        // and getDatabasePassword. Those overrides must not rely on subclass fields, which are not
        // yet set at that point.
        init(context);
    }

    public DatabaseHelper(Context context, String name) {
        // Passing in a null name will create a temp file database. This has to be greater than 1 to hit this code path in onUpgrade.
        this(context, name, null, 1131);
    }

    protected void init(Context context) {
        // loadLibs runs before the first open, because the constructor may open the database right
        // away.
        new CipherHelper().loadLibs(context);

        if (!StringUtility.isNullOrEmpty(name)) {
            ensureDatabaseExists();
        }
    }

    /**
     * @return the app database's file (read from the context each time, as its data directory may change)
     */
    public static String getAppDbFullPath() {
        return String.format("%s/%s", getAbsoluteDatabaseStoragePath(), "tumbleweed.sqlite3");
    }

    public static String getAbsoluteDatabaseStoragePath() {
        return (ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE).getAbsolutePath());
    }

    /**
     * @param oid an optional oid to return the db for, can be null!
     * @return the sqlite3 file path for this event.
     */
    public static String getEventDBFullPathForOid(final String oid) {
        if (oid == null) {
            return null;
        }
        // For example, oid "abc" gives "<storage>/databases/abc/abc.sqlite3", so each event gets
        // its own directory.
        return String.format("%s/%s/%s.sqlite3", DatabaseHelper.getAbsoluteDatabaseStoragePath(), oid, oid);
    }

    /**
     * @param oid an optional oid to return the db for, can be null!
     * @return the parent directory for the given event oid
     */
    public static String getEventDBDirForOid(final String oid) {
        if (oid == null) {
            return null;
        }
        return String.format("%s/%s", DatabaseHelper.getAbsoluteDatabaseStoragePath(), oid);
    }

    public synchronized void ensureDatabaseExists() {
        if (!databaseExists) {
            // The true result is cached. A false result is not, so every later call retries.
            // Validation runs only when a file is present.
            databaseExists = createDatabase() && validateSchemaExists();
        }
    }

    private boolean validateSchemaExists() {
        boolean databaseExists = false;
        SQLiteDatabaseHolder database = null;
        Cursor cursor = null;
        try {
            database = getWritableDatabase();
            if (database != null) {
                if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                    cursor = database.rawQuery("select * from sqlite_master", null);
                } else {
                    cursor = SQLiteInstrumentation.rawQuery((android.database.sqlite.SQLiteDatabase) (Object) database, "select * from sqlite_master", null);
                }

                // A file with an empty sqlite_master has no tables. It is deleted so that the next
                // ensureDatabaseExists call copies it again.
                if (cursor != null && cursor.getCount() == 0) {
                    CCLogger.error(TAG, "validateSchemaExists: ", "schema is empty!");
                    databaseExists = false;
                    cursor.close();
                    String fullPath = getFullDBPath();
                    if (fullPath != null) {
                        new File(fullPath).delete();
                    }
                } else if (cursor != null && cursor.getCount() > 0) {
                    databaseExists = true;
                }
            } else {
                databaseExists = false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (database != null) {
                database.close();
                database = null;
            }
        }
        return databaseExists;
    }

    /**
     * Initial import of given database. This uses the standard Android database storage location,
     * but it can be run manually to reset the databases (such as if the database is corrupted).
     * <p/>
     * Calling this method will invalidate any SQLiteDatabase objects that are retrieved
     * from subclasses!
     */
    public boolean createDatabase() {
        boolean dbExist = checkDatabase();
        if (!dbExist) {
            dbExist = copyDatabase();
            if (!dbExist) {
                CCLogger.error(TAG, "createDatabase", "writableDatabase does not exist after copy");
            }
        }
        return dbExist;
    }

    public static boolean databaseFileExists(final String oid) {
        final String dbPath = getEventDBFullPathForOid(oid);
        if (dbPath == null) {
            return false;
        }

        final File dbFile = new File(dbPath);
        return dbFile.exists();
    }

    /**
     * Check if database is already installed in the standard android location.
     */
    protected boolean checkDatabase() {
        boolean checkDb = false;
        try {
            // Only the file's existence is checked here, not its content; validateSchemaExists
            // checks the content.
            String fullPath = getFullDBPath();
            if (TextUtils.isEmpty(fullPath)) {
                return checkDb;
            }
            File dbfile = new File(fullPath);
            checkDb = dbfile.exists();
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "checkDatabase", "database doesn't exist yet", e);
        }
        return checkDb;
    }

    protected String getFullDBPath() {
        // Event helpers get a null path while getEventOid returns null, which is its default.
        return getDBContextType() == DBContext.DBContextType.APP ? getAppDbFullPath()
                : getEventDBFullPathForOid(getEventOid());
    }

    /**
     * Copy the database over the the standard Android database storage location.
     */
    protected synchronized boolean copyDatabase() {
        boolean dbFileExists = false;
        try {
            //if needed close the open connection as well.
            boolean savedState = isLoading;
            isLoading = false;
            close();
            isLoading = savedState;

            if (getDBContextType() == DBContext.DBContextType.APP) {
                // we are dealing with the base database
                File dbDir = getDatabaseFileDirectory();
                File dbFile = new File(dbDir, "tumbleweed.sqlite3");
                dbFile.createNewFile();

                FileManager.copyFromBundle("databases/tumbleweed.sqlite3", getAbsoluteDatabaseStoragePath() + "/tumbleweed.sqlite3");
                // The app file is created empty first, then overwritten with the bundled copy.
                dbFileExists = getAppDbFullPath() != null;
            } else {
                if (getEventDBFullPathForOid(getEventOid()) == null) {
                    return false;
                }
                // Success for an event database means that the unzip returned a non-null result.
                dbFileExists = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                        StorageManager.getEventDBSourceName(getEventOid()), FileManager.getEventAssetAbsolutePath(), StorageManager.getEventDBName()) != null;
            }

            if (!dbFileExists) {
                CCLogger.error(TAG, ":copyDatabase failed");
            }

            //pre-load database
            getWritableDatabase();
        } catch (IOException e) {
            CCLogger.error(TAG, "copyDatabase", ":copyDatabase copy failed - " + e.getCause() + ", " + e.getMessage() + " (" + e.getClass() + ")", e);
            // The last copy failure is kept in the field e. The method then reports false.
            this.e = e;
        }

        return dbFileExists;
    }

    private File getDatabaseFileDirectory() {
        return (ApplicationDelegate.getContext().getDir("databases", Context.MODE_PRIVATE));
    }

    /**
     * Create and/or open a database that will be used for reading and writing.
     * Tries the stored key first, then the legacy key, and finally no key at all.
     */
    synchronized SQLiteDatabaseHolder getWritableDatabase() {
        // A cached handle is reused only while it is open and writable. Otherwise the full key
        // sequence runs again.
        if (writableDatabase != null && writableDatabase.get() != null && writableDatabase.isOpen() && !writableDatabase.isReadOnly()) {
            return writableDatabase; // The database is already open for business
        }

        // Keys are tried in a fixed order: the stored key, then the legacy key, then an empty key.
        // An empty or null stored key means none has been saved yet.
        String key = getDatabasePassword();
        SQLiteDatabaseHolder db = null;
        if (!TextUtils.isEmpty(key)) {
            db = openWritableDatabase(key);
        }
        if (db == null) {
            db = openWritableDatabase(getLegacyDatabasePassword());

            if (db == null) {
                CCLogger.warn(String.format("Couldn't open DB with key, trying to open DB as unencrypted for db = %s", getDBName()));
                CCLogger.error(TAG, "getWritableDatabase", "Can not open DB with legacy and generated keys.");
                db = openWritableDatabase("");
            } else {
                if (TextUtils.isEmpty(key)) {
                    key = generateRandomDatabasePassword();
                    if (!setDatabasePassword(key)) {
                        // If the generated key cannot be stored, the handle is returned still
                        // keyed with the legacy password, and the next open takes the same path
                        // again.
                        return db;
                    }
                }
                // Rekeying happens only after the new key has been stored, so the file is never
                // locked with a key that nothing else knows. If the stored key exists but failed
                // to open the file while the legacy key worked, the file is rekeyed to the stored
                // key.
                db.updatePassword(key);
            }
        }
        return db;
    }


    public synchronized SQLiteDatabaseHolder openWritableDatabase(String password) {
        // A null password opens nothing and lets the caller try its next key.
        if (password == null) {
            return null;
        }

        // isLoading is set only while a connection is being opened. A call made back into this
        // helper during that time fails here instead of opening a second connection.
        if (isLoading) {
            CCLogger.error(TAG, "getWritableDatabase", "Error - getWritableDatabase called recursively. Throwing IllegalStateException. ");
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        String path = null;
        try {
            isLoading = true;
            if (name == null) {
                db = SQLiteDatabase.create(cursorFactory, password);
            } else {
                path = (getDBContextType() == DBContext.DBContextType.APP) ? getAppDbFullPath() : getEventDBFullPathForOid(getEventOid());

                // A missing file opens nothing and raises no exception; it is created only by
                // copyDatabase.
                if (path != null && (new File(path)).exists()) {
                    // open with the older key derivation iteration count
                    SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                        @Override
                        public void preKey(SQLiteDatabase database) {
                            // The cast through Object is needed because the SQLCipher type is not
                            // the framework type. Calls go through SQLiteInstrumentation only when
                            // the object is also the framework type.
                            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                                // This runs before the key is applied, so the key is derived with
                                // 4000 iterations and matches files that were created with that
                                // count.
                                database.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");
                            } else {
                                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, "PRAGMA cipher_default_kdf_iter = 4000;");
                            }
                        }

                        @Override
                        public void postKey(SQLiteDatabase database) {
                        }
                    };
                    db = SQLiteDatabase.openDatabase(path, password, cursorFactory, SQLiteDatabase.NO_LOCALIZED_COLLATORS, hook);
                }

                if (db != null) {
                    success = true;
                }
            }
        } catch (SQLException e) {
            if (e instanceof SQLiteDatabaseCorruptException) {
                CCLogger.error(TAG, "getWritableDatabase", "database corrupt!", e);
            } else {
                CCLogger.error(TAG, "getWritableDatabase", String.format("Couldn't get a writableDatabase. Bad encryption key? path = %s. Error message = %s", path, e.getLocalizedMessage()), e);
            }
            // Any open failure, including a wrong key, comes back as null rather than an
            // exception, which is what lets getWritableDatabase fall through to the next key.
            return null;
        } finally {
            isLoading = false;
        }

        if (success) {
            // The previous connection is closed before it is replaced, so only one connection per
            // helper stays open.
            if (writableDatabase != null) {
                SQLiteDatabase dbOld = (SQLiteDatabase) writableDatabase.get();
                if (dbOld != null) {
                    dbOld.close();
                }
            }
            writableDatabase = new SQLCipherDatabase(db);
        } else {
            if (db != null) {
                db.close();
            }
            db = null;
        }

        if (db != null) {
            final int version = db.getVersion();
            if (version != newVersion) {
                // onUpgrade and setVersion share one transaction. If onUpgrade throws, the
                // transaction ends unmarked, so the stored version stays old and the upgrade runs
                // again on the next open.
                try {
                    db.beginTransaction();
                    onUpgrade(writableDatabase, version, newVersion);
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
            }
        }

        return writableDatabase;
    }


    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     * <p/>
     * <p>
     * After this method returns, the schema version of the database is
     * set to newVersion. The simplest implementation is to drop all old
     * tables and create new ones.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
    }

    /**
     * Returns false when the key could not be stored. The caller then leaves the file on its
     * current key.
     */
    abstract boolean setDatabasePassword(String key);

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        if (isLoading) {
            throw new IllegalStateException("Closed during initialization");
        }

        if (writableDatabase != null) {
            SQLiteDatabase db = (SQLiteDatabase) writableDatabase.get();
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            // Clearing the field forces the next getWritableDatabase to reopen.
            writableDatabase = null;
        }
    }

    public static void copySparseContents(Cursor cursor, ContentValues cv, String... fields) {
        for (String field : fields) {
            // Every field must name a column of the cursor, and the cursor must be on a row.
            // Values are copied as strings whatever their column type.
            cv.put(field, cursor.getString(cursor.getColumnIndex(field)));
        }
    }

    //Default database password for legacy databases
    public static String getLegacyDatabasePassword() {
        return StringUtility.convertBase64String("LEGACY_DATABASE_PASSWORD_PLACEHOLDER");
    }

    /**
     * Generate a random password which is compatible with sqlcipher.
     *
     * @return new database password
     */
    public static String generateRandomDatabasePassword() {
        try {
            byte[] bytes = new byte[32];  //that's 256 bits

            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);

            //Base64 will result 44 chars with padding and trim that to 30 chars.
            String randomPasswordBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);

            // The cut drops the '=' padding and the newline that Base64.DEFAULT appends. What
            // remains is 30 characters from the alphabet A–Z, a–z, 0–9, '+' and '/', which carry
            // 180 random bits.
            return randomPasswordBase64.substring(0, 30); //get 30 chars.
        } catch (Exception e) {
            CCLogger.error(TAG, "generateRandomDatabasePassword", "failed to generate random password", e);
        }

        // Callers receive null when generation fails.
        return null;
    }

    abstract String getDatabasePassword();

    public abstract String getDBName();

    /**
     * @return the event oid that we are currently in
     */
    protected String getEventOid() {
        return null;
    }

    /**
     * @return the type of DB object that we are a helper for.
     */
    public abstract DBContext.DBContextType getDBContextType();
}
