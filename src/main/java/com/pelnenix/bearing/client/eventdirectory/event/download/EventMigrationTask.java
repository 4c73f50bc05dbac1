/*
 * Brings a downloaded event's databases up to the current schema and then records the event as
 * opened. migrateEvent migrates the downloaded database first. It migrates the local one, with the
 * native spec, only if the first step returns SUCCESS, so the status handed back belongs to the
 * last migration that ran. Whatever that status, an Event row found for the oid is wrapped in a
 * saved OpenedEvent. When the game feature is on, game settings are then fetched and stored.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.MigrationSpec;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;

public class EventMigrationTask extends EventBasicOperation {

    private static final String TAG = EventMigrationTask.class.getSimpleName();

    public static EventMigrationTask newInstance(String eventOid) {
        return new EventMigrationTask(eventOid);
    }

    public EventMigrationTask(String eventOid) {
        super(eventOid);
    }

    /**
     * Uses the oid given at construction.
     */
    public EventDatabaseMigrationUtility.MigrationStatus migrateEvent() {
        return migrateEvent(eventOid);
    }

    /**
     * Migrates the downloaded database as well as the one on the local device.
     *
     * Upgrades event level objects if this is an event.
     */
    protected EventDatabaseMigrationUtility.MigrationStatus migrateEvent(String oid) {
        EventDatabaseMigrationUtility.MigrationStatus migrationStatus = migrateDownloadedDatabase(oid);

        // A non-SUCCESS result from the downloaded database means migrateLocalDatabase is never
        // called and that first status is what the caller gets.
        if (migrationStatus == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
            migrationStatus = migrateLocalDatabase(oid);
        }

        // Runs even when migration failed, so an existing event is still saved as opened and game
        // settings are still fetched.
        Event event = Event.findFirstByOid(Event.class, oid);
        if (event != null) {

            OpenedEvent openedEvent = new OpenedEvent(event);
            openedEvent.save();

            downloadGameSettings();
        }

        return migrationStatus;
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateDownloadedDatabase(String oid) {
        Context context = ApplicationDelegate.getContext();
        return EventDatabaseMigrationUtility.migrate(context, oid);
    }

    protected EventDatabaseMigrationUtility.MigrationStatus migrateLocalDatabase(String oid) {
        Context context = ApplicationDelegate.getContext();
        return EventDatabaseMigrationUtility.migrate(context, oid, new MigrationSpec.NativeSpec());
    }

    private void downloadGameSettings() {
        if (!ApplicationSettings.isFeatureEnabled("game")) return;

        // The URL is read from a fresh OpenedEvent, not the instance saved in migrateEvent. A null
        // or empty URL skips the fetch entirely.
        String settingsUrl = new OpenedEvent().getGameSettingsUrl();
        if (!TextUtils.isEmpty(settingsUrl)) {
            try {
                GameJSON game = new GameJSON(settingsUrl);
                game.save(ApplicationDelegate.getContext().getContentResolver());
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "downloadGameSettings", "Unable to download game settings - " + e.getMessage());
            }
        }
    }
}
