package com.pelnenix.bearing.client.eventguide.sync;

import android.database.Cursor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The audiences of the selected event (the groups its content is restricted to), as {@link SynchronizationClient}
 * reloads them after the audiences changed.
 */
final class AudienceDatastore {
    private static final AudienceDatastore datastore = new AudienceDatastore();
    private volatile Set<String> audienceOids = Collections.emptySet();

    static AudienceDatastore getDatastore() {
        return datastore;
    }

    void saveAudiencesFromDB() {
        Set<String> oids = new HashSet<>();
        Cursor cursor = DbCache.getReadableDB().rawQuery("SELECT DISTINCT group_oid FROM group_restrictions", new String[0]);
        try {
            while (cursor.moveToNext()) {
                oids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        audienceOids = oids;
    }
}
