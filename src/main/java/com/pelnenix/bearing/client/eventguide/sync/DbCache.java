package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * The database {@link SynchronizationClient} reads the changed tables from: the selected event's.
 */
final class DbCache {
    private DbCache() {
    }

    static SQLiteDatabaseHolder getReadableDB() {
        return StorageManager.getInstance().getWritableDatabase();
    }
}
