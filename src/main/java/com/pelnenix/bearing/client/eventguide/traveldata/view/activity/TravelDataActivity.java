/*
 * Shows the travel data of the active event, or closes at once when there is none. onCreate
 * watches the event's attachments uri, starts a fetch of the attachments and starts the loader.
 * Each change the observer sees restarts the loader, and each finished load replaces the list
 * fragment with the flights followed by the hotels.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.view.activity;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.model.ITravelData;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.traveldata.model.TravelDataSet;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.eventguide.traveldata.network.AttendeeAttachmentService;
import com.pelnenix.bearing.client.eventguide.traveldata.view.fragment.TravelDataFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendee's travel data (nx://travelData): flights, then lodging reservations, as the attachments provider
 * keeps them. Opening it fetches the attachments again; the list follows the provider's changes.
 */
public class TravelDataActivity extends GuideActivity implements LoaderManager.LoaderCallbacks<TravelDataSet> {

    private ContentObserver observer;
    private String eventOid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.travel_data_title);
        Event event = getActiveEvent();
        eventOid = event != null ? event.getOid() : null;
        // Without an event oid there is no uri to watch and nothing to load, so the activity
        // closes before registering anything, and onDestroy then finds the observer null.
        if (eventOid == null) {
            finish();
            return;
        }
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getSupportLoaderManager().restartLoader(R.id.cc_travel_data_loader, null, TravelDataActivity.this);
            }
        };
        // With notifyForDescendants true, changes notified on any uri below the event's
        // attachments uri also restart the loader.
        getContentResolver().registerContentObserver(AttachmentsContentProvider.getUri(eventOid).build(), true, observer);
        // The observer is registered before this call, so any change notified on the watched uri
        // from here on restarts the loader.
        AttendeeAttachmentService.fetchAttendeeAttachments(this, eventOid);
        getSupportLoaderManager().initLoader(R.id.cc_travel_data_loader, null, this);
    }

    @Override
    protected void onDestroy() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    @Override
    public Loader<TravelDataSet> onCreateLoader(int id, Bundle args) {
        return new TravelDataAsyncTaskLoader(this, eventOid);
    }

    @Override
    public void onLoadFinished(Loader<TravelDataSet> loader, TravelDataSet data) {
        // Flights come first, then hotels; a null list in the set adds nothing.
        List<ITravelData> items = new ArrayList<>();
        if (data.getFlights() != null) {
            items.addAll(data.getFlights());
        }
        if (data.getHotels() != null) {
            items.addAll(data.getHotels());
        }
        // Committing a fragment transaction after the state is saved throws, so a load that
        // finishes while the activity is finishing or its state is saved is not shown.
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TravelDataFragment.newInstance(items, data.getLastUpdatedAt()))
                    .commit();
        }
    }

    @Override
    public void onLoaderReset(Loader<TravelDataSet> loader) {
    }
}
