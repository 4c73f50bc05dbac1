// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android). NOTHING IS ENCRYPTED HERE: it wraps a
// plain android.database.sqlite.SQLiteDatabase; passwords are accepted and ignored, changePassword does nothing,
// and the cipher-only statements (PRAGMA cipher_*, PRAGMA key, PRAGMA rekey) are skipped, since they only set up
// an encryption layer that a plain SQLite file does not have. android's SQL exceptions come out as SQLCipher's.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

import java.util.Locale;

public class SQLiteDatabase {
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    /** Creates cursors for queries; the stand-in takes it (callers pass null) and uses android's own cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing native to load: plain SQLite comes with the platform. */
    public static void loadLibs(Context context) {
    }

    /** An in-memory database; the password is ignored. */
    public static SQLiteDatabase create(CursorFactory factory, String password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(null));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
        // SQLCipher calls preKey before it applies the key and postKey after it; here both run
        // back to back once the plain database is open, with no keying between them, and only when
        // a hook is given.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    /**
     * Package-private here, while SQLCipher's openOrCreateDatabase is public; it opens with
     * CREATE_IF_NECESSARY and no hook, and ignores the password as openDatabase does.
     */
    static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, null);
    }

    static RuntimeException translate(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
            return new SQLiteDatabaseCorruptException(e.getMessage(), e);
        }
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(e.getMessage(), e);
        }
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return new SQLException(e.getMessage(), e);
    }

    private static boolean isCipherOnly(String sql) {
        String s = sql.trim().toUpperCase(Locale.US).replaceAll("\\s+", " ");
        return s.startsWith("PRAGMA CIPHER") || s.startsWith("PRAGMA KEY") || s.startsWith("PRAGMA REKEY");
    }

    /** Nothing is encrypted, so there is no key to change: does nothing. */
    public void changePassword(String password) {
    }

    public void execSQL(String sql) {
        if (isCipherOnly(sql)) {
            return;
        }
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /** Runs a statement that may return rows (such as a SELECT of a function) by stepping it once. */
    public void rawExecSQL(String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return db.rawQuery(sql, selectionArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        try {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public void close() {
        db.close();
    }
}
