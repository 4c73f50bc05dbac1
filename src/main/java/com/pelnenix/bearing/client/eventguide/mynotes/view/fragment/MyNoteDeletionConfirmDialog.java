/*
 * Asks the user to confirm deleting one note and, on confirmation, deletes it and tells a
 * listener. newInstance stores the CompassItem in the arguments bundle. onCreateDialog reads it
 * back and builds an alert whose positive button calls CompassItemKt.deleteWork and then
 * onMyNoteDeleted. The listener is a plain field and is not part of the arguments, so a dialog the
 * FragmentManager recreates has none until the host calls setOnDeletedListener again.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.CompassItemKt;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class MyNoteDeletionConfirmDialog extends DialogFragment implements TraceFieldInterface {

    public static final String TAG = "MyNoteDeletionConfirmDialog";

    private OnDeletedListener onDeletedListener;

    /**
     * Passing the item through the arguments bundle, not a constructor, lets it survive fragment
     * recreation; the key must match the one read in onCreateDialog.
     */
    public static MyNoteDeletionConfirmDialog newInstance(CompassItem myNoteCompassItem) {
        MyNoteDeletionConfirmDialog dialog = new MyNoteDeletionConfirmDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("myNoteCompassItem", myNoteCompassItem);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CompassItem myNoteToDelete = getArguments().getParcelable("myNoteCompassItem");

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setPositiveButton(R.string.universal_delete, getOnClickListener(myNoteToDelete));
        // A null listener means Cancel only dismisses the dialog, with no deletion and no
        // callback.
        dialog.setNegativeButton(R.string.universal_cancel, null);
        dialog.setTitle(R.string.my_notes_delete_modal_header);
        dialog.setMessage(R.string.my_notes_delete_modal_body);

        return dialog.create();
    }

    public void setOnDeletedListener(OnDeletedListener onDeletedListener) {
        this.onDeletedListener = onDeletedListener;
    }

    private DialogInterface.OnClickListener getOnClickListener(final CompassItem compassItem) {
        // The item is captured when the dialog is built, but onDeletedListener is read at click
        // time, so a listener attached after recreation is still notified.
        return (dialog, which) -> {
            CompassItemKt.deleteWork(compassItem);
            if (onDeletedListener != null) {
                onDeletedListener.onMyNoteDeleted();
            }
        };
    }

    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the dialog's visibility to New Relic's ApplicationStateMonitor, paired with
        // activityStopped in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * Package-private and implemented by MyNotesRecyclerFragment, which removes the deleted row
     * when called.
     */
    interface OnDeletedListener {
        void onMyNoteDeleted();
    }
}
