/*
 * Binds a screen to the messaging service over Android Messengers. When the service connects,
 * onServiceConnected wraps its binder in a Messenger, then runs and discards a one-shot callback.
 * Each request method obtains an android.os.Message with a numeric code and an optional payload in
 * obj, and sends it only while that Messenger exists. Replies arrive on a second Messenger
 * wrapping DirectMessageHandler, which dispatches them by code to a weakly held MessagingListener.
 * Set the listener and the post-connect callback before binding, because requests made before the
 * connection are dropped.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * A class for use with Activities/Fragments/Dialogs that need to communicate with the MessagingService.
 */
public class MessagingServiceConnection implements ServiceConnection {
    static final String TAG = "MessagingServiceConnection";
    private static final Boolean DEBUG = false;

    /**
     * The Handler is built with the default constructor when this object is created, so it binds
     * to that thread's Looper. Construction must happen on a thread that has one, such as the main
     * thread, and every reply is handled on that thread.
     */
    private Messenger directMessageHandler = new Messenger(new DirectMessageHandler());

    // We must use a weak reference for the MessagingListener in order to prevent a memory leak.
    private WeakReference<MessagingListener> listenerRef;
    /**
     * Returns null when setListener was never called or the listener has been garbage-collected;
     * DirectMessageHandler checks for this on every message.
     */
    protected MessagingListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    public void setListener(MessagingListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Set only by onServiceConnected and cleared only by onServiceDisconnected, and every send
     * method checks it for null. Android does not call onServiceDisconnected after an ordinary
     * unbindService, so it can stay non-null after unbinding.
     */
    private Messenger messenger;

    private Runnable doAfterConnect;

    /**
     * Replaces any callback not yet run. It runs once, on the next onServiceConnected, so setting
     * it after the connection exists delays it until a reconnect.
     */
    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    public boolean isConnected() {
        return messenger != null;
    }

    public interface MessagingListener {
        void handlePubnubStarted(MessagingServiceConnection serviceConnection);
        void handlePubnubNotReady(MessagingServiceConnection serviceConnection);
        void handleRegisterSuccess(MessagingServiceConnection serviceConnection, Message msg);
        void handleFetchHistory(boolean success, MessagingServiceConnection serviceConnection, Message msg);
        void handleReceiveMessage(MessagingServiceConnection serviceConnection, Message msg);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (DEBUG) CCLogger.log(TAG, "onServiceConnected", "Bound to service = " + service);
        messenger = new Messenger(service);
        // The Messenger is assigned before the callback runs, so the callback can send requests
        // right away.
        if (doAfterConnect != null) {
            doAfterConnect.run();
        }
        // Clearing the callback keeps a later reconnect from running it a second time.
        doAfterConnect = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DEBUG) CCLogger.log(TAG, "onServiceDisconnected", "Service disconnected.");
        messenger = null;
    }

    /**
     * Starts pubnub to send messages.
     */
    public void startPubnub() {
        if (DEBUG) CCLogger.log(TAG, "startPubnub", "Starting pubnub.");
        try {
            Message msg = Message.obtain(null, 112);
            // replyTo tells the service where to answer, so its reply reaches
            // DirectMessageHandler.
            msg.replyTo = directMessageHandler;
            // When not bound, the request is dropped without a log entry, unlike the methods that
            // warn further down.
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startPubnub", "Unable to start pubnub.", e);
        }
    }

    /**
     * Stop pubnub and clear the pending counts.
     */
    public void stopPubnub() {
        suspendPubnub();
        //Clear the pending count data and send broadcast
        PendingNotificationsCount pendingCount = PendingNotificationsCount.getInstance();
        pendingCount.clear();
        // The broadcast carries only an action and no extras. LocalBroadcastManager keeps it
        // inside this app's process.
        Intent messageIntent = new Intent("com.pelnenix.unreadMessages");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(messageIntent);
    }

