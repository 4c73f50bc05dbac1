/*
 * Downloads the selected event's attendee directory page by page from the server and stores it in
 * the event database. sync claims the static isRunning flag and hands off to the static
 * AttendeeHandler, which starts a producer thread that either resumes page URLs saved in the
 * "attendeeRemainingUrls" setting or requests the first page. The first response lists the
 * remaining page URLs; they are saved and then fetched either one at a time (memory class at most
 * 64 MB) or all at once with one-second gaps. In parallel mode the first page goes through a file
 * and a queue to a consumer thread, while later pages are saved on their response threads. Each
 * saved page is removed from the remaining list and notifies attendee observers, and stop clears
 * the running flag, sends the done message and queues a poison marker that ends the consumer.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the interrupt flag is per instance; the running flag, mode and handler are static and
 * shared by all instances.
 */
public class AttendeeSync implements ISyncTask {

    private static final String TAG = AttendeeSync.class.getSimpleName();

    /**
     * Set by sync before loading and cleared by AttendeeHandler.stop; page loads and the parallel
     * URL loop read it and stop issuing requests once a stop has happened.
     */
    static final AtomicBoolean isRunning = new AtomicBoolean();
    /**
     * True when the memory class is at most 64 MB; selects one-page-at-a-time loading with no
     * consumer thread. Every constructor recomputes it.
     */
    static boolean syncSequentially;
    private final AtomicBoolean interrupt;
    /**
     * Static, so each new AttendeeSync replaces it and stopAttendeeSync acts on the most recently
     * created handler.
     */
    private static AttendeeHandler handler;

    public AttendeeSync() {
        // A fresh flag, so only interrupt on this instance can set it.
        this(new AtomicBoolean());
    }

