/*
 * Read-only content provider that returns the sponsor list as a cursor built from several joined
 * tables. Its single URI is registered under one authority, and getUri returns that same URI for
 * callers. query builds a column map and a join over organizations, sponsorship levels, locations,
 * main image assets and group restrictions, and keeps only sponsors the user's groups may see. It
 * reaches the database through the shared StorageManager and returns null when no writable
 * database is available. Insert, update and delete change nothing.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.HashMap;
import java.util.Map;

public class SponsorsContentProvider extends ContentProvider {
  // Constant used by the Uri matcher to choose an action based on the pattern
  // of the incoming URI
  private static final int SPONSORS = 0;

  /**
   * Entries are added once, in the static block below, before any query can run.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  public static Uri getUri() {
    return Uri.parse("content://com.pelnenix.appM69VrDfMOK.sponsors.provider/sponsors");
  }

  // Registers the URI patterns handled by this provider.
  static {
    uriMatcher.addURI("com.pelnenix.appM69VrDfMOK.sponsors.provider", "sponsors", SPONSORS);
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
    // Without a writable database the query returns null instead of a cursor.
    if (StorageManager.getInstance().getWritableDatabase() != null) {
      // Get a new queryBuilder.
      SQLiteQueryBuilderHolder queryBuilder = StorageManager.getInstance().getWritableDatabase().getSQLiteQueryBuilder();

      // Build the projectionMap.
      Map<String, String> projectionMap = new HashMap<String, String>();
      // Keys are the column expressions a caller asks for, and values are the SQL with the alias
      // that the cursor will expose.
      projectionMap.put("o.pk",                                   "o.pk AS _id");
      projectionMap.put("o.oid",                                  "o.oid AS oid");
      projectionMap.put("o.featured",                             "o.featured AS featured");
      projectionMap.put("a.asset_url",                            "a.asset_url AS asset_url");
      projectionMap.put("o.organization_name",                    "o.organization_name AS organization_name");
      // The location name comes from the linked location if there is one, otherwise from the
      // organization's own field, and otherwise is an empty string, so it is never null.
      projectionMap.put("COALESCE(l.name, IFNULL(o.location_name,''))", "COALESCE(l.name, IFNULL(o.location_name,'')) AS location_name");
      // The level name is exposed as sponsorship_level, the column the adapter groups headers by.
      projectionMap.put("s.name",                                 "s.name AS sponsorship_level");

      queryBuilder.setProjectionMap(projectionMap);
      // The subquery gives one row per restricted organization; COUNT(g.oid) counts only
      // restriction groups that match a user group, so accessible is 1 if at least one matches and
      // 0 if none do.
      queryBuilder.setTables(
            "organizations o "
          + "LEFT OUTER JOIN sponsorship_levels s ON o.sponsorship_level_oid = s.oid "
          + "LEFT OUTER JOIN locations l ON o.location_oid = l.oid "
          + "LEFT OUTER JOIN assets a ON a.entity_table_name = 'organizations' AND a.entity_record_oid  = o.oid AND a.asset_type = 'IMAGE_MAIN' "
          + " LEFT OUTER JOIN ("
          + " SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible"
          + " FROM group_restrictions gr"
          + " LEFT JOIN user_groups g ON (gr.group_oid = g.oid)"
          + " WHERE entity_table_name = 'organizations'"
          + " GROUP BY gr.entity_record_oid"
            + " ) gr ON o.oid = gr.entity_record_oid");


      // This will remove restricted items but since outer join will not delete null records
      queryBuilder.appendWhere("(gr.accessible IS NULL OR gr.accessible = 1)");

      // If it is sponsor
      queryBuilder.appendWhere(" AND o.is_sponsor IN ('y', '1', 't')");

      // Group by and having are passed as null, and the caller's projection, selection and sort
      // order are used as given.
      return queryBuilder.query(projection, selection, selectionArgs, null, null, sortOrder);
    }

    return null;
  }

  @Override
  public String getType(final Uri uri) {
    // At the moment we only have one uri type.
    return "sponsor";
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    return null;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    // No rows are ever deleted, so zero is reported; update below does the same.
    return 0;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    return 0;
  }
}
