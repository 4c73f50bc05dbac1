/*
 * Serves queries on the app database's events table through a content provider under a fixed
 * authority. getEventsUri and getEventUri build content URIs for the whole table and for one event
 * by oid. The static UriMatcher maps incoming URIs back to those two shapes. query opens the APP
 * database through StorageManager, narrows the result to one row for single-event URIs and ties
 * the returned cursor to the request URI so change notifications reach it.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;

public class AppContentProvider extends ContentProvider 
{
    public static final String TAG = AppContentProvider.class.getSimpleName();

    private static String EVENTS_BASE_PATH = "events";

    public static Uri getEventsUri() {
        Uri.Builder uri = getBaseAuthority();
        uri.appendPath(EVENTS_BASE_PATH);
        return uri.build();
    }

    public static Uri getEventUri(Event event) {
        Uri.Builder uri = getBaseAuthority();
        uri.appendPath(EVENTS_BASE_PATH);
        uri.appendPath(event.getOid());
        return uri.build();
    }

    // UriMatchers
    private static final int ALL_EVENTS = 1;
    private static final int SINGLE_EVENT = 2;

    /**
     * Declared before the static block, and static initializers run in textual order, so it is
     * already set when the matcher entries below are added.
     */
    public static final String AUTHORITY = AppContentProvider.getAuthority();
    private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
    static {
        uriMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH, ALL_EVENTS);
        // The * wildcard matches exactly one segment of any text, so events/abc maps to
        // SINGLE_EVENT while events/abc/x matches neither pattern.
        uriMatcher.addURI(AUTHORITY, EVENTS_BASE_PATH + "/*", SINGLE_EVENT);
    }

    private static Uri.Builder getBaseAuthority() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(AppContentProvider.getAuthority());
        return builder;
    }

    private static String getAuthority() {
        return "com.pelnenix.appM69VrDfMOK.app.provider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(DBContext.DBContextType.APP);
        if( db != null ) {
            SQLiteQueryBuilderHolder builder = db.getSQLiteQueryBuilder();
            builder.setTables("events");
            // Any URI other than SINGLE_EVENT, including an unmatched one, queries the whole
            // table, filtered only by the caller's selection.
            if( uriMatcher.match( uri ) == SINGLE_EVENT ) {
               // sqlEscapeString wraps the segment in single quotes and doubles any quote inside
               // it, so an oid of o'1 becomes 'o''1' and stays one literal.
               builder.appendWhere( "oid = " + DatabaseUtils.sqlEscapeString( uri.getLastPathSegment() ) );
            }
            cursor = builder.query( projection, selection, selectionArgs, null, null, sortOrder );
            if( cursor != null ) {
                // Registers the cursor for change notifications on the request URI, so anything
                // notifying that URI marks this cursor's data as changed.
                cursor.setNotificationUri( this.getContext().getContentResolver(), uri );
            }
        }
        else {
            cursor = null;
            CCLogger.error( TAG, "query", "Cannot open app DB" );
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only queries are served here: insert returns no URI, and delete and update report zero
        // rows.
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
    public int update(Uri uri, ContentValues contentvalues, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
