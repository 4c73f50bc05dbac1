/*
 * Three switches write per-event sync settings through PreferencesHelper. Each is bound to the
 * selected event oid captured when the screen was built, and the sync logger's last content is
 * shown below them.
 */
package com.pelnenix.bearing.client.debug.fragment;

import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Sync debugging for the selected event (nx://debugSync): sync notifications and logs on or off, the last log.
 */
public class DebugSyncFragment extends DebugFragment {

    @Override
    protected void build() {
        final String eventOid = Event.getSelectedEventOid();
        // Every setting is keyed by event, so without a selected event only this message appears.
        if (eventOid == null) {
            text("No event is open.");
            return;
        }
        toggle("Sync notifications", PreferencesHelper.areSyncNotificationsEnabled(eventOid),
                checked -> PreferencesHelper.enableSyncNotifications(eventOid, checked));
        toggle("Sync logging", PreferencesHelper.isSyncLoggingEnabled(eventOid),
                checked -> PreferencesHelper.enableSyncLogging(eventOid, checked));
        toggle("Sync error logging", PreferencesHelper.isSyncErrorLoggingEnabled(eventOid),
                checked -> PreferencesHelper.enableSyncErrorLogging(eventOid, checked));
        SyncLogger logger = SyncLogger.getSyncLogger();
        // The text falls back to "No sync log." when there is no logger or it has no content yet.
        text(logger != null && logger.getLastContent() != null ? logger.getLastContent() : "No sync log.");
    }
}
