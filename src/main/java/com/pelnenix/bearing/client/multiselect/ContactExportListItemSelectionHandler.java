package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

/**
 * The contacts picked for export to the phone. Toggling one, or confirming the pick, is told to the callback.
 */
public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem> {

    public ContactExportListItemSelectionHandler() {
    }

    private ContactExportListItemSelectionHandler(Parcel in) {
        super(in);
    }

    @Override
    public boolean toggleSelection(IContactItem item) {
        boolean selected = super.toggleSelection(item);
        if (getCallback() != null) {
            getCallback().onToggleSelection();
        }
        return selected;
    }

    /**
     * The user confirmed the picked contacts: the callback exports them.
     */
    public void confirmListSelection() {
        if (getCallback() != null) {
            getCallback().onConfirmAction();
        }
    }

    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR = new Parcelable.Creator<ContactExportListItemSelectionHandler>() {
        @Override
        public ContactExportListItemSelectionHandler createFromParcel(Parcel in) {
            return new ContactExportListItemSelectionHandler(in);
        }

        @Override
        public ContactExportListItemSelectionHandler[] newArray(int size) {
            return new ContactExportListItemSelectionHandler[size];
        }
    };
}
