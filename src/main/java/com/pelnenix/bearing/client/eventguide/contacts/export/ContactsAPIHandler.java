package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the user's contacts into the phone's contacts (the system contacts provider), in the account the user
 * picked and in a group named for the event. Contacts the phone has already (by name) are handed to the export
 * screen's duplicate view instead, from which the user may save them again.
 */
public class ContactsAPIHandler {

    private static final String TAG = ContactsAPIHandler.class.getSimpleName();

    private final ContactListExportFragment exportFragment;

    public ContactsAPIHandler() {
        this(null);
    }

    /**
     * @param exportFragment the export screen, shown the contacts found in the phone already
     */
    public ContactsAPIHandler(ContactListExportFragment exportFragment) {
        this.exportFragment = exportFragment;
    }

    /**
     * @return the accounts contacts can be saved to: the phone itself first, then the device's accounts
     */
    public Account[] getAccounts() {
        Context context = ApplicationDelegate.getContext();
        List<Account> accounts = new ArrayList<>();
        accounts.add(new Account(context.getString(R.string.contacts_export_phone_account), "phone"));
        accounts.addAll(Arrays.asList(AccountManager.get(context).getAccounts()));
        return accounts.toArray(new Account[accounts.size()]);
    }

    /**
     * Saves the contacts with these oids in the account, but those the phone has already: they go to the export
     * screen's duplicate view (saved again only from there).
     *
     * @return true if every contact was saved
     */
    public boolean exportContacts(Context context, String[] contactOids, Account account) {
        ContentResolver resolver = context.getContentResolver();
        ContactContentProviderBuilder builder = new ContactContentProviderBuilder();
        boolean saveAgain = exportFragment instanceof DuplicateContactListExportFragment;
        final List<String> duplicateOids = new ArrayList<>();
        boolean allSaved = true;
        try {
            long groupId = findOrCreateGroup(resolver, account);
            for (String oid : contactOids) {
                Contact contact = Contact.findFirstByOid(Contact.class, oid);
                if (contact == null) {
                    allSaved = false;
                    continue;
                }
                if (!saveAgain && isInPhone(resolver, contact)) {
                    duplicateOids.add(oid);
                    continue;
                }
                resolver.applyBatch(ContactsContract.AUTHORITY, builder.generateContentProviderContactOperation(account, contact, groupId));
            }
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            CCLogger.error(TAG, "exportContacts", "failed to save the contacts in the phone", e);
            return false;
        }
        if (!duplicateOids.isEmpty() && exportFragment != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    exportFragment.showDuplicateContactView(duplicateOids);
                }
            });
            return false;
        }
        return allSaved;
    }

    /**
     * @return true if the phone has a contact of the contact's name already
     */
    private boolean isInPhone(ContentResolver resolver, Contact contact) {
        List<String> args = new ArrayList<>();
        args.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        String selection = ContactsContract.Data.MIMETYPE + " = ?"
                + nameCondition(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName(), args)
                + nameCondition(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName(), args);
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                selection, args.toArray(new String[args.size()]), null);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String nameCondition(String column, String name, List<String> args) {
        if (TextUtils.isEmpty(name)) {
            return " AND " + column + " IS NULL";
        }
        args.add(name);
        return " AND " + column + " = ?";
    }

    /**
     * @return the id of the account's group named for the selected event, made if there is none
     */
    private long findOrCreateGroup(ContentResolver resolver, Account account) {
        String title = Event.getSelectedEvent() != null ? Event.getSelectedEvent().getName() : ApplicationDelegate.getContext().getString(R.string.app_name);
        boolean phone = "phone".equals(account.type);
        String selection = ContactsContract.Groups.TITLE + " = ? AND " + (phone
                ? ContactsContract.Groups.ACCOUNT_TYPE + " IS NULL"
                : ContactsContract.Groups.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Groups.ACCOUNT_NAME + " = ?");
        String[] args = phone ? new String[]{title} : new String[]{title, account.type, account.name};
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, selection, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        group.put(ContactsContract.Groups.ACCOUNT_NAME, phone ? null : account.name);
        group.put(ContactsContract.Groups.ACCOUNT_TYPE, phone ? null : account.type);
        Uri uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
        return Long.parseLong(uri.getLastPathSegment());
    }
}
