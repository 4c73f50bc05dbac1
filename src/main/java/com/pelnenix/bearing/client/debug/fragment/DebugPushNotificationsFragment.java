/*
 * Shows the push state read from NotificationSyncHelper, PreferencesHelper and
 * EventPushSubscription. The only control is the push switch: it calls enablePushNotifications and
 * then rebuilds, so the token and registration lines are read again.
 */
package com.pelnenix.bearing.client.debug.fragment;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotification;

/**
 * The device's push state (nx://debugPushNotifications): the user's choice, token, registration, the events that
 * want pushes and the selected event's last push.
 */
public class DebugPushNotificationsFragment extends DebugFragment {

    @Override
    protected void build() {
        toggle("Push notifications", NotificationSyncHelper.isPushEnabled(), checked -> {
            NotificationSyncHelper.enablePushNotifications(checked);
            rebuild();
        });
        text("Push token: " + PreferencesHelper.getPushToken());
        text("Registered: " + NotificationSyncHelper.hasRegisteredForPush());
        text("Events: " + new EventPushSubscription().getEventOids());
        // The last push is looked up by the selected event oid, which can be null. When no push is
        // found the line reads "none".
        PushNotification last = PreferencesHelper.getLastPushNotification(Event.getSelectedEventOid());
        text("Last push: " + (last != null ? last.getMessage() : "none"));
    }
}
