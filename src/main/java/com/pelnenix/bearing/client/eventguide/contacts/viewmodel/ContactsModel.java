/*
 * Builds the contact list shown for the selected event from the local contacts table and keeps it
 * in one item list that can be written to and read from a Parcel. loadWithMore chooses the path.
 * Without authentication only scanned contacts are read. With the confirmed flag set, the database
 * is read directly. Otherwise ContactSharingHandler refreshes contacts first, and loadData runs
 * from its callback. The two load flags choose the status filter. Search text adds a LIKE clause
 * whose bound values go into the shared whereArgs field, so that field must be filled between its
 * reset and the findByCriteria call.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model used to retrieve a list of contacts.
 */
public class ContactsModel extends Model<List<IContactItem>> implements Parcelable {
    private static final String TAG = "ContactsModel";

    /**
     * Column names the search text is matched against, filled once when the class loads.
     * custom_fields_search_data is included only if the feature was enabled at that moment, and
     * the number of bound search arguments follows this list's size.
     */
    private static final List<String> SEARCH_FIELDS = new ArrayList<String>();
    static {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("display_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");
        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields")) {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    public static final String PENDING_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ",
            "status", Contact.Status.pending);
    static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE = String.format(" (%s == '%s' OR %s == '%s') ",
            "status", Contact.Status.accepted, "status", Contact.Status.requested);
    /**
     * Scanned contacts must pass the accepted-or-requested status test and also have source
     * 'scan'.
     */
    static final String SCANNED_CONTACTS_WHERE_CLAUSE = String.format("( %s ) AND  ( %s  = '%s' ) ", ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE,
            "source", "scan");

    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ", "source", "scan");
    private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE = String.format(" %s OR %s == '%s' ", ONLY_SCANNED_CONTACTS_WHERE_CLAUSE,
                                    "status", Contact.Status.accepted);
    /**
     * SQL's AND binds tighter than OR, so this matches rows whose status is accepted, or rows
     * whose status is NULL and whose shared_or_received is not NULL.
     */
    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE = String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL",
                                    "status", Contact.Status.accepted,
                                    "status", "shared_or_received");

    private boolean loadPendingContacts = false;
    private boolean loadConfirmedContacts = false;
    private String search;

    private ContactSharingHandler handler = new ContactSharingHandler();
    private final List<IContactItem> data = new ArrayList<IContactItem>();

    /**
     * Bound values for the search clause, one per search field and in the same order as its
     * placeholders; this is null when there is no search.
     */
    private String[] whereArgs;

    /**
     * Sets whether pending contacts should be loaded.
     * @param loadPendingContacts true to load pending contacts.
     */
    public void setLoadPendingContacts(boolean loadPendingContacts) {
        this.loadPendingContacts = loadPendingContacts;
    }

    /**
     * Sets whether confirmed contacts should be loaded.
     * @param loadConfirmedContacts true to load confirmed contacts.
     */
    public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    /**
     * The status filter is chosen in priority order: pending wins if both flags are set, then
     * confirmed, otherwise accepted or requested. For example, confirmed with search "ann" gives
     * "( accepted clause ) and ( first_name ... OR ... )" plus one argument per search field.
     */
    private List<Contact> getContacts(String searchText) {
        StringBuilder criteria = new StringBuilder();

        criteria.append("( ");
        if (loadPendingContacts) {
            criteria.append(PENDING_CONTACTS_WHERE_CLAUSE);
        } else if (loadConfirmedContacts) {
            criteria.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        } else {
            criteria.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }
        criteria.append(") ");

        // Reset first so that a query without search text does not reuse arguments left from an
        // earlier search.
        whereArgs = null;
        if (!TextUtils.isEmpty(searchText)) {
            criteria.append(" and (");
            criteria.append(getContactSearchWhereClause(searchText));
            criteria.append(") ");
        }

        // The sort key joins the upper-cased first name, last name and suffix; COALESCE turns a
        // NULL part into '' so that one missing part does not make the whole key NULL.
        return Contact.findByCriteria(Contact.class, criteria.toString(), whereArgs,
                "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
    }

    /**
     * Appends after whatever is already in data, so items follow the pending header when loadData
     * added one.
     */
    private void addContacts(List<Contact> contacts) {
        for (Contact contact : contacts) {
            data.add(new ContactItem(contact));
        }
    }

    /**
     * Returns the live list held by the model; loads clear and refill this same list.
     */
    public List<IContactItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public IContactItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public void loadWithMore(boolean more) {
        // A call made while the state is loading returns at once, so only one load runs at a time.
        if (ModelState.loading == getState()) {
            return;
        }
        didStartLoad();

        // Both callback outcomes reload from the local database, so stored contacts are still
        // shown when the refresh fails. On success the reload happens only while an event is
        // selected.
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {

            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (Event.getSelectedEvent() == null) {
                    return; // stop processing if an event was not selected
                }
                loadData();
            }

            @Override
            public void didFinishWithError(HubError error) {
                loadData();
            }
        };

        // Unauthenticated users get only scanned contacts. Confirmed lists skip the server refresh
        // and read local data at once.
        if (AuthenticationHelper.isAuthenticated()) {
            if (loadConfirmedContacts) {
                loadData();
            } else {
                handler.refreshContacts(callback);
            }
        } else {
            loadScannedContacts();
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Items are read back in the order writeToParcel wrote them, after the superclass state,
        // using this class's loader to rebuild each item.
        for (Parcelable parcelable : Arrays.asList(in.readParcelableArray(ContactsModel.class.getClassLoader())))
            data.add((IContactItem) parcelable);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The empty typed array lets toArray allocate an IContactItem[] of the right size.
        IContactItem[] array = {};
        array = data.toArray(array);
        dest.writeParcelableArray(array, flags);
    }

    public ContactsModel() {}

    /**
     * The data field is initialised before this body runs, so readFromParcel can append to it.
     */
    public ContactsModel(Parcel in) {
        this.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so Android can rebuild the model from a Parcel.
     */
    public static final Parcelable.Creator<ContactsModel> CREATOR
                               = new Parcelable.Creator<ContactsModel>() {
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }

        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };

    /**
     * Ignores both load flags. It applies the scanned clause with the same search handling and the
     * same sort as getContacts.
     */
    public List<Contact> getQRScannedContacts(String searchText) {
        StringBuilder criteria = new StringBuilder();
        criteria.append(SCANNED_CONTACTS_WHERE_CLAUSE);

        whereArgs = null;
        if (!TextUtils.isEmpty(searchText)) {
            criteria.append(" and (");
            criteria.append(getContactSearchWhereClause(searchText));
            criteria.append(") ");
        }

        return Contact.findByCriteria(Contact.class, criteria.toString(), whereArgs,
                "(COALESCE(UPPER(first_name),'') || COALESCE(UPPER(last_name),'') || COALESCE(UPPER(suffix),'')) ASC");
    }

    /**
     * Each field is followed by DatabaseQueryHelper's bounded LIKE fragment and joined with OR. As
     * a side effect, whereArgs is replaced with one bounded value per field, so with nine fields
     * there are nine identical arguments. Empty text returns null and leaves whereArgs unchanged.
     */
    protected String getContactSearchWhereClause(String searchText) {
        // create search where clause
        String query = null;
        if (!TextUtils.isEmpty(searchText)) {
            // add OR statements for each searchable field using a
            // like statement to match any text in it.
            StringBuilder contactQuery = new StringBuilder();
            whereArgs = new String[SEARCH_FIELDS.size()];
            for (int i = 0; i < SEARCH_FIELDS.size(); i++) {
                // add OR clause
                if (contactQuery.length() > 0) {
                    contactQuery.append(" OR ");
                }

                // add search field
                contactQuery.append(SEARCH_FIELDS.get(i));
                contactQuery.append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[i] = DatabaseQueryHelper.getBoundedLikeValue(searchText);
            }
            query = contactQuery.toString();
        }
        return query;
    }

    /**
     * Finds the number of pending contacts.
     * @return the number of pending contacts.
     */
    public int getPendingContactsCount() {
        // Format SQL string for pending contacts and query db.
        String SQL = String.format("select count(*) as %s from %s where %s = '%s' ",
                "row_count", "contacts",
                "status", Contact.Status.pending);
        // Reads the count back through the row_count alias; an empty result list yields 0.
        List<ContentValues> resultList = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(SQL);
        // Return value.
        return (resultList.size() > 0)
                ? resultList.get(0).getAsInteger("row_count")
                : 0;
    }

    /**
     * Queries the db for pending contacts.
     *
     * @return true if at least one pending contact exists.
     */
    public boolean hasPendingContacts() {
        // Runs a fresh count query on every call.
        return (getPendingContactsCount() > 0);
    }

    /**
     * Clears and rebuilds data, then marks the load finished. Only the default list, where neither
     * flag is set, gets a header, and only when the count is above zero. Its text comes from
     * BadgeCounter for that count, and the count query runs a second time here.
     */
    protected void loadData() {
        data.clear();

        // if no pending contacts then don't show a header
        if (!loadConfirmedContacts && hasPendingContacts()
                && !loadPendingContacts) {
            int badgeCount = this.getPendingContactsCount();
            String displayText = BadgeCounter.getCountString(badgeCount);

            data.add(new PendingContactsHeader(displayText));
        }

        List<Contact> contacts = getContacts(search);
        addContacts(contacts);

        didFinishLoad();
    }

    /**
     * Clears data and rebuilds it from scanned contacts only, with no header.
     */
    protected void loadScannedContacts() {
        data.clear();
        List<Contact> contacts = getQRScannedContacts(search);
        addContacts(contacts);
        didFinishLoad();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean hasMore() {
        // Returns true only while the state is loading or needsReload; the error state is
        // excluded.
        return (this.getState() != ModelState.error)
                && (this.getState() == ModelState.loading || this.getState() == ModelState.needsReload);
    }
}
