// Stand-in for net.sqlcipher.database.SQLiteOpenHelper (SQLCipher for Android). NOTHING IS ENCRYPTED HERE: it
// opens (creating if needed) a plain SQLite file in the context's database folder; the password is ignored.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Keeps one cached writable database: the first call opens or creates it. When the stored version
 * differs, it runs onCreate (for version 0) or onUpgrade in one transaction and then records this
 * helper's version.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;
    private SQLiteDatabase database;
    private boolean initializing;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens the database, creating it (onCreate) or moving it to this helper's version (onUpgrade) first. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database;
        }
        if (initializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        SQLiteDatabase db = null;
        initializing = true;
        try {
            if (name == null) {
                db = SQLiteDatabase.create(factory, password);
            } else {
                File path = context.getDatabasePath(name);
                path.getParentFile().mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), password, factory);
            }
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            database = db;
            return db;
        } catch (RuntimeException e) {
            if (db != null) {
                db.close();
            }
            throw e;
        } finally {
            initializing = false;
        }
    }
}
