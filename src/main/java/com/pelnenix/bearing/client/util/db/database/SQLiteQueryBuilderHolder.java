package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import java.util.Map;

/**
 * Builds a SELECT over tables (or joins) of the database it comes from, like android's SQLiteQueryBuilder.
 */
public interface SQLiteQueryBuilderHolder {

    /**
     * @param tables the FROM clause: a table, or tables with joins
     */
    void setTables(String tables);

    /**
     * Adds to the WHERE clause (ANDed with the selection of the query).
     */
    void appendWhere(CharSequence inWhere);

    /**
     * @param projectionMap maps the requested columns to the column expressions selected
     */
    void setProjectionMap(Map<String, String> projectionMap);

    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
                 String sortOrder);

    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having,
                 String sortOrder, String limit);
}
