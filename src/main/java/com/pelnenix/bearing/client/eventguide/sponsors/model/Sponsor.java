/*
 * Wraps a cursor and reads the sponsor columns from whatever row the cursor is on when a getter is
 * called, not when the object was created. The column names match the aliases in the sponsors
 * provider query.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.model;

import android.database.Cursor;

public class Sponsor {
  private Cursor cursor;

  public Sponsor(Cursor cursor) {
    this.cursor = cursor;
  }

  public String getOid() {
    return getString("oid");
  }

  public String getAssetUrl() {
    return getString("asset_url");
  }

  public String getOrganizationName() {
    return getString("organization_name");
  }

  public String getLocationName() {
    return getString("location_name");
  }

  private String getString(String columnName) {
    // Each call looks up the column index by name and reads it from the current row.
    return cursor.getString(cursor.getColumnIndex(columnName));
  }
}
