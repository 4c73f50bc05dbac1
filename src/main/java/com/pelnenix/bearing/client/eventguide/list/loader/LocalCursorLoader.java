/*
 * Loads a database cursor on a background thread for the support loader framework, either from a
 * raw SQL query with arguments or from a structured query on the event database. loadInBackground
 * runs the query, counts the rows so the window is filled off the UI thread, and registers a
 * force-load observer so later data changes trigger a reload. deliverResult keeps the newest
 * cursor and closes the one it replaces, while onCanceled and onReset unregister the observer and
 * close cursors. onStartLoading hands back a held cursor at once and starts a new load when
 * nothing is held or content has changed.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import net.sqlcipher.SQLException;

/**
 * Implementation of AsyncTaskLoader to manage running cursor in background thread
 */
public class LocalCursorLoader extends AsyncTaskLoader<Cursor> {
	private static final String TAG = LocalCursorLoader.class.getSimpleName();
	
	/**
	 * When a registered cursor reports a change, this observer calls onContentChanged on the
	 * loader, which reloads if started or otherwise flags the change for the next onStartLoading.
	 */
	final Loader<Cursor>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
	/**
	 * Selects the raw SQL path in loadInBackground; the structured query fields below are read
	 * only when this is false.
	 */
	private boolean isRawQuery = true;
    private String sqlQuery;
    private String[] selectionArgs;
    
    /**
     * Last delivered cursor, assigned only in deliverResult and redelivered by onStartLoading.
     */
    private Cursor cursor;
    private String table;
    private String[] columns;
    private String where;
    private String[] whereArgs;
    private String orderBy;
    private String groupBy;
    private String limit;	
	
    /**
    * @param context - context
    * @param sqlQuery - the Sql we are running
    * @param selectionArgs - arguments for query predicates (where clauses)
    */
	public LocalCursorLoader(Context context, String sqlQuery, String[] selectionArgs ) {
        super(context);
        this.sqlQuery = sqlQuery;
        this.selectionArgs = selectionArgs;
	}

	@Override
    public Cursor loadInBackground() {
		Cursor	cursor;
        
		if (isRawQuery) {
		     cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(sqlQuery, selectionArgs);
		} else {
			cursor = StorageManager.getInstance()
					.getDatabaseQueryHelper()
					.cursorForQuery(table, columns, where, whereArgs, groupBy,
							orderBy, limit, DBContext.DBContextType.EVENT);
		}
        
		if (cursor != null) {
	        // Ensure the cursor window is filled
            try {
            	// getCount makes the query run and fill its window here on the background thread;
            	// if that fails with a SQLException the cursor is closed and null is returned
            	// instead.
            	cursor.getCount();
            	registerContentObserver(cursor, observer);
            } catch (SQLException e) {
            	CCLogger.error(TAG, "loadInBackground","Error with querying results", e);
            	cursor.close();
            	cursor = null;
            }
        }

        return cursor;
    }
	
	@Override
    protected void onStartLoading()	{
        if (cursor != null)	{
        	deliverResult(cursor);
        }
        
        // takeContentChanged also clears the changed flag, so a change flagged while stopped
        // causes exactly one reload on restart.
        if (takeContentChanged() || cursor == null)	{
            forceLoad();
        }
    }
	
	/* Runs on the UI thread */
    @Override
    public void deliverResult(Cursor data) {
        // A result arriving after reset has no consumer, so it is closed rather than stored.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        
        Cursor oldCursor = cursor;
        cursor = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // The old cursor is closed only after the new one is delivered, so the consumer never
        // holds a closed cursor; the same instance being redelivered is left open.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }
    
    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
    /**
     * Unregistering throws IllegalStateException when the observer was never registered on this
     * cursor; that is logged and the cursor is still closed.
     */
    private void closeCursor(Cursor cursor){
        if ( (cursor != null) && !cursor.isClosed() ) {
        	try {
        		cursor.unregisterContentObserver(observer);
        	} catch(IllegalStateException e) {
        		CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is not yet registered.");        	
        	}catch(IllegalArgumentException e) {
        		CCLogger.warn(TAG, "closeCursor", "Unable to unregister content observer - the content observer is null.");
        	}
	        cursor.close();
        }
    }

    @Override
    public void onCanceled(Cursor data) {
        closeCursor(data);
    }
    
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // The observer is unregistered and the held cursor closed after the load is cancelled,
        // then the field is cleared so a restart reloads.
        closeCursor(cursor);

        cursor = null;
    }
    
    /**
     * Registration failures are logged instead of thrown so a usable cursor is still returned.
     */
    void registerContentObserver(Cursor cursor, ContentObserver observer) {
    	try {
    		cursor.registerContentObserver(observer);
    	} catch(IllegalStateException e) {
    		CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");        	
    	}catch(IllegalArgumentException e) {
    		CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is null.");
    	}
    }
}
