/*
 * Coordinates one shared download manager and one upload thread, and reacts to the sync states
 * reported through the handler's observable. startSync registers a receiver that restarts syncing
 * when the user changes, then starts the download manager and the upload thread; stopSync halts
 * both and posts a message to the handler. When update sees a big sync start, it broadcasts a
 * start notice, stops both workers and sets a flag. A later finish or failure restarts syncing,
 * clears the flag and broadcasts the outcome. After a successful big sync, each changed table is
 * re-queried on a background pool so that dependent settings and caches are refreshed.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncClientThread;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This manages synchronization.
 *
 */
public class SynchronizationClient implements Observer {
    /**
     * Built eagerly when the class loads, so getInstance never returns null and the observer
     * registration in the constructor runs once for the shared instance.
     */
    private static SynchronizationClient instance = new SynchronizationClient();
    private static final String TAG = SynchronizationClient.class.getSimpleName();

    /**
     * Created on first use by getUpSyncThread; stopUpSyncThread sets it back to null, so a stopped
     * thread is dropped and the next start builds a new one.
     */
    private UpSyncClientThread _upSyncThread;
    private DownsyncManager downsyncManager;
    /**
     * Decides in update whether a finish state leads to table notifications and a result
     * broadcast; it is set when a big sync starts or a redownload is forced, and cleared once a
     * finish or failure is handled.
     */
    private boolean isBigSyncing = false;
    private BroadcastReceiver userChangedReceiver;

    /**
     * Given to the download manager before each start, and its observable is how sync states reach
     * update.
     */
    protected final SyncHandler syncHandler = new SyncHandler();

    /**
     * Registers this instance as an observer so that state changes posted by the handler arrive in
     * update.
     */
    protected SynchronizationClient() {
        this.syncHandler.getObservable().addObserver(this);
    }

    //------------------------------------------------------------------------------------------------------------------
    //region - Accessors

    public static synchronized SynchronizationClient getInstance() {
        return instance;
    }

    public SyncHandler getSyncHandler() {
        return this.syncHandler;
    }

    /**
     * Sets the flag at once, so the next finish state is handled as the end of a big sync,
     * provided its data is a List.
     */
    public void forceRedownloadDatabase(String eventId) {
        getDownsyncManager().forceRedownloadEventDatabase(eventId);
        isBigSyncing = true;
    }

    public boolean isBigSyncing() {
        return isBigSyncing;
    }

