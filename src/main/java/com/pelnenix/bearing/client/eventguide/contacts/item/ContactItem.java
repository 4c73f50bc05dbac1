/*
 * Wraps a Contact as a list row that equals any other row of the same oid, and travels through a
 * Parcel as the wrapped contact alone.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contact row of the contact lists. Rows of the same contact are equal, so that a selection outlives reloads.
 */
public class ContactItem implements IContactItem {

    private final Contact contact;

    public ContactItem(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean equals(Object other) {
        // TextUtils.equals treats two null oids as equal, so rows of contacts without an oid all
        // match each other.
        return other instanceof ContactItem && TextUtils.equals(contact.getOid(), ((ContactItem) other).contact.getOid());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null oid hashes to 0, and equal oids give equal hashes.
        return contact.getOid() != null ? contact.getOid().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contact, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            // Reads back the one Parcelable that writeToParcel wrote, using Contact's class loader
            // so the contact class can be found.
            return new ContactItem((Contact) in.readParcelable(Contact.class.getClassLoader()));
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
