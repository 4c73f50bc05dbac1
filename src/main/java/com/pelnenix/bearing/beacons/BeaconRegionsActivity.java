/*
 * Lists the selected event's beacon triggers through a loader and asks the user to enable
 * monitoring when it isn't possible. onCreate wires the list, the pull-to-refresh layout and a
 * PermissionManager, then starts loader 0. The loader reads the triggers on a background thread.
 * onLoadFinished fills the list, stops the refresh spinner and may show EnableBluetoothDialog.
 * Permission results are forwarded to the PermissionManager, which the dialog side reaches through
 * ManagedPermissionActivity.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The beacon regions of the selected event (nx://beaconTriggers): its beacon triggers, pulled down to reload. When
 * the event has regions and Bluetooth or the location permission is missing, it offers to turn them on
 * ({@link EnableBluetoothDialog}), which then starts the monitoring.
 */
public class BeaconRegionsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<String>>,
        ManagedPermissionActivity {

    /**
     * This tag is how onLoadFinished finds out whether the dialog is already showing.
     */
    private static final String DIALOG_TAG = "enable_bluetooth";

    private SwipeRefreshLayout refreshLayout;
    private ArrayAdapter<String> adapter;
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beacon_regions_layout);
        setTitle(R.string.beacon_regions_title);
        permissionManager = new PermissionManager(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.beacon_regions_list);
        list.setEmptyView(findViewById(R.id.beacon_regions_empty));
        list.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.beacon_regions_refresh);
        refreshLayout.setOnRefreshListener(new BeaconRegionsActivityClosure(this));
        // The loader is created only if none with id 0 exists yet; otherwise the existing one is
        // reused.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes to the framework first, then to the PermissionManager that made the
        // request.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        // The spinner is turned on when the loader is created, and onLoadFinished turns it off.
        refreshLayout.setRefreshing(true);
        return new AsyncTaskLoader<List<String>>(this) {
            @Override
            protected void onStartLoading() {
                // No result is cached, so every start of the loader reads the triggers again.
                forceLoad();
            }

            @Override
            public List<String> loadInBackground() {
                List<String> regions = new ArrayList<>();
                // Triggers are listed only while an event is selected; otherwise the empty list
                // shows the empty view.
                if (Event.getSelectedEvent() != null) {
                    for (BeaconTrigger trigger : SyncObject.findByCriteria(BeaconTrigger.class, null, "name")) {
                        // A trigger named Lobby with major 100 and minor 7 shows "Lobby" on the
                        // first line and its UUID followed by "100/7" on the second; a missing
                        // major or minor prints as "null".
                        regions.add(String.format(Locale.US, "%s\n%s %s/%s", trigger.getAsString("name"),
                                trigger.getAsString("beacon_id_uuid"), trigger.getAsInteger("beacon_id_major"),
                                trigger.getAsInteger("beacon_id_minor")));
                    }
                }
                return regions;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> regions) {
        refreshLayout.setRefreshing(false);
        adapter.clear();
        adapter.addAll(regions);
        // The dialog is offered only when there are regions to monitor, monitoring is not
        // possible, and no dialog with this tag is attached yet. This keeps repeated loads and
        // recreated activities from stacking copies of the dialog.
        if (!regions.isEmpty() && !canMonitor(this) && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            new EnableBluetoothDialog().show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        // Clearing the adapter drops the loader's old data once it is no longer valid.
        adapter.clear();
    }

    private static boolean canMonitor(Context context) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Monitoring needs three things: a Bluetooth adapter (there is none on devices without
        // Bluetooth), Bluetooth switched on, and coarse location granted. If any one is missing,
        // the result is false.
        return bluetooth != null && bluetooth.isEnabled() && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