    @Deprecated
    public void enqueueUpsyncItem(QueuedShareItem queuedShareItem){
        // getUpSyncThread creates the upload thread if needed but does not start it, so items can
        // be queued before startSync runs.
        getUpSyncThread().getUpSyncCache().enqueue(queuedShareItem);
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------
    //region - Downsync Harness

    DownsyncManager getDownsyncManager() {
        // Built on first use with a new AtomicBoolean handed to the manager.
        if (downsyncManager == null) {
            downsyncManager = new DownsyncManager(new AtomicBoolean());
        }
        return downsyncManager;
    }

    void startDownSyncThread(long pause) {
        // The handler is attached before start so that states reported during this sync reach
        // update.
        getDownsyncManager().setSyncHandler(syncHandler);
        getDownsyncManager().start().sync();
    }

    void stopDownSyncThread() {
        getDownsyncManager().stop();
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------
    //region - Upsync Harness

    synchronized UpSyncClientThread getUpSyncThread() {
        if (_upSyncThread == null) {
            _upSyncThread = new UpSyncClientThread();
        }
        return _upSyncThread;
    }

    /**
     * Does nothing while the thread reports that it is syncing, and calls start only on a thread
     * that is not yet alive.
     */
    public void startUpSyncThread(long pause) {
        UpSyncClientThread thread = getUpSyncThread();
        if (thread.isSyncing()) {
            return;
        }
        if (!thread.isAlive()) {
            thread.start();
        }
    }

    void stopUpSyncThread() {
        // Interrupts a live thread and clears the reference, so the next getUpSyncThread call
        // builds a fresh thread.
        if (_upSyncThread == null) return;
        if (_upSyncThread.isAlive()) _upSyncThread.interrupt();
        _upSyncThread = null;
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------
    //region - Sync Harness API (for UI world)

    public synchronized void stopSync() {
        stopDownSyncThread();
        stopUpSyncThread();

        // After both workers are stopped, a message whose obj is 0 is posted to the handler.
        Message message = Message.obtain();
        message.obj = 0;
        syncHandler.sendMessage(message);
    }

    public synchronized void startSync(long downSyncPause) {
        // The receiver is created and registered only on the first startSync call, so repeated
        // starts do not add duplicate receivers.
        if (userChangedReceiver == null) {
            // a user who logs in (or changes) gets the user's data at once: a new pass starts
            userChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Stopping and then starting with a pause of 0 restarts both workers for the
                    // new user.
                    stopSync();
                    startSync(0);
                }
            };
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(userChangedReceiver, new IntentFilter("com.pelnenix.userChanged"));
        }
        startDownSyncThread(downSyncPause);
        startUpSyncThread(downSyncPause);
    }

    //endregion

    //------------------------------------------------------------------------------------------------------------------
    //region - Observer Implementation


    @Override
    public void update(Observable observable, Object data) {
        SyncObservable syncObservable = (SyncObservable) observable;
        // The cast comes first, so a different Observable subclass would throw before this check
        // is reached.
        if (syncObservable == null) return;
        switch (syncObservable.getSyncState()) {
            case 2: // big sync started (downloading)
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.synchronizationClient.started"));
                // Both workers are halted while the big download runs, and the flag is set
                // afterwards because stopSync does not touch it.
                stopSync();
                isBigSyncing = true;
                break;
            case 0: // finished; a big sync succeeded if it brings its changed tables
                // An ordinary finish, or one whose data is not a List, ends here; otherwise the
                // changed tables are processed and control falls through into the restart and
                // broadcast steps shared with the failure case.
                if (!isBigSyncing || !(data instanceof java.util.List)) break;
                notifyTablesChanged(syncObservable);
            case 5: // failed
                // Reached on failure and after a successful big sync: syncing restarts at once,
                // and the broadcast action is picked from the state, so 0 gives success and 5
                // gives failed.
                startSync(0);
                isBigSyncing = false;
                String message = (syncObservable.getSyncState() == 0) ? "com.pelnenix.synchronizationClient.success" : "com.pelnenix.synchronizationClient.failed";
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(message));
            default:
                break;
        }
    }

