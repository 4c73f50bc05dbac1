/*
 * Checks the event content provider's "activity-tracks" list against an event database built for
 * the test, with three sessions, one track, one group restriction and one schedule item.
 * EventDatabases.createDownloadedEvent writes the database and selects the event first. The
 * provider is then registered under its authority so the content resolver can reach it. Finally
 * the query's cursor is checked row by row.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lists of the event content provider, on an event database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventContentProviderTest {

    @Test
    public void activityTracksListsTheVisibleSessionsWithTrackAndScheduleItem() throws Exception {
        // The rows are chosen so that each one meets a different case: S2 has a group restriction
        // for a planners group, S3 has no track, and only S1 has a schedule item.
        Event event = EventDatabases.createDownloadedEvent("EVTlist",
                "INSERT INTO tracks (oid, name, color) VALUES ('T1', 'Keynotes', '#ff0000')",
                "INSERT INTO activities (oid, name, track_oid, start_datetime, end_datetime) VALUES"
                        + " ('S1', 'Opening', 'T1', '2030-05-01 09:00:00.000', '2030-05-01 10:00:00.000'),"
                        + " ('S2', 'Planners only', 'T1', '2030-05-01 11:00:00.000', '2030-05-01 12:00:00.000'),"
                        + " ('S3', 'Closing', NULL, '2030-05-03 17:00:00.000', '2030-05-03 18:00:00.000')",
                "INSERT INTO group_restrictions (oid, entity_table_name, entity_record_oid, group_oid)"
                        + " VALUES ('R1', 'activities', 'S2', 'G-planners')",
                "INSERT INTO schedule_items (oid, entity_table_name, entity_record_oid)"
                        + " VALUES ('SI1', 'activities', 'S1')");
        // Registering the provider here, after the database is written, lets the resolver route
        // the query's URI to EventContentProvider.
        Robolectric.setupContentProvider(EventContentProvider.class, EventContentProvider.AUTHORITY);

        // The selection compares start_datetime as text, and every session's value such as
        // '2030-05-01 09:00:00.000' sorts after the shorter '2030-05-01', so all three sessions
        // pass it. The sort then orders them by start.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(
                EventContentProvider.buildListUri(event, "activity-tracks").build(),
                null, "start_datetime > ?", new String[]{"2030-05-01"}, "start_datetime, name COLLATE NOCASE ASC");

        assertNotNull(cursor);
        assertEquals("the restricted session is left out", 2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Opening", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals("Keynotes", cursor.getString(cursor.getColumnIndex("track_name")));
        // The track name is reached from T1 through track_oid, and SI1 appears because S1 is the
        // one session with a schedule item.
        assertEquals("SI1", cursor.getString(cursor.getColumnIndex("schedule_item_oid")));
        cursor.moveToNext();
        // S3 has a NULL track_oid yet is still the second row, so sessions without a track stay in
        // the list.
        assertEquals("Closing", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
    }
}
