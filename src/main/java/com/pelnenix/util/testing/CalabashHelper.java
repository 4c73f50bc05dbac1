/*
 * Exposes sync state and sync tasks to UI test automation, using the string constants declared
 * here as keys. getSyncTimestamps reads four last-sync values from the injected timestamp store,
 * adds the current UTC time and returns them all as nested JSON. The static getSyncTask maps one
 * of those key strings to a fresh sync task, or to a task that does nothing. The store is the only
 * instance state, so each call reads whatever values the store holds at that moment.
 */
package com.pelnenix.util.testing;

import android.os.Messenger;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience class to hold all Calabash related util methods.
 */

public class CalabashHelper {

    public static String TAG = "CalabashHelper";

    /**
     * These keys are the JSON field names in getSyncTimestamps; the user aggregate, attendee and
     * aggregate names are also the names getSyncTask recognises.
     */
    public static String SYNC_AGGREGATE_INCREMENTAL = "sync_aggregate_incremental";
    public static String SYNC_AGGREGATE_BIG = "sync_aggregate_big_sync";
    public static String SYNC_USER_AGGREGATE = "user_aggregate";
    public static String SYNC_AGGREGATE = "sync_aggregate";
    public static String SYNC_ATTENDEE = "attendee_sync";
    public static String CURRENT_TIMESTAMP = "current_timestamp";
    public static String LAST_SYNC_TIMESTAMPS = "last_sync_timestamps";

    /**
     * Computed once, when the class is first initialised, and true only when the integer resource
     * equals 1; reading it needs the application context from ApplicationDelegate at that moment.
     */
    public static final boolean TESTING_INTEGRATION = ApplicationDelegate.getContext().getResources().getInteger(R.integer.integration_testing) == 1;

    private final CCSyncTimeStampStore ccSyncTimeStampStore;

    public CalabashHelper(CCSyncTimeStampStore ccSyncTimeStampStore) {
        this.ccSyncTimeStampStore = ccSyncTimeStampStore;
    }

    /**
     * Builds a new helper on every call rather than caching one, so calls with different stores
     * give independent helpers.
     */
    public static CalabashHelper getInstance(CCSyncTimeStampStore ccSyncTimeStampStore) {
        return new CalabashHelper(ccSyncTimeStampStore);
    }

    /**
     * Get the sync timestamps as a json object for various sync timestamps
     * @return {@link JSONObject} that contains the current timestamp under "current_timestamp"
     * and the last sync timestamps under "last_sync_timestamps"
     */
    public JSONObject getSyncTimestamps() {
        // The current time is formatted with the hub date format in the UTC zone.
        String currentTimestamp = DateUtility.localDateStringForDateAndFormat(new Date(System.currentTimeMillis()), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        String incrementalTimestamp = ccSyncTimeStampStore.getAggregateIncrementalSyncTimeStamp();
        String attendeeSyncTimestamp = ccSyncTimeStampStore.getAttendeeSyncTimeStamp();
        String userAggregateSyncTimestamp = ccSyncTimeStampStore.getUserAggregateSyncTimeStamp();
        String bigSyncTimestamp = ccSyncTimeStampStore.getBigSyncTimeStamp();

        // The result has the shape {"current_timestamp": ..., "last_sync_timestamps":
        // {"sync_aggregate_incremental": ..., "sync_aggregate_big_sync": ..., "user_aggregate":
        // ..., "attendee_sync": ...}}; with Android's org.json, putting a null value removes the
        // key, so a timestamp the store has not recorded is absent rather than null.
        JSONObject timestamps = new JSONObject();

        try {
            timestamps.put(CURRENT_TIMESTAMP, currentTimestamp);

            JSONObject syncTimestampJsonObject = new JSONObject();
            syncTimestampJsonObject.put(SYNC_AGGREGATE_INCREMENTAL, incrementalTimestamp);
            syncTimestampJsonObject.put(SYNC_AGGREGATE_BIG, bigSyncTimestamp);
            syncTimestampJsonObject.put(SYNC_USER_AGGREGATE, userAggregateSyncTimestamp);
            syncTimestampJsonObject.put(SYNC_ATTENDEE, attendeeSyncTimestamp);

            timestamps.put(LAST_SYNC_TIMESTAMPS, syncTimestampJsonObject);
        } catch(JSONException e) {
            // On failure the partly filled object is still returned, so a caller may see
            // current_timestamp without last_sync_timestamps.
            CCLogger.warn(TAG, "Error creating sync timestamp json " + e.getMessage());
        }

        return timestamps;
    }

    /**
     * Get a sync task by name. Returns an "empty" dummy task if the name is not recognized
     */
    public static ISyncTask getSyncTask(String name) {
        // The name must not be null, because equals is called on it. Only user_aggregate,
        // attendee_sync and sync_aggregate produce real tasks, each built with a new AtomicBoolean
        // set to false. Any other string, including the incremental and big sync keys, gets the
        // no-op task, so an unknown name runs nothing and raises no error.
        if(name.equals(SYNC_USER_AGGREGATE))
            return new UserAggregateSync(new AtomicBoolean(false));
        else if(name.equals(SYNC_ATTENDEE))
            return new AttendeeSync(new AtomicBoolean(false));
        else if(name.equals(SYNC_AGGREGATE))
            return new DatabaseSync(null, new AtomicBoolean(false));
        else
            return new ISyncTask() {
                @Override
                public void sync() { }

                @Override
                public void sync(Messenger events) { }

                @Override
                public void interrupt() { }
            };
    }

}
