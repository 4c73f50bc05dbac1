/*
 * Runs all client requests on one background HandlerThread, so PubNub setup, publishing and
 * history fetches happen in turn and off the main thread. Most requests first call startPubnub. It
 * rebuilds the PubNub client when the user or selected event changes and reuses it otherwise. The
 * subscriptions it fetches are kept in the service model and used to look channels up for history
 * replies. Incoming messages reach onMessageReceived through the PubNub listener. Unless the
 * channel is muted or open, or the message is the user's own, it bumps the static messageCounts
 * map, sends a local broadcast and posts a notification.
 */
package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.JsonParser;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * The user's one-to-one messaging for the selected event, bound by the messaging screens through
 * MessagingServiceConnection (Messenger protocol; the request and reply codes are those of the connection). It
 * gets the user's channels and PubNub credentials from the messaging server (MessagingAPI), subscribes to the
 * channels on PubNub, publishes the user's messages and fetches the channels' histories. Messages received on a
 * channel the user doesn't have open are counted as pending (PendingNotificationsCount) and notified.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();

    /** Reply to the clients of a channel once subscribed to a channel another user opened with the user. */
    public static final int SUBSCRIBED_TO_NEW_CHANNEL = 118;

    /** Unread messages per channel. */
    public static final Map<String, Integer> messageCounts = new ConcurrentHashMap<>();

    /** Told of each message received on the user's channels. */
    public interface IOnMessageReceived {
        void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel);
    }

    /**
     * The PubNub listener is given the same model, so it sees the client and subscriptions set
     * here.
     */
    private final MessagingServiceModel serviceModel = new MessagingServiceModel();
    /**
     * Channels are added by request 117 and removed by 110; messages on them are neither counted
     * nor notified.
     */
    private final Set<String> mutedChannels = new HashSet<>();
    private HandlerThread thread;
    private Messenger messenger;
    private PubNub pubnub;
    /** The user and event PubNub was started for. */
    private String startedFor;
    /**
     * Set by request 122 and cleared by 123; messages on this channel are not counted as pending.
     */
    private String openChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is started before its looper is taken, because getLooper needs a started
        // thread.
        thread = new HandlerThread(TAG);
        thread.start();
        messenger = new Messenger(new RequestHandler(thread.getLooper()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same Messenger, so all clients share the one request queue.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // PubNub is torn down before the thread quits, and quit drops any requests still queued.
        stopPubnub();
        thread.quit();
        super.onDestroy();
    }

    /** Runs the clients' requests, one at a time, off the main thread. */
    private class RequestHandler extends Handler {
        RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (startPubnub()) {
                        // publish runs only after startPubnub returned true, so pubnub is set by
                        // then.
                        publish((com.pelnenix.bearing.client.eventguide.messaging.model.Message) msg.obj);
                    }
                    break;
                case 101:
                    if (startPubnub(msg.replyTo)) {
                        FilterMessage filter = (FilterMessage) msg.obj;
                        // The channel comes from the subscriptions fetched by startPubnub; a
                        // totalChannels of 1 marks this as a single reply.
                        MessagingChannel channel = serviceModel.getSubscriptions().getChannels().get(filter.channel);
                        sendHistory(msg.replyTo, channel, filter.filterType, 1);
                    }
                    break;
                case 102:
                    serviceModel.registerClient((String) msg.obj, msg.replyTo);
                    break;
                case 103:
                    serviceModel.unregisterClient((String) msg.obj, msg.replyTo);
                    break;
                case 110:
                    mutedChannels.remove((String) msg.obj);
                    break;
                case 117:
                    mutedChannels.add((String) msg.obj);
                    break;
                case 112:
                    // Request 112 only checks readiness: the reply is 116 when PubNub is up and
                    // 125 otherwise.
                    reply(msg.replyTo, startPubnub() ? 116 : 125, null);
                    break;
                case 121:
                    // After this, the next request that needs PubNub starts it anew and fetches
                    // the subscriptions again.
                    stopPubnub();
                    break;
                case 122:
                    openChannel = (String) msg.obj;
                    // Opening a channel clears its pending count at once.
                    resetPendingCount(openChannel);
                    break;
                case 123:
                    // With no open channel, messages on every channel that is not muted count as
                    // pending again.
                    openChannel = null;
                    break;
                case 124:
                    if (startPubnub(msg.replyTo)) {
                        sendLastMessages(msg.replyTo);
                    }
                    break;
                case 126:
                    // Clears a channel's pending count without opening it.
                    resetPendingCount((String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Starts PubNub for the user and the selected event if it isn't yet; if it can't be, tells the client that
     * PubNub is not ready.
     */
    private boolean startPubnub(Messenger client) {
        // On failure the client gets reply 125, and the caller does no further work for that
        // request.
        boolean started = startPubnub();
        if (!started) {
            reply(client, 125, null);
        }
        return started;
    }

    private boolean startPubnub() {
        // Nothing starts without an authenticated user who is on the attendee list and a network.
        if (!AuthenticationHelper.isAuthenticated() || !NavigationAccessController.isUserOnAttendeeList()
                || !NetworkAvailabilityCheck.isNetworkAvailable()) {
            return false;
        }
        // The key "userOid@eventOid" decides reuse: switching events yields a different key, so
        // the old client is stopped and new subscriptions are fetched.
        String user = User.getInstance().getOid() + "@" + Event.getSelectedEventOid();
        if (pubnub != null && user.equals(startedFor)) {
            return true;
        }
        stopPubnub();
        // This blocking server call runs on the handler thread. Without subscriptions or
        // credentials, PubNub stays stopped and the method returns false.
        MessagingSubscriptions subscriptions = new MessagingAPI().getSubscriptions();
        if (subscriptions == null || subscriptions.getCredentials() == null) {
            return false;
        }
        PNConfiguration configuration = new PNConfiguration();
        configuration.setPublishKey(subscriptions.getCredentials().getPublishKey());
        configuration.setSubscribeKey(subscriptions.getCredentials().getSubscribeKey());
        configuration.setAuthKey(subscriptions.getCredentials().getAuthKey());
        // The user's oid is the PubNub uuid, the same oid onMessageReceived compares senders with.
        configuration.setUuid(User.getInstance().getOid());
        configuration.setOrigin(getString(R.string.cc_pubnub_origin));
        configuration.setSecure(getResources().getBoolean(R.bool.cc_pubnub_secure));
        pubnub = new PubNub(configuration);
        // The model gets the new client and subscriptions before the listener is added.
        serviceModel.setPubNub(pubnub);
        serviceModel.setSubscriptions(subscriptions);
        pubnub.addListener(new SubPnCallback(serviceModel, this::onMessageReceived, null));

        List<String> channels = new ArrayList<>(subscriptions.getChannels().keySet());
        // The targeted channel is subscribed to along with the user's channels, but history
        // lookups search only the channel map.
        if (!TextUtils.isEmpty(subscriptions.getTargetedChannel())) {
            channels.add(subscriptions.getTargetedChannel());
        }
        // With no channels nothing is subscribed, yet PubNub still counts as started.
        if (!channels.isEmpty()) {
            pubnub.subscribe().channels(channels).execute();
        }
        // startedFor is set last, so an early return leaves it null and the next request tries
        // again.
        startedFor = user;
        return true;
    }

    private void stopPubnub() {
        // When nothing is running, only the model's client and the key are cleared.
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.destroy();
            pubnub = null;
        }
        serviceModel.setPubNub(null);
        startedFor = null;
    }

    private void publish(com.pelnenix.bearing.client.eventguide.messaging.model.Message message) {
        try {
            // The message is sent synchronously as the JSON parsed from its toString. A failure is
            // only logged, and the client gets no reply.
            pubnub.publish().channel(message.getChannel())
                    .message(JsonParser.parseString(message.toString())).sync();
        } catch (PubNubException e) {
            CCLogger.error(TAG, "publish", "Unable to send the message to " + message.getChannel(), e);
        }
    }

    /** Answers the last message of each of the user's channels, one reply per channel (or one empty reply). */
    private void sendLastMessages(Messenger client) {
        Map<String, MessagingChannel> channels = serviceModel.getSubscriptions().getChannels();
        // With no channels, a single 105 carrying null is sent, so the client still gets an
        // answer.
        if (channels.isEmpty()) {
            reply(client, 105, null);
            return;
        }
        // Iterates over a copy of the values. Each reply carries channels.size() as totalChannels,
        // so 3 channels give 3 replies, each saying 3 in all.
        for (MessagingChannel channel : new ArrayList<>(channels.values())) {
            sendHistory(client, channel, 2, channels.size());
        }
    }

    private void sendHistory(Messenger client, MessagingChannel channel, int filterType, int totalChannels) {
        // Filter types are those listed for FilterMessage (0 full, 1 pending, 2 last message); a
        // null filter is answered with 107.
        MessageHistoryFilter filter = MessageHistoryFilterFactory.filterFromType(channel, filterType);
        if (filter == null) {
            reply(client, 107, "unknown channel");
            return;
        }
        try {
            // sync blocks the handler thread until PubNub answers; a failure is answered with 107
            // and the channel's name.
            PNHistoryResult result = filter.buildHistory(pubnub).sync();
            MessageHistory history = new MessageHistory(channel.getName(), result);
            reply(client, 105, new HistoryMessage(history, channel, totalChannels, filterType));
        } catch (PubNubException e) {
            CCLogger.error(TAG, "sendHistory", "Unable to fetch the history of " + channel.getName(), e);
            reply(client, 107, channel.getName());
        }
    }

    private static void reply(Messenger client, int what, Object obj) {
        // A request sent without replyTo gets no reply.
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, what, obj));
        } catch (RemoteException e) {
            CCLogger.error(TAG, "reply", "Unable to reply to the client.", e);
        }
    }

    private void onMessageReceived(com.pelnenix.bearing.client.eventguide.messaging.model.Message message, String channel) {
        try {
            String senderOid = message.getSenderOid();
            // Muted channels, the open channel and the user's own messages are skipped: not
            // counted, broadcast or notified.
            if (mutedChannels.contains(channel) || channel.equals(openChannel) || senderOid.equals(User.getInstance().getOid())) {
                return;
            }
            BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.RECEIVE_MESSAGE);
            Integer count = messageCounts.get(channel);
            // The count goes up per channel, so a third unread message turns 2 into 3; the change
            // is then announced with a local broadcast.
            messageCounts.put(channel, count == null ? 1 : count + 1);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));

            // Every notification uses the fixed id 9999, so a newer message replaces the shown
            // notification instead of adding another.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "com.pelnenix.channel.OtherNotifications")
                    .setSmallIcon(R.drawable.ic_stat_notify_pelnenix)
                    .setContentTitle(getString(R.string.messaging_notification_title))
                    .setContentText(message.getText())
                    .setAutoCancel(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(9999, notification.build());
        } catch (JSONException e) {
            // The read error is logged, and every step after the failing read is skipped.
            CCLogger.warn(TAG, "onMessageReceived", "Unable to read message - " + e.getMessage());
        }
    }

    private static void resetPendingCount(String channel) {
        if (channel != null) {
            // Sets 0 rather than removing the key, and sends the same unread broadcast that a new
            // message does.
            messageCounts.put(channel, 0);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
        }
    }

    /**
     * Blocks (or unblocks) the other user of the channel from messaging the user.
     *
     * @return true if the messaging server did it
     */
    public static boolean setChannelBlocked(String channelName, boolean blocked) {
        // Reads the stored channels without asking the server; an unknown channel or no other user
        // returns false with no block request made.
        MessagingChannel channel = new MessagingSubscriptions().readChannels().get(channelName);
        String otherOid = channel != null ? channel.getOtherOid(User.getInstance().getOid()) : null;
        return otherOid != null && new MessagingAPI().block(channelName, otherOid, blocked);
    }

    /**
     * Fetches the user's channels anew, with who blocks whom.
     */
    public static void refreshBlockedAttendees() {
        new MessagingAPI().getSubscriptions();
    }
}
