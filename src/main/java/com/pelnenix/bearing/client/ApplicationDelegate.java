package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.util.resource.EventThemeContext;
import com.pelnenix.util.security.AntiTamperingUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application: gives the app context to the rest of the code, knows whether the app is in the foreground,
 * what kind of app this build is (settings.json), and hands activity changes on to running CustomAsyncTasks.
 */
public class ApplicationDelegate extends Application implements Application.ActivityLifecycleCallbacks {
    /** Locale for texts exchanged with the server. */
    public static final Locale SERVER_LOCALE = Locale.US;

    private static ApplicationDelegate instance;
    private static int startedActivities;
    private static boolean tamperCheckDone;
    private static final List<CustomAsyncTask<?, ?, ?>> tasks = new ArrayList<>();
    private static final Map<String, EventThemeContext> eventThemeContexts = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the channel the app's own notifications (reminders, messages, downloads) are posted on
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "com.pelnenix.channel.OtherNotifications", getString(R.string.notification_channel_other),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // the server ended the user's session (a 401): logged out as on "Log Out" (which broadcasts userUpdated),
        // then the log-in page
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AuthenticationHelper.cleanupLogout();
                AuthenticationHelper.redirectToLoginPage(Event.getSelectedEventOid());
            }
        }, new IntentFilter("com.pelnenix.userUnauthorized"));
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppOid() {
        return instance.getString(R.string.cc_application_oid);
    }

    public static boolean isTablet() {
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A custom app lists its own events in the directory; the generic app finds events by search. */
    public static boolean isCustomApp() {
        return Boolean.TRUE.equals(SettingsHelper.settingJSONForName("custom_app"));
    }

    /** An Attendee Hub app shows every event the user is associated with, hidden ones included. */
    public static boolean isAttendeeHubApp() {
        return Boolean.TRUE.equals(SettingsHelper.settingJSONForName("attendee_hub_app"));
    }

    public static boolean isDataCenterSwitchEnabled() {
        return HostProviderManager.isEnabled();
    }

    public static boolean useFriendlyCompanion() {
        return Boolean.TRUE.equals(SettingsHelper.settingJSONForName("friendly_companion"));
    }

    public static boolean isForegrounded() {
        return startedActivities > 0;
    }

    /** Reloads what the app set up from its settings and theme. */
    public static void initialize() {
        HostProviderManager.init();
        clearCaches();
    }

    /** Drops the cached theme values, so that they are read again from the (changed) theme. */
    public static void clearCaches() {
        synchronized (eventThemeContexts) {
            for (EventThemeContext themeContext : eventThemeContexts.values()) {
                themeContext.clear();
            }
        }
    }

    public static EventThemeContext getEventThemeContext(String eventOid) {
        synchronized (eventThemeContexts) {
            EventThemeContext themeContext = eventThemeContexts.get(eventOid);
            if (themeContext == null) {
                themeContext = new EventThemeContext();
                eventThemeContexts.put(eventOid, themeContext);
            }
            return themeContext;
        }
    }

    public static void clearEventThemeContext(String eventOid, Context context) {
        synchronized (eventThemeContexts) {
            EventThemeContext themeContext = eventThemeContexts.remove(eventOid);
            if (themeContext != null) {
                themeContext.clear();
            }
        }
    }

    static void registerTask(CustomAsyncTask<?, ?, ?> task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    static void unregisterTask(CustomAsyncTask<?, ?, ?> task) {
        synchronized (tasks) {
            tasks.remove(task);
        }
    }

    /** The activity is going away (e.g. being recreated): its running tasks let go of it. */
    public void detach(Activity activity) {
        for (CustomAsyncTask<?, ?, ?> task : runningTasks()) {
            if (task.getActivity() == activity) {
                task.detach();
            }
        }
    }

    /** The (new) activity is here: tasks without an activity take it. */
    public void attach(Activity activity) {
        for (CustomAsyncTask<?, ?, ?> task : runningTasks()) {
            if (task.getActivity() == null) {
                task.attach(activity);
            }
        }
    }

    private static List<CustomAsyncTask<?, ?, ?>> runningTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!tamperCheckDone) {
            tamperCheckDone = true;
            AntiTamperingUtility.startDetection(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
