/*
 * Adapts android's SQLiteQueryBuilder to a SQLCipher database: the setters only configure the
 * builder, and each query asks the builder for the SELECT text, then runs that text on the
 * SQLCipher database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Query builder over a SQLCipher database: android's SQLiteQueryBuilder writes the SELECT, the SQLCipher
 * database runs it.
 */
public class SQLCipherQueryBuilder implements SQLiteQueryBuilderHolder {
    private final SQLiteDatabase db;
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    public SQLCipherQueryBuilder(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setTables(String tables) {
        builder.setTables(tables);
    }

    @Override
    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    @Override
    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    @Override
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
                        String sortOrder) {
        // Same query with no LIMIT clause.
        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    @Override
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
                        String sortOrder, String limit) {
        // Without a database the query yields null instead of a cursor.
        if (db == null) {
            return null;
        }
        // The selection arguments are not given to buildQuery, so the '?' placeholders stay in the
        // text and rawQuery binds them.
        String sql = builder.buildQuery(projection, selection, groupBy, having, sortOrder, limit);
        return db.rawQuery(sql, selectionArgs);
    }
}
