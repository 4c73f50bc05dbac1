/*
 * Receives PubNub subscription callbacks and routes each incoming message. A payload with a text
 * field becomes a Message, which goes first to the service's received-message callback and then to
 * each Messenger registered for that channel. A payload without text is read as a targeted
 * message. For the new-channel kind, a background task subscribes the service model to the named
 * channel, records the channel and tells that channel's clients. Status and presence events are
 * ignored, and the client Messenger passed in is stored but not read by these methods.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback;

import android.os.AsyncTask;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubPnCallback extends SubscribeCallback {

    static final String TAG = SubPnCallback.class.getSimpleName();

    /**
     * Invoked once per text message, before any client is notified.
     */
    MessagingService.IOnMessageReceived onMessageReceivedCallback;
    MessagingServiceModel serviceModel;

    Messenger client;

    public SubPnCallback(MessagingServiceModel model, MessagingService.IOnMessageReceived callback, Messenger client) {
        this.serviceModel = model;
        onMessageReceivedCallback = callback;
        this.client = client;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult result) {
        String channel = result.getChannel();
        Message message;
        try {
            JSONObject data = JSONObjectInstrumentation.init(result.getMessage().toString());
            // When the payload carries a nameValuePairs object, its contents are used as the
            // message fields instead of the outer wrapper.
            if (data.has("nameValuePairs")) {
                data = data.getJSONObject("nameValuePairs");
            }

            // Messages without text are targeted messages
            if (!data.has("text")) {
                // Targeted messages never reach the callback or clients here; only the new-channel
                // kind leads to further work.
                subscribeToNewMessageChannel(new TargetedMessage(data));

                return;
            }

            message = new Message(channel, data);

        } catch (JSONException e) {
            CCLogger.error(TAG, "message", "failed to parse json in message", e);
            return;
        }

        // Notify the callback that a new message was received.
        onMessageReceivedCallback.onMessageReceived(message, channel);

        // Send the message to the clients of this channel
        List<Messenger> clientsForChannel = serviceModel.getClientsForChannel(channel);
        if (!clientsForChannel.isEmpty()) {
            // Walks from the end so that remove(i) after a failed send does not shift entries not
            // yet visited; a client whose send throws is dropped and the rest still get the
            // message.
            for (int i = clientsForChannel.size() - 1; i >= 0; i--) {
                try {
                    // A new Message is obtained for each client, carrying code 109 and the parsed
                    // Message as obj.
                    android.os.Message msg = android.os.Message.obtain(null, 109, message);
                    clientsForChannel.get(i).send(msg);

                } catch (RemoteException e) {
                    CCLogger.error(TAG, "message", "Unable to send message to remote client.", e);

                    clientsForChannel.remove(i);
                }
            }
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }

    private void subscribeToNewMessageChannel(TargetedMessage message) {
        try {
            // Other targeted message types are ignored without logging.
            if (message.getMessageType() != TargetedMessage.TargetedMessageType.NEW_CHANNEL) {
                return;
            }

            // The cast relies on NEW_CHANNEL messages carrying NewChannelMetadata.
            TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) message.getMetadata();
            // Subscription work runs in doInBackground, so message() returns without waiting for
            // it.
            AsyncTask<TargetedMessage.NewChannelMetadata, Object, Object> asyncTask = new AsyncTask<TargetedMessage.NewChannelMetadata, Object, Object>() {

                @Override
                protected Object doInBackground(TargetedMessage.NewChannelMetadata... params) {
                    TargetedMessage.NewChannelMetadata metadata = params[0];
                    String channel = metadata.getChannel();

                    MessagingSubscriptions subs = metadata.getSubscriptions();
                    Map<String, MessagingChannel> channels = subs.getChannels();
                    MessagingChannel msgChannel = null;
                    // The new channel must appear in the subscriptions carried by the metadata;
                    // otherwise the task ends without subscribing or notifying anyone.
                    if (channels != null && !channels.isEmpty()) {
                        msgChannel = channels.get(channel);
                    }

                    if (msgChannel == null) {
                        return null;
                    }

                    boolean subscribed = false;
                    try {
                        // If subscribeToChannel throws, addSubscription is skipped, so the model
                        // records no channel it failed to join and no client is told.
                        serviceModel.subscribeToChannel(channel);

                        serviceModel.addSubscription(msgChannel);

                        subscribed = true;

                    } catch (PubNubException e) {
                        CCLogger.error(TAG, "message", "Unable to subscribe to new messages channel", e);
                    }

                    // Tell the client we have successfully subscribed.
                    if (subscribed) {
                        List<Messenger> clientsForChannel = serviceModel.getClientsForChannel(channel);
                        if (!clientsForChannel.isEmpty()) {
                            for (int i = clientsForChannel.size() - 1; i >= 0; i--) {
                                try {
                                    // Clients of the new channel get SUBSCRIBED_TO_NEW_CHANNEL
                                    // with no payload; failing clients are removed as in
                                    // message().
                                    android.os.Message msg = android.os.Message.obtain(null, MessagingService.SUBSCRIBED_TO_NEW_CHANNEL, null);
                                    clientsForChannel.get(i).send(msg);

                                } catch (RemoteException e) {
                                    CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to send subscription result "
                                            + "to remote client.", e);

                                    clientsForChannel.remove(i);
                                }
                            }
                        }
                    }

                    return null;
                }
            };

            // The metadata is the single parameter, read back as params[0].
            AsyncTaskInstrumentation.execute(asyncTask, metadata);

        } catch (JSONException e) {
            // A JSONException raised while reading the targeted message, before any task starts,
            // is logged here.
            CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to handle targeted message = " + message, e);
        }
    }
}
