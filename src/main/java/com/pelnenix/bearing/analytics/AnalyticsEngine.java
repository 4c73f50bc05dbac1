/*
 * Collects the app's analytics into a static, process-wide queue of AnalyticsEvent records that
 * any caller can add to and read back. Each public log method builds a TrackedParameterMap and
 * hands it to track, which turns the keys into strings and passes them to record. record drops
 * null keys and values, stamps the time and the session id from CCAnalyticsExtentions, trims the
 * queue and logs the event; CCAnalyticsExtentions.trackFact also calls record directly. The
 * service side only calls startAnalytics. All shared state lives in static fields, each behind a
 * lock, an atomic or a volatile.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's analytics engine. There is no analytics server for this app: every tracked action is recorded as an
 * {@link AnalyticsEvent} (its type, parameters, time and session id), kept in an in-memory queue bounded to the
 * last {@link #MAX_EVENTS} events, and logged through {@link CCLogger}. Nothing is sent anywhere.
 * It runs as a service (started by EventDirectoryController); its API is static so any part of the app can track.
 */
public class AnalyticsEngine extends Service {

    private static final String TAG = "AnalyticsEngine";
    private static final String PREFS = "com.pelnenix.analytics";
    private static final String PREF_METRIC_ID = "metric_id";
    /**
     * With 500 events queued, recording a 501st removes the oldest first, so the queue never grows
     * past 500.
     */
    static final int MAX_EVENTS = 500;

    /**
     * Guarded by its own monitor in record and getRecordedEvents; the oldest event is at the head.
     */
    private static final ArrayDeque<AnalyticsEvent> events = new ArrayDeque<>();
    /**
     * Set once by startAnalytics and never cleared, so later starts of the service in the same
     * process record no second APP_STARTED.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * These counts live only in memory and start at zero in each process; every increment method
     * logs the new total, not a delta.
     */
    private static final AtomicInteger bigSyncCount = new AtomicInteger();
    private static final AtomicInteger downSyncCount = new AtomicInteger();
    private static final AtomicInteger downSyncFailureCount = new AtomicInteger();
    /**
     * Read and cleared by the next pageViewed, so a true value applies to one page view only.
     */
    private static volatile boolean nextPageViewFromMenu;
    /**
     * Stays null until updateOrientation gets a non-null configuration.
     */
    private static volatile String orientation;
    private static volatile String releaseVersion;
    /**
     * Only read or written inside the synchronized getMetricId.
     */
    private static String metricId;

    /** One recorded analytics event. */
    public static final class AnalyticsEvent {
        public final String type;
        public final Map<String, String> parameters;
        public final long time;
        public final String sessionId;

