package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is not a SyncObject. Its column values sit in contentValues and go straight to the EVENT
 * database on save.
 */
@DatabaseTable(tableName = "user_groups")
public class UserGroup {
  private ContentValues contentValues = new ContentValues();

  public UserGroup() {
  }

  public UserGroup(String oid) {
    this();
    setOid(oid);
  }

  public void save() {
    DatabaseQueryHelper databaseHelper = StorageManager.getInstance().getDatabaseQueryHelper();
    // A negative id means no row was written, and pk is then left unset.
    long id = databaseHelper.insertOrThrow(DBContext.DBContextType.EVENT, "user_groups", "oid", contentValues);
    if (id >= 0) {
      setId(id);
    }
  }

  public void setId(long id) {
    contentValues.put("pk", id);
  }

  public void setOid(String oid) {
    contentValues.put("oid", oid);
  }

  /**
   * Updates oid list in DB and deletes any user groups no longer listed in the array.
   *
   * @param userGroups The new array of user group oids.
   * @return boolean Indicates whether anything was changed.
   */
  public static boolean updateUserGroupOids(List<String> userGroups) {
    List<String> existingUserGroups = getUserGroupOids();

    // Nothing changes when the lists are equal, or when the table is empty and the input is null.
    // List.equals depends on order, so the same oids in a different order still go through the
    // sync below.
    if (!(existingUserGroups.equals(userGroups) ||
          (existingUserGroups.isEmpty() && userGroups == null))) {

      // If userGroups is null, then there are no userGroups set, so delete all user group oids from the db
      if (userGroups == null) {
        // Only null clears everything this way. An empty list takes the else branch, which deletes
        // each existing oid one by one.
        deleteAllUserGroupOids();
      }

      // Add any new ones to the database
      else {
        for (String userGroupOid : userGroups) {
          if (!existingUserGroups.contains(userGroupOid)) {
            UserGroup userGroup = new UserGroup(userGroupOid);
            userGroup.save();
          }
        }

        // Delete any no-longer assigned groups.
        List<String> userGroupsToDelete = new ArrayList<String>();
        for (String existingUserGroup : existingUserGroups) {
          if (!userGroups.contains(existingUserGroup)) {
            userGroupsToDelete.add(existingUserGroup);
          }
        }

        // Runs even when the list is empty. Unlike deleteAllUserGroupOids, this path sends no list
        // change notifications.
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "user_groups", "oid", userGroupsToDelete);
      }
      // Returns true whenever the input differed, even if only in order.
      return true;
    }

    return false;
  }

  /**
   * Method to gather the oids of user groups from the local database.
   *
   * @return List of user group oid strings.
   */
  private static List<String> getUserGroupOids() {
    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
    Cursor cursor = null;
    try {
      cursor = databaseQueryHelper.query(DBContext.DBContextType.EVENT, "user_groups", new String[]{"oid"}, null, null, null, null, null);
      List<String> userGroups = new ArrayList<String>();

      // A null cursor or an empty table yields an immutable empty list.
      if (cursor != null && cursor.moveToFirst()) {
        do {
          String userGroupOid = cursor.getString(cursor.getColumnIndex("oid"));
          userGroups.add(userGroupOid);
        }
        while (cursor.moveToNext());
      } else {
        return Collections.emptyList();
      }

      return userGroups;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Method to delete all user groups from the database. Will also notify observers of list-related content.
   *
   * @return Number of rows deleted.
   */
  public static int deleteAllUserGroupOids() {
    // With no selected event, nothing is notified or deleted, and the method returns 0.
    Event event = Event.getSelectedEvent();
    if (event == null) {
      return 0;
    }

    // notify list observers so content depending on user groups is refreshed
    ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
    // Both list URIs for the event are notified so content depending on user groups can be
    // refreshed.
    Uri listContentProvider = EventContentProvider.buildListUri(event, "multi-level-lists").build();
    contentResolver.notifyChange(listContentProvider, null);
    Uri compassListsContentProvider = EventContentProvider.buildListUri(event, "event-compass").build();
    contentResolver.notifyChange(compassListsContentProvider, null);


    return StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "user_groups");
  }

  public static int getGroupOidsCountFromDb() {
    int countCriteria = 0;
    DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
    Cursor myGroupsCursor = null;
    try {
      // Distinct query over all columns, so the count is the number of distinct rows. A null
      // cursor gives 0.
      myGroupsCursor = databaseQueryHelper.query(DBContext.DBContextType.EVENT, true, "user_groups", null, null, null, null, null, null, null);
      if (myGroupsCursor != null) {
        countCriteria = myGroupsCursor.getCount();
        myGroupsCursor.close();
      }
    } finally {
      if (myGroupsCursor != null) {
        myGroupsCursor.close();
      }
    }
    return countCriteria;
  }
}
