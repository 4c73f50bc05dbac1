package com.pelnenix.bearing.client.notifications.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushInstance;
import com.pelnenix.util.CCLogger;

/**
 * Push notifications of the events: registers the device's token for the events that want pushes, ends those
 * subscriptions, and handles an incoming push: kept as the event's last push and shown as a notification that
 * opens the event.
 */
public class PushNotificationManager {
    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final String CHANNEL_ID = "event_push";

    private final PushProvider pushProvider;
    private final EventPushSubscription subscription;

    public PushNotificationManager(PushProvider pushProvider, EventPushSubscription subscription) {
        this.pushProvider = pushProvider;
        this.subscription = subscription;
    }

    /**
     * The event wants pushes: if the user wants them, the device's token is registered for it (and for the other
     * events that want pushes if the token is new).
     */
    public void registerForEvent(String eventOid) {
        if (!TextUtils.isEmpty(eventOid)) {
            subscription.add(eventOid);
        }
        if (pushProvider.isPushEnabled()) {
            registerToken(false);
        }
    }

    /**
     * Registers the device's token for all the events that want pushes; only if the token has changed unless all.
     */
    public void registerToken(final boolean all) {
        pushProvider.register(new PushTokenCallback() {
            @Override
            public void onRegistered(final SnsPushInstance pushInstance) {
                if (pushInstance == null || !pushInstance.isValid()) {
                    CCLogger.warn(TAG, "registerToken", "no push token");
                    return;
                }
                final boolean newToken = !pushInstance.getToken().equals(PreferencesHelper.getPushToken());
                PreferencesHelper.setPushToken(pushInstance.getToken());
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    boolean registered = true;
                    for (String eventOid : subscription.getEventOids()) {
                        if (all || newToken || !subscription.isRegistered(eventOid)) {
                            registered &= subscription.subscribe(eventOid, pushInstance.getToken());
                        }
                    }
                    // subscriptions whose end could not reach the server before
                    for (String eventOid : subscription.getRegisteredEventOids()) {
                        if (!subscription.isSubscribed(eventOid)) {
                            subscription.unsubscribe(eventOid, pushInstance.getToken());
                        }
                    }
                    NotificationSyncHelper.setRegistrationComplete(registered);
                });
                if (newToken) {
                    pushProvider.startListening();
                }
            }
        });
    }

    /**
     * The event no longer wants pushes: its subscription at the server ends. If the server can't be reached, it is
     * ended at the next registration, unless queueing is off. Blocks: call off the main thread.
     */
    public void unregisterFromEvent(String eventOid, boolean queueing) {
        subscription.remove(eventOid);
        if (!unsubscribe(eventOid) && !queueing) {
            subscription.forgetRegistration(eventOid);
        }
    }

    /** Ends the event's subscription at the server but keeps the wish for pushes. Blocks. */
    public boolean unsubscribe(String eventOid) {
        String token = PreferencesHelper.getPushToken();
        return TextUtils.isEmpty(token) || !subscription.isRegistered(eventOid) || subscription.unsubscribe(eventOid, token);
    }

    /**
     * An incoming push (event_oid, message, oid, nx): if the user wants pushes of that event, it is kept as the
     * event's last push, broadcast (com.pelnenix.pushReceived) and shown as a notification.
     */
    public void onPushReceived(Bundle data) {
        PushNotification notification = new PushNotification(data);
        String eventOid = notification.getEventOid();
        if (!pushProvider.isPushEnabled() || !subscription.isSubscribed(eventOid) || TextUtils.isEmpty(notification.getMessage())) {
            CCLogger.log(TAG, "onPushReceived", "push not wanted: " + notification);
            return;
        }
        PreferencesHelper.setLastPushNotification(eventOid, notification);

        Context context = ApplicationDelegate.getContext();
        Intent broadcast = new Intent("com.pelnenix.pushReceived");
        broadcast.putExtra("event_oid", eventOid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(NotificationSyncHelper.getNotificationIcon(context))
                .setContentTitle(context.getString(R.string.app_display_name))
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, eventOid.hashCode(), openIntent(context, notification),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(eventOid, notification.getOid() != null ? notification.getOid().hashCode() : 0, builder.build());
    }

    /** The event directory, opening the push's event. */
    private static Intent openIntent(Context context, PushNotification notification) {
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.cc_url_scheme)).authority("eventDirectory")
                .appendQueryParameter("event_oid", notification.getEventOid()).build();
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
