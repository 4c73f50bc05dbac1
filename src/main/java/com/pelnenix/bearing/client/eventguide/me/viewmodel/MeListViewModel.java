/*
 * Builds the ordered list of profile menu items for one event, with feature and authentication
 * checks deciding which items appear. While building, it records where each badged item sits. A
 * local broadcast receiver registered in the constructor later updates those items' counts in
 * place and notifies java.util.Observable observers. The receiver is registered against the
 * application context, so the owner must call unregisterBroadcastReceiver to release it.
 */
package com.pelnenix.bearing.client.eventguide.me.viewmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.me.model.MeListItem;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class MeListViewModel extends Observable {

    private List<MeListItem> data;
    private Event event;
    private BroadcastReceiver receiver;
    /**
     * Maps each badge extra key to that item's index in data. Only buildData writes it, and the
     * receiver reads it. The indexes hold as long as data is only appended in build order.
     */
    private HashMap<String, Integer> badgedItemsIndexMap;

    /**
     * Returns early when a receiver already exists, so repeated calls never register twice.
     */
    public void registerBroadcastReceiver() {
        if (receiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.profileBadgesUpdate");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null || data == null) return;//if nothing retrieved, then do nothing
                // Each count applies only when the list has that item and the broadcast carries
                // that extra. For example, an event without messaging records no messaging_badge
                // index, so a messaging count in the broadcast is ignored.
                if (badgedItemsIndexMap.get("messaging_badge") != null && extras.containsKey("messaging_badge")) {
                    data.get(badgedItemsIndexMap.get("messaging_badge")).setBadgeCount(extras.getInt("messaging_badge"));
                }
                if (badgedItemsIndexMap.get("appointments_badge") != null && extras.containsKey("appointments_badge")) {
                    data.get(badgedItemsIndexMap.get("appointments_badge")).setBadgeCount(extras.getInt("appointments_badge"));
                }
                if (badgedItemsIndexMap.get("contacts_badge") != null && extras.containsKey("contacts_badge")) {
                    data.get(badgedItemsIndexMap.get("contacts_badge")).setBadgeCount(extras.getInt("contacts_badge"));
                }

                // java.util.Observable notifies only after setChanged. This runs even when no
                // extra matched, so observers may refresh with no count changed.
                setChanged();
                notifyObservers();
            }
        };

        // Registered against the application context rather than an activity, so it stays active
        // until unregisterBroadcastReceiver runs.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    public void unregisterBroadcastReceiver() {
        if (receiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        // Clearing the field lets a later registerBroadcastReceiver create and register a fresh
        // receiver.
        receiver = null;
    }

    /**
     * The map must exist before buildData, which writes to it. Registration comes last, so the
     * receiver only ever sees a fully built list.
     */
    public MeListViewModel(Event event) {
        data = new ArrayList<>();
        this.event = event;
        badgedItemsIndexMap = new HashMap<>();
        buildData();
        registerBroadcastReceiver();
    }

    public List<MeListItem> getData() {
        return data;
    }

    /**
     * With no event the list stays empty. Items always appear in this order: messages,
     * appointments, contacts, notes, travel, badge, switch event, settings, with any unmet
     * conditional entry left out.
     */
    private void buildData() {
        if (event == null) return;

        if (NavigationHelper.showMessaging(event)) {
            PendingNotificationsCount pendingNotificationsCount = PendingNotificationsCount.getInstance();
            // A missing instance counts as 0. The long total is narrowed with an int cast when
            // passed on.
            long pendingMessages = pendingNotificationsCount != null ? pendingNotificationsCount.aggregate() : 0;
            addItem(R.string.profile_nav_messages, R.drawable.ic_nav_messages, "nx://inbox", true, (int) pendingMessages);
            // The index is taken right after adding. If messaging is the first item it gets 0, and
            // appointments would then get 1.
            badgedItemsIndexMap.put("messaging_badge", data.size() - 1);
        }
        if (NavigationHelper.showMyAppointments((event))) {
            addItem(R.string.profile_nav_appointments, R.drawable.ic_nav_appointments, "nx://sAppointments", true, Invitation.getBadgeCount());
            badgedItemsIndexMap.put("appointments_badge", data.size() - 1);
        }
        // Contacts is always present and badged, so contacts_badge always has an index whenever an
        // event exists.
        addItem(R.string.profile_nav_contacts, R.drawable.ic_nav_contacts, "nx://contacts", true, new ContactsModel().getPendingContactsCount());
        badgedItemsIndexMap.put("contacts_badge", data.size() - 1);

        // Non-badged items pass -1, which addItem ignores because hasBadges is false.
        addItem(R.string.profile_nav_notes, R.drawable.ic_nav_notes, "nx://notes", false, -1);
        if (NavigationHelper.showMyTravel(event)) {
            addItem(R.string.profile_nav_travel, R.drawable.ic_nav_travel, "nx://travelData", false, -1);
        }
        if (AuthenticationHelper.isAuthenticated() && event.featureEnabled(Event.Feature.MY_BADGE)) {
            addItem(R.string.profile_nav_my_badge, R.drawable.ic_nav_my_badge, "nx://myBadge", false, -1);
        }
        addItem(R.string.profile_nav_switch_event, R.drawable.ic_nav_switch_events, "nx://eventDirectory", false, -1);
        if (NavigationHelper.showSettings(event)) {
            addItem(R.string.settings_menu_settings, R.drawable.ic_nav_settings, "nx://settings", false, -1);
        }
    }

    /**
     * The title is resolved from resources once, at build time, and the badge count is set only
     * for badged items.
     */
    private void addItem(final int titleResId, final int icon, final String pathAndQuery, final boolean hasBadges, final int badgeNumber) {
        CompassUriBuilder uriBuilder = getUriBuilder(pathAndQuery);
        MeListItem item = new MeListItem(ApplicationDelegate.getContext().getResources().getString(titleResId), icon, uriBuilder.toString(), hasBadges);
        if (hasBadges) {
            item.setBadgeCount(badgeNumber);
        }
        data.add(item);
    }

    private CompassUriBuilder getUriBuilder(String pathAndQuery) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath(pathAndQuery);
        switch (pathAndQuery) {
            case "nx://notes":
                uriBuilder.appendQueryParameter("listName",
                        ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_notes));
                break;
            case "nx://contacts":
                uriBuilder.appendQueryParameter("listName",
                        ApplicationDelegate.getContext().getResources().getString(R.string.side_nav_my_items_my_contacts));
                uriBuilder.appendQueryParameter("contactsList", "acceptedContacts");
                break;
        }
        return uriBuilder;
    }
}
