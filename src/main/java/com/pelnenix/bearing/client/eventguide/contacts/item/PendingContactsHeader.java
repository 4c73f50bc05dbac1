/*
 * A list row that holds only its display text; writeToParcel writes it as one string and CREATOR
 * reads that string back.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The row heading the contact list when contacts wait to be accepted; it shows their count.
 */
public class PendingContactsHeader implements IContactItem {

    /**
     * The caller formats the text; this class computes nothing from it.
     */
    private final String displayText;

    /**
     * equals is not overridden, so two headers with the same text are still different rows.
     */
    public PendingContactsHeader(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayText);
    }

    public static final Parcelable.Creator<PendingContactsHeader> CREATOR = new Parcelable.Creator<PendingContactsHeader>() {
        @Override
        public PendingContactsHeader createFromParcel(Parcel in) {
            return new PendingContactsHeader(in.readString());
        }

        @Override
        public PendingContactsHeader[] newArray(int size) {
            return new PendingContactsHeader[size];
        }
    };
}
