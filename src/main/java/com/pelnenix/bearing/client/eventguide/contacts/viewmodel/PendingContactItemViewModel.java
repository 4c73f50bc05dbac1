/*
 * Backs a single pending-contact row, using the contact oid supplied through setContactOid. A
 * click opens the contact's detail screen from the URL that ContactSharingHandler builds. Accept
 * and ignore each send the oid to the handler on a background AsyncTask. The status those tasks
 * return is not read here.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * ViewModel used to present a single pending contact in a list.
 */
public class PendingContactItemViewModel {

    private String contactOid;

    ContactSharingHandler handler = new ContactSharingHandler();

    public void setContactOid(String contactOid) { this.contactOid = contactOid; }

    /**
     * Handles the on click user action.
     * @param view the view which was clicked.
     */
    public void viewContactDetail(View view) {
        // Does nothing when the oid is null or empty.
        if (!TextUtils.isEmpty(contactOid)) {
            final String contactUrl = handler.getNxUrlForContact(contactOid);
            // Start new intent.
            IntentBuilder builder = new IntentBuilder();
            // The view's own context builds the intent and also starts the activity.
            Intent intent = builder.buildBaseActivityIntentFromNxUrl(view.getContext(), contactUrl);
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Accepts the pending contact's request.
     */
    public void acceptContact() {
        // The oid arrives as the only element of params. With no onPostExecute override, the
        // returned status is dropped.
        AsyncTask<String, Void, Contact.Status> task = new AsyncTask<String, Void, Contact.Status>() {
            @Override
            protected Contact.Status doInBackground(String... params) {
                return handler.acceptPendingContacts(params);
            }
        };
        // THREAD_POOL_EXECUTOR lets the task run alongside other tasks instead of queuing behind
        // them, and AsyncTaskInstrumentation wraps the execution for New Relic monitoring.
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }

    /**
     * Ignores the pending contact's request.
     */
    public void ignoreContact() {
        AsyncTask<String, Void, Contact.Status> task = new AsyncTask<String, Void, Contact.Status>() {
            @Override
            protected Contact.Status doInBackground(String... params) {
                return handler.ignorePendingContacts(params);
            }
        };
        // Passes contactOid as it stands; unlike viewContactDetail, this path does not check it
        // for emptiness first.
        AsyncTaskInstrumentation.executeOnExecutor(task, AsyncTask.THREAD_POOL_EXECUTOR, contactOid);
    }
}
