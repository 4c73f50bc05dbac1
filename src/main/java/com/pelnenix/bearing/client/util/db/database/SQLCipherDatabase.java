/*
 * Wraps a SQLCipher database in the SQLiteDatabaseHolder interface so callers can work without
 * knowing the engine. Most methods treat a null handle as "no database" and return false, 0 or
 * null instead of failing. Write calls first check whether the handle is the platform's
 * SQLiteDatabase type: if it is, they pass it through SQLiteInstrumentation; if not, they call the
 * SQLCipher method directly. Some query and update failures are logged and turned into a null
 * cursor or 0, so callers must check results instead of relying on exceptions.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * May be null; most operations then do nothing and return an empty result.
     */
    private SQLiteDatabase db;

    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
	public Object get() {
        // Hands back the raw handle, possibly null, for callers that need engine-specific calls.
        return db;
    }

    @Override
	public boolean isOpen() {
        // A null handle counts as closed.
        return db != null && db.isOpen();
    }

    @Override
	public boolean isReadOnly() {
        // A null handle counts as read-only, so callers that check before writing will skip the
        // write.
        return db == null || db.isReadOnly();
    }

    @Override
	public void close() {
        if (db != null) {
            db.close();
        }
    }

    @Override
	public void execSQL(String sql) {
        // With no database, the statement is skipped without any error.
        if (db != null) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(((android.database.sqlite.SQLiteDatabase) (Object) db), sql);
            }
        }
    }

    @Override
	public void updatePassword(String password) {
        if (db != null) {
            // Re-encrypts the database with the new password; nothing happens when the handle is
            // null.
            db.changePassword(password);
        }
    }

    @Override
	public void beginTransaction() {
        // The transaction calls are no-ops on a null handle, so begin and end pairs still match
        // without a database.
        if (db != null) {
            db.beginTransaction();
        }
    }

    @Override
	public void setTransactionSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    @Override
	public void endTransaction() {
        if (db != null) {
            db.endTransaction();
        }
    }

    @Override
    public void yieldIfContendedSafely() {
        db.yieldIfContendedSafely();
    }


	@Override
	public boolean inTransaction() {
		// False when there is no database.
		return db != null && db.inTransaction();
	}

	@Override
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		// Holds the new row's id from insertOrThrow, not a row count; 0 comes back when there is
		// no database, and insert failures are not caught here.
		long rows = 0;
		if (db != null) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = db.insertOrThrow(table, nullColumnHack, values);
            } else {
                rows = SQLiteInstrumentation.insertOrThrow(((android.database.sqlite.SQLiteDatabase) (Object) db), table, nullColumnHack, values);
            }
		}
		
		return rows;
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		// The number of deleted rows, or 0 with no database.
		int rows = 0;
		if (db != null) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = db.delete(table, whereClause, whereArgs);
            } else {
                rows = SQLiteInstrumentation.delete(((android.database.sqlite.SQLiteDatabase) (Object) db), table, whereClause, whereArgs);
            }
		}
		
		return rows;
	}

	@Override
	public Cursor query(String tableName, String[] columns, String whereClause,
                        String[] whereArgs, String groupBy, String having,
                        String orderBy) {
		Cursor cursor = null;
		if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
			// Passes the call on with distinct set to false and no limit, so failures are logged
			// and return null there.
			cursor = query(false, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, null);
		} else {
			cursor = SQLiteInstrumentation.query(((android.database.sqlite.SQLiteDatabase) (Object) this), false, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, null);
		}
		
		return cursor;
	}

	@Override
	public Cursor query(String tableName, String[] columns, String whereClause,
                        String[] whereArgs, String groupBy, String having,
                        String orderBy, String limit) {
		Cursor cursor = null;
		if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
			// Same as the seven-argument form, but passes the limit through.
			cursor = query(false, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
		} else {
			cursor = SQLiteInstrumentation.query(((android.database.sqlite.SQLiteDatabase) (Object) this), false, tableName, columns, whereClause, whereArgs, groupBy, having, orderBy, limit);
		}
		
		return cursor;
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		if (db != null) {
			try {
				// SQLiteException and IllegalStateException, for example on a closed database, are
				// logged and produce a null cursor.
				return db.rawQuery(sql, selectionArgs);
			} catch (SQLiteException | IllegalStateException e) {
				CCLogger.error(this.getClass().getSimpleName(), "rawQuery", "rawQuery failed", e);
			}
		}

		return null;
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		try {
			if (db != null) {
				// Illegal-argument and illegal-state errors are logged with every argument, with
				// arrays printed through Arrays.toString, and the method returns null; other
				// exceptions propagate.
				return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			}
		} catch (IllegalArgumentException | IllegalStateException iae) {
			CCLogger.error(this.getClass().getSimpleName(), "query",
					"Illegal argument or state - distinct = " + distinct +
							", table = " + table + ", columns = " +
                            (columns != null ? Arrays.toString(columns) : columns) +
							", selection = " + selection +
                            ", selectionArgs = " +
                            (selectionArgs != null ? Arrays.toString(selectionArgs) : selectionArgs)
							+ ", groupBy = " + groupBy + ", having = " + having +
							", orderBy = " + orderBy + ", limit = " + limit, iae);
		}

		return null;
	}

	@Override
	public int update(String table, ContentValues values, String selection,
			String[] selectionArgs) {
		// A caught SQLiteException leaves this at 0, so a failed update looks the same as one that
		// matched no rows.
		int rows = 0;
		
		if (db != null) {
			try {
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    rows = db.update(table, values, selection, selectionArgs);
                } else {
                    rows = SQLiteInstrumentation.update(((android.database.sqlite.SQLiteDatabase) (Object) db), table, values, selection, selectionArgs);
                }
			} catch (SQLiteException e) {
				CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "update", "Error updating database table " + table + ".  Error: ", e);
			}
			
		}
		return rows;
	}


	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		// The platform insert reports failure as -1 rather than throwing, and that value is
		// returned unchanged; a null handle gives 0.
		long rows = 0;
		if (db != null) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = db.insert(table, nullColumnHack, values);
            } else {
                rows = SQLiteInstrumentation.insert(((android.database.sqlite.SQLiteDatabase) (Object) db), table, nullColumnHack, values);
            }
		}
		
		return rows;
	}


	@Override
	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		// conflictAlgorithm selects the engine's conflict rule; the row id comes back as returned,
		// or 0 with no database.
		long rows = 0;
		if (db != null) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                rows = db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
            } else {
                rows = SQLiteInstrumentation.insertWithOnConflict(((android.database.sqlite.SQLiteDatabase) (Object) db), table, nullColumnHack, values, conflictAlgorithm);
            }
		}
		
		return rows;
	}

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // Builds a new builder on each call, bound to the same handle, even when that handle is
        // null.
        return new SQLCipherQueryBuilder(db);
    }

}
