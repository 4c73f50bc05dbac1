/*
 * Serves read-only queries over attendees left-joined to their contacts. Only query does real
 * work; the other ContentProvider operations return fixed values and change nothing. query reads
 * optional limit and offset parameters from the URI, runs the join through the holder's query
 * builder, and registers the URI on the returned cursor for change notifications. getUri gives
 * callers the URI for an app oid, and getProjection prefixes their column names to match the
 * join's aliases.
 */
package com.pelnenix.bearing.client.model.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.List;

public class AttendeeContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabaseHolder retrievedDb = StorageManager.getInstance().getWritableDatabase();
		// With no database available the caller gets a null cursor rather than an exception.
		if(retrievedDb == null) return null;
		
		SQLiteQueryBuilderHolder queryBuilder = retrievedDb.getSQLiteQueryBuilder();
		// The aliases a and c make bare column names ambiguous, so projections must be qualified,
		// as getProjection does. The outer join keeps attendees with no contact, whose c columns
		// come back null.
		queryBuilder.setTables(String.format("%s a LEFT OUTER JOIN %s c ON a.contact_id = c.oid", "attendees", "contacts"));
		
		Cursor curs = null;
		
		try {
			
			String limit = uri.getQueryParameter("limit");
			String offset = uri.getQueryParameter("offset");
			
			curs = queryBuilder.query(
				projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder, 
				(limit != null && offset != null) ? buildLimitClause(offset, limit) : null // limit/offset
			);
			
			if(curs != null) {
				ContentResolver cr = getContentResolver();
				if(cr != null) {
					// Lets the cursor be told to reload when a change is notified for this URI.
					curs.setNotificationUri(cr, uri);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any failure, including a NumberFormatException from a non-numeric limit or offset,
			// yields a null cursor.
			return null;
		}
		
		return curs;
	}
	
	private static String buildLimitClause(String offset, String limit) {
		// Builds SQLite's "offset,count" form, so offset " 20 " and limit "10" give "20,10",
		// meaning skip 20 rows and return 10.
		return Long.parseLong(offset.trim()) + "," + Long.parseLong(limit.trim());
	}
	
	private ContentResolver getContentResolver() {
		if(getContext() == null) return null;
		
		return getContext().getContentResolver();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	private static String getBasePath(String appOid) {
		// For appOid "x" this gives "attendee/x/".
		return "attendee" + "/" + appOid + "/";
	}
	
	public static Uri getUri(String appOid) {
		String uri = "content://com.pelnenix.appM69VrDfMOK.attendee.provider/" + AttendeeContentProvider.getBasePath(appOid);
		return Uri.parse(uri);
	}
	
	public static String[] getProjection(String[] typicalAttendeeProjection) {
		
		List<String> appendProjectionList = new ArrayList<String>();
		
		for(String str : typicalAttendeeProjection) {
			// For example "name" becomes "a.name", matching the alias of the attendees table in
			// query.
			appendProjectionList.add("a." + str);
		}

		//Additional overqualified columns.
		appendProjectionList.add("a.sort_index");
		appendProjectionList.add("c.is_linkedin_connection");
		appendProjectionList.add("a.visible_on_attendee_list");
		
		return appendProjectionList.toArray(new String[0]);
	}

}
