/*
 * Runs an incremental download of event data, table by table, using row counts from
 * DownSyncHelper. If the helper supplies a whole-database download URL, the task sends a big sync
 * message and stops; if no rows changed it finishes at once. Otherwise a TableSyncStatus is built
 * per table, new and updated rows are fetched through the Volley queue, and each response is
 * posted to a Handler on the sync thread, where it is deserialized and saved before that table's
 * deletes are applied in a transaction. Every completion or failure path calls checkAndFinishSync,
 * which finishes only once all tables are done.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.SessionDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * This class performs a database sync via the streaming API.
 */
public class DatabaseSync implements ISyncTask {

    private static final String TAG = "DatabaseSync";

    // The date of the last sync response, taken at the beginning of the sync.
    // It is persisted as the last down sync time when the sync finishes without errors.
    private Date currentDownSyncBasisDate;

    /**
     * Created anew for each streaming sync; supplies the row counts, the response date, the
     * download URL and the deleted items.
     */
    private DownSyncHelper helper;

    /**
     * Kept so finishedExecuting can send the done message after the asynchronous responses have
     * been handled.
     */
    private Messenger replyTo;
    /**
     * Keyed by table name; built once per sync before any request is sent, then read and updated
     * from the network callbacks and the handler.
     */
    protected Map<String, TableSyncStatus> tables;
    private List<ISyncTaskCallback> callbacks = new ArrayList<ISyncTaskCallback>();

    /**
     * Created on the thread that calls sync; response strings reach it as messages with what set
     * to 1.
     */
    private Handler handler;

    /**
     * Used by finishedExecuting to compute the duration reported to analytics.
     */
    private long syncStartTime = 0;
    private int totalSyncRowCount = 0;
    /**
     * True from the start of sync until finishedExecuting runs.
     */
    private final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * May be null, in which case checkInterrupt never throws and interrupt does nothing.
     */
    private final AtomicBoolean interrupt;

