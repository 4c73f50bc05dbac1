package com.pelnenix.bearing.client.eventguide.contacts.export;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The export of contacts to the phone, limited to the contacts found there already (argument "duplicateOids"):
 * the user confirms saving them again.
 */
public class DuplicateContactListExportFragment extends ContactListExportFragment {

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contacts_my_contacts_export_duplicates_title));
    }

    @Override
    protected List<String> getContactOids(Collection<IContactItem> contactItems) {
        List<String> oids = super.getContactOids(contactItems);
        ArrayList<String> duplicateOids = getArguments() != null ? getArguments().getStringArrayList("duplicateOids") : null;
        if (oids != null && duplicateOids != null) {
            oids.retainAll(duplicateOids);
        }
        return oids;
    }
}
