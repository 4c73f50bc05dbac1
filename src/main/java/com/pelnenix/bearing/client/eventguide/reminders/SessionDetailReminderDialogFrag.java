/*
 * Shows a dialog that lets the user choose a reminder interval for one remindable item, with the
 * current setting shown in the title. The chosen index is handed to ReminderManager on a
 * background thread, and a toast appears if that reports failure. The remindable is set by the
 * caller before showing, and is kept across recreation through the saved instance state. Start and
 * stop of the fragment are reported to an application-state monitor.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class SessionDetailReminderDialogFrag extends DialogFragment implements TraceFieldInterface {

    IRemindable remindable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SessionDetailReminderDialogFrag dialogFragment = this;
        // The index of the tapped choice is passed on unchanged, so this array's order must match
        // the indexes ReminderManager expects, with 0 meaning no reminder.
        String[] choices = getResources().getStringArray(R.array.reminder_intervals);
        // Use the Builder class for convenient dialog construction

        if (savedInstanceState != null) {
            // After recreation the field set by setRemindable is gone, so it is restored from the
            // bundle written in onSaveInstanceState.
            this.remindable = savedInstanceState.getParcelable("REMINDABLE");
        }

        Reminder reminder = Reminder.reminderForRemindable(remindable);

        StringBuilder dialogTitle = new StringBuilder();
        dialogTitle.append(getText(R.string.reminder_set_reminder));
        dialogTitle.append(" - ");

        if (reminder == null) {
            dialogTitle.append(getResources().getStringArray(R.array.reminder_intervals)[0]);
        } else {
            // Only gaps of 60, 30, 15 or 5 minutes get a label. Any other gap leaves the title
            // ending in " - ".
            int difference = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());
            if (difference == 60) {
                dialogTitle.append(getString(R.string.reminder_1_hour_before));
            } else if (difference == 30) {
                dialogTitle.append(getString(R.string.reminder_30_minutes_before));
            } else if (difference == 15) {
                dialogTitle.append(getString(R.string.reminder_15_minutes_before));
            } else if (difference == 5) {
                dialogTitle.append(getString(R.string.reminder_5_minutes_before));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle.toString())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        // Update the reminder and its alarm off the main thread.
                        AsyncTask<Integer, Void, Boolean> reminderUpdateTask
                                = new AsyncTask<Integer, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                // Built with a context so its intent action strings are set before
                                // any alarm intent is built; the analytics context is passed as
                                // null.
                                ReminderManager reminderMgr = new ReminderManager(ApplicationDelegate.getContext());
                                return reminderMgr.dialogSelectedOptionAtIndexWithRemindable(params[0], remindable, null);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);

                                // result false implies something went wrong with the reminder set/update.
                                if (!result) {
                                    // getActivity may be null if the fragment has been detached by
                                    // then, and the toast helper then does nothing.
                                    showFailureToastInContext(getActivity());
                                }
                            }
                        };
                        // run on the thread pool rather than the default serial executor
                        if(!(reminderUpdateTask instanceof AsyncTask))
                            reminderUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,which);
                        else
                            AsyncTaskInstrumentation.executeOnExecutor( reminderUpdateTask, AsyncTask.THREAD_POOL_EXECUTOR,which);
                    }
                })
                .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialogFragment.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setRemindable(IRemindable remindable) {
        this.remindable = remindable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("REMINDABLE", this.remindable);

    }

    /**
     * Returns quietly for a null context so a late callback cannot crash.
     */
    static void showFailureToastInContext(Context context) {
        if (context == null) {
            return;
        }

        Toast.makeText(context, R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start and stop to the instrumentation library's state monitor, which tracks
        // whether the app is in the foreground.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
