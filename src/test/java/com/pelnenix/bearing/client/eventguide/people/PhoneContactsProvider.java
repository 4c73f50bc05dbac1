/*
 * An in-memory ContentProvider that keeps inserted rows in three lists, chosen by the URI's first
 * path segment. insert copies the values and numbers each row from 1 within its table. query
 * returns the projected columns of the rows that pass a small parser of AND-joined equality and IS
 * NULL conditions. dataOf and valueOf let tests read the stored data rows of one raw contact
 * without going through a cursor. Methods that touch the lists are synchronized, except the two
 * test readers.
 */
package com.pelnenix.bearing.client.eventguide.people;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider (ContactsContract, authority com.android.contacts), which Robolectric doesn't have:
 * keeps the rows inserted per table (raw_contacts, data, groups) and finds groups by their columns.
 */
public class PhoneContactsProvider extends ContentProvider {
    /**
     * Package-private, so tests in this package can read the stored rows directly; each row keeps
     * the inserted columns plus its _id.
     */
    final List<ContentValues> rawContacts = new ArrayList<>();
    final List<ContentValues> data = new ArrayList<>();
    final List<ContentValues> groups = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts":
                return rawContacts;
            case "data":
                return data;
            case "groups":
                return groups;
            default:
                throw new IllegalArgumentException("no table " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = table(uri);
        // Stores a copy, so the caller's later changes to its ContentValues do not alter the
        // stored row.
        ContentValues row = new ContentValues(values);
        // Ids count from 1 by position: the first row of a table gets 1, the third gets 3.
        row.put("_id", (long) table.size() + 1);
        table.add(row);
        // After the add, the table's size equals the _id just given, so the returned URI carries
        // the new row's id.
        return ContentUris.withAppendedId(uri, table.size());
    }

    /** The rows whose columns equal the selection's arguments ("a = ? AND b IS NULL ..."). */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor's columns are exactly the projection's, in its order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : table(uri)) {
            if (matches(row, selection, selectionArgs)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row lacks is returned as null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /**
     * Returns every row when there is no selection; otherwise every condition must hold.
     */
    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        // Each condition is one AND part, e.g. "account_type = ? AND account_name IS NULL" with
        // args ["x"] checks account_type against "x" and that account_name is absent.
        for (String condition : selection.split(" AND ")) {
            String[] parts = condition.trim().split(" ");
            Object value = row.get(parts[0]);
            // The column is the condition's first word. A condition ending in IS NULL needs the
            // value absent, and any other takes the next argument and compares it as text.
            // String.valueOf makes a stored 5L match "5", and an absent column matches only
            // "null".
            boolean match = condition.trim().endsWith("IS NULL") ? value == null : args[arg++].equals(String.valueOf(value));
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** The data rows of the raw contact with this id. */
    List<ContentValues> dataOf(long rawContactId) {
        List<ContentValues> rows = new ArrayList<>();
        for (ContentValues row : data) {
            // Keeps the data rows in insertion order whose raw_contact_id equals the given id.
            if (row.getAsLong("raw_contact_id") == rawContactId) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The value of the column in the raw contact's data row of this mime type, or null. */
    String valueOf(long rawContactId, String mimeType, String column) {
        for (ContentValues row : dataOf(rawContactId)) {
            // The first data row of the mime type wins, and null means no such row.
            if (mimeType.equals(row.getAsString("mimetype"))) {
                return row.getAsString(column);
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
