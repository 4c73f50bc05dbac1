package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.contacts.viewmodel.ContactsModel;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * Counts what the badges of the navigation show: unread notifications, pending contact requests and
 * invitations of an event, and writes a count the way a badge shows it.
 */
public class BadgeCounter {

    private static final int MAX_SHOWN_COUNT = 99;

    /**
     * @return the count as a badge shows it: the number, or "99+" above 99
     */
    public static String getCountString(int count) {
        return count > MAX_SHOWN_COUNT ? MAX_SHOWN_COUNT + "+" : String.valueOf(count);
    }

    /**
     * @return the number of unread activity feed notifications of the event
     */
    public static int countNotifications(String eventOid, Context context) {
        if (TextUtils.isEmpty(eventOid) || context == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    EventContentProvider.buildEntityUri(eventOid, "notifications").build(),
                    null,
                    String.format("%s = %s", "notification_state", Notification.NotificationState.UNREAD.getValueForSQLArg()),
                    null, null);
            return cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return the number of contact requests of the event the user has not answered yet
     */
    public static int countUnreadContacts(String eventOid, Context context) {
        if (TextUtils.isEmpty(eventOid)) {
            return 0;
        }
        return new ContactsModel().getPendingContactsCount();
    }

    /**
     * @return the number of appointment invitations of the event waiting for an answer
     */
    public static int countInvitations(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return 0;
        }
        return Invitation.getBadgeCount();
    }
}