    public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interrupt) {
        addCallback(callback);
        this.interrupt = interrupt;

    }

    public Date getCurrentDownSyncBasisDate() {
        return currentDownSyncBasisDate;
    }

    /**
     * Reports the run as status 1, so analytics count a failure and the done message is sent even
     * for an interrupt; only the CCLogger error is skipped for InterruptedException.
     */
    private void logSyncFailure(Exception ex) {
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! " + ex.getClass().getName() + ": " + ex.getMessage() + " -----", ex);
        finishedExecuting(1);
        if(ex instanceof InterruptedException) {
            // do not log the sync was interrupted.
            return;
        }
        CCLogger.error(TAG, "logSyncFailure", "sync failed", ex);
    }

    @Override
    public void sync() {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");
        replyTo = messenger;
        // The handler is bound to the looper of the thread that creates it, so it is created here.
        if (Looper.myLooper() == null) {
            // new Handler() without an argument binds to the current thread's looper and throws if
            // the thread has none, so one is prepared first.
            Looper.prepare();
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Matches the what value set in SyncStringListener.onResponse.
                    case 1:
                        StringResponseContainer container = (StringResponseContainer)msg.obj;
                        onResponseThreaded(container);
                        break;
                }
            }
        };
        // Reset on every run so a reused instance reports only this run's row count.
        totalSyncRowCount = 0;
        syncing.set(true);
        syncStartTime = System.currentTimeMillis();

        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) {
            syncLogger.logStartTime(syncStartTime);
        }
        syncWithStreamingAPI();
    }

    @Override
    public void interrupt() {
        if(interrupt != null) {
            interrupt.set(true); //Interrupt this sync task.
        }
    }

    protected void syncWithStreamingAPI() {
        helper = new DownSyncHelper();

        try {
            // A failure here ends the sync as failed before any table is requested.
            helper.resetDownSyncRowCounts();
        } catch (SyncException e) {
            logSyncFailure(e);
            return;
        }

        // If a database download url was given, the whole database is synced instead.
        String databaseUrl = helper.getDatabaseDownloadUrl();
        currentDownSyncBasisDate = helper.getLastResponseDate();

        if(databaseUrl != null) {
            // A big sync replaces the streaming sync: status 2 is reported and no table is
            // requested.
            SyncTaskHelper.sendBigSyncMessage(databaseUrl, this, replyTo);
            finishedExecuting(2);
            return;
        }
        totalSyncRowCount = helper.totalSyncRowCount();
        // Zero rows count as a successful sync with nothing to request; the last down sync time is
        // not written on this path.
        if (totalSyncRowCount == 0) {
            CCLogger.verbose(TAG, "sync", "No rows to sync.");
            finishedExecuting(0);
            return;
        }

        tables = new HashMap<String, TableSyncStatus>();
        List<SyncObject> rowCounts = helper.getSyncRowCounts();
        // Every table's status is stored before any request starts, because requestDeletes runs
        // synchronously and calls checkAndFinishSync; with a partial map the first finished table
        // could end the whole sync. Example: new 3, updated 0, deleted 2 gives needsUpdate and
        // needsDelete both true.
        for (SyncObject rc : rowCounts) {
            if (rc instanceof SyncRowCount) {
                SyncRowCount src = (SyncRowCount)rc;
                TableSyncStatus status = new TableSyncStatus(
                    src.getNewCount().intValue() + src.getUpdatedCount().intValue() > 0,
                    src.getDeletedCount().intValue() > 0);
                tables.put(src.getTableName(), status);
            }
        }
        // A table whose counts are all zero gets a status that is already done and no request.
        for (SyncObject rc : rowCounts) {
            if (rc instanceof SyncRowCount) {
                SyncRowCount src = (SyncRowCount)rc;
                TableSyncStatus status = tables.get(src.getTableName());

                // Deletes of a table with updates are requested once its updates are saved.
                if (status.needsUpdate) {
                    requestNewAndUpdated(src);
                } else if (status.needsDelete) {
                	requestDeletes(src);
                }
            }
        }
    }

    /**
     * Returns false while any table is pending; a table that errored counts as done. Once all are
     * done it sends the names of changed, error-free tables to the callbacks, writes
     * lastDownSyncUTC only if no table errored, and finishes with status 0 even when some tables
     * failed.
     */
    protected boolean checkAndFinishSync() throws InterruptedException {
        // An empty map returns true without calling finishedExecuting.
        if (tables.isEmpty()) {
            return true;
        }
        // An interrupt throws before any completion work, so this call neither finishes the sync
        // nor records its time.
        checkInterrupt();

        for (String tableName : tables.keySet()) {
            TableSyncStatus status = tables.get(tableName);
            if (status == null || !status.isDone()) {
                return false;
            }
        }

        // All tables are done, so tell the callbacks which tables have changed
        boolean hasErrored = false;
        List<String> tablesChanged = new ArrayList<String>();
        for (String tableName : tables.keySet()) {
            TableSyncStatus status = tables.get(tableName);
            if (status == null || status.didError()) {
                hasErrored = true;
            }

            // hasChanged comes from the server's row counts, so a table is listed when it expected
            // changes, not when rows were actually written.
            if (status != null && !status.didError() && status.hasChanged()) {
                tablesChanged.add(tableName);
            }
        }
        if (!tablesChanged.isEmpty()) {
            sendMessage(tablesChanged);
        }

        // Don't write the last down sync time if there was an error.
        if (!hasErrored) {
        	DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", currentDownSyncBasisDate);
        }

        finishedExecuting(0);
        return true;
    }

    private void requestNewAndUpdated(final SyncRowCount row) {
        int changedCount = row.getUpdatedCount() + row.getNewCount();
        // Example: updated 2 and new 5 give 7 rows to fetch; a sum of 0 sends no request.
        if(changedCount == 0) {
            return;
        }
        SyncStringListener listener = new SyncStringListener(row);

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Marking the error makes isDone true for this table so the sync can still finish;
                // its deletes are not requested.
                TableSyncStatus status = tables.get(row.getTableName());
                if (status != null) {
                    status.setDidError(true);
                }

                SyncLogger.logError(TAG,
                        "requestNewAndUpdated: onErrorResponse",
                        String.format(
                                "Failed to request new and updated for table = %s - statusCode=%s, message=%s",
                                row.getTableName(),
                                (error.networkResponse != null) ? Integer.toString(error.networkResponse.statusCode) : "unknown",
                                (error.networkResponse != null) ? new String(error.networkResponse.data) : error.getMessage()));

                try {
                    checkAndFinishSync();
                } catch (InterruptedException e) {
                    CCLogger.warn(TAG, "requestNewAndUpdated: onErrorResponse", "Check and finish sync was interrupted while requesting new and updated.");
                }
            }
        };

        StringRequest request = new NetworkQueue.CCStringRequest(row
                .getChangesUrl(), listener, errorListener);

        // Volley policy: 30000 ms initial timeout, one retry, and a backoff multiplier of 1 so the
        // retry uses the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private void requestDeletes(final SyncRowCount row) {
        if (row.getDeletedCount() < 1) return;
        try {
            // Fetching the deleted items can throw SyncException, which is handled below by
            // marking the table as errored.
            final List<DeletedItem> deletesForTable = helper.fetchDeletedFor(row);
            DBTransaction txn = new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    // Items are deleted one at a time within a single transaction; yielding
                    // between them lets other database users in when the database is contended.
                    for (DeletedItem item : deletesForTable) {
                        item.deleteLocalItem();
                        db.yieldIfContendedSafely();
                    }
                    return true;
                }
            };
            boolean success = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, txn);
            // Success sets hasSyncedDeletes and failure marks the table errored; either way
            // checkAndFinishSync runs so the sync can complete.
            if (success) {
                TableSyncStatus status = tables.get(row.getTableName());
                if (status != null) {
                    status.hasSyncedDeletes = true;
                }
                try {
                    checkAndFinishSync();
                } catch (InterruptedException e) {
                    CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
                }
            } else {
                TableSyncStatus status = tables.get(row.getTableName());
                if (status != null) {
                    status.setDidError(true);
                }
                try {
                    checkAndFinishSync();
                } catch (InterruptedException e) {
                    CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
                }
            }
        } catch (SyncException e) {
            TableSyncStatus status = tables.get(row.getTableName());
            if (status != null) {
                status.setDidError(true);
            }

            if (e instanceof SyncException) {
                SyncLogger.logError(TAG, "requestDeletes", "Failed to delete rows for table = " + row.getTableName(), e);
            }
            try {
                checkAndFinishSync();
            } catch (InterruptedException ie) {
                CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
            }
        }
    }

    /**
     * This is the listener for the streaming api.  It creates a new container for the response.
     */
    private class SyncStringListener implements Response.Listener<String> {
        private StringResponseContainer container;

        public SyncStringListener(SyncRowCount src) {
            container = new StringResponseContainer();
            String tableName = src.getTableName();
            // "people" and "activities" get dedicated deserializers; any other name, including
            // null, gets the generic one built with the table name.
            if(tableName != null && tableName.equals("people")) {
                container.streamingJsonDeserializer = new PersonDeserializer();
            } else if(tableName != null && tableName.equals("activities")) {
                container.streamingJsonDeserializer = new SessionDeserializer();
            } else {
                container.streamingJsonDeserializer = new StreamingJsonDeserializer(tableName);
            }
            container.syncRowCount = src;
        }

        @Override
        public void onResponse(String response) {
            // Logs the response and hands it to the sync thread's handler for processing
            SyncLogger syncLogger = SyncLogger.getSyncLogger();
            if (syncLogger != null) {
            	// Only bracketed JSON arrays are logged as responses; anything else is logged as
            	// an error but is still posted for processing below.
            	if (response != null && response.startsWith("[") && response.endsWith("]")) {
            		try {
            			syncLogger.logResponse(container.syncRowCount.getChangesUrl(), JSONArrayInstrumentation.init(response));
            		} catch (JSONException e) {
            			CCLogger.warn(TAG, "onResponse", "Could not log sync response - " + e.getMessage());
                }
            	} else {
            		SyncLogger.logError(TAG, "onResponse", "Unexpected response = " + response);
            	}
            }

            // Saving runs on the sync thread through the handler instead of on the thread that
            // delivered the response.
            Message msg = Message.obtain();
            msg.what = 1;
            container.response = response;
            msg.obj = container;
            handler.sendMessage(msg);
        }
    }

    private void addCallback(ISyncTaskCallback callback) {
        callbacks.add(callback);
    }
    
    /**
     * Synchronized on this instance; null callbacks, such as a null passed to the constructor, are
     * skipped.
     */
    private synchronized void sendMessage(Object obj) {
        for (ISyncTaskCallback callback : callbacks) {
            if (callback != null) {
                callback.sendMessage(obj);
            }
        }
    }
    
    public void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Status 2 (big sync) only increments the big sync count and logs neither duration nor row
     * changes; status 1 logs both and also counts a failure.
     */
    private void finishedExecuting(int status) {
        long end = System.currentTimeMillis();
        SyncLogger syncLogger = SyncLogger.getSyncLogger();
        if (syncLogger != null) {
            syncLogger.logEndTime(end);
        }
        syncing.set(false);
        long duration = end - syncStartTime;
        // 0 = successful, 1 = failed, 2 = big sync
        switch (status) {
            case 0:
                AnalyticsEngine.logDownSyncDuration(duration);
                AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
                break;
            case 1:
                AnalyticsEngine.logDownSyncDuration(duration);
                AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
                AnalyticsEngine.incrementDownSyncFailureCount();
                break;
            case 2:
                AnalyticsEngine.incrementBigSyncCount();
                break;
        }

        // send done message to the sync service
        SyncTaskHelper.sendDoneMessage(this, replyTo);
        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", duration));
    }

    protected void onResponseThreaded(StringResponseContainer container) {
        // tables is only built on the streaming path, so a response that arrives while it is null
        // is ignored.
        if (tables == null) {
            return;
        }
        try {
            container.streamingJsonDeserializer.deserializeAndSaveObjects(container.response);
        } catch(SyncException | DatabaseException e) {
            SyncLogger.logError(TAG, "onResponseThreaded", "Error saving response for table " + container.syncRowCount.getTableName(), e);
            TableSyncStatus status = tables.get(container.syncRowCount.getTableName());
            if (status != null) {
                status.setDidError(true);
            }
            try {
                checkAndFinishSync();
            } catch (InterruptedException e1) {
                // Don't need to do anything
            }
            return;
        }
        TableSyncStatus status = tables.get(container.syncRowCount.getTableName());
        if (status != null) {
            status.hasSyncedUpdates = true;
        }
        // With one or more deletes, requestDeletes itself calls checkAndFinishSync, so the return
        // below avoids a second finish check; with none it returns at once and the check runs
        // here.
        requestDeletes(container.syncRowCount);
        if (container.syncRowCount.getDeletedCount() >= 1) {
            return;
        }
        try {
            checkAndFinishSync();
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "onResponseThreaded", "Check and finish sync was interrupted for response = " + container.response);
        }
    }

    static class TableSyncStatus {
        boolean hasSyncedUpdates;
        boolean hasSyncedDeletes;
        private final boolean needsDelete;
        private final boolean needsUpdate;
        private boolean didError;

        public TableSyncStatus(boolean needsUpdate, boolean needsDelete) {
            this.needsDelete = needsDelete;
            this.needsUpdate = needsUpdate;
        }

        /**
         * An error ends a table early. Example: needsUpdate and needsDelete both true with updates
         * synced but deletes not gives false; once hasSyncedDeletes is set it gives true.
         */
        public boolean isDone() {
            if (didError) {
                return true;
            } else if (needsDelete && !hasSyncedDeletes) {
                return false;
            } else if (needsUpdate && !hasSyncedUpdates) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Based only on the row counts, not on whether rows were saved.
         */
        public boolean hasChanged() {
            return needsUpdate || needsDelete;
        }

        public boolean didError() {
            return didError;
        }

        public void setDidError(boolean didError) {
            this.didError = didError;
        }
    }

    /**
     * This is a container necessary for passing data between message.
     */
    protected static class StringResponseContainer {
        /**
         * Raw response body handed to the deserializer on the sync thread.
         */
        String response;
        StreamingJsonDeserializer streamingJsonDeserializer;
        /**
         * Supplies the table name for status lookups and the deleted count used after the save.
         */
        SyncRowCount syncRowCount;
    }
}
