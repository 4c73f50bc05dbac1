/*
 * Presents the action labels passed in the arguments for a scanned code and carries out the one
 * the user taps. The click handler matches the tapped label against the fixed strings "Follow
 * Link", "Add as Contact" and "Cancel". Links open through IntentBuilder, contacts go through
 * addAsContact, and cancel relaunches the QR scanner for the active event. After any tap the
 * hosting activity is finished. addAsContact parses MECARD content into a Contact, saves it unless
 * a contact with the same display email exists, and returns to the event guide with that contact's
 * nx url.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.controller.QRScanController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Dialog offering the actions available for a scanned code result.
 */
@Instrumented
public class PostScanDialogFragment extends DialogFragment implements TraceFieldInterface {

    private static final String TAG = "PostScanDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final String scanResult = arguments.getString("scanResult");
        // Labels are matched by exact text in the click handler, so they must be spelled exactly
        // like the case labels below.
        final String[] items = (String[]) arguments.get("dialogItems");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(items != null) {
                    String selectedItem = items[which];
                    // A label that matches none of the three cases does nothing here and only
                    // leads to the activity finishing.
                    switch (selectedItem) {
                        case "Follow Link":
                            if (!TextUtils.isEmpty(scanResult)) {
                                IntentBuilder intentBuilder = new IntentBuilder();
                                // http and https targets get a URL intent. Any other text is
                                // treated as an nx url and opened through the base activity
                                // intent.
                                if (URLUtil.isHttpUrl(scanResult) || URLUtil.isHttpsUrl(scanResult)) {
                                    try {
                                        startActivity(intentBuilder.buildIntentFromUrl(getActivity(), scanResult));
                                    } catch (NullIntentException e) {
                                    }
                                } else {
                                    startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), scanResult));
                                }

                                // The toast runs after the activity is started and echoes the
                                // scanned text.
                                showToast("Details: '" + scanResult + "'");
                            }
                            break;
                        case "Add as Contact":
                            addAsContact(scanResult, getActivity());
                            break;
                        case "Cancel":
                            // Go back to the QR scanner for the active event
                            Bundle bundle = new Bundle();
                            // The active event is passed under "com.pelnenix.activeEvent" so the
                            // scanner reopens for the same event; the intent is started with
                            // FLAG_ACTIVITY_NEW_TASK set.
                            bundle.putParcelable("com.pelnenix.activeEvent", ActiveEventHelper.getActiveEvent(getActivity()));
                            Intent intent = new Intent(getActivity(), QRScanController.class);
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                    }
                }
                //Finish the controller now that we've taken relevant action.
                getActivity().finish();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Handles only content starting with "MECARD"; any other content goes straight to the details
     * toast. A MECARD that fails to parse returns with no toast at all.
     */
    private void addAsContact(String scanResult, Context context) {
        boolean launchFromOrigin = false;
        if(scanResult.startsWith("MECARD")) {
            Contact contact = Contact.fromMecard(scanResult);
            // If the contact couldn't be parsed from the MECARD content, return
            if (contact == null){
                return;
            }
            String criteria = "";
            String displayEmail = contact.getDisplayEmail();
            // sqlEscapeString wraps the email in quotes and escapes any quote inside it, so the
            // email stays a single SQL string literal in the criteria.
            if (displayEmail != null) {
                criteria = " display_email = " + DatabaseUtils.sqlEscapeString(displayEmail);
            }

            // for instance, if there's no email in the mecard for some reason, we can't query by email
            Contact existingContact = null;
            // With no email the lookup is skipped and the contact is saved as new. A query error
            // is logged and also leads to saving.
            if (!TextUtils.isEmpty(criteria)) {
                try {
                    existingContact = Contact.findFirstByCriteria(Contact.class, criteria);
                } catch(SQLException e) {
                    CCLogger.error(TAG, "there was an error while trying to query for contacts. This might be due to a malformed SQL query.");
                }
            }

            // check if contact already exists in client's contacts
            String contactFullName = contact.fullNameWithSuffix();
            // When a match exists, the stored contact replaces the parsed one, so the oid read
            // below belongs to the stored record.
            if (existingContact == null) {
                try {
                    contact.save();
                    showToast(getResources().getString(R.string.contacts_my_contacts_added, contactFullName));

                } catch (Exception e) {
                    CCLogger.error(TAG, "onActivityResult", "An error occured while saving contact information.", e);
                }
            }
            else {
                // Contact already exists, abort saving...
                contact = existingContact;
                showToast(getResources().getString(R.string.contacts_my_contacts_exists, contactFullName));
            }
            // Get the oid of the contact within the db so that we can obtain the nx url
            String oidForContact = contact.getOid();
            ContactSharingHandler contactSharingHandler = new ContactSharingHandler();
            String nxUrl = contactSharingHandler.getNxUrlForContact(oidForContact);
            // A non-empty nx url suppresses the final details toast.
            launchFromOrigin = !TextUtils.isEmpty(nxUrl);

            // Get an intent which will return the user to the event guide
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent returnIntent = intentBuilder.buildEventGuideReturnIntent(getContext());

            // Pass the contact's nx url so that it gets opened next
            returnIntent.putExtra("nx_url_to_open_next", nxUrl);
            // The event guide is launched whether or not an nx url was found.
            startActivity(returnIntent);
        }
        if(!launchFromOrigin) {
            showToast("Details: '" + scanResult + "'");
        }
    }

    public void showToast(String message){
        // Empty or null messages are ignored.
        if(TextUtils.isEmpty(message)){
            return;
        }

        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        // Pins the toast to the top of the screen with a y-offset of 20 pixels.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }

    @Override
	public void onStart() {
		super.onStart();
		com.newrelic.agent.android.background.ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		com.newrelic.agent.android.background.ApplicationStateMonitor.getInstance().activityStopped();
	}
}
