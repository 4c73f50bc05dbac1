package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;

/**
 * Facilitates all database interactions:
 * - Alter table
 * - Execute transaction
 * - Query database
 * - Insert to database
 * - Update database
 * - Delete to database
 */
@Deprecated
public class DatabaseQueryHelper {

    /**
     * Every operation looks up the writable database for its context on each call. When none is
     * available, cursor methods return null, inserts return -1, and update and delete return 0
     * instead of throwing.
     */
    public static final String TAG = "DatabaseQueryHelper";

    /**
     * The overloads without a context default to DBContextType.EVENT.
     */
    public List<ContentValues> resultsForQuery(String sql) {
        return resultsForQuery(sql, DBContextType.EVENT);
    }

    /**
     * Retrieve a list of contents values based on raw query
     *
     * @param sql        query to be executed
     * @param dbContext type of context. either global or event database types
     * @return list of content values
     */
    public List<ContentValues> resultsForQuery(String sql, DBContextType dbContext) {
        return resultsForQuery(sql, null, dbContext);
    }

    /**
     * A null selectionArgs means the SQL carries no ? placeholders.
     */
    public List<ContentValues> resultsForQuery(String sql, String[] selectionArgs, DBContextType dbContext) {
        return resultsForQuery(sql, selectionArgs, dbContext, -1);
    }

