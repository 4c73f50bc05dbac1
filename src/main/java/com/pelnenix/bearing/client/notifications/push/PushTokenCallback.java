package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.notifications.push.sns.SnsPushInstance;

/**
 * Receives the push registration of this device (its token; none if the push service could not give one).
 */
public interface PushTokenCallback {
    void onRegistered(SnsPushInstance pushInstance);
}
