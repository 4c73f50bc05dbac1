/*
 * Holds an event's end-of-game settings. parse maps server JSON to a row whose "enabled" flag is
 * stored as 1 or 0. load reads back only the four end-time fields for one event. hasEnded compares
 * the UTC instant in ends_at with the current time. getFormattedEndDate reformats the separate
 * local end date and time in the event's own time zone.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {

    private ValueStore values = new ValueStore();

    public GameInfo(ContentValues gameInfo) {
        this.values.setValues(gameInfo);
    }

    public String getEndsAt() {
        return values.getAsString("ends_at");
    }

    public String getEndDate() {
        return values.getAsString("end_date");
    }

    public String getEndTime() {
        return values.getAsString("end_time");
    }

    public String getTimeZone() {
        return values.getAsString("time_zone");
    }
    
    public boolean hasEnded() {
        // The quoted 'Z' is a literal, not a zone pattern, so the zone must be set explicitly to
        // UTC for the parsed instant to be correct.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(DateFormatterConstants.UTC_TZ);

        try {
            Date utcEndsAt = format.parse(getEndsAt());
            Calendar calendar = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
            calendar.setTime(utcEndsAt);

            // Calendar.after compares instants, so the device's default zone here does not skew
            // the result.
            Calendar now = Calendar.getInstance();
            return now.after(calendar);
        } catch (ParseException e) {
            // An ends_at that does not match the pattern is treated as not yet ended.
            return false;
        }
    }

    public String getFormattedEndDate() {
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so a bad time_zone shifts
        // nothing but gives GMT output.
        TimeZone tz = TimeZone.getTimeZone(getTimeZone());

        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormat.setTimeZone(tz);
        // Produces weekday and month abbreviations, day of month and 12-hour time with AM/PM, in
        // the default locale.
        DateFormat outputFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
        outputFormat.setTimeZone(tz);


        String end = getEndDate() + " " + getEndTime();
        try {
            return outputFormat.format(inputFormat.parse(end));
        } catch (ParseException e) {
            // If the stored date and time cannot be parsed, the raw "end_date end_time" string is
            // shown unchanged.
            return end;
        }
    }

    public static ContentValues parse(JSONObject jsonGameInfo) throws JSONException {
        ContentValues gameInfo = new ContentValues();
        gameInfo.put("event_oid", jsonGameInfo.getString("event_oid"));
        // Booleans are stored as integers 1 or 0 for the provider row.
        gameInfo.put("enabled", jsonGameInfo.getBoolean("enabled") ? 1 : 0);
        gameInfo.put("ends_at", jsonGameInfo.getString("ends_at"));
        gameInfo.put("end_date", jsonGameInfo.getString("end_date"));
        gameInfo.put("end_time", jsonGameInfo.getString("end_time"));
        gameInfo.put("time_zone", jsonGameInfo.getString("time_zone"));

        return gameInfo;
    }

    public static GameInfo load(ContentResolver resolver, String eventOid) {
        Cursor cursor = null;
        try {
            // Only the four end-time columns are projected; event_oid and enabled are not loaded
            // into the returned GameInfo.
            cursor = resolver.query(GameContentProvider.getUri("game_info"),
                    new String[] { "ends_at", "end_date", "end_time", "time_zone" },
                    "event_oid = ?",
                    new String[] { eventOid }, null);

            // Only the first matching row is used; a null cursor or no row returns null after the
            // cursor is closed.
            if (cursor != null && cursor.moveToFirst()) {
                final ContentValues gameInfo = new ContentValues(4);

                DatabaseUtils.cursorStringToContentValues(cursor, "ends_at", gameInfo);
                DatabaseUtils.cursorStringToContentValues(cursor, "end_date", gameInfo);
                DatabaseUtils.cursorStringToContentValues(cursor, "end_time", gameInfo);
                DatabaseUtils.cursorStringToContentValues(cursor, "time_zone", gameInfo);

                return new GameInfo(gameInfo);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

}
