/*
 * Shows a two-button confirmation for choosing or switching the app's data center, in one of three
 * modes fixed at creation by an integer type. onCreateDialog picks the title, message and button
 * labels for the mode, and one shared click listener then acts on the choice: storing US or EU and
 * going to login, logging out before toggling and logging in again, or toggling and rerunning the
 * attendee search. The selected data center is shared state kept through PreferencesHelper, and
 * the mode-3 message is worded from it. Start and stop are reported to New Relic's state monitor.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class DataCenterSwitchDialog extends DialogFragment implements TraceFieldInterface {

	/**
	 * Stores the mode in the arguments bundle under "type", which onCreateDialog and the click
	 * listener both read back; an instance made any other way has no arguments, so those reads
	 * would get null. Mode 1 picks a data center before login, 2 switches with logout, 3 switches
	 * before an attendee search.
	 */
	public static DataCenterSwitchDialog newInstance(int type) {
		DataCenterSwitchDialog dialog = new DataCenterSwitchDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Event handler for click of dialog buttons
	 * related to data center selection
	 */
	private DialogInterface.OnClickListener getOnClickListener() {
		return (dialog, which) -> {
			// The click can arrive after the fragment is detached; every branch needs the
			// activity, so it stops here.
			if (getActivity() == null) {
				return;
			}

			FragmentActivity activity;
			switch (getArguments().getInt("type")) {
				case 1: // planner login
					// In mode 1 the positive button carries the US label and the negative the EU
					// label; login proceeds after either.
					if (which == AlertDialog.BUTTON_POSITIVE) {
						PreferencesHelper.setSelectedAppDataCenter("us");
					} else if (which == AlertDialog.BUTTON_NEGATIVE) {
						PreferencesHelper.setSelectedAppDataCenter("eu");
					}
					// Proceed with login
					AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);

					/*
					 * If it's not a tablet, that means there is a opened drawer
					 */
					if (!ApplicationDelegate.isTablet() && getActivity() instanceof EventDirectoryController) {
						((EventDirectoryController) getActivity()).closeDrawer();
					}
					break;
				case 2: // planner data center switch
					if (which == AlertDialog.BUTTON_POSITIVE) {
						// Held in a local so the logout callback, which runs later, uses the
						// activity seen at click time instead of calling getActivity() again.
						activity = getActivity();
						AuthenticationHelper.logOut(activity, () -> {
							// The toggle and login happen only once logOut invokes this callback,
							// not at click time.
							PreferencesHelper.toggleDataCenter();
							if (NetworkAvailabilityCheck.isNetworkAvailable()) {
								AuthenticationHelper.redirectActivityToLoginPage(activity, false, false);
							} else {
								SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
							}
						});
					}
					break;
				case 3: // attendee search page switch
					if (which == AlertDialog.BUTTON_POSITIVE) {
						// Mode 3 toggles without logging out, then reruns the search against the
						// new data center, but only when the host is EventDirectoryController.
						PreferencesHelper.toggleDataCenter();
						// Proceed with search based on new data center
						if (getActivity() instanceof EventDirectoryController) {
							((EventDirectoryController) getActivity()).submitSearch();
						}
					}
					break;
				default:
					break;
			}

		};
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A type other than 1 to 3 leaves all four strings null, giving a dialog with no title,
		// message or button labels.
		String title = null;
		String message = null;
		String leftButton = null;
		String rightButton = null;
		int type = getArguments().getInt("type");

		switch (type) {
			case 1: // planner login
				title = getString(R.string.data_center_planner_login_dialog_title);
				message = getString(R.string.data_center_planner_login_dialog_message);
				leftButton = getString(R.string.data_center_planner_login_dialog_us_button);
				rightButton = getString(R.string.data_center_planner_login_dialog_eu_button);
				break;
			case 2: // planner data center switch
				title = getString(R.string.data_center_planner_switch_dialog_title);
				message = getString(R.string.data_center_planner_switch_dialog_message);
				leftButton = getString(R.string.universal_switch);
				rightButton = getString(R.string.universal_cancel);

				break;
			case 3: // attendee search page switch
				title = getString(R.string.data_center_attendee_switch_dialog_title);
				// Any stored value other than "us", including null, counts as EU, so the message
				// offers a switch to US.
				if("us".equals(PreferencesHelper.getSelectedAppDataCenter())){
					// if app's current data center is "US", then switch to EU
					message = getString(R.string.data_center_attendee_switch_dialog_to_eu_message);
				} else {
					// if app's current data center is "EU", then switch to US
					message = getString(R.string.data_center_attendee_switch_dialog_to_us_message);
				}
				leftButton = getString(R.string.universal_switch);
				rightButton = getString(R.string.universal_cancel);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(leftButton, getOnClickListener())
			.setNegativeButton(rightButton, getOnClickListener());

		// create alert dialog
		return  alertDialogBuilder.create();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so the monitor sees the dialog's visible span
		// like an activity's.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}

}
