/*
 * Rewrites every attendee's sort index for a new order on a background thread, then signals
 * observers of the event's attendees uri. All attendees are read first. Each one is then
 * regenerated and saved inside one transaction on the event database.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.List;

/**
 * Gives every attendee of the selected event the sort index of the sort order (after the event changed its
 * attendee order), and tells the attendee list.
 */
public class SortIndexUpdateTask extends AsyncTask<Void, Void, Void> {
    private final Attendee.AttendeeSortOrder sortOrder;

    public SortIndexUpdateTask(Attendee.AttendeeSortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final List<Attendee> attendees = SyncObject.allObjectsOfClass(Attendee.class);
        StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                for (Attendee attendee : attendees) {
                    attendee.generateSortIndex(sortOrder);
                    attendee.save();
                    // Lets other threads use the database between saves, so a long list does not
                    // hold the transaction for the whole loop.
                    db.yieldIfContendedSafely();
                }
                return true;
            }
        });
        Event event = Event.getSelectedEvent();
        // Without a selected event no change is signalled, though the saves above still happen.
        if (event != null) {
            // Observers of this uri are told that the attendee rows changed, so they can reload in
            // the new order.
            ApplicationDelegate.getContext().getContentResolver().notifyChange(
                    EventContentProvider.buildEntityUri(event, "attendees").build(), null);
        }
        return null;
    }
}