    public AttendeeSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
        handler = new AttendeeHandler(this);
        // Example: memory class 64 gives sequential mode, 128 gives parallel mode.
        syncSequentially = getMaxAllowedMemory() <= 64;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Unauthenticated calls report done at once without touching isRunning.
        if (AuthenticationHelper.isAuthenticated()) {
            // getAndSet claims the run atomically, so a second call while running only logs.
            // isRunning stays true after this returns, until AttendeeHandler.stop clears it,
            // because loading continues on other threads.
            if (!isRunning.getAndSet(true)) {
                try {
                    loadRemoteData(replyTo);
                } catch (InterruptedException e) {
                    // Release the claim so a later sync can start, then propagate the
                    // interruption.
                    isRunning.set(false);
                    throw e;
                }
            } else {
                CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
            }
        } else {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /**
     * Consulted only in loadRemoteData, before the handler starts its threads.
     */
    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Memory class in megabytes from ActivityManager; used only to choose sequential mode.
     */
    private int getMaxAllowedMemory() {
        ActivityManager am = (ActivityManager) ApplicationDelegate.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass(); // Returns the memory class of the application's Dalvik VM in megabytes.
        return memoryClass;
    }

    public static boolean isSyncRunning() {
        return isRunning.get();
    }

    public void stopAttendeeSync() {
        handler.stop();
    }

    private void loadRemoteData(Messenger replyTo) throws InterruptedException {
        // In screenshot mode nothing is fetched; stop resets isRunning and sends the done message.
        if (PreferencesHelper.getIsScreenshotMode()) {
            stopAttendeeSync();
            return;
        }
        checkInterrupt();
        handler.getEntireAttendeeList(replyTo);
    }

    /**
     * True only when the saved setting parses as a JSON array holding at least one URL; empty or
     * malformed text counts as nothing remaining.
     */
    public static boolean hasRemainingAttendeesToSync() {
        String remainingAttendeeUrlString = EventSetting.settingValueForName("attendeeRemainingUrls");
        if (!TextUtils.isEmpty(remainingAttendeeUrlString)) {
            try {
                JSONArray remaining = JSONArrayInstrumentation.init(remainingAttendeeUrlString);
                return remaining.length() != 0;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Filled inside the transaction callback and read after it; size counts saved plus deleted
     * attendees, userAdded marks that the current user's record was saved.
     */
    static class AttendeeSyncResult {
        long size;
        boolean userAdded;
    }

    public static class AttendeeHandler {

        private static final String TAG = "AttendeeSync$AttendeeHandler";
        /**
         * Null when built with the no-argument constructor, in which case stop passes null to
         * sendDoneMessage.
         */
        private AttendeeSync attendeeSync;

        /**
         * Kept so stop, called from whichever thread finishes or fails, can send the done message
         * to the requester of this run.
         */
        private Messenger replyTo;
        /**
         * Set by the error listener; once true, loadNextPage stops instead of fetching, and
         * removeProcessedUrlFromRemaining neither saves the list nor chains the next page.
         */
        boolean hasFailure;
        /**
         * Last HTTP status seen, 200 on success; read only by the write-failure log message.
         */
        private int statusCode;

        /**
         * Carries response file paths from the first-page handler to the consumer thread, plus the
         * poison marker added by stop.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public AttendeeHandler() {
        }

        public AttendeeHandler(AttendeeSync attendeeSync) {
            this.attendeeSync = attendeeSync;
        }

        public void getEntireAttendeeList(Messenger replyTo) {
            StorageManager.getInstance().getDatabaseQueryHelper().alterAttendeesTable();
            this.replyTo = replyTo;
            // Clear a failure from a previous run so this run can issue requests.
            hasFailure = false;
            setupAttendeesProducerAndConsumer();
        }

        private void loadFirstPage(final String uri) {
            loadNextPage(uri, true);
        }

        private void loadNextPage(final String uri) {
            loadNextPage(uri, false);
        }

        private void setupAttendeesProducerAndConsumer() {
            // Drops paths and poison markers left from an earlier run, which would otherwise make
            // the new consumer exit at once.
            queue.clear();
            AttendeeJsonObjectProducer producer = new AttendeeJsonObjectProducer();
            new Thread(producer).start();

            // In sequential mode no consumer runs; every page is saved on its response thread.
            if (!syncSequentially) {
                AttendeeJsonObjectConsumer consumer = new AttendeeJsonObjectConsumer();
                new Thread(consumer).start();
            }
        }

        private class AttendeeJsonObjectProducer implements Runnable {
            @Override
            public void run() {
                loadNextPage();
            }
        }

        private class AttendeeJsonObjectConsumer implements Runnable {
            public AttendeeJsonObjectConsumer() {
            }

            @Override
            public void run() {
                try {
                    // Waits five seconds before taking anything from the queue.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    stop();
                }
                // Processes queued response files until the poison marker arrives
                while (true) {
                    try {
                        String path;
                        // Blocks until an item arrives; empty strings are skipped.
                        do {
                            path = queue.take();
                        } while (TextUtils.isEmpty(path));

                        String selectedEventOid = Event.getSelectedEventOid();
                        // Exit on the poison marker or when no event is selected; clearing the
                        // queue drops any paths not yet processed.
                        if (path.equals("THIS_IS_POISON") || TextUtils.isEmpty(selectedEventOid)) {
                            queue.clear();
                            stop();
                            return;
                        }
                        boolean deleted;

                        File myFile = new File(path);
                        String url = null;
                        String keyContent = null;
                        try {
                            if (!TextUtils.isEmpty(selectedEventOid)) {
                                FileReader fileReader = new FileReader(myFile);
                                BufferedReader bufferedReader = new BufferedReader(fileReader);
                                StringBuilder stringBuilder = new StringBuilder();
                                // First line is the request URL written by writeToFile; the rest
                                // is the JSON body.
                                url = bufferedReader.readLine();
                                // A file whose URL lacks the selected event's oid is read no
                                // further, leaving keyContent null so the page is skipped.
                                if (url.contains(selectedEventOid)) {
                                    while ((keyContent = bufferedReader.readLine()) != null) {
                                        stringBuilder.append(keyContent);
                                    }
                                    keyContent = stringBuilder.append("\n").toString();
                                }
                                bufferedReader.close();
                            }

                        } catch (IOException e) {
                            CCLogger.error(TAG, "AttendeeJsonObjectConsumer", "Failed to read file.", e);
                        } finally {
                            // The file is deleted whether or not reading succeeded, so each queued
                            // response is handled at most once.
                            deleted = myFile.delete();
                            if (!deleted) {
                                CCLogger.warn(TAG, "AttendeeJsonObjectConsumer", "Failed to delete file: path = " + path);
                            }
                        }

                        // Nothing to save when reading failed or the file belonged to another
                        // event.
                        if (TextUtils.isEmpty(keyContent)) {
                            continue;
                        }

                        try {
                            // Same save path the response handlers use directly; url lets the
                            // processed page be removed from the remaining list.
                            saveAndUpdateJSON(JSONObjectInstrumentation.init(keyContent), url);
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "JSONException : ", e);
                        }
                    } catch (InterruptedException e) {
                        // An interrupted take is logged and the loop keeps waiting; only the
                        // poison marker or a missing event ends it.
                        CCLogger.error(TAG, "AttendeeJsonObjectConsumer : ", "Thread interrupted.", e);
                    }
                }
            }
        }

        /**
         * Example: a page that saves 20 attendees removes its URL from the remaining list and
         * notifies observers; a page with no changes notifies only when no URLs remain.
         */
        final void saveAndUpdateJSON(JSONObject response, String url) {
            long numberOfEntriesProcessed = parseAndHandleResult(response);
            // A result of -1 leaves the URL in the remaining list for a later run.
            if (numberOfEntriesProcessed != -1) {
                removeProcessedUrlFromRemaining(url);
            }
            if (numberOfEntriesProcessed > 0 || !AttendeeSync.hasRemainingAttendeesToSync()) {
                ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
                // Falls back to the opened event's oid when no event is selected; observers of
                // that event's attendees URI are told the data changed.
                String currentEventOid = Event.getSelectedEvent() != null ? Event.getSelectedEvent().getOid() : new OpenedEvent().getOid();
                if (!TextUtils.isEmpty(currentEventOid)) {
                    cr.notifyChange(EventContentProvider.buildEntityUri(currentEventOid, "attendees").build(), null);
                }
            }
        }

        /**
         * synchronized so concurrent page responses run their transactions one at a time.
         */
        private synchronized long parseAndHandleResult(final JSONObject obj) {
            final AttendeeSyncResult result = new AttendeeSyncResult();
            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    saveAttendeeList(obj, db, result);
                    return true;
                }
            });
            // Announces within the app that the current user appears in the saved page.
            if (result.userAdded) {
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
                bm.sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
            }
            return result.size;
        }

        /**
         * Hits the given URL and saves the response in the local database.
         *
         * @param uri Target URL to navigate to
         */
        private void loadNextPage(final String uri, final boolean firstPage) {
            // A stop from another thread (error, finished list, consumer exit) ends any further
            // page request here.
            if (!AttendeeSync.isRunning.get()) {
                stop();
                return;
            }
            if (TextUtils.isEmpty(uri)) {
                stop();
                return;
            }
            if (!AuthenticationHelper.isAuthenticated()) {
                return;
            }

            // The success callback moves its work to an AsyncTask pool thread, so file writing,
            // follow-up requests and database work run in the background.
            NetworkQueue.CCJsonObjectRequest objectRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET, uri, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            statusCode = 200;
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // First page in parallel mode: written to a file and queued
                                    // for the consumer instead of saved here.
                                    if (firstPage && !syncSequentially) {
                                        queue.add(writeToFile(uri, response));
                                    }
                                    // Only the first page carries the list of remaining page URLs.
                                    if (firstPage) {
                                        loadRemainingUrls(response);
                                    }
                                    // Sequential mode saves every page here and the save chains
                                    // the next request; parallel mode saves only later pages here.
                                    if (syncSequentially || !firstPage) {
                                        saveAndUpdateJSON(response, uri);
                                    }

                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            final NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                statusCode = response.statusCode;
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting attendee directory from server. message=" + error.getMessage() + " statusCode=" + response.statusCode);
                            } else {
                                CCLogger.error(TAG, "onErrorResponse:", "encountered error", error);
                            }
                            // Any error ends the run; the remaining URL list is left as stored, so
                            // the next sync resumes from it.
                            hasFailure = true;
                            AttendeeHandler.this.stop();
                        }
                    });
            objectRequest.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
            // 10-second timeout, one retry, backoff multiplier 1.0 so the retry keeps the same
            // timeout.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
            NetworkQueue.getInstance().addToRequestQueue(objectRequest);
        }

        final String writeToFile(String uri, JSONObject object) {
            FileWriter writer = null;
            // Name combines the selected event oid and the current time in milliseconds; the
            // consumer later matches the URL line against the selected oid.
            String path = FilesystemUtil.getFullLocalPathFor(Event.getSelectedEventOid() + "-" + System.currentTimeMillis(), false);
            File myFile = new File(path);
            try {
                writer = new FileWriter(myFile);
                writer.write(uri);
                writer.write("\n");
                // Format is the URL line, a newline, then the JSON text, which is what the
                // consumer reads back.
                writer.write(!(object instanceof JSONObject) ? object.toString() : JSONObjectInstrumentation.toString(object));
                writer.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "onResponse: ", "Failed to write file : status = " + statusCode, e);
            }
            // The path is returned even if the write failed.
            return path;
        }

        /**
         * Example: stored ["a","b"] with "a" processed saves ["b"], and in sequential mode "b" is
         * requested next; processing "b" then saves [] and calls stop.
         */
        protected synchronized void removeProcessedUrlFromRemaining(String processedUrl) {
            String remainingAttendeeUrlString = EventSetting.settingValueForName("attendeeRemainingUrls");
            if (TextUtils.isEmpty(remainingAttendeeUrlString)) {
                // With nothing stored, sequential mode ends the run here unless a failure already
                // did.
                if (syncSequentially && !hasFailure) {
                    stop();
                }
                return;
            }

            JSONArray remaining;
            try {
                remaining = JSONArrayInstrumentation.init(remainingAttendeeUrlString);
                JSONArray newRemaining = new JSONArray();
                for (int i = 0; i < remaining.length() && !hasFailure; i++) {
                    // Every entry equal to processedUrl is dropped; a failure mid-loop abandons
                    // the rewrite.
                    if (!remaining.getString(i).equals(processedUrl)) {
                        newRemaining.put(remaining.getString(i));
                    }
                }
                // On failure the stored list is left unchanged.
                if (!hasFailure) {
                    EventSetting.saveSettingValueForName(newRemaining, "attendeeRemainingUrls");
                    if (newRemaining.length() == 0) {
                        stop();
                    } else if (syncSequentially) {
                        loadNextPage(newRemaining.getString(0));
                    }
                }
            } catch (JSONException e) {
                stop();
            }
        }

        /**
         * Sequential mode requests only the first URL, and each saved page triggers the next
         * through removeProcessedUrlFromRemaining; parallel mode requests all of them one second
         * apart, halting once the run is stopped.
         */
        private void loadRemainingUrls(JSONArray remaining) {
            try {
                if (syncSequentially) {
                    String url = remaining.getString(0);
                    loadNextPage(url);
                } else {
                    for (int i = 0; i < remaining.length() && AttendeeSync.isRunning.get(); i++) {
                        loadNextPage(remaining.getString(i));
                        try {
                            // An interrupt only shortens the pause between requests.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }

        /**
         * No remaining URLs means the directory fits on one page, so the run ends; otherwise the
         * list is saved before requests start, letting an unfinished run resume from it.
         */
        private void loadRemainingUrls(final JSONObject response) {
            JSONArray remaining = response.optJSONArray("remaining");
            if (null != remaining && remaining.length() > 0) {
                EventSetting.saveSettingValueForName(remaining, "attendeeRemainingUrls");
                loadRemainingUrls(remaining);
            } else {
                stop();
            }
        }

        /**
         * Loads the remaining pages from the last saved state, otherwise the first page from the
         * saved next-sync URL or the attendee list URL.
         */
        private void loadNextPage() {
            // A failure recorded earlier prevents any request.
            if (hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
                stop();
                return;
            }

            String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");
            // A non-empty saved list means an earlier run did not finish, so those pages are
            // fetched without reloading the first page; malformed text is logged and falls through
            // to a fresh load.
            if (!TextUtils.isEmpty(remainingUrlsString)) {
                try {
                    JSONArray remainingUrls = JSONArrayInstrumentation.init(remainingUrlsString);
                    if (remainingUrls.length() > 0) {
                        loadRemainingUrls(remainingUrls);
                        return;
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message=" + e.getMessage());
                }
            }

            // Otherwise start from the saved next_sync URL, or from the full directory URL when
            // none is saved.
            String uri = EventSetting.settingValueForName("attendeeNextSync");
            if (TextUtils.isEmpty(uri)) {
                CompassUriBuilder builder = getAttendeeListUrl();
                // No usable URL, so the run ends.
                if (!builder.isInitialized()) {
                    stop();
                    return;
                }

                uri = builder.toString();
            }
            loadFirstPage(uri);
        }

        /**
         * May run more than once per run and from several threads; each call sends a done message
         * and queues another poison marker.
         */
        final void stop() {
            AttendeeSync.isRunning.set(false);
            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
            queue.add("THIS_IS_POISON");
        }

        /**
         * Adds the selected event's secret as the "secret" query parameter when the event is
         * stored and has a non-empty secret.
         */
        protected CompassUriBuilder getAttendeeListUrl() {
            String eventSecret;

            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);

            Event selectedEvent = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if (null != selectedEvent && !TextUtils.isEmpty(eventSecret = selectedEvent.getEventSecret())) {
                builder.appendQueryParameter("secret", eventSecret);
            }

            return builder;
        }

        /**
         * Runs inside the transaction from parseAndHandleResult and fills result; settings are
         * updated before attendees, so a page without an attendees array still stores next_sync
         * and the display mode.
         */
        protected void saveAttendeeList(JSONObject response, SQLiteDatabaseHolder db, AttendeeSyncResult result) {
            if (null == response) return;

            String nextSync = null;
            // A JSON null next_sync is ignored, and an empty one does not overwrite the stored
            // URL.
            if (!response.isNull("next_sync")) {
                nextSync = response.optString("next_sync");
            }
            if (!TextUtils.isEmpty(nextSync)) {
                EventSetting.saveSettingValueForName(nextSync, "attendeeNextSync");
            }

            String attendeeListDisplayMode = EventSetting.settingValueForName("attendee_list_display_mode");
            String currentAttendeeListDisplayMode = response.optString("search_view");
            // A stored temp_browse is kept when the server says search_only; otherwise the server
            // value replaces it, and an absent or empty value deletes the setting.
            if (!("temp_browse".equals(attendeeListDisplayMode)
                    && "search_only".equals(currentAttendeeListDisplayMode))) {
                if (TextUtils.isEmpty(currentAttendeeListDisplayMode)) {
                    EventSetting.deleteSettingForName("attendee_list_display_mode");
                } else {
                    EventSetting.saveSettingValueForName(currentAttendeeListDisplayMode, "attendee_list_display_mode");
                }
            }

            JSONArray retrievedAttendeeListArray = response.optJSONArray("attendees");
            if (null == retrievedAttendeeListArray) {
                return;
            }

            Date now = new Date();
            List<String> removedOidList = new ArrayList();

            String userIdent = User.getInstance().getIdent();

            // Counters cover this page only.
            result.size = 0;
            result.userAdded = false;

            ContentValues values = new ContentValues();

            JSONObject jsonObject;
            String oid;
            // One Attendee and one ContentValues are reused for every entry; values is cleared
            // before each parse.
            Attendee attendee = new Attendee();
            // Walks the array from the last entry to the first.
            for (int i = retrievedAttendeeListArray.length() - 1; i >= 0; i--) {
                try {
                    jsonObject = retrievedAttendeeListArray.getJSONObject(i);
                    oid = jsonObject.optString("oid");

                    // Removed entries are only collected here and deleted in one call after the
                    // loop.
                    if (jsonObject.optBoolean("removed")) {
                        removedOidList.add(oid);
                        continue;
                    }

                    values.clear();
                    attendee = Attendee.parseAttendee(jsonObject, attendee, values);
                    // Entries that fail to parse or are rejected by isMostRecent are skipped and
                    // not counted.
                    if (null == attendee || !attendee.isMostRecent()) {
                        continue;
                    }
                    if (attendee.getIdent().equals(userIdent)) {
                        result.userAdded = true;
                    }
                    // Every row of this page gets the same updated-at time.
                    attendee.saveWithUpdatedAt(now);
                    result.size += 1;
                    // Lets other database users run between rows of a long page.
                    db.yieldIfContendedSafely();
                } catch (JSONException je) {
                    // A malformed entry is logged and skipped; the rest of the page is still
                    // saved.
                    CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server " + je.getMessage());
                }
            }
            if (removedOidList.size() > 0) {
                String[] oidArray = removedOidList.toArray(new String[removedOidList.size()]);
                // Example: 3 entries, 2 saved and 1 removed with delete returning 1, gives size 3.
                result.size += Attendee.delete(Attendee.class, oidArray);
            }
        }
    }
}
