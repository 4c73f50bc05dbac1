/*
 * Sends contact-sharing requests for the selected event to the server and reports their outcome.
 * Each request goes out only when AuthenticationHelper reports authentication and an event oid is
 * selected, and it is dispatched with one of the nested callback classes. The accept and ignore
 * callbacks broadcast complete or error actions locally and notify the event's contacts URI, and
 * the receiver from getBroadcastReceiver turns those actions into toasts. The share callback uses
 * the attendee id stored in the request context to delete the local contact when the request fails
 * in the background.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactShareSyncHelper {

    private static final String TAG = "ContactShareSyncHelper";

    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * get a single instance.
     */
    private static ContactShareSyncHelper _instance;

    public static synchronized ContactShareSyncHelper getInstance() {
        if (_instance == null) {
            _instance = new ContactShareSyncHelper();
        }

        return _instance;
    }

    private ContactShareSyncHelper() {
    }

    public void getAllContacts(HttpClientResultCallback callback) {
        // With no event selected the fetch is skipped and the callback is never called, so callers
        // must not wait on it.
        if (Event.getSelectedEvent() == null) {
            // no event selected
            return;
        }
        ContactSync.ContactsFetchAsync task = new ContactSync.ContactsFetchAsync(callback);
        task.execute();
    }

    protected void sendShareRequest(IContact remoteContact, Contact requestContact) {
        String eventOid = Event.getSelectedEventOid();
        // If either check fails the request is dropped with nothing sent and nothing reported to
        // the caller.
        if (!AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(eventOid)) {
            return;
        }

        try {
            CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL);
            // remoteContact must be an Attendee, since it is cast here; its contact id becomes the
            // last path segment of the share URL.
            urlBuilder.appendEncodedPath(((Attendee) remoteContact).getContactId());
            JSONObject context = new JSONObject();
            // The same id is stored as context_attendee_oid so that
            // SendShareAsyncDispatchCallback.onBackgroundError can find and delete the local
            // Contact if the request fails.
            context.put("context_attendee_oid", ((Attendee) remoteContact).getContactId());

            CompassHttpClient.getInstance().post(urlBuilder.toString(), null, context).retryable(eventOid)
                    .dispatch(SendShareAsyncDispatchCallback.class);
        } catch (JSONException e) {
            // the request is skipped if its context cannot be built
        }
    }

    protected void acceptShareRequest(Contact contact, final Class<? extends AcceptAsyncDispatchCallback> callbackClass) {
        String eventOid = Event.getSelectedEventOid();
        if (!AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(eventOid)) {
            return;
        }

        CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL);
        urlBuilder.appendEncodedPath(contact.getOid());

        // No body is sent; the contact's oid in the path names the share to accept, and unlike
        // ignoreShareRequest the local contact is kept.
        CompassHttpClient.getInstance().put(urlBuilder.toString(), null, (JSONObject) null).retryable(eventOid)
                .dispatch(callbackClass);
    }

    protected void ignoreShareRequest(Contact contact, final Class<? extends IgnoreAsyncDispatchCallback> callbackClass) {
        String eventOid = Event.getSelectedEventOid();
        if (!AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(eventOid)) {
            return;
        }

        CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL);
        urlBuilder.appendEncodedPath(contact.getOid());

        CompassHttpClient.getInstance().put(urlBuilder.toString(), null, (JSONObject) null).retryable(eventOid)
                .dispatch(callbackClass);
        // The local contact is deleted right after dispatch, without waiting for the server's
        // answer, so it is gone locally even if the ignore request later reports an error.
        contact.delete();
    }

    /**
     * A new receiver is returned on each call; the callbacks send these actions through
     * LocalBroadcastManager, so it must be registered there to show the toasts. Accept and ignore
     * errors share one message, and other actions are ignored.
     */
    public BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The guard is needed because a switch on a null String throws
                // NullPointerException.
                if (intent.getAction() == null) {
                    return;
                }

                switch (intent.getAction()) {
                    case "com.pelnenix.contact.accept.complete":
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();
                        break;
                    case "com.pelnenix.contact.ignore.complete":
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_ignored, Toast.LENGTH_SHORT).show();
                        break;
                    case "com.pelnenix.contact.accept.error":
                    case "com.pelnenix.contact.ignore.error":
                        Toast.makeText(ApplicationDelegate.getContext(), R.string.contacts_pending_contacts_error_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    /**
     * The background hooks do nothing; on success it broadcasts the ignore-complete action and
     * notifies observers of the selected event's contacts URI so they can reload, and on error it
     * lets the base class handle the result before broadcasting the ignore-error action.
     */
    public static class IgnoreAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(HttpRequestDetails requestDetails, JsonHttpResult result) {
            // do nothing
        }

        @Override
        public void onBackgroundError(HttpRequestDetails requestDetails, ErrorHttpResult result) {
            // do nothing
        }

        @Override
        public void onPostExecuteComplete(HttpRequestDetails httpRequestDetails, JsonHttpResult result) {
            Intent intent = new Intent("com.pelnenix.contact.ignore.complete");

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

            Uri contactUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(contactUri, null);
        }

        @Override
        public void onPostExecuteError(HttpRequestDetails httpRequestDetails, ErrorHttpResult result) {
            super.onPostExecuteError(httpRequestDetails, result);

            Intent intent = new Intent("com.pelnenix.contact.ignore.error");

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

    }

    /**
     * Same flow as the ignore callback but with the accept actions; both success and error are
     * first passed to the base class.
     */
    public static class AcceptAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(HttpRequestDetails requestDetails, JsonHttpResult result) {
            // do nothing
        }

        @Override
        public void onBackgroundError(HttpRequestDetails requestDetails, ErrorHttpResult result) {
            // do nothing
        }

        @Override
        public void onPostExecuteComplete(HttpRequestDetails httpRequestDetails, JsonHttpResult result) {
            super.onPostExecuteComplete(httpRequestDetails, result);

            Intent intent = new Intent("com.pelnenix.contact.accept.complete");

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

            Uri contactUri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build();
            ApplicationDelegate.getContext().getContentResolver().notifyChange(contactUri, null);
        }

        @Override
        public void onPostExecuteError(HttpRequestDetails httpRequestDetails, ErrorHttpResult result) {
            super.onPostExecuteError(httpRequestDetails, result);

            Intent intent = new Intent("com.pelnenix.contact.accept.error");

            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }

    }

    /**
     * Only the background error hook acts: it undoes the share locally by deleting the Contact
     * whose oid was saved in the request context, and a missing context, key or contact leaves
     * everything as it is.
     */
    public static class SendShareAsyncDispatchCallback extends AsyncDispatchCallback {

        @Override
        public void onBackgroundComplete(HttpRequestDetails requestDetails, JsonHttpResult result) {
            // do nothing
        }

        @Override
        public void onBackgroundError(HttpRequestDetails requestDetails, ErrorHttpResult result) {
            // On failure, delete the local contact that was requested to be shared.
            try {
                JSONObject context = requestDetails.context();

                if (context == null) {
                    return;
                }

                // getString throws JSONException when the key is absent, and the catch below
                // ignores it.
                Contact localContact = Contact.findFirstByOid(Contact.class, context.getString("context_attendee_oid"));

                if (localContact == null) {
                    return;
                }

                localContact.delete();
            } catch (JSONException e) {
                // ignore
            }
        }

    }

}
