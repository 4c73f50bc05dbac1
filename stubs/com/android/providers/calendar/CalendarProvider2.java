// Stand-in for the device's calendar provider (com.android.providers.calendar.CalendarProvider2, authority
// com.android.calendar, part of the Android system, not of the app; Robolectric has none): calendars and events kept
// in SQLite, queried, inserted, updated and deleted as the CalendarContract URIs say. Written from the app's calls.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider2 extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                        + " calendar_color INTEGER, calendar_timezone TEXT, account_name TEXT, account_type TEXT,"
                        + " calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER, visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " accessLevel INTEGER, selfAttendeeStatus INTEGER, allDay INTEGER, guestsCanInviteOthers INTEGER,"
                        + " guestsCanModify INTEGER, availability INTEGER, customAppUri TEXT, deleted INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("calendars".equals(first)) {
            return "Calendars";
        } else if ("events".equals(first)) {
            return "Events";
        }
        // Only calendars and events URIs are known here; the real provider also serves instances,
        // attendees, reminders and others.
        throw new IllegalArgumentException("Unknown calendar uri " + uri);
    }

    /** The selection, narrowed to the row of a URI ending in its id. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        Uri base = "Calendars".equals(table(uri)) ? CalendarContract.Calendars.CONTENT_URI : CalendarContract.Events.CONTENT_URI;
        getContext().getContentResolver().notifyChange(base, null);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright here, whereas the real provider, called without the
        // sync-adapter flag, only marks an event deleted and leaves the row for the sync adapter.
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the real provider, which returns the
        // calendar and event MIME types.
        return null;
    }
}
