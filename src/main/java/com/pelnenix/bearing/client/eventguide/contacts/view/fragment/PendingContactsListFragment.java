/*
 * Keeps MyContactsListFragment's lifecycle and contacts observer, but loads a model flagged for
 * pending contacts and draws each row with a data-binding layout. While started, it also registers
 * ContactShareSyncHelper's receiver with the local broadcast manager for the accept and ignore
 * actions, both complete and error, and removes it in onStop. Row taps are ignored; each row gets
 * a view model that holds its contact oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.PendingContactItemViewModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;

/**
 * The contacts that shared their details with the user and wait to be accepted (nx://pendingContacts): each can
 * be accepted or ignored. The outcome is told in a toast.
 */
public class PendingContactsListFragment extends MyContactsListFragment {

    private BroadcastReceiver outcomeReceiver;

    @Override
    protected ContactsModel createModel() {
        ContactsModel pendingModel = new ContactsModel();
        // The same model class as the parent list; only this flag changes what it loads.
        pendingModel.setLoadPendingContacts(true);
        return pendingModel;
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // Replaces the parent's setup entirely, so the pending adapter rather than the contacts
        // adapter is attached before the first load.
        model = createModel();
        PendingContactsAdapter adapter = new PendingContactsAdapter();
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
        model.loadWithMore(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after super.onStart, which sets the parent's title, so this title is the one shown.
        setTitle(getString(R.string.contacts_pending_contacts_title));
        // Kept in a field so that onStop unregisters the same receiver instance that was
        // registered here.
        outcomeReceiver = ContactShareSyncHelper.getInstance().getBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.contact.accept.complete");
        filter.addAction("com.pelnenix.contact.ignore.complete");
        filter.addAction("com.pelnenix.contact.accept.error");
        filter.addAction("com.pelnenix.contact.ignore.error");
        // Local broadcasts stay within the app, and only intents with these four actions reach the
        // receiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(outcomeReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(outcomeReceiver);
    }

    @Override
    public void setNoDataResourceForModel() {
        setNoDataMessage(android.R.id.empty, getString(R.string.contacts_pending_contacts_empty));
    }

    /**
     * Overridden empty so that a row tap does not run the parent's navigation to a contact or to
     * the pending list.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    }

    /** A row per pending contact, bound to its view model (details, accept, ignore). */
    private class PendingContactsAdapter extends ADataSourceAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its binding under list_item_binding. A new row is inflated
            // and tagged on the next line, so a later reuse finds its binding.
            ListItemMyContactPendingContactBinding binding = convertView != null
                    ? (ListItemMyContactPendingContactBinding) convertView.getTag(R.id.list_item_binding)
                    : ListItemMyContactPendingContactBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            binding.getRoot().setTag(R.id.list_item_binding, binding);
            ContactItem item = (ContactItem) getItem(position);
            // A new view model is made on each getView call; it knows the contact only by its oid.
            PendingContactItemViewModel viewModel = new PendingContactItemViewModel();
            viewModel.setContactOid(item.getContact().getOid());
            binding.setContact(item.getContact());
            binding.setViewModel(viewModel);
            // Applies the bindings now instead of on the next frame, so a recycled row never shows
            // the previous contact's values.
            binding.executePendingBindings();
            return binding.getRoot();
        }
    }
}
