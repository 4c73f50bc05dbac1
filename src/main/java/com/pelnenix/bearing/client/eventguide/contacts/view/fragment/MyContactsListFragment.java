/*
 * Lists the ContactsModel made by createModel through a ContactsExportDataSourceAdapter, and
 * reloads it whenever the selected event's contacts uri reports a change. The observer is
 * registered in onStart and removed in onStop, so changes made while the fragment is stopped are
 * not replayed when it starts again. Subclasses replace createModel and setupDataSource to show
 * another set of contacts with the same lifecycle.
 */
package com.pelnenix.bearing.client.eventguide.contacts.view.fragment;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.view.adapter.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The user's contacts (nx://contacts), headed by the count of contacts waiting to be accepted (which opens them).
 * A tap on a contact opens its details. The list follows the contacts table.
 */
public class MyContactsListFragment extends ListViewFragment {

    /**
     * Created in setupDataSource; protected so that subclasses can put their own model here.
     */
    protected ContactsModel model;

    /**
     * Runs on the main looper, so the reload touches the adapter on the UI thread. The isAdded
     * check skips changes that arrive after the fragment has left its activity.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (model != null && isAdded()) {
                model.loadWithMore(false);
            }
        }
    };

    @Override
    protected int specifyContentViewId() {
        return R.layout.contacts_list_layout;
    }

    /**
     * Overridden with an empty body, so the inherited setup step does nothing for this list.
     */
    @Override
    public void setupFastScroll() {
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        model = createModel();
        ContactsExportDataSourceAdapter adapter = new ContactsExportDataSourceAdapter(getActivity(), new ContactImageBinder(R.id.list_item_async_image));
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
        model.loadWithMore(false);
    }

    protected ContactsModel createModel() {
        return new ContactsModel();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.contacts_my_contacts_title));
        // With notifyForDescendants set to true, a change to any uri below the event's contacts
        // uri also triggers a reload. The uri uses the event selected when the fragment starts.
        ApplicationDelegate.getContext().getContentResolver().registerContentObserver(
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "contacts").build(), true, contactsObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contactsObserver);
    }

    @Override
    public void setNoDataResourceForModel() {
        setNoDataMessage(android.R.id.empty, getString(R.string.contacts_my_contacts_empty));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Any row that is not a ContactItem is the pending header, and tapping it opens the
        // pending contacts list.
        IContactItem item = model.getItem(position);
        if (item instanceof ContactItem) {
            navigateToUrl(new ContactSharingHandler().getNxUrlForContact(((ContactItem) item).getContact().getOid()), getActivity());
        } else {
            navigateToUrl("nx://pendingContacts", getActivity());
        }
    }
}