    /**
     * Retrieve a list of contents values based on raw query
     *
     * @param sql           query to be executed
     * @param selectionArgs values for the question marks in the whereClause.
     * @param dbContext    type of context. either global or event database types
     * @param limit         maximum amount of results to be retrieved.
     * @return list of content values
     */
    public List<ContentValues> resultsForQuery(String sql, String[] selectionArgs, DBContextType dbContext, int limit) {
        List<ContentValues> results = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = cursorForRawQuery(sql, selectionArgs, dbContext);
            if (cursor != null) {
                // A negative limit means no cap. A limit of 0 short-circuits before moveToNext, so
                // the cursor is never advanced and the list stays empty. Example: limit 2 over 5
                // rows stops after 2 are added.
                while ((limit < 0 || results.size() < limit) && cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    cursorRowToContentValues(cursor, row);
                    // An empty row means cursorRowToContentValues bailed out on an empty or closed
                    // cursor, so nothing is added for it.
                    if (row.size() > 0) {
                        results.add(row);
                    }
                }
            }
        } catch (DatabaseException e) {
            CCLogger.error(TAG, "resultsForQuery: ", e.getLocalizedMessage(), e);
        } finally {
            // The cursor is closed here on every path. Callers of this method never own a cursor.
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Query given database
     * <p/>
     * Query the given table, returning a {@link Cursor} over the result set.
     * </p>
     *
     * @param table         The table name to compile the query against.
     * @param columns       A list of which columns to return. Passing null will
     *                      return all columns, which is discouraged to prevent reading
     *                      data from storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return, formatted as an
     *                      SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs, in order that they appear in
     *                      the selection. The values will be bound as Strings.
     * @param groupBy       A filter declaring how to group rows, formatted as an SQL
     *                      GROUP BY clause (excluding the GROUP BY itself). Passing null
     *                      will cause the rows to not be grouped.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause
     *                      (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         Limits the number of rows returned, formatted as an SQL
     *                      LIMIT clause (excluding the LIMIT itself). Passing null
     *                      means no limit.
     * @param dbContext    The database context
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that
     * {@link Cursor}s are not synchronized,
     * @throws DatabaseException
     */
    public Cursor cursorForQuery(String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String orderBy, String limit, DBContextType dbContext)
            throws DatabaseException {
        // Returns null when no database is available for the context. A returned cursor is owned
        // by the caller, who must close it.
        Cursor cursor = null;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                // When the holder is an Android SQLiteDatabase, the call goes through the New
                // Relic SQLiteInstrumentation wrapper; any other holder is called directly. The
                // Object cast lets the check and cast compile whatever the holder's static type.
                cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, table, columns,
                        selection, selectionArgs, groupBy, null, orderBy, limit) : db.query(table, columns,
                        selection, selectionArgs, groupBy, null, orderBy, limit);
            } catch (SQLException | SQLiteException e) {
                // Both the SQLCipher and the Android SQLite exception are wrapped, so callers only
                // handle DatabaseException.
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }

    /**
     * Runs the provided SQL and returns a cursor over the result set.
     *
     * @param sql           the SQL query. The SQL string must not be ; terminated
     * @param selectionArgs You may include ?s in selection, which will be
     *                      replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings.
     * @param dbContext    The database context
     * @return A {@link Cursor} object, which is positioned before the first entry. Note that
     * {@link Cursor}s are not synchronized
     */
    public Cursor cursorForRawQuery(String sql, String[] selectionArgs, DBContextType dbContext) {
        Cursor cursor = null;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);

        if (db != null) {
            try {
                cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, sql,
                        selectionArgs) : db.rawQuery(sql, selectionArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }

    public Cursor cursorForRawQuery(String sql) {
        return cursorForRawQuery(sql, null, DBContextType.EVENT);
    }

    public Cursor cursorForRawQuery(String sql, DBContextType dbContext) {
        return cursorForRawQuery(sql, null, dbContext);
    }

    public Cursor cursorForRawQuery(String sql, String[] selectionArgs) {
        return cursorForRawQuery(sql, selectionArgs, DBContextType.EVENT);
    }

    /**
     * Runs the provided SQL and returns a {@link QueryJSONArray} holding the results
     *
     * @param sql query to execute
     * @return {@link QueryJSONArray}
     */
    public QueryJSONArray jsonResultsForQuery(String sql) {
        return jsonResultsForQuery(sql, DBContextType.EVENT);
    }

    /**
     * Runs the provided SQL and returns a {@link QueryJSONArray} holding the results
     *
     * @param sql      query to execute
     * @param dbContext the database context
     * @return {@link QueryJSONArray}
     */
    public QueryJSONArray jsonResultsForQuery(String sql, DBContextType dbContext) {
        return new QueryJSONArray(sql, dbContext);
    }

    /**
     * Run simple operations.
     * The operations executed in {@link DBTransaction#run} will be executed in
     * sequence as a single atomic operation.
     *
     * @param dbContext    The database context
     * @param transaction context to run within a single transaction
     * @return the result of the transaction
     */
    public boolean executeInTransaction(DBContextType dbContext, DBTransaction transaction) {
        // The holder, which may be null, is handed to the transaction as is. Any atomicity comes
        // from DBTransaction.run.
        return transaction.run(StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext));
    }

    public Cursor query(DBContextType dbContext, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
            throws DatabaseException {
        Cursor cursor = null;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                // having and distinct are passed through unchanged, unlike cursorForQuery, which
                // always sends a null having.
                cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, distinct,
                        table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
                        : db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (SQLException | android.database.SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }

    /**
     * Same as the DBContextType overload, except the database is looked up from a DBContext.
     */
    public Cursor query(DBContext dbContext, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
            throws DatabaseException {
        Cursor cursor = null;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                cursor = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, distinct,
                        table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
                        : db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (SQLException | android.database.SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return cursor;
    }

    public Cursor query(DBContextType dbContext, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseException {
        return query(dbContext, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public long insertWithOnConflict(DBContextType dbContext, String table, String nullColumnHack,
                                     ContentValues initialValues, int conflictStrategy) throws DatabaseException {
        // Stays -1 when there is no database, the same value a failed insert returns, so callers
        // cannot tell the two apart.
        long rowId = -1;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                rowId = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) db,
                        table, nullColumnHack, initialValues, conflictStrategy) : db.insertWithOnConflict(table,
                        nullColumnHack, initialValues, conflictStrategy);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowId;
    }

    public long insertOrThrow(DBContextType dbContext, String table, String nullColumnHack, ContentValues values)
            throws DatabaseException {
        long rowId = -1;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                rowId = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, table,
                        nullColumnHack, values) : db.insertOrThrow(table, nullColumnHack, values);
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowId;
    }

    /**
     * Despite the caller's parameter name, the first argument is a column name, not a full WHERE
     * clause. The result is one placeholder per argument.
     */
    private String buildWhereClause(String columnName, int numArguments) {
        if (numArguments == 0) {
            return "";
        }

        StringBuilder s = new StringBuilder(columnName);
        s.append(" IN (");
        for (int x = 0; x < numArguments; x++) {
            s.append("?").append(",");
        }

        // Drops the trailing comma and closes the list. For column "id" and 3 arguments the result
        // is "id IN (?,?,?)", to be bound in order with the same 3 values.
        return s.toString().substring(0, s.toString().length()-1) + ")";
    }

    /**
     * Note: not an atomic operation
     */
    public void delete(DBContextType dbContext, String table, String whereClause, List<String> whereArgs)
            throws DatabaseException {
        // An empty list returns before any delete, so it can never reach the database as a call
        // with no filter. buildWhereClause's empty-string branch is therefore never reached from
        // here.
        if (whereArgs.isEmpty()) {
            CCLogger.warn(TAG, "delete: ", "called to delete without where filter. ignoring.");
            return;
        }

        delete(dbContext, table, buildWhereClause(whereClause, whereArgs.size()),
                whereArgs.toArray(new String[whereArgs.size()]));
    }

    public int deleteAll(DBContextType dbContext, String table) {
        // A null whereClause and null args delete every row in the table. This is the only path
        // here that does so deliberately.
        return delete(dbContext, table, null, (String[]) null);
    }

    public int delete(DBContextType dbContext, String table, String whereClause, String[] whereArgs) throws DatabaseException {
        // 0 covers both "no database" and "no rows matched".
        int rowsAffected = 0;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                rowsAffected = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, table,
                        whereClause, whereArgs) : db.delete(table, whereClause, whereArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowsAffected;
    }

    public int update(DBContextType dbContext, String table, ContentValues values, String whereClause,
                      String[] whereArgs) throws DatabaseException {
        int rowsAffected = 0;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                rowsAffected = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, table,
                        values, whereClause, whereArgs) : db.update(table, values, whereClause, whereArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowsAffected;
    }

    public int update(DBContext dbContext, String table, ContentValues values, String whereClause,
                      String[] whereArgs) throws DatabaseException {
        int rowsAffected = 0;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                rowsAffected = (Object) db instanceof SQLiteDatabase ? SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, table,
                        values, whereClause, whereArgs) : db.update(table, values, whereClause, whereArgs);
            } catch (SQLException | SQLiteException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
        return rowsAffected;
    }

    public void execSQL(String sql) {
        execSQL(DBContextType.EVENT, sql);
    }

    public void execSQL(DBContextType dbContext, String sql) throws SQLException {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db != null) {
            try {
                if ((Object) db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, sql);
                } else {
                    db.execSQL(sql);
                }
            } catch (SQLException e) {
                throw new DatabaseException(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * @throws DatabaseException
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) throws DatabaseException {
        // With a null, closed or empty cursor, values is left untouched and nothing is thrown.
        // resultsForQuery then discards the empty row.
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            CCLogger.error(TAG, "cursorRowToContentValues: cursor null or invalid. cursor=" + cursor);
            return;
        }

        try {
            // SQLCipher cursors need SQLCipher's DatabaseUtils; every other cursor uses the
            // Android one.
            if (cursor instanceof net.sqlcipher.Cursor) {
                DatabaseUtils.cursorRowToContentValues((net.sqlcipher.Cursor) cursor, values);
            }
            else {
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
            CCLogger.warn(TAG, "cursorRowToContentValues: attempting to load list while cursor is invalid. e=", e
                    .getLocalizedMessage());
            throw new DatabaseException(String.format("%s", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Recreates the feed item table with the given name in the event database
     *
     * @param tableName the name of the table
     */
    public void createFeedItemTable(String tableName) {
        // The drop comes first so the CREATE cannot fail on an existing table. Every row in the
        // old table is lost.
        String sql = String.format("DROP TABLE IF EXISTS %s", tableName);
        execSQL(DBContextType.EVENT, sql);
        // Table names cannot be bound as ? parameters, so the name is placed straight into the SQL
        // text, as in the DROP above.
        sql = "CREATE TABLE " + tableName + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, `oid` varchar(255) " +
                            "NOT NULL, `verb` varchar(20) NOT NULL, `published` datetime, `actor` text, `object` " +
                            "text, `target` text, `created_at` datetime, `updated_at` datetime, `updated_by` " +
                            "varchar(255), `last_sync` datetime)";
        execSQL(DBContextType.EVENT, sql);
    }

    /**
     * Adds a column to a table if it does not exist.
     *
     * This alters the `contacts` table to add a new column named:
     *  - is_linkedin_connection
     */
    public void alterContactsTable() {
        alterTable("contacts", "is_linkedin_connection", "boolean DEFAULT ('f')");
    }

    /**
     * Adds a column to a table if it does not exist.
     *
     * This alters the `attendees` table to add a new column named:
     * - ident
     */
    public void alterAttendeesTable() {
        alterTable("attendees", "ident", "varchar(255)");
    }

    /**
     * Adds a column to a table if it does not exist.
     *
     * This alters the a table with the provided column details if and only if it doesn't yet exist.
     * @param table The table to alter.
     * @param column The column to add if it does not exist.
     * @param type What type of column to add if it needs to be added.
     */
    private void alterTable(String table, String column, String type){
        String getTableQuery = "PRAGMA table_info(`"+table+"`)";
        Cursor c = null;
        boolean contains = false;

        try {
            c = cursorForRawQuery(getTableQuery);

            if (c != null && c.moveToFirst()) {
                do {
                    // The scan stops at the first exact, case-sensitive match of the name.
                    if (column.equals(c.getString(1))) {
                        contains = true;
                        break;
                    }

                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed before any ALTER is issued.
            if (c != null) {
                c.close();
            }
        }

        // The ALTER runs only when no row matched. A table with no columns listed also yields no
        // rows and gets the ALTER.
        if (!contains) {
            CCLogger.warn(TAG, "alterTable", "Adding missing column '" + column + "' - the event may be out of date and likely needs to be rebuilt.");
            String addColumnQuery = "ALTER TABLE " + table + " ADD COLUMN `" + column + "` " + type;
            if(!((Object) this instanceof SQLiteDatabase)){
                execSQL(addColumnQuery);
            }else{
                SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) this, addColumnQuery);
            }
        }
    }

    /**
     * Check for table existence using it name.
     *
     * @param tableName the table name to test
     * @param dbContext the database context
     * @return true if exists; otherwise, false
     */
    public boolean isTableExists(String tableName, DBContextType dbContext) {
        // The name is bound as a parameter rather than concatenated. The query filters to type
        // 'table', so a view or index with that name does not count.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        // A query error is swallowed inside resultsForQuery and reads as an empty list, so it
        // reports false. A null name is bound as the text "null".
        List<ContentValues> tables = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query,
                new String[]{String.valueOf(tableName)}, dbContext);

        return tables != null && tables.size() > 0;
    }

    /**
     * Helper to make sure that the string input passed in is a big 'ol fuzzy wuzzy match against whatever is in the
     * column.
     *
     * This is only valid in the context of a LIKE statement in SQLite.
     *
     * @param s The string to make fuzzy.
     * @return A string prepared to be used in a LIKE ? (ESCAPE '|') statement
     */
    public static String getBoundedLikeValue(String s) {
        // Wraps the escaped value in % on both sides for a substring match. Example: "a_b" gives
        // "%a|_b%". It must be used with getBoundedLikeStatement so '|' acts as the escape
        // character.
        return "%" + escapeForLike(s) + "%";
    }

    /**
     * Helper to find and escape the % and _ characters in the string to ensure that, if they're actually part of the
     * search string, then they will be matched for real.
     *
     * @param s The string to escape and prepare for a LIKE statement in SQLite.
     *
     * @return The safely escaped string to match the LIKE statement in SQLite.
     */
    private static String escapeForLike(String s) {

        // The pipe must be doubled first; otherwise the escape pipes added for % and _ would be
        // doubled too. Example: "50%_a|b" becomes "50||" then "50|%|_a||b". The result only
        // matches literally with ESCAPE '|', and a null input throws NullPointerException.
        s = s.replace("|", "||");
        s = s.replace("%", "|%");
        s = s.replace("_", "|_");

        return s;
    }

    /**
     * A convenience method that converts a string to a boolean, based on several types of string conversions.
     *
     * @param value The string boolean value to convert.  This can come in many flavors.
     *
     * @return True or False, depending on the value passed in.  Boolean.parseBoolean(), '1' and 't'
     * are all allowable true (case insensitive), anything else is False (similar to of sqlite).
     */
    public static boolean convertStringToBoolean(String value) {
        boolean returnVal = false;

        // Null and empty strings are false.
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // Single characters: only "1", "t" and "T" are true, so "0", "f" and "y" are false. Longer
        // strings go to Boolean.parseBoolean, so only "true" in any case is true; "yes", "11" and
        // "TRUE " are false.
        if (value.length() == 1) {
            if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("t")) {
                returnVal = true;
            }
        } else {
            returnVal = Boolean.parseBoolean(value);
        }

        return returnVal;
    }

    /**
     * @return The " LIKE ? ESCAPE '|' string that should be used in combination with getBoundedLikeValue().
     */
    public static String getBoundedLikeStatement() {
        // The leading space lets this be appended directly after a column name, e.g. "name" + this
        // gives "name LIKE ? ESCAPE '|'".
        return " LIKE ? ESCAPE '|'";
    }
}
