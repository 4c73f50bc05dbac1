/*
 * Runs the notes query on a loader thread and caches the delivered list. A restarted loader hands
 * back the cached list at once, and it queries again only when nothing is cached or the content
 * was flagged as changed. With no selected event the result is an empty list, not null.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's notes of the selected event in the background, last changed first, each with the name of what
 * it is about.
 */
public class MyNotesAsyncTaskLoader extends AsyncTaskLoader<List<MyNote>> {

    private List<MyNote> notes;

    public MyNotesAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public List<MyNote> loadInBackground() {
        List<MyNote> loaded = new ArrayList<>();
        if (Event.getSelectedEvent() == null) {
            return loaded;
        }
        // Keeps rows of share type NOTE whose status is not deleted, newest updated_at first.
        // status IS NULL is needed because in SQL a comparison with NULL is never true, so status
        // != ? alone would drop rows with no status.
        for (CompassItem compassItem : SyncObject.findByCriteria(CompassItem.class,
                "share_type = ? AND (status != ? OR status IS NULL)",
                new String[]{CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()}, "updated_at DESC")) {
            loaded.add(new MyNote(compassItem,
                    SocialSharingHandler.getSharedItemName(compassItem.getEntityTableName(), compassItem.getEntityRecordOid())));
        }
        return loaded;
    }

    @Override
    public void deliverResult(List<MyNote> data) {
        notes = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (notes != null) {
            deliverResult(notes);
        }
        if (takeContentChanged() || notes == null) {
            forceLoad();
        }
    }
}
