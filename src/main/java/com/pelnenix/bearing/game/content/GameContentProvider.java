/*
 * Exposes the game tables of the encrypted game database through Android content URIs. A static
 * UriMatcher maps each path to a code, and getTableName turns that code into a table name. query,
 * insert, update, delete and bulkInsert all run against the helper's writable database under that
 * name, going through SQLiteInstrumentation when the handle is a platform SQLiteDatabase. Each
 * successful write notifies observers on the incoming URI, and query registers its cursor on that
 * same URI so those observers see the change. onCreate must run first, since it sets the static
 * helper that every data method uses.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
	
	private static final String TAG = GameContentProvider.class.getSimpleName();
	
    /**
     * Shared by every instance of the provider and set only in onCreate; each data method
     * dereferences it, so a call before onCreate ends in a NullPointerException.
     */
    private static GameDatabaseHelper database;

    // used for the uriMatcher
    private static final int ACHIEVEMENTS                   = 100;
    /**
     * Codes are grouped by hundreds: 1xx is a whole table, 2xx a single numeric row and 3xx an
     * update path, while the last two digits pick the table, so 104, 204 and 304 all mean
     * player_progress.
     */
    private static final int ACHIEVEMENTS_ID                = 200;
    private static final int CATEGORIES                		= 101;
    private static final int CATEGORIES_ID              	= 201;
    private static final int GAMEINFO						= 102;
    private static final int GAMEINFO_ID					= 202;
    private static final int RULE_ACTIONS					= 103;
    private static final int RULE_ACTIONS_ID				= 203;
    private static final int PLAYER_PROGRESS				= 104;
    private static final int PLAYER_PROGRESS_ID				= 204;
    private static final int PLAYER_PROGRESS_UPDATE			= 304;
    private static final int PLAYER							= 105;
    private static final int PLAYER_ID						= 205;
    private static final int PLAYER_UPDATE					= 305;
    private static final int PLAYER_ACTIONS					= 106;
    private static final int PLAYER_ACTIONS_ID				= 206;


    private static final String authority = "com.pelnenix.appM69VrDfMOK.game.provider";
    
    /**
     * Builds a table path relative to the authority; for "player" it gives game/player/.
     */
    private static String getBasePath(final String path) {
    	return new StringBuilder()
			.append("game/")
			.append(path)
			.append("/")
    		.toString();
    }
    
    /**
     * Appends the UriMatcher wildcard #, which matches one numeric segment, so game/player/#
     * matches game/player/12 and resolves to PLAYER_ID.
     */
    private static String getItemBasePath(final String path) {
    	return new StringBuilder()
			.append(getBasePath(path))
			.append("#")
    		.toString();
    }

    /**
     * Update paths sit under their own game/update/ prefix, so they get separate match codes while
     * naming the same table; "player" gives game/update/player/.
     */
    private static String getUpdateBasePath(final String path) {
        return new StringBuilder()
                .append("game/update/")
                .append(path)
                .append("/")
                .toString();
    }
    
	public static Uri getUri(final String path) {
		return Uri.parse(new StringBuilder()
			.append("content://")
			.append(authority)
			.append("/")
			.append(getBasePath(path))
			.toString());
	}

    /**
     * Only player and player_progress register update paths, so for any other name this builds a
     * URI that getTableName rejects with IllegalArgumentException.
     */
    public static Uri getUpdateUri(final String path) {
        return Uri.parse(new StringBuilder()
                        .append("content://")
                        .append(authority)
                        .append("/")
                        .append(getUpdateBasePath(path))
                        .toString()
        );
    }
    
	/**
	 * NO_MATCH makes an unregistered URI match as -1, which falls to the default branch of
	 * getTableName and getType.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(authority, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(authority, getItemBasePath("achievements"), ACHIEVEMENTS_ID);
        uriMatcher.addURI(authority, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(authority, getItemBasePath("categories"), CATEGORIES_ID);
        uriMatcher.addURI(authority, getBasePath("game_info"), GAMEINFO);
        uriMatcher.addURI(authority, getItemBasePath("game_info"), GAMEINFO_ID);
        uriMatcher.addURI(authority, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(authority, getItemBasePath("rule_actions"), RULE_ACTIONS_ID);
        uriMatcher.addURI(authority, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(authority, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI(authority, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE);
        uriMatcher.addURI(authority, getBasePath("player"), PLAYER);
        uriMatcher.addURI(authority, getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI(authority, getUpdateBasePath("player"), PLAYER_UPDATE);
        uriMatcher.addURI(authority, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(authority, getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened later, on the first
        // getWritableDatabase call from a data method.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Resolved before the database is opened, so an unknown URI throws without touching the
        // file. The id in an item URI is not applied as a filter; rows are chosen only by
        // selection and selectionArgs.
        String tableName = getTableName(uri);
        Cursor cursor;

        // Queries use the writable handle too, so a first query can trigger encryption of the file
        // inside getWritableDatabase.
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        if (!((Object) db instanceof SQLiteDatabase)) {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);

        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the cursor on the request URI lets notifyChange calls from writes to
                // that same URI reach whoever holds this cursor.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the two update paths have a type; every other URI, including known table and item
        // paths, yields null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // -1 and Uri.EMPTY are the failure results: a negative row id leaves them unchanged, so
        // the caller gets Uri.EMPTY and no notification goes out.
        long rowId = -1;
        Uri rowUri = Uri.EMPTY;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        if (!((Object) db instanceof SQLiteDatabase)) {
            rowId = db.insert(tableName, null, contentValues);

        } else {
            rowId = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, contentValues);
        }

        if (rowId >= 0) {
            // The row URI comes from the table name, not the request URI; inserting through
            // game/update/player/ with new row id 7 returns the player table URI with 7 appended.
            rowUri = ContentUris.withAppendedId(getUri(tableName), rowId);
            // The change is announced on the request URI rather than on rowUri, so observers must
            // watch the path that writes go through.
            notifyChange(uri);
        }
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int rowsDeleted = 0;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();

        // Any exception from the delete is logged and swallowed; rowsDeleted stays 0, so the
        // caller gets 0 and no notification is sent.
        try {
            if (!((Object) db instanceof SQLiteDatabase)) {
                rowsDeleted = db.delete(tableName, where, whereArgs);

            } else {
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, where, whereArgs);
            }
        } catch(Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
        int numRowsAffected = 0;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        if (!((Object) db instanceof SQLiteDatabase)) {
            numRowsAffected = db.update(tableName, contentValues, where, whereArgs);

        } else {
            numRowsAffected = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, contentValues, where, whereArgs);
        }

        // An update that matches no rows returns 0 and leaves observers unnotified.
        if (numRowsAffected > 0) {
            notifyChange(uri);
        }
        return numRowsAffected;
    }
        
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
        String tableName = getTableName(uri);

		SQLiteDatabaseHolder db = database.getWritableDatabase();
		// All rows go in one transaction that is ended in finally; if an insert throws,
		// setTransactionSuccessful is skipped and endTransaction still runs.
		db.beginTransaction();
    	try {
			for (ContentValues cv : values) {
			    long newID;
                if (!((Object) db instanceof SQLiteDatabase)) {
                    newID = db.insertOrThrow(tableName, null, cv);

                } else {
                    newID = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, cv);
                }

				// A negative id stops the loop; rows inserted before it stay counted in the
				// returned total.
				if (newID < 0) {
					break;
				} else {
					numInserted++;
				}
			}
			
			if (numInserted >= 0) {
				db.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			db.endTransaction();
		}
		return numInserted;
    }

    /**
     * getTableName will extract the table name from the <code>Uri</code>.
     * @param uri     A <code>Uri</code> containing a table name.
     * @return        The table name extracted from the <code>Uri</code>.
     */
    private String getTableName(Uri uri) {
    	// Item and update codes map to the same tables as their collection codes, so the form of
    	// the URI never changes which table is touched.
    	switch (uriMatcher.match(uri)) {
	    	case ACHIEVEMENTS:
	    	case ACHIEVEMENTS_ID:
	    		return "achievements";
	    	case CATEGORIES:
	    	case CATEGORIES_ID:
	    		return "categories";
	    	case GAMEINFO:
	    	case GAMEINFO_ID:
	    		return "game_info";
	    	case RULE_ACTIONS:
	    	case RULE_ACTIONS_ID:
	    		return "rule_actions";
	    	case PLAYER_PROGRESS:
	    	case PLAYER_PROGRESS_ID:
	    	    return "player_progress";
            case PLAYER_PROGRESS_UPDATE:
                return "player_progress";
            case PLAYER:
                return "player";

            case PLAYER_ID:
                return "player";
            case PLAYER_UPDATE:
                return "player";

            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ID:
                return "player_actions";
		default:
			// Every data method calls this before opening the database, so the exception reaches
			// the caller of query, insert, update, delete or bulkInsert.
			throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
    } 
    
	private ContentResolver getContentResolver() {
		// Returns null while the provider has no context, and both callers skip their
		// ContentResolver work in that case.
		return getContext() == null ? null : getContext().getContentResolver();
	}
	
	private void notifyChange(Uri uri) {
		ContentResolver contentResolver = getContentResolver();

		if (contentResolver != null) {
			try {
				// A null observer argument means no observer is excluded from the notification; a
				// ConcurrentModificationException during delivery is ignored so the write result
				// still returns.
				contentResolver.notifyChange(uri, null);
			} catch (ConcurrentModificationException ignore) {
				/* do nothing */
			}
		}
	}
    
}
