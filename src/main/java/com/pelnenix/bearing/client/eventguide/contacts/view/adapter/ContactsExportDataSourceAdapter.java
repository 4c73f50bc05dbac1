/*
 * Turns the model's items into list rows, choosing a layout per item type. getItemViewType puts
 * headers and contacts in separate recycling pools, so getView can reuse a convertView without
 * checking which layout it holds.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Contact;

/**
 * The rows of a contacts model: each contact with its avatar, name and organization (checked when picked in a
 * multiple choice list), and the pending contacts header when the model has one.
 */
public class ContactsExportDataSourceAdapter extends ADataSourceAdapter {

    /**
     * View types must lie between 0 and getViewTypeCount() - 1, so these two values match the
     * count of 2 returned below.
     */
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_PENDING_HEADER = 1;

    private final LayoutInflater inflater;
    private final ContactImageBinder imageBinder;

    public ContactsExportDataSourceAdapter(Activity activity, ContactImageBinder imageBinder) {
        this.inflater = LayoutInflater.from(activity);
        this.imageBinder = imageBinder;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a PendingContactsHeader is treated as a contact row.
        return getItem(position) instanceof PendingContactsHeader ? TYPE_PENDING_HEADER : TYPE_CONTACT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The model must hold only IContactItems, and every item that is not a header is then cast
        // to ContactItem.
        IContactItem item = (IContactItem) getItem(position);
        if (item instanceof PendingContactsHeader) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_pending_contacts_header, parent, false);
            ((TextView) view.findViewById(R.id.pending_contacts_count)).setText(((PendingContactsHeader) item).getDisplayText());
            return view;
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_contact, parent, false);
        Contact contact = ((ContactItem) item).getContact();
        ((TextView) view.findViewById(R.id.cc_contactable_person_name)).setText(contact.fullNameWithSuffix());
        TextView organization = view.findViewById(R.id.cc_contactable_person_organization);
        organization.setText(contact.getOrganizationName());
        // A recycled row may still be GONE from an earlier contact, so visibility is set both ways
        // on every bind. An empty organization leaves the name alone in the row.
        organization.setVisibility(TextUtils.isEmpty(contact.getOrganizationName()) ? View.GONE : View.VISIBLE);
        // The binder looks up its own image view id in this row; if the row has no such view it
        // does nothing.
        imageBinder.bind(view, contact);
        return view;
    }
}
