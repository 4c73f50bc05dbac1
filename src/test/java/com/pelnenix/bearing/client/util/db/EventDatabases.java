package com.pelnenix.bearing.client.util.db;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import de.greenrobot.dao.DbUtilsKt;

/** Test data: downloaded events, with an event database made from the event schema where the app keeps it. */
public final class EventDatabases {
    private EventDatabases() {
    }

    /**
     * Writes the event's database, from the schema plus the statements given, and saves the event as downloaded.
     *
     * @return the event, selected
     */
    public static Event createDownloadedEvent(String eventOid, String... statements) throws Exception {
        // Cached connections are closed before the file is deleted so later opens read the new
        // file.
        StorageManager.getInstance().closeAppDatabase();
        StorageManager.getInstance().closeEventDatabase(eventOid);
        File file = new File(DatabaseHelper.getEventDBFullPathForOid(eventOid));
        file.getParentFile().mkdirs();
        // Deleting gives the schema an empty database; rows from an earlier run would otherwise
        // remain.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try (InputStream schema = ApplicationDelegate.getContext().getAssets().open("databases/event_schema.sql")) {
            // execSQL runs one statement at a time, so the script is split first.
            for (String statement : DbUtilsKt.splitSqlScript(new String(schema.readAllBytes(), StandardCharsets.UTF_8))) {
                db.execSQL(statement);
            }
        }
        // The caller's statements run after the schema so they can fill its tables.
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();

        // SyncObjectTest checks the name "Event <oid>" and the survey feature.
        Event event = Event.fromJSON(new org.json.JSONObject()
                .put("oid", eventOid).put("name", "Event " + eventOid).put("time_zone", "America/New_York")
                .put("start_date", "2030-05-01").put("end_date", "2030-05-03")
                .put("features", new org.json.JSONArray().put("survey")));
        event.setIsDownloaded(true);
        event.save();
        // Selecting the event makes event models use this database.
        Event.setSelectedEvent(event);
        return event;
    }
}