    private void notifyTablesChanged(final SyncObservable syncObservable) {
        // doInBackground runs on the shared thread pool, and onPostExecute runs on the main thread
        // after every changed table has been handled, clearing the application caches.
        AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Void>() {

            protected void onPostExecute(Void aVoid) {
                ApplicationDelegate.clearCaches();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Cursor c;
                /* tempc is a cursor used for queries in the case statements, if you
                   need to use it, just reopen it again and close it when done. */
                Cursor tempc = null;
                // Each key must match a CategoryTypeMemo constant, because Enum.valueOf throws
                // IllegalArgumentException for an unknown name.
                Iterator tableNames = syncObservable.getChangedTables().keySet().iterator();

                while (tableNames.hasNext()) {
                    String tableName = (String) tableNames.next();

                    // Open tables are filtered on belongs_to_open_group = 1 and the other tables
                    // use the composite selection; in most branches only the row count of this
                    // cursor is used.
                    c = DbCache.getReadableDB().rawQuery("SELECT * from " + tableName + " where " + (syncObservable.isOpenTable(tableName) ? "belongs_to_open_group = 1" : Downsync.DATA_BELONGS_TO_OPEN_GROUP_COMPOSITE_SELECTION), new String[0]);

                    switch (CategoryTypeMemo.valueOf(tableName)) {
                        case images:
                            // Any matching image rows make the application re-initialize.
                            if (c.getCount() != 0) {
                                ApplicationDelegate.initialize();
                            }
                            c.close();
                            tempc = null;
                            break;
                        case groups:
                            // Matching group rows refresh the group metadata, while the
                            // groups-or-attendees broadcast depends only on companion mode and not
                            // on the row count.
                            if (c.getCount() != 0) {
                                GroupDatastore.getDatastore().metadataForGroupsExistWithGroupType(false);
                            }

                            c.close();
                            if (ApplicationDelegate.useFriendlyCompanion()) {
                                Intent intent = new Intent(Downsync.GROUPS_OR_ATTENDEES_CHANGED);
                                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                            }

                            tempc = null;
                            break;
                        case audiences:
                            if (c.getCount() != 0) {
                                GroupDatastore.getDatastore().metadataForGroupsExistWithGroupType(false);
                                // Besides refreshing group metadata, the audiences are reloaded
                                // from the database.
                                AudienceDatastore.getDatastore().saveAudiencesFromDB();
                            }

                            c.close();
                            if (ApplicationDelegate.useFriendlyCompanion()) {
                                Intent intent = new Intent(Downsync.GROUPS_OR_ATTENDEES_CHANGED);
                                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                            }

                            tempc = null;
                            break;
                        case event_info:
                            // Re-initializes only when rows match, app settings exist and at least
                            // one row carries the current event id; in every other path the
                            // cursors are simply closed.
                            if (c.getCount() == 0) {
                                c.close();
                            } else if (AppSettingDatastore.getDatastore().getAppSettings() == null) {
                                c.close();
                            } else {
                                String eventID = AppSettingDatastore.getDatastore().getAppSettings().getEventId();
                                tempc = DbCache.getReadableDB().rawQuery("select * from " + tableName + " where event_id = ?", new String[]{String.valueOf(eventID)});
                                if (tempc.getCount() == 0) {
                                    tempc.close();
                                    c.close();
                                } else {
                                    tempc.close();
                                    c.close();
                                    ApplicationDelegate.initialize();
                                    tempc = null;
                                }
                            }

                            break;
                        case search_tags:
                            if (c.getCount() == 0) {
                                c.close();
                                tempc = null;
                                break;
                            }

                            c.close();
                            // With matching rows present, the visible tags other than priority and
                            // major_category are counted before the featured-tag update statement
                            // is run.
                            tempc = DbCache.getReadableDB().rawQuery("select count(*) from search_tags where tag_name <> 'priority' and tag_name <> 'major_category' and is_hidden = 0", new String[0]);
                            tempc.moveToFirst();

                            if (tempc.getInt(0) != 0) {
                                tempc.close();
                                DbCache.getReadableDB().execSQL(Downsync.UPDATE_TAGS_IS_FEATURED_STRING);
                            } else {
                                tempc.close();
                                DbCache.getReadableDB().execSQL(Downsync.UPDATE_TAGS_IS_FEATURED_STRING);
                            }

                            tempc = null;
                            break;
                        case agenda_items_tags:
                            if (c.getCount() == 0) {
                                c.close();
                                tempc = null;
                                break;
                            }

                            c.close();
                            // Without app settings there is nothing to update, so the branch ends
                            // with only the first cursor closed.
                            App owningApp = AppSettingDatastore.getDatastore().getAppSettings();
                            if (owningApp == null) {
                                tempc = null;
                                break;
                            }

                            // Looks up the featured value of the primary one-search tag whose
                            // parent is this app.
                            Cursor imageCursor = DbCache.getReadableDB().rawQuery("select featured from one_search_tags where type = ? AND parent_id = ?", new String[]{String.valueOf(App.ONE_SEARCH_TAG_APPS_PRIMARY), String.valueOf(owningApp.getAppId())});

                            if (imageCursor.getCount() == 0) {
                                // When no such tag row exists, the image source is reset to 0 and
                                // saved.
                                owningApp.setImageSourceInt(0);
                                owningApp.persist();
                            } else {
                                imageCursor.moveToFirst();
                                int featured = imageCursor.getInt(0);

                                // The app is saved only when the featured value differs, so an
                                // unchanged value causes no write.
                                if (featured != owningApp.getImageSourceInt()) {
                                    owningApp.setImageSourceInt(featured);
                                    owningApp.persist();
                                }
                            }
                            tempc = null;
                            break;
                        default:
                            // Tables without special handling only have their cursor closed.
                            c.close();
                            c = null;
                            tempc = null;
                    }
                }
                return null;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    //endregion
}
