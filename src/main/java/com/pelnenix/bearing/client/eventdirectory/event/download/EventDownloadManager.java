/*
 * Singleton that starts event downloads and relays their progress to registered listeners.
 * executeTask chooses the work by request type. Prepare-event tasks are queued on a single-thread
 * executor and run one after another, while each big sync gets a new thread. Tasks report back to
 * this manager as their callback; it forgets finished or failed oids and forwards each report to
 * every listener in registration order. Download state is mirrored in EventCache as a "queued" or
 * "pausedDownload" flag, or the entry is removed on cancel.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.analytics.TrackedActionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadManager implements EventDownloadCallback {
    private static EventDownloadManager instance;
    /**
     * Each listener is added at most once.
     */
    ArrayList<EventDownloadCallback> callbacks = new ArrayList<>();
    /**
     * Maps an event oid to its active prepare-event task; while an oid is present, a new request
     * for that event is ignored. Big-sync tasks are never stored here.
     */
    protected Map<String, EventDownloadTask> mDownloaderMap = new LinkedHashMap();
    /**
     * One worker thread, so queued prepare-event tasks run in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private EventDownloadManager() {
    }

    public static EventDownloadManager getInstance() {
        EventDownloadManager eventDownloadManager;
        if (instance != null) {
            return instance;
        }
        synchronized (EventDownloadManager.class) {
            eventDownloadManager = new EventDownloadManager();
            instance = eventDownloadManager;
        }
        return eventDownloadManager;
    }

    /**
     * Type 3 prepares and downloads an event; type 4 replaces its database through a big sync; any
     * other type is ignored.
     */
    public void executeTask(EventDownloadRequest eventDownloadRequest) {
        switch (eventDownloadRequest.getTaskType()) {
            case 3:
                executePrepareEvent(eventDownloadRequest);
                return;
            case 4:
                executeBigSyncTask(eventDownloadRequest.getEventOid(), eventDownloadRequest.getDatabaseUrl(), eventDownloadRequest.isUserInitiated());
                return;
            default:
                return;
        }
    }

    public void executePrepareEvent(EventDownloadRequest eventDownloadRequest) {
        JSONObject cacheJSON;
        // Logged on every call, even when the event is already downloading.
        AnalyticsEngine.logEventDirectoryMetrics(null, TrackedActionType.EVENT_DOWNLOADED, eventDownloadRequest.getEventOid());
        if (!this.mDownloaderMap.containsKey(eventDownloadRequest.getEventOid())) {
            JSONObject eventJSON = eventDownloadRequest.getEventJSON();
            // Without event JSON, a minimal object holding just the oid is cached instead.
            if (eventJSON == null) {
                JSONObject newEventJSON = new JSONObject();
                try {
                    newEventJSON.put("oid", eventDownloadRequest.getEventOid());
                    newEventJSON.put("flag", "queued");
                } catch (JSONException e) {
                }
                cacheJSON = newEventJSON;
            } else {
                cacheJSON = eventJSON;
            }
            // Flagged before the task is queued, so the event shows as queued while earlier tasks
            // still hold the executor.
            EventCache.getInstance().addEventToCache(cacheJSON, "queued");
            EventDownloadTask eventDownloadTask = new EventDownloadTask(eventDownloadRequest, this);
            this.mDownloaderMap.put(eventDownloadRequest.getEventOid(), eventDownloadTask);
            executeEventDownloadTask(eventDownloadTask);
        }
    }

    protected void executeEventDownloadTask(EventDownloadTask eventDownloadTask) {
        this.mExecutorService.execute(eventDownloadTask);
    }

    public void executeBigSyncTask(String eventOid, String databaseUrl, boolean isUserInitiated) {
        new Thread(new EventBigsyncTask(eventOid, databaseUrl, this, isUserInitiated)).start();
    }

    public void addCallback(EventDownloadCallback eventDownloadCallback) {
        if (!this.callbacks.contains(eventDownloadCallback)) {
            this.callbacks.add(eventDownloadCallback);
        }
    }

    public void removeCallback(EventDownloadCallback eventDownloadCallback) {
        this.callbacks.remove(eventDownloadCallback);
    }

    /**
     * Removing the task lets a later request for this oid start a new one. The cache entry, if
     * any, is flagged as paused even when no task was running.
     */
    public void pauseDownload(String eventOid) {
        if (this.mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask eventDownloadTask = this.mDownloaderMap.get(eventOid);
            if (eventDownloadTask != null) {
                eventDownloadTask.pause();
            }
            this.mDownloaderMap.remove(eventOid);
        }
        JSONObject cachedEvent = EventCache.getInstance().getCachedEvent(eventOid);
        if (cachedEvent != null) {
            EventCache.getInstance().addEventToCache(cachedEvent, "pausedDownload");
        }
    }

    /**
     * Unlike pausing, cancelling drops the cache entry entirely.
     */
    public void cancelDownload(String eventOid) {
        if (this.mDownloaderMap.containsKey(eventOid)) {
            EventDownloadTask eventDownloadTask = this.mDownloaderMap.get(eventOid);
            if (eventDownloadTask != null) {
                eventDownloadTask.cancel();
            }
            this.mDownloaderMap.remove(eventOid);
        }
        EventCache.getInstance().removeEventFromCache(eventOid);
    }

    /**
     * Pauses every tracked task, flags each cached entry as paused, then empties the map.
     */
    public void pauseAllDownloads() {
        for (EventDownloadTask task : this.mDownloaderMap.values()) {
            if (task != null) {
                task.pause();
            }
            if (!TextUtils.isEmpty(task.eventOid)) {
                String eventOid = task.eventOid;
                JSONObject cachedEvent = EventCache.getInstance().getCachedEvent(eventOid);
                if (cachedEvent != null) {
                    EventCache.getInstance().addEventToCache(cachedEvent, "pausedDownload");
                }
            }
        }
        this.mDownloaderMap.clear();
    }

    public void onDownloadProgressUpdate(int taskType, int status, String eventOid) {
        // The size is re-read on each pass, so a listener added during dispatch is notified as
        // well.
        int nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (index < this.callbacks.size()) {
                EventDownloadCallback eventDownloadCallback = this.callbacks.get(index);
                eventDownloadCallback.onDownloadProgressUpdate(taskType, status, eventOid);
                nextIndex = index + 1;
            } else {
                return;
            }
        }
    }

    public void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> updatedData, boolean isUserInitiated) {
        // Removing the oid first lets the same event be requested again, even from inside a
        // listener.
        this.mDownloaderMap.remove(eventOid);
        int nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (index < this.callbacks.size()) {
                EventDownloadCallback eventDownloadCallback = this.callbacks.get(index);
                eventDownloadCallback.onDownloadCompleted(taskType, status, eventOid, updatedData, isUserInitiated);
                nextIndex = index + 1;
            } else {
                return;
            }
        }
    }

    public void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean isUserInitiated) {
        this.mDownloaderMap.remove(eventOid);
        // A DownloadException pauses all remaining downloads before listeners hear of the failure.
        if (exception instanceof DownloadException) {
            pauseAllDownloads();
        }
        int nextIndex = 0;
        while (true) {
            int index = nextIndex;
            if (index < this.callbacks.size()) {
                EventDownloadCallback eventDownloadCallback = this.callbacks.get(index);
                eventDownloadCallback.onDownloadFailed(taskType, status, eventOid, exception, isUserInitiated);
                nextIndex = index + 1;
            } else {
                return;
            }
        }
    }
}
