package com.pelnenix.bearing.client.notifications.push;

/**
 * A push service: gets this device's push token and has the app hear of incoming pushes.
 */
public interface PushProvider {
    /** Gets the device's push token (off the main thread) and hands it to the callback on the main thread. */
    void register(PushTokenCallback tokenCallback);

    void startListening();

    void stopListening();

    /** @return whether the device's token has been sent to the server */
    boolean isRegistered();

    /** @return whether the user wants push notifications */
    boolean isPushEnabled();
}