    /**
     * Suspend pubnub.
     */
    public void suspendPubnub() {
        try {
            // No replyTo is set, so the service has no Messenger here to answer to.
            Message msg = Message.obtain(null, 121);
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "suspendPubnub", "Unable to stop pubnub.", e);
        }
    }

    /**
     * Unregister client from the given channels.
     */
    public void unregisterClient(String channelNames) {
        try {
            // The channel string rides in obj, and a plain String in obj can only be delivered
            // when the service runs in this same process.
            Message msg = Message.obtain(null, 103, channelNames);
            msg.replyTo = directMessageHandler;
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClient", "Unable to send request to unregister client with service for channel = " + channelNames, e);
        }
    }

    public void registerClientAllChannels() {
        if (DEBUG) CCLogger.verbose(TAG, "registerClientAllChannels: ", null);
        // Uses the same code as registerClient, but leaves obj null instead of passing channel
        // names.
        Message msg = Message.obtain(null, 102);
        msg.replyTo = directMessageHandler;
        try {
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClientAllChannels", "Unable to send request to register client with service.", e);
        }
    }

    /**
     * Send register request with the messaging service.
     */
    public void registerClient(String channelNames) {
        if (DEBUG) CCLogger.log(TAG, "registerClient", "Registering client for channel = " + channelNames);
        Message msg = Message.obtain(null, 102, channelNames);
        msg.replyTo = directMessageHandler;
        try {
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "registerClient", "Unable to send request to register client with service.", e);
        }
    }

    public void stopReceivingMessages(String channelName) {
        // Unlike the methods above, this one logs a warning and returns early when the service is
        // not bound.
        if (messenger == null) {
            CCLogger.warn(TAG, "stopReceivingMessages", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 117, channelName);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "stopReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + channelName);
        }
    }

    public void startReceivingMessages(String channelName) {
        if (messenger == null) {
            CCLogger.warn(TAG, "startReceivingMessages", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 110, channelName);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + channelName);
        }
    }

    /**
     * Returns true only when bound and the send did not throw. Any RemoteException or
     * JSONException inside the try, or an unbound service, yields false.
     */
    public boolean sendMessage(String channelName, String text, String senderOid, String receiverOid, String eventOid) {
        try {
            com.pelnenix.bearing.client.eventguide.messaging.model.Message message =
                    new com.pelnenix.bearing.client.eventguide.messaging.model.Message(channelName, text, senderOid, receiverOid, System.currentTimeMillis(), eventOid);
            Message msg = Message.obtain(null, 100, message);
            if(messenger != null) {
                messenger.send(msg);
                //Send a carbon copy of the private message
                if (ApplicationSettings.isFeatureEnabled("compliance_one_to_one") &&
                        Event.getSelectedEvent().isComplianceFeatureEnabled(Event.ComplianceFeature.MESSAGING)) {
                    sendCarbonCopy(message);
                }
                return true;
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "sendMessage", "Unable to send message = " + text, e);
        } catch (JSONException e) {
            CCLogger.error(TAG, "sendMessage", "Unable to send message = " + text, e);
        }
        return false;
    }

    public void sendCarbonCopy(com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel, rather than
        // queuing it behind other AsyncTasks on the default serial executor.
        new AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.model.Message, Void, Void>() {
            @Override
            protected Void doInBackground(com.pelnenix.bearing.client.eventguide.messaging.model.Message... msg) {
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    public void fetchLastMessageHistories() {
        if (DEBUG) CCLogger.verbose(TAG, "fetchLastMessageHistories: ", null);
        // Without a Messenger, no replyTo round trip is possible, so the request is skipped with a
        // warning.
        if (messenger == null) {
            CCLogger.warn(TAG, "fetchLastMessageHistories", "Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        Message msg = Message.obtain(null, 124);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "fetchLastMessageHistories", e.getMessage());
        }
    }

    public void requestHistory(FilterMessage filterMessage) {
        if (messenger == null) {
            CCLogger.warn(TAG, "requestHistory", "Skipping request history - messaging service is not initialized.");
            return;
        }

        // The FilterMessage travels as obj. Replies come back to DirectMessageHandler, where codes
        // 105 and 107 call handleFetchHistory with true or false.
        Message msg = Message.obtain(null, 101, filterMessage);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "requestHistory", e.getMessage());
        }
    }

    public void directMessageOpen(String channel) {
        if (messenger == null) {
            CCLogger.warn(TAG, "directMessageOpen", "Skipping direct message open - messaging service is not initialized.");
            return;
        }

        // Same pattern as the other checked requests: the channel goes in obj and replies come
        // back through DirectMessageHandler.
        Message msg = Message.obtain(null, 122, channel);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "directMessageOpen", e.getMessage());
        }
    }

    public void closeDirectMessage() {
        if (messenger == null) {
            CCLogger.warn(TAG, "closeDirectMessage", "Skipping close direct message - messaging service is not initialized.");
            return;
        }

        Message msg = Message.obtain(null, 123);
        msg.replyTo = directMessageHandler;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "closeDirectMessage", e.getMessage());
        }
    }

    public void unregisterClientAllChannels() {
        // Code 103 with a null obj, in contrast to unregisterClient, which passes channel names in
        // obj.
        Message msg = Message.obtain(null, 103);
        msg.replyTo = directMessageHandler;
        try {
            if(messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClientAllChannels", "Unable to send request to register client with service.", e);
        }
    }

    public void resetPendingCountForChannel(String destinationChannel) {
        Message msg = Message.obtain(null, 126);
        // Assigning obj after obtain has the same effect as passing it to the three-argument
        // obtain used elsewhere.
        msg.obj = destinationChannel;
        try {
            if (messenger != null) messenger.send(msg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "resetPendingCountForChannel", "Unable to send request to register client with service.", e);
        }
    }

    // Inner class to handle incoming messages from the messaging service and deliver them
    // through the MessagingListener interface
    class DirectMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) CCLogger.log(TAG, "DirectMessageHandler.handleMessage", "msg = " + msg);
            // The listener is read again on each message, so one that was swapped or collected
            // since the last reply is picked up here.
            MessagingListener listener = getListener();
            if (listener != null) {
                // Each code maps to exactly one listener callback. Both 105 and 107 go to
                // handleFetchHistory and differ only in the success flag.
                switch (msg.what) {
                    case 116:
                        listener.handlePubnubStarted(MessagingServiceConnection.this);
                        break;
                    case 125:
                        listener.handlePubnubNotReady(MessagingServiceConnection.this);
                        break;
                    case 115:
                        listener.handleRegisterSuccess(MessagingServiceConnection.this, msg);
                        break;
                    case 105:
                        listener.handleFetchHistory(true, MessagingServiceConnection.this, msg);
                        break;
                    case 107:
                        // The failure is logged with the service's obj before the listener hears
                        // about it, so the log keeps the detail even if the listener drops it.
                        CCLogger.error(TAG, "DirectMessageHandler.handleMessage", "Failed to retrieve history. msg = " + msg.obj);
                        listener.handleFetchHistory(false, MessagingServiceConnection.this, msg);
                        break;
                    case 109:
                        listener.handleReceiveMessage(MessagingServiceConnection.this, msg);
                        break;
                    default:
                        // Unknown codes fall through to Handler's default handleMessage, which
                        // does nothing.
                        super.handleMessage(msg);
                        break;
                }
            } else {
                // With no listener, the reply is logged by code and dropped; it is not kept to
                // deliver later.
                CCLogger.warn(TAG, "DirectMessageHandler.handleMessage", "received message but listener was null! msg=" + msg.what);
            }
        }
    }
}
