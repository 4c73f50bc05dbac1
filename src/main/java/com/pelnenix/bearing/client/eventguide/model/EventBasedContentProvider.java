package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Base for all content providers which implement {@link com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider}.
 * <p/>
 * {@link com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider}s handle queries for {@link com.pelnenix.bearing.client.global.model.list.Model}s,
 * which typically query records from the selected {@link com.pelnenix.bearing.client.model.Event}. Behavior
 * is defined by a notifying registered {@link android.database.ContentObserver}s whenever
 * data changes, for example an {@link android.os.AsyncTask} fetching a model's data, or clients making
 * temporary changes.
 */
public abstract class EventBasedContentProvider extends ContentProvider
{
	private static final String TAG = EventBasedContentProvider.class.getSimpleName();
	/**
	 * Turned off while applyBatch runs, so single operations do not each notify. One notification
	 * follows the batch.
	 */
	private boolean notificationsAllowed;

	protected static Uri.Builder getUri( final String authority, final String path, final String eventOid )
	{
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(path).appendPath(eventOid);
	}

	public abstract String getTableName();

	public abstract String getOidColumn();

	@Override
	public String getType( Uri uri )
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		notificationsAllowed = true;
		return true;
	}

	@Override
	public Cursor query( final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrderString )
	{
		// Null is returned when the Uri's event is not the open database, or when the table cannot
		// be read.
		Cursor cursor = null;

		try {
			SQLiteDatabaseHolder writableDatabase = getWritableDatabase(uri);

			if (writableDatabase != null) {
				SQLiteQueryBuilderHolder query = writableDatabase.getSQLiteQueryBuilder();
				query.setTables(getTableName());

				// perform the query
				cursor = query.query(projection, selection, selectionArgs, null, null, sortOrderString);

				// If the Cursor is constructed successfully, register to receive notifications of changes to the dataset
				if (cursor != null && getContext() != null) {
					// Changes notified on this Uri reach observers of the returned cursor.
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				}
			}
		}
		catch (SQLiteException e) {
			CCLogger.error(TAG, "query", "Can not access target table.", e);
		}

		return cursor;
	}

	@Override
	public Uri insert( final Uri uri, final ContentValues values )
	{
		final SQLiteDatabaseHolder writableDatabase = getWritableDatabase(uri);

		if (writableDatabase != null) {
			String tableName = getTableName();

			long eventRowId;
			// Only a plain SQLiteDatabase goes through SQLiteInstrumentation, and other holders
			// are called directly. The cast to Object lets the compiler accept the type test.
			if (!((Object) writableDatabase instanceof SQLiteDatabase)) {
				eventRowId = writableDatabase.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			else {
				eventRowId = SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) writableDatabase, tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			// -1 means the insert failed, so observers are notified only on success. With
			// CONFLICT_REPLACE, a row with the same key is replaced rather than rejected.
			if (eventRowId != -1) {
				notifyChange(uri);
			}
		}

		// values must not be null and should hold the oid column. The Uri is returned even when
		// nothing was written.
		return Uri.withAppendedPath(uri, values.getAsString(getOidColumn()));
	}

	@Override
	public int delete( final Uri uri, final String selection, final String[] selectionArgs )
	{
		String whereClause;
		int deleteCount = 0;

		final SQLiteDatabaseHolder writableDatabase = getWritableDatabase(uri);

		if (writableDatabase != null) {
			// Subclasses may derive the selection from the Uri through whereClauseForUri.
			whereClause = whereClauseForUri(uri, selection);
			String tableName = getTableName();

			if (!((Object) writableDatabase instanceof SQLiteDatabase)) {
				deleteCount = writableDatabase.delete(tableName, whereClause, selectionArgs);
			}
			else {
				deleteCount = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) writableDatabase, tableName, whereClause, selectionArgs);
			}

			// Observers are notified even when no rows matched.
			notifyChange(uri);
		}

		return deleteCount;
	}

	@Override
	public int update( final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs )
	{
		int updateCount = 0;
		String whereClause;

		final SQLiteDatabaseHolder writableDatabase = getWritableDatabase(uri);

		if (writableDatabase != null) {
			whereClause = whereClauseForUri(uri, selection);
			String tableName = getTableName();

			if (!((Object) writableDatabase instanceof SQLiteDatabase)) {
				updateCount = writableDatabase.update(tableName, values, whereClause, selectionArgs);
			}
			else {
				updateCount = SQLiteInstrumentation.update((SQLiteDatabase) (Object) writableDatabase, tableName, values, whereClause, selectionArgs);
			}

			// Observers are notified even when no rows matched.
			notifyChange(uri);
		}

		return updateCount;
	}

	@Override
	public ContentProviderResult[] applyBatch( ArrayList<ContentProviderOperation> operations ) throws OperationApplicationException
	{
		ContentProviderResult[] results = null;
		// An empty batch returns an empty array without touching the database. The database comes
		// from the first operation's Uri, and all operations share one transaction on it.
		if (operations.size() > 0) {
			SQLiteDatabaseHolder writableDatabase = getWritableDatabase(operations.get(0).getUri());
			if (writableDatabase != null) {
				notificationsAllowed = false;
				writableDatabase.beginTransaction();
				try {
					// Each operation goes through insert, update or delete, and their own
					// notifications are suppressed here.
					results = super.applyBatch(operations);
					writableDatabase.setTransactionSuccessful();
				}
				finally {
					// Notifications are switched back on even when an operation throws. In that
					// case no notification is sent and the exception propagates.
					writableDatabase.endTransaction();
					notificationsAllowed = true;
				}
				// Only the first operation's Uri is notified, once for the whole batch.
				notifyChange(operations.get(0).getUri());
			}
		}
		// When no database matched the first Uri, the result is an empty array rather than null.
		return results != null ? results : new ContentProviderResult[0];
	}

	/**
	 * Helper method for checking if we should notify our observers or not.  This is to allow developers
	 * to multiple updates before notifying if we've changed the dataset.
	 *
	 * @param uri - The Uri associated with this change
	 */
	protected void notifyChange( Uri uri )
	{
		if (getContext() != null && notificationsAllowed) {
			final ContentResolver contentResolver = getContext().getContentResolver();
			contentResolver.notifyChange(uri, null);
		}
	}

	/**
	 * Returns the writable database when the event in the Uri's first path segment
	 * is the event whose database is open, otherwise null.
	 */
	protected SQLiteDatabaseHolder getWritableDatabase( final Uri uri )
	{
		SQLiteDatabaseHolder eventDatabase = null;

		List<String> pathSegments = uri.getPathSegments();
		// The first path segment must equal the oid of the event whose database is open. Otherwise
		// null is returned, and callers then skip the operation.
		if (pathSegments.size() > 0) {
			String queryEventOid = pathSegments.get(0);
			if (queryEventOid.equals(StorageManager.getEventDatabaseOid())) {
				eventDatabase = StorageManager.getInstance().getWritableDatabase();
			}
			else {
				CCLogger.warn(TAG, "getWritableDatabase", "unable to get database for event: " + queryEventOid + "\n current event database is for event: " + StorageManager.getEventDatabaseOid());
			}
		}
		else {
			CCLogger.error(TAG, "getWritableDatabase", "expected Uri with event in path segments");
		}

		return eventDatabase;
	}

	/**
	 * Generates the where clause to use in the query to the sqlite database
	 * <p/>
	 * By default the given where clause is returned unchanged; subclasses may
	 * derive a different clause from the Uri.
	 *
	 * @param uri         The URI to use for constructing the where clause
	 * @param whereClause The default WHERE clause string to use
	 * @return The WHERE clause string to use for the database query
	 * @throws IllegalArgumentException If a valid Uri and whereClause are not provided
	 */
	protected String whereClauseForUri( Uri uri, String whereClause ) throws IllegalArgumentException
	{
		return whereClause;
	}

}
