/*
 * Shows a confirmation dialog for exporting the schedule to the device calendar. Cancel only
 * dismisses it. Export requests calendar read and write permissions through the host activity's
 * permission manager, with a WriteCalendarPermissionDelegate built from the activity's action bar
 * colour, but only when the host is both a ManagedPermissionActivity and an AViewController; any
 * other host gets no action. onStart and onStop report the dialog's visibility to the New Relic
 * application state monitor.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.export.WriteCalendarPermissionDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class ExportCalendarDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * The interface requires this method, but it does nothing with the trace.
     */
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.schedule_my_schedule_export_title)
                .setMessage(R.string.schedule_my_schedule_export_confirmation)
                .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.schedule_my_schedule_export_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both casts below depend on this check. With any other host activity,
                        // tapping export does nothing.
                        if (getActivity() instanceof ManagedPermissionActivity && getActivity() instanceof AViewController) {
                            String[] permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                            // The delegate receives the host's action bar colour along with the
                            // same permission list that is requested.
                            int actionBarColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
                            WriteCalendarPermissionDelegate delegate = new
                                    WriteCalendarPermissionDelegate(getContext(), permissions, actionBarColor);
                            ((ManagedPermissionActivity) getActivity()).getPermissionManager()
                                    .requestPermissions(35,
                                            permissions, delegate, "");
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start is paired with the stop notice in onStop, so the monitor's started and
        // stopped counts stay balanced.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