        AnalyticsEvent(String type, Map<String, String> parameters, long time, String sessionId) {
            this.type = type;
            // record passes a map it just built and keeps no other reference to, so readers of
            // getRecordedEvents can't change an event's parameters through this view.
            this.parameters = Collections.unmodifiableMap(parameters);
            this.time = time;
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            // The parameters print in insertion order, because record builds them as a
            // LinkedHashMap.
            return type + " " + parameters + " at " + time + " session " + sessionId;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAnalytics();
        // If the system kills the service, it is not recreated; the recorded session does not
        // depend on the service staying alive, since all state is static.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    // ---- recording ----

    /** Records an event of the given type with the given parameters (null values are left out). */
    public static void record(String type, Map<String, String> parameters) {
        // A LinkedHashMap keeps the caller's parameter order in the log line and in toString.
        Map<String, String> values = new LinkedHashMap<>();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // A pair is left out if either its key or its value is null, so the map handed to
                // AnalyticsEvent holds no nulls.
                if (entry.getKey() != null && entry.getValue() != null) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The session id is looked up for each event, so events recorded after
        // CCAnalyticsExtentions.regenerateSessionId carry the new id.
        AnalyticsEvent event = new AnalyticsEvent(type, values, System.currentTimeMillis(),
                CCAnalyticsExtentions.getSessionId(ApplicationDelegate.getContext()));
        synchronized (events) {
            // The oldest entry is dropped before the new one is added, keeping the bound under the
            // lock.
            if (events.size() >= MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(event);
        }
        // Logging happens outside the lock, so a slow logger does not block other threads that are
        // recording.
        CCLogger.log(TAG, "track", event.toString());
    }

    /** The recorded events, oldest first. */
    public static List<AnalyticsEvent> getRecordedEvents() {
        synchronized (events) {
            // The copy is taken under the lock, so callers can iterate it while other threads keep
            // recording.
            return new ArrayList<>(events);
        }
    }

    private static void track(TrackedActionType type, TrackedParameterMap parameters) {
        Map<String, String> values = new LinkedHashMap<>();
        if (parameters != null) {
            for (Map.Entry<TrackedParameterType, String> entry : parameters.entrySet()) {
                // Each key becomes its toString name; values are copied as they are, and any null
                // among them is dropped later in record.
                values.put(entry.getKey().toString(), entry.getValue());
            }
        }
        // type must not be null, because its toString name becomes the event type.
        record(type.toString(), values);
    }

    private static TrackedParameterMap params(TrackedParameterContext context) {
        TrackedParameterMap map = new TrackedParameterMap();
        // Every context-scoped event starts from this map, with ACTION_CONTEXT as its first entry.
        map.put(TrackedParameterType.ACTION_CONTEXT, context);
        return map;
    }

    /**
     * Returns the same map it was given, so calls chain as entity(params(context), table, oid).
     */
    private static TrackedParameterMap entity(TrackedParameterMap map, String tableName, String oid) {
        map.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        map.put(TrackedParameterType.ENTITY_RECORD_OID, oid);
        return map;
    }

    // ---- app state ----

    /** Starts the analytics session of this process (once), recording the app start. */
    public static void startAnalytics() {
        // compareAndSet lets only the first caller in the process through, even when several
        // threads call at once.
        if (started.compareAndSet(false, true)) {
            TrackedParameterMap map = new TrackedParameterMap();
            map.put(TrackedParameterType.VALUE, getReleaseVersion());
            track(TrackedActionType.APP_STARTED, map);
        }
    }

    /** Forgets the cached release version so that it is read again from the installed package. */
    public static void resetReleaseVersion() {
        // The next getReleaseVersion call reads the package info again.
        releaseVersion = null;
    }

    private static String getReleaseVersion() {
        // The value is cached once the lookup succeeds; if the lookup fails it stays null, so the
        // next call tries again.
        if (releaseVersion == null) {
            Context context = ApplicationDelegate.getContext();
            try {
                releaseVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                CCLogger.warn(TAG, "getReleaseVersion", String.valueOf(e.getMessage()));
            }
        }
        return releaseVersion;
    }

    /** The id of this install, made once and kept in preferences; sent to the server as device/metric id. */
    public static synchronized String getMetricId() {
        // The first call reads the stored id. Only when none is stored is a random UUID made and
        // saved with apply, which writes in the background. Every later call returns the cached
        // field, and the method lock keeps two threads from making two different ids.
        if (metricId == null) {
            SharedPreferences prefs = ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            metricId = prefs.getString(PREF_METRIC_ID, null);
            if (metricId == null) {
                metricId = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_METRIC_ID, metricId).apply();
            }
        }
        return metricId;
    }

    public static void updateOrientation(Configuration configuration) {
        if (configuration != null) {
            // Every value other than landscape, including an undefined orientation, is stored as
            // portrait.
            orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
        }
    }

    /** Marks whether the next page view was opened from the menu. */
    public static void setNextPageViewFromMenu(boolean fromMenu) {
        nextPageViewFromMenu = fromMenu;
    }

    // ---- page views and actions ----

    public static void pageViewed(TrackedActionType type, TrackedParameterType viewType, String path, Bundle arguments, TrackedParameterMap parameters) {
        // The caller's parameters are copied into a new map, so the entries added below never
        // change the caller's map.
        TrackedParameterMap map = new TrackedParameterMap();
        if (parameters != null) {
            map.putAll(parameters);
        }
        // VIEW_TYPE is put after putAll, so it replaces any VIEW_TYPE the caller passed.
        map.put(TrackedParameterType.VIEW_TYPE, viewType);
        if (path != null) {
            map.put(TrackedParameterType.VIEW_PATH, path);
        }
        if (arguments != null) {
            // A VIEW_TITLE in the caller's parameters wins; the "title" argument is used only when
            // there is none.
            if (map.get(TrackedParameterType.VIEW_TITLE) == null && arguments.getString("title") != null) {
                map.put(TrackedParameterType.VIEW_TITLE, arguments.getString("title"));
            }
            // Unlike the title, an "oid" argument replaces any ENTITY_RECORD_OID the caller
            // passed.
            if (arguments.getString("oid") != null) {
                map.put(TrackedParameterType.ENTITY_RECORD_OID, arguments.getString("oid"));
            }
        }
        map.put(TrackedParameterType.FROM_MENU, String.valueOf(nextPageViewFromMenu));
        // Clearing the flag here means a page view that follows without a new
        // setNextPageViewFromMenu call records false.
        nextPageViewFromMenu = false;
        map.put(TrackedParameterType.ORIENTATION, orientation);
        track(type, map);
    }

    public static void logAction(TrackedActionType type, TrackedParameterMap parameters) {
        track(type, parameters);
    }

    public static void logEvent(TrackedActionType type) {
        track(type, null);
    }

    public static void logAuthMetrics(TrackedParameterValue action) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.ACTION, action);
        track(TrackedActionType.AUTH_ACTION, map);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType type, String eventOid) {
        TrackedParameterMap map = params(context);
        map.put(TrackedParameterType.EVENT_OID, eventOid);
        track(type, map);
    }

