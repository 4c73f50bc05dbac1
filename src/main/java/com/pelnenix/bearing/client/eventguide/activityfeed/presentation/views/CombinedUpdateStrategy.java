package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * An update made here and on the server: sets a column of the rows of a content uri that match a where clause, then
 * tells the server through a {@link Syncable}. Run it off the main thread.
 */
public class CombinedUpdateStrategy {

    /** Sends the change to the server; gets the parameters of {@link #execute}. */
    public interface Syncable {
        void sync(String... params);
    }

    private final Syncable syncable;
    private Uri uri;
    private final ContentValues values = new ContentValues();
    private String where;

    private CombinedUpdateStrategy(Syncable syncable) {
        this.syncable = syncable;
    }

    public static CombinedUpdateStrategy with(Syncable syncable) {
        return new CombinedUpdateStrategy(syncable);
    }

    public CombinedUpdateStrategy update(Uri uri, String column, String value) {
        this.uri = uri;
        values.put(column, value);
        return this;
    }

    public CombinedUpdateStrategy where(String where) {
        this.where = where;
        return this;
    }

    /**
     * @return the number of rows changed here
     */
    public int execute(String... params) {
        int count = ApplicationDelegate.getContext().getContentResolver().update(uri, values, where, null);
        syncable.sync(params);
        return count;
    }
}
