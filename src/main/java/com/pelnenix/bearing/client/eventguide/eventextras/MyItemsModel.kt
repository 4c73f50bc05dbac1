package com.pelnenix.bearing.client.eventguide.eventextras

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.support.v4.content.LocalBroadcastManager

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.getBooleanPreference
import com.pelnenix.bearing.client.model.setBooleanPreference
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount

/**
 * View model for the "My Items" side navigation drawer section. Populates item views for
 * the 'My Items' section.
 */
class MyItemsModel(resources: Resources,
                   event: Event,
                   uriChangeObserver: UriChangeObserver,
                   broadcastManager: LocalBroadcastManager)
    : BadgeableNavigationItemsModel(resources, event, uriChangeObserver, broadcastManager) {

    /**
     * These getters have no backing field, so the string is looked up again on every access.
     */
    private val eventExtrasSection: String
        get() = resources.getString(R.string.side_nav_my_items_title) ?: "My Items"

    private val myScheduleTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_schedule) ?: "My Schedule"

    private val myMessagesTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_messages) ?: "My Messages"

    private val myAppointmentsTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_appointments) ?: "My Appointments"

    private val myContactsTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_contacts) ?: "My Contacts"

    private val myNotesTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_notes) ?: "My Notes"

    private val myTravelTitle: String
        get() = resources.getString(R.string.side_nav_my_items_my_travel) ?: "My Travel"

    init {
        val contactsUri = EventContentProvider.buildEntityUri(event, "contacts").build()
        addUriObserver(contactsUri, UriChangeObserver.ChangeObserver { this.updateContactsBadgeView() })

        val invitationsUri = EventContentProvider.buildListUri(event, "invitations").build()
        // One observer serves both the invitations list and the schedule-item invitees, so a
        // change to either refreshes the same invitations badge.
        val invitationsAndInviteesObserver = UriChangeObserver.ChangeObserver { this.updateInvitationsBadgeView() }
        addUriObserver(invitationsUri, invitationsAndInviteesObserver)

        val scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build()
        addUriObserver(scheduleItemInviteesUri, invitationsAndInviteesObserver)

        // The messages badge is refreshed only through this local broadcast, so senders must use
        // exactly this action string.
        addBroadcastReceiver(broadcastManager, "com.pelnenix.unreadMessages", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateMessagesBadgeView()
            }
        })

        val attachmentsUri = AttachmentsContentProvider.getUri(event.oid).build()
        // An attachments change rebuilds the whole item list through populateItems instead of
        // refreshing a single badge.
        addUriObserver(attachmentsUri, UriChangeObserver.ChangeObserver { this.populateItems() })
    }

    override fun onCollapsed() {
        super.onCollapsed()
        // The expanded state is stored per event; onExpanded and getExpandedState must use this
        // same key.
        event.setBooleanPreference("isMyItemsExpanded", false)
    }

    override fun onExpanded() {
        super.onExpanded()
        event.setBooleanPreference("isMyItemsExpanded", true)
    }

    override fun getExpandedState(): Boolean {
        return event.getBooleanPreference("isMyItemsExpanded")
    }

    override fun getSectionTitle(): String {
        return eventExtrasSection
    }

    override fun populateItemsBuilder(): Builder {
        val builder = Builder()

        // My Schedule
        var url = CompassUriBuilder()
                ._encodedPath("nx://mySchedule")
                .toString()
        builder.buildListItem(myScheduleTitle, R.drawable.ic_my_schedule, url)

        // My Messages
        if (NavigationHelper.showMessaging(event)) {
            url = CompassUriBuilder()
                    ._encodedPath("nx://inbox")
                    .toString()
            builder.buildListItem(myMessagesTitle, R.drawable.ic_my_messages, url)
        }

        // My Appointments
        if (NavigationHelper.showMyAppointments(event)) {
            url = CompassUriBuilder()
                    ._encodedPath("nx://invitations")
                    .toString()
            builder.buildListItem(myAppointmentsTitle, R.drawable.ic_my_appointments, url)
        }

        // My Contacts
        url = createContactsUriBuilder()
                .toString()
        builder.buildListItem(myContactsTitle, R.drawable.ic_my_contacts, url)

        // My Notes
        url = CompassUriBuilder()
                ._encodedPath("nx://notes")
                .appendQueryParameter("listName", resources.getString(R.string.side_nav_my_items_my_notes))
                .toString()
        builder.buildListItem(myNotesTitle, R.drawable.ic_my_notes, url)

        // My Travel
        if (NavigationHelper.showMyTravel(event)) {
            url = CompassUriBuilder()
                    ._encodedPath("nx://travelData")
                    .toString()
            builder.buildListItem(myTravelTitle, R.drawable.ic_my_travel, url)
        }

        return builder
    }

    /**
     * The contacts list opened from here is limited to accepted contacts.
     */
    private fun createContactsUriBuilder(): CompassUriBuilder {
        return CompassUriBuilder()
                ._encodedPath("nx://contacts")
                .appendQueryParameter("listName", resources.getString(R.string.side_nav_my_items_my_contacts))
                .appendQueryParameter("contactsList", "acceptedContacts")
    }

    override fun updateAllBadges() {
        // The base class refreshes its badges first, then the three badges owned by this section.
        super.updateAllBadges()

        updateContactsBadgeView()
        updateInvitationsBadgeView()
        updateMessagesBadgeView()
    }

    private fun updateContactsBadgeView() {
        // The badge key is the path the My Contacts item is built with in
        // createContactsUriBuilder; the two must stay in step or the count lands on no item.
        updateBadge("nx://contacts"
        ) { ContactsModel().pendingContactsCount }
    }

    private fun updateMessagesBadgeView() {
        updateBadge("nx://inbox"
        ) { PendingNotificationsCount.getInstance().aggregate().toInt() }
    }

    private fun updateInvitationsBadgeView() {
        // The invitations badge is only refreshed under the same condition that adds the My
        // Appointments item, so no badge is computed for an item that is not in the list.
        if (NavigationHelper.showMyAppointments(event)) {
            updateBadge("nx://invitations"
            ) { Invitation.getBadgeCount() }
        }
    }
}
