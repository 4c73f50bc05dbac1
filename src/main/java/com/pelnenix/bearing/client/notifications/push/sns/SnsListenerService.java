/*
 * Receives Firebase data messages and passes them to the push notification pipeline.
 * onMessageReceived copies four known keys from the message data into a Bundle. It then builds a
 * fresh SnsPushProvider and EventPushSubscription for each message and hands the Bundle to a new
 * PushNotificationManager through onPushReceived.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SnsListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);

        final Bundle data = getDataBundle(message.getData());
        final EventPushSubscription pushSubscription = new EventPushSubscription();
        final PushProvider snsPushProvider = new SnsPushProvider(ApplicationDelegate.getContext());
        final PushNotificationManager pushNotificationManager = new PushNotificationManager(snsPushProvider, pushSubscription);
        pushNotificationManager.onPushReceived(data);
    }

    /**
     * Copies only event_oid, message, oid and nx, so any other payload keys are dropped; a key
     * absent from the map is stored in the Bundle as a null string.
     */
    public Bundle getDataBundle(final Map<String, String> data){
        Bundle bundle = new Bundle();
        bundle.putString("event_oid", data.get("event_oid"));
        bundle.putString("message",  data.get("message"));
        bundle.putString("oid", data.get("oid"));
        bundle.putString("nx", data.get("nx"));
        return bundle;
    }
}
