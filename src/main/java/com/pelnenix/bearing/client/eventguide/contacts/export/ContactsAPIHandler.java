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
import android.os.RemoteException;
import android.provider.ContactsContract;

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
 * picked and in a group named for the event.
 */
public class ContactsAPIHandler {

    private static final String TAG = ContactsAPIHandler.class.getSimpleName();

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
     * Saves the contacts with these oids in the account.
     *
     * @return true if every contact was saved
     */
    public boolean exportContacts(Context context, String[] contactOids, Account account) {
        ContentResolver resolver = context.getContentResolver();
        ContactContentProviderBuilder builder = new ContactContentProviderBuilder();
        boolean allSaved = true;
        try {
            long groupId = findOrCreateGroup(resolver, account);
            for (String oid : contactOids) {
                Contact contact = Contact.findFirstByOid(Contact.class, oid);
                if (contact == null) {
                    allSaved = false;
                    continue;
                }
                resolver.applyBatch(ContactsContract.AUTHORITY, builder.generateContentProviderContactOperation(account, contact, groupId));
            }
        } catch (RemoteException | OperationApplicationException | RuntimeException e) {
            CCLogger.error(TAG, "exportContacts", "failed to save the contacts in the phone", e);
            return false;
        }
        return allSaved;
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