    public static void logEventDirectoryMetrics(TrackedParameterContext context, TrackedActionType type, LightWeightEvent event, TrackedParameterValue action) {
        TrackedParameterMap map = params(context);
        map.put(TrackedParameterType.ACTION, action);
        if (event != null) {
            map.put(TrackedParameterType.EVENT_OID, event.getOid());
        }
        track(type, map);
    }

    public static void logExternalLinkViewed(TrackedParameterContext context, String appUrl, String url) {
        TrackedParameterMap map = params(context);
        map.put(TrackedParameterType.APP_URL, appUrl);
        map.put(TrackedParameterType.URL, url);
        track(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, map);
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url) {
        // This is the same event as an external link, with no app URL.
        logExternalLinkViewed(context, null, url);
    }

    public static void logEventLaunchItemSelectedMetrics(LaunchItem item) {
        // A null item records nothing at all, rather than an event with no values.
        if (item == null) {
            return;
        }
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.APP_URL, item.getAppUrl());
        map.put(TrackedParameterType.URL, item.getUrl());
        track(TrackedActionType.EVENT_LAUNCH_ITEM_SELECTED, map);
    }

    public static void logDetailPageMetrics(TrackedActionType type, String tableName, String oid) {
        // Detail pages always use ACTION_CONTEXT_DETAIL, whatever the action type.
        track(type, entity(params(TrackedParameterContext.ACTION_CONTEXT_DETAIL), tableName, oid));
    }

    public static void logDetailPageAttachmentViewedMetrics(String tableName, String oid, Asset asset) {
        TrackedParameterMap map = entity(params(TrackedParameterContext.ACTION_CONTEXT_DETAIL), tableName, oid);
        if (asset != null) {
            map.put(TrackedParameterType.URL, asset.getAssetUrl());
        }
        track(TrackedActionType.EVENT_ATTACHMENT_VIEWED, map);
    }

    public static void logBookmarkMetrics(TrackedActionType type, TrackedParameterContext context, String tableName, String oid) {
        track(type, entity(params(context), tableName, oid));
    }

    public static void logEventAlertAction(TrackedParameterValue alertType, TrackedParameterValue action, String oid, String tableName) {
        // Unlike most methods here, this map starts without an ACTION_CONTEXT entry.
        TrackedParameterMap map = entity(new TrackedParameterMap(), tableName, oid);
        map.put(TrackedParameterType.TYPE, alertType);
        map.put(TrackedParameterType.ACTION, action);
        track(TrackedActionType.EVENT_ALERT_ACTION, map);
    }

    public static void logEventReminderSet(TrackedParameterContext context, TrackedParameterValue action, String offsetSeconds, String tableName, String oid) {
        TrackedParameterMap map = entity(params(context), tableName, oid);
        map.put(TrackedParameterType.ACTION, action);
        map.put(TrackedParameterType.VALUE, offsetSeconds);
        track(TrackedActionType.EVENT_REMINDER_SET, map);
    }

    public static void logAppointment(ScheduleItem scheduleItem, TrackedParameterContext context) {
        TrackedParameterMap map = params(context);
        if (scheduleItem != null) {
            map.put(TrackedParameterType.ENTITY_RECORD_OID, scheduleItem.getOid());
        }
        track(TrackedActionType.EVENT_APPOINTMENT_ACTION, map);
    }

    public static void logSessionEnrollmentRequestError(String reason, String operation, String capacityType, String sessionOid) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.REASON, reason);
        map.put(TrackedParameterType.ACTION, operation);
        map.put(TrackedParameterType.TYPE, capacityType);
        map.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid);
        track(TrackedActionType.EVENT_SESSION_ENROLLMENT_ERROR, map);
    }

    public static void logEventSurveyAction(Event event, Survey survey, String entityOid, String entityTableName) {
        TrackedParameterMap map = entity(new TrackedParameterMap(), entityTableName, entityOid);
        if (event != null) {
            map.put(TrackedParameterType.EVENT_OID, event.getOid());
        }
        if (survey != null) {
            // The survey id is recorded through String.valueOf, so VALUE holds its text form.
            map.put(TrackedParameterType.VALUE, String.valueOf(survey.getCventSurveyId()));
        }
        track(TrackedActionType.EVENT_SURVEY_ACTION, map);
    }

    public static void logEventLocationNavigated(String mapType, String locationOid, String locationTitle) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.TYPE, mapType);
        map.put(TrackedParameterType.ENTITY_RECORD_OID, locationOid);
        map.put(TrackedParameterType.VIEW_TITLE, locationTitle);
        track(TrackedActionType.EVENT_LOCATION_NAVIGATED, map);
    }

    public static void logEventMessageSent(int sentCount) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.COUNT, String.valueOf(sentCount));
        track(TrackedActionType.EVENT_MESSAGE_SENT, map);
    }

    public static void logEventFilterApplied(String tableName, boolean isBookmarked, int speakerCount, int trackCount, int tagCount) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.ENTITY_TABLE_NAME, tableName);
        // For example, a bookmarked filter with 2 speakers, 0 tracks and 1 tag records VALUE
        // "bookmarked=true,speakers=2,tracks=0,tags=1".
        map.put(TrackedParameterType.VALUE, "bookmarked=" + isBookmarked + ",speakers=" + speakerCount
                + ",tracks=" + trackCount + ",tags=" + tagCount);
        track(TrackedActionType.EVENT_FILTER_APPLIED, map);
    }

    // ---- sync ----

    public static void logDownSyncDuration(long durationMillis) {
        logSync("duration", TrackedParameterType.DURATION, durationMillis);
    }

    public static void logSyncRowChanges(int rowCount) {
        logSync("row_changes", TrackedParameterType.COUNT, rowCount);
    }

    public static void incrementBigSyncCount() {
        // For example, the third call in a process records TYPE "big_sync" with COUNT "3".
        logSync("big_sync", TrackedParameterType.COUNT, bigSyncCount.incrementAndGet());
    }

    public static void incrementDownSyncCount() {
        logSync("down_sync", TrackedParameterType.COUNT, downSyncCount.incrementAndGet());
    }

    public static void incrementDownSyncFailureCount() {
        logSync("down_sync_failure", TrackedParameterType.COUNT, downSyncFailureCount.incrementAndGet());
    }

    /**
     * Every sync figure is recorded under the DOWN_SYNC action, and TYPE tells them apart; for
     * example, logDownSyncDuration(1200) records TYPE "duration" and DURATION "1200".
     */
    private static void logSync(String what, TrackedParameterType key, long value) {
        TrackedParameterMap map = new TrackedParameterMap();
        map.put(TrackedParameterType.TYPE, what);
        map.put(key, String.valueOf(value));
        track(TrackedActionType.DOWN_SYNC, map);
    }
}
