/*
 * Lists the selected event's beacon history in four-column rows: the region name and the entered,
 * exited and notified times. onCreate builds the adapter, registers changedReceiver through
 * BeaconHistoryTable and loads the list once. Each change broadcast calls reload, which runs
 * loadHistory on a pool thread and replaces the adapter's contents on the main thread. onDestroy
 * unregisters the receiver from LocalBroadcastManager.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The beacon history of the selected event (nx://beacons, nx://beaconHistory): each region the user entered, when,
 * when they left it and when they were notified about it. It follows the changes of the history table.
 */
public class BeaconHistoryActivity extends AppCompatActivity {

    private ArrayAdapter<String[]> adapter;
    /**
     * Any change broadcast reloads the whole list; the intent's contents are not read.
     */
    private final BroadcastReceiver changedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_history_layout);
        setTitle(R.string.beacon_history_title);
        adapter = new ArrayAdapter<String[]>(this, R.layout.beacon_history_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when the list offers a recycled view, and inflated only
                // otherwise.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.beacon_history_row, parent, false);
                // Each entry is the four-string array built in loadHistory, indexed in that column
                // order.
                String[] entry = getItem(position);
                ((TextView) row.findViewById(R.id.beacon_history_region)).setText(entry[0]);
                ((TextView) row.findViewById(R.id.beacon_history_entered)).setText(entry[1]);
                ((TextView) row.findViewById(R.id.beacon_history_exited)).setText(entry[2]);
                ((TextView) row.findViewById(R.id.beacon_history_notified)).setText(entry[3]);
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.beacon_history_list);
        list.setEmptyView(findViewById(R.id.beacon_history_empty));
        list.setAdapter(adapter);
        // Registration happens before the first load, so a change made while that load runs still
        // triggers another reload.
        BeaconHistoryTable.registerOnChangedReceiver(this, changedReceiver);
        reload();
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate, so the destroyed activity gets no more
        // reloads.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changedReceiver);
        super.onDestroy();
    }

    private void reload() {
        new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                return loadHistory();
            }

            @Override
            protected void onPostExecute(List<String[]> entries) {
                // Clearing first means the result replaces the list rather than adding to it.
                adapter.clear();
                adapter.addAll(entries);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The rows of the history: region (its trigger's name), entered, exited, notified. */
    private List<String[]> loadHistory() {
        List<String[]> entries = new ArrayList<>();
        // With no event selected, an empty list is returned, so the empty view shows.
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return entries;
        }
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = BeaconHistoryDatabase.getInstance(this).history(eventOid)) {
            while (cursor.moveToNext()) {
                String region = cursor.getString(cursor.getColumnIndexOrThrow("region"));
                BeaconTrigger trigger = SyncObject.findFirstByOid(BeaconTrigger.class, region);
                // The region id itself is shown when no trigger has that oid or the trigger has no
                // name.
                String name = trigger != null && trigger.getAsString("name") != null ? trigger.getAsString("name") : region;
                entries.add(new String[]{name, time(cursor, "entered"), time(cursor, "exited"), time(cursor, "notified")});
            }
        }
        return entries;
    }

    private String time(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // A null column, such as a region not yet left, shows as blank. Otherwise the stored
        // milliseconds are shown as a time of day in the user's 12- or 24-hour format, without the
        // date.
        return cursor.isNull(index) ? "" : DateFormat.getTimeFormat(this).format(new Date(cursor.getLong(index)));
    }
}
