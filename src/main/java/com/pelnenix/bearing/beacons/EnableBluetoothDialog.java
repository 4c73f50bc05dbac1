/*
 * Shows a dialog that explains the beacon experience and offers to turn Bluetooth on when the
 * adapter exists but is off; otherwise it offers only an acknowledgement. Both the enable button
 * and the acknowledgement lead to getPermission. That method asks the host activity's permission
 * manager for coarse location and, once permission is granted, starts the beacon monitoring
 * service for the active event. onStart and onStop report the fragment's visibility to the
 * monitoring agent's application state tracker.
 */
package com.pelnenix.bearing.beacons;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EnableBluetoothDialog extends DialogFragment implements TraceFieldInterface {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.bluetooth_custom_event_experience_title));
        builder.setMessage(getString(R.string.bluetooth_custom_event_experience));

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, so that case falls into the
        // acknowledgement branch, the same as when Bluetooth is already on.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            builder.setPositiveButton(getString(R.string.enable_bluetooth), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
                    // enable() returns before the radio is actually on, so the permission request
                    // below does not wait for Bluetooth to finish starting.
                    mBluetooth.enable();
                    getPermission();
                }
            });

            // Choosing this button leaves Bluetooth off and requests no permission, so the
            // monitoring service is not started from this dialog.
            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.no_thanks), null);
        } else {
            builder.setNegativeButton(ApplicationDelegate.getContext().getString(R.string.got_it), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPermission();
                }
            });
        }

        return builder.create();
    }

    private void getPermission() {
        PermissionDelegate permissionDelegate = new PermissionDelegate(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) {
            @Override
            public void onPermissionGranted() {
                // The service is started with the application context rather than the dialog's
                // activity, because this callback can run after the dialog has closed.
                BeaconMonitoringService.startService(ApplicationDelegate.getContext(),
                        "dialog prompted", ActiveEventHelper.getActiveEvent(EnableBluetoothDialog.this));
            }
        };

        // If the host is not a ManagedPermissionActivity, no permission is requested and the
        // monitoring service is never started.
        if (getActivity() instanceof ManagedPermissionActivity) {
            ((ManagedPermissionActivity) getActivity()).getPermissionManager()
                .requestPermission(33, android.Manifest.permission.ACCESS_COARSE_LOCATION, permissionDelegate);
        }
    }

    // Tracing hook required by the instrumentation interface; nothing is recorded here.
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart() {
        super.onStart();

        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
