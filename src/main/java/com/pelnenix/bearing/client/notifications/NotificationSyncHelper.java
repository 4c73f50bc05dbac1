package com.pelnenix.bearing.client.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.push.EventPushSubscription;
import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's side of push notifications (the user's choice, the device's registration for the events' pushes)
 * and the images that notifications and the event screens show, loaded ahead into the image cache.
 */
public class NotificationSyncHelper {
    private static final String PUSH_ENABLED = "pushNotificationsEnabled";
    private static final Set<String> cachedImages = Collections.synchronizedSet(new HashSet<String>());
    private static int notificationIcon;

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    private static PushNotificationManager pushNotificationManager() {
        return new PushNotificationManager(new SnsPushProvider(ApplicationDelegate.getContext()), new EventPushSubscription());
    }

    /** @return whether the user wants push notifications (yes until the user says no) */
    public static boolean isPushEnabled() {
        return preferences().getBoolean(PUSH_ENABLED, true);
    }

    /** @return whether the device's push token has been registered with the server for the events */
    public static boolean hasRegisteredForPush() {
        return new SnsPushProvider(ApplicationDelegate.getContext()).isRegistered();
    }

    public static void setRegistrationComplete(boolean complete) {
        preferences().edit().putBoolean("registrationComplete", complete).apply();
    }

    /**
     * The user's choice: with push on, the device's token is registered for the events that want pushes; with push
     * off, those subscriptions end at the server.
     */
    public static void enablePushNotifications(boolean enabled) {
        preferences().edit().putBoolean(PUSH_ENABLED, enabled).apply();
        if (enabled) {
            pushNotificationManager().registerToken(true);
        } else {
            setRegistrationComplete(false);
            new SnsPushProvider(ApplicationDelegate.getContext()).stopListening();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                PushNotificationManager manager = pushNotificationManager();
                for (String eventOid : new EventPushSubscription().getRegisteredEventOids()) {
                    manager.unsubscribe(eventOid);
                }
            });
        }
    }

    /** The (downloaded) event wants pushes. */
    public static void registerForEventNotifications(String eventOid) {
        pushNotificationManager().registerForEvent(eventOid);
    }

    /** The device may have a new push token: registers it again if so. */
    public static void refreshPushRegistration() {
        if (isPushEnabled()) {
            pushNotificationManager().registerToken(false);
        }
    }

    /** The event no longer wants pushes; if the server can't be told now, it is told at the next registration. */
    public static void unsubscribeFromNotifications(final String eventOid) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> pushNotificationManager().unregisterFromEvent(eventOid, true));
    }

    /** The event no longer wants pushes; the server is told now or never. */
    public static void unsubscribeFromNotificationsWithoutQueueing(final String eventOid) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> pushNotificationManager().unregisterFromEvent(eventOid, false));
    }

    /** Loads the event's icon into the image cache for the event screens (again if force). Blocks. */
    public static void createDashboardImageCache(Context context, String eventOid, boolean force) {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event != null) {
            cacheImage(event.getIconUrl(), force);
        }
    }

    /** Loads the images of the banners of the event (when it is the selected one) into the image cache. Blocks. */
    public static void createBannerCache(Context context, String eventOid, boolean force) {
        if (eventOid == null || !eventOid.equals(Event.getSelectedEventOid())) {
            return;
        }
        for (Banner banner : Banner.getInstance().getEventBanners()) {
            cacheImage(banner.getAssetUrl(), force);
        }
    }

    /** Picks the small icon of push notifications: the app's own icon. */
    public static void initializeAndroidNotificationIcon(Context context) {
        notificationIcon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                : android.R.drawable.stat_notify_chat;
    }

    public static int getNotificationIcon(Context context) {
        if (notificationIcon == 0) {
            initializeAndroidNotificationIcon(context);
        }
        return notificationIcon;
    }

    private static void cacheImage(String url, boolean force) {
        if (!TextUtils.isEmpty(url) && (cachedImages.add(url) || force)) {
            ImageLoader.loadImageSync(url);
        }
    }
}
