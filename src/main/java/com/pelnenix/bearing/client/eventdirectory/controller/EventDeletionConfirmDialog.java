/*
 * Asks the user to confirm deleting an event and reports the outcome through two optional
 * callbacks. newInstance passes the event as a Parcelable in the arguments, onCreateDialog reads
 * it back into a field, and pressing OK hands it to the deleted listener; the dismissed listener
 * fires whenever the dialog goes away. Start and stop are reported to New Relic's state monitor
 * like an activity.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class EventDeletionConfirmDialog extends DialogFragment implements TraceFieldInterface {


	public static final String TAG = "EventDeletionConfirmDialog";

	/**
	 * Filled from the arguments in onCreateDialog so the OK listener can hand the same event to
	 * onDeletedListener.
	 */
	LightWeightEvent lightWeightEvent;

	/**
	 * Creates EventDeletionConfirmDialog
	 * @return deleteConfirmDialog
	 */
	public static EventDeletionConfirmDialog newInstance(LightWeightEvent lightWeightEvent) {

		EventDeletionConfirmDialog deleteConfirmDialog = new EventDeletionConfirmDialog();
		Bundle args = new Bundle();
		args.putParcelable("lightWeightEvent", lightWeightEvent);
		deleteConfirmDialog.setArguments(args);
		return deleteConfirmDialog;
	}

	/**
	 * Creates confirmation alert dialog for the event deletion
	 * @return the dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle state) {
		// Read when the dialog is built, since newInstance attaches the arguments only after
		// construction.
		lightWeightEvent = getArguments().getParcelable("lightWeightEvent");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.universal_ok, getOnClickListener());
		// A null listener makes Cancel only dismiss the dialog, so onEventDeleted fires for OK
		// alone.
		builder.setNegativeButton(R.string.universal_cancel, null);
		builder.setTitle(R.string.universal_are_you_sure);
		builder.setMessage(R.string.directory_event_deletion_dialog_message);
		return builder.create();
	}

	/**
	 * Notifies the dismissal listener
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs after OK, Cancel or any other dismissal, so callers get one signal whatever the
		// choice.
		if(onDismissedListener != null) {
			onDismissedListener.onDialogDismissed();
		}
	}

	/**
	 * Both listeners are plain fields, not arguments, so an instance the system recreates has none
	 * until they are set again, and the callbacks are then skipped by the null checks.
	 */
	OnDismissedListener onDismissedListener;
	public interface OnDismissedListener {
		void onDialogDismissed();
	}
	public void setOnDismissedListener(OnDismissedListener listener) {
		onDismissedListener = listener;
	}

	OnDeletedListener onDeletedListener;
	public interface OnDeletedListener {
		void onEventDeleted(LightWeightEvent lightWeightEvent);
	}
	public void setOnDeletedListener(OnDeletedListener listener) {
		onDeletedListener = listener;
	}


	/**
	 * Event handler for click of dialog buttons
	 * related to event deletion confirmation
	 */
	private DialogInterface.OnClickListener getOnClickListener() {
		return (dialog, which) -> {
			// The dialog deletes nothing itself; it only passes the event from its arguments to
			// the listener, which does the work.
			if(onDeletedListener != null) {
				onDeletedListener.onEventDeleted(lightWeightEvent);
			}
		};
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
