package com.pelnenix.util.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The times (UTC, "yyyy-MM-dd HH:mm:ss.SSS") of the last syncs, for test automation (CalabashHelper).
 * Big sync and user aggregate sync times are saved here; the incremental aggregate and attendee sync times are
 * the ones the syncs keep in the event settings.
 */
public class CCSyncTimeStampStore {

    private static final String PREFS = "com.pelnenix.sync_timestamps";
    private static final String BIG_SYNC = "big_sync";
    private static final String USER_AGGREGATE_SYNC = "user_aggregate_sync";
    private static CCSyncTimeStampStore instance;

    public static synchronized CCSyncTimeStampStore getInstance() {
        if (instance == null) {
            instance = new CCSyncTimeStampStore();
        }
        return instance;
    }

    public void saveBigSyncTimeStamp() {
        save(BIG_SYNC);
    }

    public void saveUserAggregateSyncTimeStamp() {
        save(USER_AGGREGATE_SYNC);
    }

    public String getBigSyncTimeStamp() {
        return prefs().getString(BIG_SYNC, null);
    }

    public String getUserAggregateSyncTimeStamp() {
        return prefs().getString(USER_AGGREGATE_SYNC, null);
    }

    public String getAggregateIncrementalSyncTimeStamp() {
        return EventSetting.settingValueForName("lastDownSyncUTC");
    }

    public String getAttendeeSyncTimeStamp() {
        return EventSetting.settingValueForName("attendeesLastSyncDate");
    }

    private void save(String key) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        prefs().edit().putString(key, format.format(new Date())).apply();
    }

    private SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
