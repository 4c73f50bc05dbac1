/*
 * Downloads the user's received and shared contact lists for the selected event and stores them in
 * the local event database. sync fetches the received list first and, only if that fetch set no
 * error, the shared list; each JSON array is mapped to Contact objects and tagged shared or
 * received. Both lists are then written in one transaction by ContactsDBTransaction, which
 * notifies content observers when at least one contact was saved. The interrupt flag is checked
 * once per parsed array element, and the error field set by a failed fetch is read later by sync
 * and by ContactsFetchAsync.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.DTOMapper;
import com.pelnenix.bearing.client.eventdirectory.event.AsyncSyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactSync implements ISyncTask {
	private static final String TAG = "ContactSync";
	/**
	 * May be shared with the creator of the task; once set, the next checkInterrupt call throws.
	 */
	private final AtomicBoolean interrupt;
    /**
     * Set by refreshContactsList when a request fails; it stays null on success, on an empty URL,
     * and when no user or event is available.
     */
    private HubError error;
    private HttpClientResultCallback callback;

    /**
     * Constructor for the ContactSync task.
     * @param callback
     *      The callback to call when the sync has completed.
     * @param interrupt
     *      Used to interrupt the sync.
     */
    public ContactSync(HttpClientResultCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        // A null flag is replaced by a private one so that interrupt and checkInterrupt still
        // work; ContactsFetchAsync depends on this because it passes null.
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    public HubError getError() {
        return error;
    }

    public HttpClientResultCallback getCallback() {
        return callback;
    }

    @Override
	public void sync(Messenger messenger) throws InterruptedException {
        // Both fetches finish before the transaction, so the database is written once per sync. An
        // InterruptedException thrown while parsing leaves sync before anything is saved and
        // before the done message is sent.
        List<Contact> receivedContacts = refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, callback);
        // If the received fetch failed, the shared list is not requested at all; the received list
        // is then empty too, so the transaction saves nothing.
        List<Contact> sharedContacts = error != null ? new ArrayList<Contact>() : refreshContactsList(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, callback);
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        databaseQueryHelper.alterContactsTable();
        databaseQueryHelper.executeInTransaction(DBContext.DBContextType.EVENT, new ContactsDBTransaction(receivedContacts, sharedContacts));
        SyncTaskHelper.sendDoneMessage(this, messenger);
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    /**
     * Called for each array element in processContactListResponse, which is the only point where
     * an interrupt takes effect in this class.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Saves both lists inside one database transaction. The lists come from refreshContactsList,
     * which never returns null, but null entries inside them are skipped.
     */
    static class ContactsDBTransaction extends DBTransaction {
        private List<Contact> received;
        private List<Contact> shared;
        ContactsDBTransaction(List<Contact> received, List<Contact> shared) {
            this.received = received;
            this.shared = shared;
        }

        @Override
        public boolean runWithDb(SQLiteDatabaseHolder db) {
            boolean somethingSaved = false;
            if (saveSharedContacts(db)) {
                somethingSaved = true;
            }
            if (saveReceivedContacts(db)) {
                somethingSaved = true;
            }
            if (somethingSaved) {
                // Observers of the selected event's contacts URI are notified only when at least
                // one contact was written, so a run with no changes wakes no one.
                Uri dataUri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "contacts")
                        .build();
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                resolver.notifyChange(dataUri, null);
            }
            // Returns true even when nothing was saved or a save returned a negative result.
            return true;
        }

        private boolean saveSharedContacts(SQLiteDatabaseHolder db) {
            boolean somethingSaved = false;
            for (Contact sharedContact : shared) {
                if (sharedContact == null) {
                    continue;
                }
                // Public contacts are accepted right away; others stay requested.
                if (sharedContact.isPublic()) {
                    sharedContact.setStatus(Contact.Status.accepted);
                } else {
                    sharedContact.setStatus(Contact.Status.requested);
                }

                if (saveContact(db, sharedContact)) {
                    somethingSaved = true;
                }
            }
            return somethingSaved;
        }

        private boolean saveReceivedContacts(SQLiteDatabaseHolder db) {
            boolean somethingSaved = false;
            for (Contact receivedContact : received) {
                if (receivedContact == null) {
                    continue;
                }
                if (saveContact(db, receivedContact)) {
                    somethingSaved = true;
                }
            }
            return somethingSaved;
        }

        /**
         * Only contacts whose hasChanged is true are saved, and a non-negative result from save
         * counts as saved. For unchanged contacts the transaction yields when contended, so a long
         * run of unchanged rows does not block other database users.
         */
        private boolean saveContact(SQLiteDatabaseHolder db, Contact contact) {
            if (contact.hasChanged()) {
                return contact.save() >= 0;
            } else {
                db.yieldIfContendedSafely();
                return false;
            }
        }
    }

    /**
	 * Fetches a contact list from the server and parses it. On a request error the error is stored and
	 * the delegate is notified on the main thread.
	 * @param contactListUrlType
	 *            - Type specified by the calling method
	 * @param delegate
	 *            - Callback for the refreshContactsList call
	 */
	protected List<Contact> refreshContactsList(CompassUriBuilder.UrlType contactListUrlType, final HttpClientResultCallback delegate) throws InterruptedException {
		// Without an authenticated user or a selected event an empty list is returned and error
		// stays null, so sync still runs the transaction, which then saves nothing.
		if(!AuthenticationHelper.isAuthenticated() || Event.getSelectedEventOid() == null){
			return new ArrayList<Contact>();
		}
		String contactRequestUrl = new CompassUriBuilder(contactListUrlType).toString();
		if(TextUtils.isEmpty(contactRequestUrl)) {
			CCLogger.error(TAG, "refreshContactsList", String.format("Error - contact request url was null. contactListRequestURL = %s, delegate = %s",
				contactListUrlType, delegate));
			return new ArrayList<Contact>();
		} 
		// Blocks the calling thread until the response arrives.
		CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(contactRequestUrl);
		if(result.getError() != null) {
            // Stored on the instance so sync skips the second fetch and ContactsFetchAsync can see
            // it; the runnable reads this field when it runs on the main thread.
            error = result.getError();
			if (delegate != null) {
				ThreadUtil.runOnMainThread(new Runnable(){
					public void run() {
						delegate.didFinishWithError(error);
					}
				});
			}
		} else {
			// A missing result or a result object that is not a JSONArray yields an empty list
			// without setting error.
			if(result.getResult() != null && result.getResult().getObject() instanceof JSONArray) {
				// The URL type picks the tag: the shared-list URL gives shared, every other type
				// gives received.
				return processContactListResponse((JSONArray)result.getResult().getObject(),
						contactListUrlType == CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL ? Contact.SharedOrReceived.shared : Contact.SharedOrReceived.received);
			}
		}
        return new ArrayList<Contact>();
	}
	
	/**
	 * Turns every object in the received JSONArray into a contact. An object that fails is logged
	 * and skipped, and the rest of the array is still processed.
	 * 
     * @param result
     *          the received contact list
     * @param sharedOrReceived
     *          whether or not the object is a shared contact or a received one
	 */
	protected List<Contact> processContactListResponse(JSONArray result, Contact.SharedOrReceived sharedOrReceived) throws InterruptedException {
        List<Contact> contacts = new ArrayList<Contact>();
		if(result == null || sharedOrReceived == null) {
			return contacts;
		}

		for(int i = 0; i < result.length(); i++) {
			// Checked before each element, so an interrupt stops parsing mid-array and the
			// exception propagates out of sync, discarding the contacts built so far.
			checkInterrupt();
			try {
				Contact contact = DTOMapper.getContact(result.getJSONObject(i));
				contact.setSharedOrReceived(sharedOrReceived);
				cleanUpDisplayName(contact);
                contacts.add(contact);
			} catch (JSONException e) {
				CCLogger.error(TAG, "processHubResult", String.format("error getting contact JSON before saving to database. result size = %s, i = %s, contact status = %s, error message = %s",
					    result.length(), i, sharedOrReceived, e.getMessage()), e);
			} catch (Exception ex) {
				CCLogger.error(TAG, "getAllContacts", String.format("error inserting contact to database. result size = %s, i = %s, contact status = %s, error message = %s",
						result.length(), i, sharedOrReceived, ex.getMessage()), ex);
			}
		}
        return contacts;
	}

    private void cleanUpDisplayName(Contact contact) {
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        String displayName = contact.getDisplayName();
        // Display names that only repeat first and last name are cleared: first "Ana", last "Lee",
        // display "Ana Lee" becomes empty, while "Dr. Ana Lee" is kept. Null or empty display
        // names are left unchanged.
        if(!StringUtility.isNullOrEmpty(displayName) && String.format("%s %s", firstName, lastName).equals(displayName)) {
            contact.setDisplayName("");
        }
    }

	/**
	 * Runs a ContactSync through AsyncSyncTask with no shared interrupt flag, then reports the
	 * outcome to the callback after execution.
	 */
	public static class ContactsFetchAsync extends AsyncSyncTask {
        public ContactsFetchAsync(HttpClientResultCallback callback) {
            super(new ContactSync(callback, null));
        }

        @Override
        protected void onPostExecute(Void result) {
            ContactSync syncTask = ((ContactSync)getSyncTask());
            super.onPostExecute(result);
            HubError error = syncTask.getError();
            // Success is judged only by the error field, so an unauthenticated run or one without
            // a selected event also leaves error null and is reported as success; didFinishRequest
            // is called only when a callback exists.
            if(error != null) {
                // The callback was already notified of the error by refreshContactsList.
                CCLogger.error(TAG, "onPostExecute: error has occurred.  contacts fetch did not complete.");
            } else {
                if(syncTask.getCallback() != null)
                    syncTask.getCallback().didFinishRequest(0, null, null);
            }
        }
    }
	
}
