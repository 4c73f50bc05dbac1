/*
 * Posts a notification that a session registration or unregistration failed. The message is chosen
 * first by error code and then by operation, and the session's name is formatted into it. The
 * session and event are looked up only when their oids are not null.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Tells the user, by a notification, that a session registration or unregistration did not go through.
 */
public class SessionReservationNotificationHelper {

    public static void showSessionReservationNotification(String operation, String eventOid, String sessionOid, String errorCode) {
        Context context = ApplicationDelegate.getContext();
        Session session = sessionOid != null ? SyncObject.findFirstByOid(Session.class, sessionOid) : null;
        // A missing session still produces a notification, with an empty name in the text.
        String sessionName = session != null ? session.getName() : "";

        int messageId;
        // "session_full" gives the same text for both operations. For the other codes, any
        // operation other than "register" gets the unregister text.
        if ("session_full".equals(errorCode)) {
            messageId = R.string.session_capacity_notification_full;
        } else if ("error_connecting".equals(errorCode)) {
            messageId = "register".equals(operation) ? R.string.session_capacity_notification_register_connection
                    : R.string.session_capacity_notification_unregister_connection;
        } else {
            messageId = "register".equals(operation) ? R.string.session_capacity_notification_register_failed
                    : R.string.session_capacity_notification_unregister_failed;
        }

        Event event = eventOid != null ? SyncObject.findFirstByOid(Event.class, eventOid) : null;
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(event, context);
        String text = context.getString(messageId, sessionName);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id comes from the session oid, so a new failure for the same session replaces
            // the earlier notification; a null oid hashes "reservationnull".
            manager.notify(("reservation" + sessionOid).hashCode(), builder.build());
        }
    }
}
