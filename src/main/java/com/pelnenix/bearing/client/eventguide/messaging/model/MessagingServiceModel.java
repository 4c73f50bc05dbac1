package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles state on the {@code MessagingService} for clients that have registered with the service.
 */
public class MessagingServiceModel {

	/**
	 * Each channel holds at most one Messenger, while the global list holds clients for every
	 * channel. A client may sit in both, so it can get an event twice.
	 */
	private static final String TAG = MessagingServiceModel.class.getSimpleName();
	
    /** A Map for registered client chat channels. */
    private final Map<String, Messenger> filteredClients = new HashMap<String, Messenger>();
    
    /** A List for clients that have registered an interest in ALL messaging channels. */
    private final List<Messenger> globalClients = new ArrayList<Messenger>();

    /** The PubNub client subscribed to the user's channels, and those channels. */
    private PubNub pubnub;
    private MessagingSubscriptions subscriptions = new MessagingSubscriptions();

    public void setPubNub(PubNub pubnub) {
        this.pubnub = pubnub;
    }

    public MessagingSubscriptions getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(MessagingSubscriptions subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * Subscribes to the messages of the channel too.
     */
    public void subscribeToChannel(String chatChannelId) throws PubNubException {
        // Throwing here, rather than returning quietly, tells the caller the subscription did not
        // happen.
        if (pubnub == null) {
            throw PubNubException.builder().errormsg("PubNub is not started").build();
        }
        pubnub.subscribe().channels(java.util.Collections.singletonList(chatChannelId)).execute();
    }

    /**
     * Adds the channel to the user's channels.
     */
    public void addSubscription(MessagingChannel channel) {
        // Channels are keyed by their name.
        subscriptions.addChannel(channel.getName(), channel);
    }
    
    /**
     * Returns a list of {@code Messenger} objects that wish to receive messages from the
     * requested channel.  If no channel is requested ({@code null}) then all available clients
     * will be returned.  Clients should be prepared to handle receiving duplicate events.
     * 
     * @param chatChannelId
     *            id of registered client channel, may be {@code null} in which case all registered
     *            clients will be returned.
     * @return a collection of {@code Messenger} objects for the requested channel.
     */
    public List<Messenger> getClientsForChannel(String chatChannelId) {
        // Each call builds a new list, so callers can change it without changing any registration.
        List<Messenger> clientList = new ArrayList<Messenger>();

        /* Add all global client listeners. */
        if (!globalClients.isEmpty()) {
            clientList.addAll(globalClients);
        }

        /* Add the specific client listener for the request, otherwise add them all. */
        if (chatChannelId != null) {
            Messenger channelClient = filteredClients.get(chatChannelId);
            if (channelClient != null) {
                clientList.add(channelClient);
            }
        } else {
            // With no channel given, every per-channel client is added after the global ones.
            clientList.addAll(filteredClients.values());
        }

        return clientList;
    }

    /**
     * Notifies the client of a successful registration for each channel in
     * {@code channelsWithNoClient}.
     * 
     * @param channelsWithNoClient
     *            A list of channelIds that the client should receive events from.
     * @param client
     *            A reference to the client that will be notified of new message events.
     */
    public void registerClient(List<String> channelsWithNoClient, Messenger client) {
        // A null client makes this a no-op. An existing client for a channel is overwritten
        // without a warning. If the confirmation cannot be sent, only that channel's mapping is
        // dropped.
        for (String channelId : channelsWithNoClient) {
            if (client != null) {
                filteredClients.put(channelId, client);
                try {
                    // It uses the same what value, 115, as the single-channel overload, with the
                    // channel id as obj, so clients handle both confirmations alike.
                    client.send(android.os.Message.obtain(null, 115, channelId));
                } catch (RemoteException ex) {
                    CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", ex);
                    filteredClients.remove(channelId);
                }
            }
        }
    }
    
    /**
     * Register a client with a particular channel so that the client can receive any {@code Message}s
     * from the channel matching the argument {@code chatChannelId}.  If a client is already
     * registered for a particular channel, then that client will be replaced.
     * 
     * Passing an empty or {@code null} chatChannel registers the client for all channels.
     * 
     * @param chatChannel - the channel that the client should receive events from or null if they
     *            are interested in all channels. 
     * @param newClient - the {@code Messenger} object that will receive the {@code Message} events.
     */
    public void registerClient(String chatChannel, Messenger newClient) {
        // A null or empty channel means all channels. The contains check keeps a client from being
        // listed twice.
        if (TextUtils.isEmpty(chatChannel)) {
            if (!globalClients.contains(newClient)) {
                globalClients.add(newClient);
            }
        } else {
            // The old client is removed first so the warning fires only when a different
            // Messenger, compared by reference, held the channel.
            Messenger existingClient = filteredClients.remove(chatChannel);
            if (existingClient != null && existingClient != newClient) {
                CCLogger.warn(TAG, "registerClient: ", "replacing client for channel=" + chatChannel);
            }
            filteredClients.put(chatChannel, newClient);
        }

        // The confirmation is sent only after registering. If it fails, the registration is undone
        // so no dead Messenger stays listed.
        try {
            newClient.send(android.os.Message.obtain(null, 115, chatChannel));
        } catch (RemoteException ex) {
            CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", ex);
            unregisterClient(chatChannel, newClient);
        }
    }

    /**
     * Will attempt to remove the client from the global clients and from the channel matching
     * the argument {@code chatChannelId}.
     * 
     * @param chatChannelId
     *            the channel to remove the client from, may be {@code null}.
     * @param client
     *            the client to be removed.
     * @return {@code true} if the client was removed, or {@code false} if the client was not
     *         registered.
     */
    public boolean unregisterClient(String chatChannelId, Messenger client) {
        // The client always leaves the global list. The channel mapping is removed only if it
        // holds this exact client, so another client registered for the channel stays.
        boolean success = globalClients.remove(client);
        
        Messenger channelClient = filteredClients.get(chatChannelId);
        if (channelClient == client) {
            boolean removed = filteredClients.remove(chatChannelId) != null;
            return success || removed;
        }

        return success;
    }
    
    /**
     * Clears all clients currently registered.
     */
    public void clearClients() {
        // The PubNub client and subscriptions are kept.
        filteredClients.clear();
        globalClients.clear();
    }
}
