package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadResponse;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.PollingSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.eventsync.EventSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main hub for syncing downsync requests.  The downsyncThread is the primary thread for the backend
 * work of an attempted downsync
 */
public class DownsyncManager implements ISyncTaskCallback {
    private static final String TAG = "DownsyncManager";

    private final AtomicBoolean killThread = new AtomicBoolean();
    private final Handler downsyncMgrHandler;

    /**
     * This is counted down by onServiceConnected and awaited by startBigSync.
     */
    private CountDownLatch eventDownloadServiceCountDownLatch = new CountDownLatch(1);
    private Bundle bigSyncBundle; // We keep this around if the downsync is cancelled but we want the bigsync to be attempted.
    SyncHandler syncHandler;
    private Runnable syncStartRunnable;
    private List<String> mllTables; // Tables whose changes affect multi-level lists.
    private SyncHandlerThread downsyncThread;
    /**
     * This holds the simple class names of tasks sent but not yet reported done. It drives
     * isSyncing and the completion check, and the downsync thread also reads it.
     */
    private final HashSet pendingTasks = new HashSet(9);
    /**
     * Keys 0 to 8 are the task ids sent as message what to the downsync thread.
     */
    private SparseArray<ISyncTask> tasks;

    Messenger eventDownloadServiceMessenger;
    Messenger messenger;
    private Messenger bigSyncMessenger;

    boolean eventDownloadServiceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            eventDownloadServiceBound = true;
            eventDownloadServiceMessenger = new Messenger(service);

            // We want to monitor the service for as long as we are connected to it.
            try {
                // Message 1 with replyTo gives the service bigSyncMessenger for its responses.
                // unbindBigSyncService sends message 2 with the same replyTo.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = bigSyncMessenger;
                eventDownloadServiceMessenger.send(msg);


            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do
                // anything with it
            }
            // This is counted down even when the registration send failed. The waiting thread then
            // proceeds, and its own send reports the failure.
            eventDownloadServiceCountDownLatch.countDown();
        }

        public void onServiceDisconnected(ComponentName className) {
            eventDownloadServiceMessenger = null;
            eventDownloadServiceBound = false;

        }
    };


    public DownsyncManager(AtomicBoolean shouldKill) {
        // Both handlers use the looper of the thread running this constructor, so that thread must
        // have one. All message handling and the one-minute restart happen there.
        messenger = new Messenger(downsyncMgrHandler = new Handler(new Handler.Callback() {
            boolean shouldHandleMessage = true;

                @Override
                public boolean handleMessage (Message msg){
                    String syncTask;
                    switch (msg.what) {
                        case 0:
                            // Returning false hands the message to the Handler's own
                            // handleMessage, which does nothing here.
                            if (!shouldHandleMessage) { return false;}
                            // Message from a downsync task to notify all that we updated the content provider.
                            syncTask = (String) msg.obj;
                            // The name must equal the simple class name that sendTask stored.
                            // Tasks of the same class share one entry.
                            pendingTasks.remove(syncTask);
                            // Only the last outstanding task completes the run. A big sync queued
                            // by a what-1 message takes precedence here, and finishSync is not
                            // called on that path.
                            if (pendingTasks.size() <= 0) {
                                if (bigSyncBundle != null) {
                                    startBigSync();
                                    return false;
                                }

                                // When the attendee sort order changed, finishSync waits until the
                                // sort index is rebuilt. The current attendeeOrder value is then
                                // stored under last_attendee_sort_method.
                                if (Attendee.AttendeeSortOrder.hasChanged()) {
                                    AsyncTaskInstrumentation.executeOnExecutor(new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()) {
                                        @Override
                                        protected void onPostExecute (Void aVoid){
                                            super.onPostExecute(aVoid);
                                            EventSetting.saveSettingValueForName(EventSetting.settingValueForName("attendeeOrder"), "last_attendee_sort_method");
                                            finishSync();
                                        }
                                    }, AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    finishSync();
                                }
                            }
                            break;
                        case 1:// Fired when a failure happen and we need to bigSync
                            if (!shouldHandleMessage) { return false;}
                            // Pending tasks are not cleared, so the big sync waits until every
                            // remaining task has reported done.
                            killThread.set(true); // we set this to true because we're going to kill the thread
                            bigSyncBundle = msg.getData(); // we may have a big sync bundle available
                            break;
                        case 2:// sets whether we handle any other messages
                                // obj is "true" or "false" from getMesssageForHandleMessageState.
                                // Anything but "false", in any case, enables handling.
                                shouldHandleMessage = !((String) msg.obj).equalsIgnoreCase(Boolean.toString(false));
                            break;

                        default:
                            break;
                    }
                    return true;
                }

            }));

        bigSyncMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what 2 from the service carries an EventDownloadResponse.
                if (msg.what != 2) {
                    super.handleMessage(msg);
                } else {
                    // Service responses are dropped until setSyncHandler has been called.
                    if (syncHandler == null) {
                        return;
                    }

                    if (msg.obj instanceof EventDownloadResponse) {
                        final EventDownloadResponse response = (EventDownloadResponse) msg.obj;
                        Message responseMessage = response.getMessage();

                        if (responseMessage != null) {
                            syncHandler.sendMessage(responseMessage);

                            // Response code 0 means the big sync succeeded and 5 means it failed.
                            // Both end by unbinding the service. Any other code is only forwarded
                            // to the sync handler, and the binding is kept.
                            if (responseMessage.what == 0 || responseMessage.what == 5) {
                                if (responseMessage.what == 0) {
                                    // the bigsync task will call notifyContentProvider and sendMessage(Integer)
                                    AsyncTaskInstrumentation.executeOnExecutor(new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // This runs off the main thread. It notifies the
                                            // multi-level list URI, tells the sync handler (what
                                            // 0), then runs the response's network calls and
                                            // stores the big sync time stamp.
                                            notifyContentResolverForBigSync();
                                            DownsyncManager.this.sendMessage(0);

                                            SyncTaskHelper.doNetworkCalls(response);
                                            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();
                                            return null;
                                        }
                                    }, AsyncTask.THREAD_POOL_EXECUTOR);

                                } else {
                                    //BigSync failed, start downsync tasks
                                    syncHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After 100 ms all nine tasks run again, starting with
                                            // ids 1 and 5 rather than the 0 to 8 order of sync().
                                            sendTask(1, 0, 5,
                                                    6, 7, 2, 3,
                                                    4, 8);
                                        }
                                    }, TimeUnit.MILLISECONDS.toMillis(100));
                                }
                                unbindBigSyncService();
                            }
                        }
                    }
                }
            }
        });

        // Only the current value is copied. Later changes to shouldKill are not seen in
        // killThread, while each task receives shouldKill itself.
        this.killThread.getAndSet(shouldKill.get());

        this.tasks = new SparseArray<>();
        this.tasks.put(0, new ThemeSync(shouldKill));
        this.tasks.put(1, new UserSync(shouldKill));
        this.tasks.put(2, new AttendeeSync(shouldKill));
        this.tasks.put(3, new ContactSync(null, shouldKill));
        this.tasks.put(4, new UserAggregateSync(shouldKill));
        this.tasks.put(5, new DatabaseSync(this, shouldKill));
        this.tasks.put(6, new EventSync(shouldKill));
        this.tasks.put(7, new NotificationSync(null, shouldKill));
        this.tasks.put(8, new PollingSync(shouldKill));
    }

    public boolean isSyncing() {
        return pendingTasks.size() > 0;
    }

    public void setSyncHandler(SyncHandler syncHandler) {this.syncHandler = syncHandler;}

    // ------------------------------------------------------------------------//
    // ISyncTaskCallback:
    // ------------------------------------------------------------------------//
    @Override
    public void sendMessage(Object message) {
        // Lists carry changed table names and go to notifyContentResolver. Integers are forwarded
        // to syncHandler as what. Any other type is ignored.
        if (message instanceof ArrayList) {
            sendMessage((ArrayList)message);
        } else if (message instanceof Integer) {
            sendMessage(((Integer)message).intValue());
        }
    }



    /**
     * The thread is created lazily. stop() drops it, and the next call builds a new thread, since
     * a thread that has quit cannot be started again.
     */
    protected SyncHandlerThread getDownSyncThread() {
        if (this.downsyncThread == null) {
            this.downsyncThread = new SyncHandlerThread("DownSyncThread") {
                @Override
                protected void handleMessage(Message msg) {
                    int taskId = msg.what;
                    Messenger replyTo = msg.replyTo;

                    ISyncTask task = DownsyncManager.this.tasks.get(taskId);
                    try {
                        if (task != null) {
                            task.sync(replyTo);
                        }
                    } catch (InterruptedException | IllegalStateException ex) {
                        // A task that is interrupted or hits an illegal state is reported with
                        // code 3 to the same replyTo.
                        SyncTaskHelper.sendDoneMessage(task, replyTo, 3);
                    }

                    // This runs after each task: while any task is still pending, the sync handler
                    // gets what 1. Tasks run one at a time in the order they were queued.
                    if (DownsyncManager.this.pendingTasks.size() > 0)
                    {
                        sendMessage(1);
                    }
                }
            };
        }
        return this.downsyncThread;
    }

    /**
     * If the downsyncThread isn't alive this will start the thread.<br/>
     * Please note that start can be called any number of times for different reasons
     * @return #DownsyncManager
     */
    public DownsyncManager start() {
        // Calling start while the thread is alive changes nothing.
        if (!getDownSyncThread().isAlive()) {
            getDownSyncThread().start();
        }
        return this;
    }


    public void sync() {
        // Until start() has run, this only logs. While tasks are pending, a second call is
        // ignored.
        if (!getDownSyncThread().isAlive()) {
            CCLogger.warn(TAG, "sync: ", "called to sync but thread is not alive.  was it started?");
        }
        else if (!isSyncing()) { // multiple calls to sync whilst one is in progress won't happen

            // Message used to set if the handler is allowed to handle messages or not (a stop's "false" still queued goes).
            downsyncMgrHandler.removeMessages(2);
            // This goes to the front of the queue so handling is re-enabled before any done
            // message from the tasks sent below.
            downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(true));

            // Tasks 0 to 8 run one after another on the downsync thread in this order.
            sendTask(0, 1,
                2, 3,
                4, 5,
                6, 7, 8);
        } else {
            CCLogger.warn(TAG, "sync: ", "already syncing. Current sync tasks: %s" + this.pendingTasks.toString());
        }
    }

    private void finishSync() {
        // A plain downsync is counted and broadcast, and the next sync is scheduled in one minute.
        finishSync(false, true);
    }

    /**
     * Used to finish a sync, whether it is a big sync, a downsync or both
     * @param bigSync {@code true} if this is a big sync, {@code false} otherwise
     * @param downSync {@code true} if this is a downsync, {@code false} otherwise
     */
    final void finishSync(boolean bigSync, boolean downSync) {
        // Big syncs are counted separately; a down sync that is not part of a
        // big sync is counted as a down sync only.
        if (bigSync && downSync) {
            // With both flags set, the run counts as a big sync and records its time stamp.
            // bigSync alone counts nothing, sends no broadcast and schedules no restart.
            AnalyticsEngine.incrementBigSyncCount();
            CCSyncTimeStampStore.getInstance().saveBigSyncTimeStamp();
        } else if (downSync) {
            AnalyticsEngine.incrementDownSyncCount();
        }

        if (downSync) {
            Intent syncFinishedIntent = new Intent("com.pelnenix.downsync.finished");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(syncFinishedIntent);
        }

        // This is sent whatever the flags.
        sendMessage(0);// the sync handler is notified as well as the broadcast above


        // we don't want to start the sync thread again only if this sync came from a bigsync.  We don't reset the thread,
        // so no need to actually do anything.  we also don't want to rerun the start for the sync.
        if (!bigSync) {
            // since we're no longer syncing unregister and do it again 60 seconds in the future
            downsyncMgrHandler.removeCallbacksAndMessages(null);// remove all pending requests
            // This drops every queued message and runnable on this handler, including an earlier
            // scheduled start, so exactly one restart stays scheduled one minute out.
            downsyncMgrHandler.postDelayed(getSyncStartRunnable(), TimeUnit.MINUTES.toMillis(1));
        }
    }

    /**
     * Returns the message that needs to be sent to the handler for this especial message
     * @param shouldHandleMessage {@code true} if the handler can handle messages, {@code false} otherwise
     * @return {@link Message} which can be sent to the handler
     */
    private Message getMesssageForHandleMessageState(final boolean shouldHandleMessage) {
        final Message message = Message.obtain();
        message.what = 2;
        message.obj = Boolean.toString(shouldHandleMessage);
        return message;
    }


    /**
     * If this manager is running, then stop it.<br/>
     * After this is called sync cannot be called again unless start is called
     */
    public void stop() {
        // With "false" at the front of the queue, the handler ignores done and big-sync messages
        // still queued behind it until sync() sends "true".
        downsyncMgrHandler.sendMessageAtFrontOfQueue(getMesssageForHandleMessageState(false));
        // A null object matches every what-0 message, so no queued done message can finish a sync
        // after stop.
        downsyncMgrHandler.removeMessages(0, null);// remove pending task-done messages
        downsyncMgrHandler.removeCallbacks(syncStartRunnable);

        // If no thread exists, getDownSyncThread creates an unstarted one here. Its handler is
        // null, and quitSafely below returns false and logs a warning.
        Handler downSyncHandler = getDownSyncThread().getHandler();
        if (downSyncHandler != null) {
            downSyncHandler.removeCallbacksAndMessages(null); // For good measure
        }

        // Clearing this lets the next sync() pass the isSyncing check.
        this.pendingTasks.clear();

        if (!getDownSyncThread().quitSafely()) {
            CCLogger.warn(TAG, "stop: ", "thread asked to quit but returned false.  was it running?");
        }

        sendMessage(0);

        // A new thread is created on the next start.
        this.downsyncThread = null;

        // Reset the polling sync time static var.
        PollingSync.resetLastSyncTime();
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed. onServiceConnected later arrives on the main
     * thread and releases the latch.
     */
    void bindBigSyncService() {
        Intent intent = new Intent(ApplicationDelegate.getContext(), EventDownloadService.class);
        ApplicationDelegate.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void unbindBigSyncService() {
        if (eventDownloadServiceBound) {
            if (eventDownloadServiceMessenger != null) {
                // Tell the service that we no longer need to be served, then unbind the service
                // If the service has already been unbound, by the framework, this call will
                // throw a RemoteException, which we can safely catch and not worry about.
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = bigSyncMessenger;
                    eventDownloadServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // In this case the service has crashed before we could even do
                    // anything with it
                }
            }

            ApplicationDelegate.getContext().unbindService(serviceConnection);

            // A CountDownLatch cannot be reset, so the next startBigSync needs a fresh one to wait
            // for the next onServiceConnected. The bound flag is cleared here because
            // onServiceDisconnected is not called for an explicit unbind.
            eventDownloadServiceCountDownLatch = new CountDownLatch(1);
            eventDownloadServiceBound = false;

        }
    }

    /**
     * This tries to do a bigsync it won't wait for the request to ping back, but tries to force a bigsync
     */
    private void startBigSync() {
        startBigSync(bigSyncBundle, false);
        bigSyncBundle = null;// only allow a big sync to be called once
    }

    private void startBigSync(final Bundle bigSyncBundle, final boolean isRedownload) {
        bindBigSyncService();
        killThread.set(false); // we reset this so we can fire the message request to the EventDownloadService
        // getString returns null when the bundle has no "big_sync_url", and the request is then
        // built with a null database url.
        final String bigSyncUrl = bigSyncBundle.getString("big_sync_url");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // We are running on a background thread now, block this thread until the onServiceConnected method executes on the UI thread
                try {
                    // The wait lasts at most 8000 ms. On timeout nothing is sent to the service;
                    // only the failure message is posted.
                    boolean completed = eventDownloadServiceCountDownLatch.await(8000, TimeUnit.MILLISECONDS);

                    if (!completed) {
                        // Service didn't connect in the timeout window
                        sendBigsyncFailedMessage();
                        return;
                    }

                    final EventDownloadRequest.Builder builder = new EventDownloadRequest.Builder();
                    // isUserInitiated is true only for forceRedownloadEventDatabase.
                    final EventDownloadRequest request = builder.databaseUrl(bigSyncUrl)
                            .taskType(4).isUserInitiated(isRedownload)
                            .eventOid(Event.getSelectedEventOid()).build();

                    Message msg = Message.obtain(null, 4, request);
                    eventDownloadServiceMessenger.send(msg);

                } catch (InterruptedException | RemoteException e) {
                    sendBigsyncFailedMessage();
                }
            }
        }).start();
    }

    /**
     * Sends a message to the sync handler that the sync failed
     */
    private void sendBigsyncFailedMessage() {
        // The failure goes straight to syncHandler, not through bigSyncMessenger, so the task
        // retry and unbind in that handler do not run for it. syncHandler must be set before a big
        // sync starts.
        Message syncFailedMessage = Message.obtain(null, 5, Integer.valueOf(5));
        syncHandler.sendMessage(syncFailedMessage);
    }


    /**
     * This tries to launch a bigsync and reinitialize the entire database.
     * It waits for the EventDownloadService to be in a state where it is able to accept
     * requests, and then sends a request to perform the bigsync
     *
     * @param bigSyncUrl the url of the event database to download
     */
    protected void forceRedownloadEventDatabase(String bigSyncUrl) {
        // This uses its own bundle and leaves the queued bigSyncBundle field untouched.
        final Bundle bigSyncBundle = new Bundle();
        bigSyncBundle.putString("big_sync_url", bigSyncUrl);

        startBigSync(bigSyncBundle, true);
    }

    /**
     * Method to notify ContentResolvers associated with activities in the downsync that all data has been re-downloaded
     */
    final void notifyContentResolverForBigSync() {
        // Only the multi-level-lists URI is notified. With no resolver or no selected event,
        // nothing is sent.
        ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
        if (cr == null) {
            return;
        }

        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return;
        }

        cr.notifyChange(
                EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(),
                null);
    }

    protected void sendTask(int... taskIds) {
        Handler handler = getDownSyncThread().getHandler();
        // Before start() the thread has no looper, so nothing is queued or marked pending.
        if (handler == null) {
            return;
        }

        for (int taskId : taskIds) {
            Message msg = Message.obtain();
            msg.what = taskId;
            msg.replyTo = messenger;
            handler.sendMessage(msg);
            // Ids must be keys of tasks, 0 to 8.
            pendingTasks.add(tasks.get(taskId).getClass().getSimpleName());
        }
    }


    /**
     * One shared instance lets stop() remove the posted restart with removeCallbacks.
     */
    public Runnable getSyncStartRunnable() {
        if (syncStartRunnable == null) {
            syncStartRunnable = new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            };
        }
        return syncStartRunnable;
    }

    public void sendMessage(ArrayList<?> message) {
        notifyContentResolver(message);
    }

    /**
     * The message is dropped when no sync handler is set.
     */
    public void sendMessage(int message) {
        if (syncHandler != null) {
            Message msg = Message.obtain();
            msg.what = message;

            syncHandler.sendMessage(msg);
        }
    }

    /**
     * This will only be called when the data is to be updated.
     */
    private void notifyContentResolver(ArrayList<?> activeDatabaseTables) {

        // Changed table names map to URI segments, such as custom_list_items to custom-lists.
        // Example: ["activities"] notifies activities, multi-level-lists, event-compass and
        // activity-tracks.
        try { // Catch Exception that normally would crash the app.
            final Event selectedEvent = Event.getSelectedEvent();

            if (selectedEvent == null) {
                return;
            }

            // The theme json is refreshed even when no content resolver is available.
            if (activeDatabaseTables.contains("themes")) { // if themes are active
                Theme.refreshCachedThemeJson(); // refresh the cached theme json
            }

            ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
            if (cr == null) {
                return;
            }

            if (activeDatabaseTables.contains("custom_list_items")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "custom-lists").build(), null);
            }

            if (activeDatabaseTables.contains("maps")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null);
            }

            if (activeDatabaseTables.contains("locations")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "locations").build(), null);
            }

            if (activeDatabaseTables.contains("activities")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "activities").build(), null);
            }

            if (activeDatabaseTables.contains("launch_items")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "launch-items").build(), null);
            }

            if (activeDatabaseTables.contains("banners")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "banners").build(), null);
            }

            if (activeDatabaseTables.contains("contacts")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "contacts").build(), null);
            }

            if (activeDatabaseTables.contains("maps")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "maps").build(), null);
            }

            // Surveys are announced by local broadcast instead of a content URI.
            if (activeDatabaseTables.contains("surveys")) {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.eventSurveyUpdated"));
            }

            if (activeDatabaseTables.contains("beacon_triggers")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "beacon_triggers").build(), null);
            }

            if (activeDatabaseTables.contains("group_restrictions")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "group-restrictions").build(), null);
            }

            if (activeDatabaseTables.contains("translations")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "translations").build(), null);
            }

            if (activeDatabaseTables.contains("entity_policies")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policies").build(), null);
            }

            if (activeDatabaseTables.contains("entity_policy_memberships")) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "entity-policy-memberships").build(), null);
            }

            // Here we check if the change set affects Multi-Level Lists and fire the appropriate notification.
            if (changesAffectMultiLevelLists(activeDatabaseTables)) {
                cr.notifyChange(EventContentProvider.buildEntityUri(selectedEvent, "multi-level-lists").build(), null);
                cr.notifyChange(EventContentProvider.buildListUri(selectedEvent, "event-compass").build(), null);
            }

            if (activeDatabaseTables.contains("activities") ||
                    activeDatabaseTables.contains("tracks") ||
                    activeDatabaseTables.contains("locations")||
                    activeDatabaseTables.contains("schedule_items") ||
                    activeDatabaseTables.contains("group_restrictions") ||
                    activeDatabaseTables.contains("assets"))
            {
                cr.notifyChange(EventContentProvider.buildListUri(selectedEvent, "activity-tracks").build(), null);
            }

        } catch (RuntimeException e) {
            CCLogger.error(TAG, "notifyContentResolver", "Catching an exception that would normally crash the app.", e);

        }
    }

    /**
     * Method to test whether or not the tables involved in the change set affect Multi-Level Lists.
     *
     * @param activeDatabaseTables A Goofy way to detect whether a change affects MLLs:
     *                             Examine the list of tables involved in the change and check for the presence of certain tables.
     *                             This will give a pretty good indication of whether or not any MLL caches have been invalidated.
     * @return Boolean value to indicate whether or not the changes affect MLLs.
     */
    private boolean changesAffectMultiLevelLists(final ArrayList<?> activeDatabaseTables) {
        // Example: ["tags"] gives true and ["tracks"] gives false, since tracks only reaches the
        // activity-tracks notification. The table list is built once on first use.
        boolean affectsMultiLevelLists = false;

        if (this.mllTables == null) {
            this.mllTables = new ArrayList<>();
            this.mllTables.add("organizations");
            this.mllTables.add("activities");
            this.mllTables.add("people");
            this.mllTables.add("tags");
            this.mllTables.add("maps");
            this.mllTables.add("group_restrictions");
        }

        for (final String tableName : mllTables) {
            affectsMultiLevelLists = activeDatabaseTables.contains(tableName);

            if (affectsMultiLevelLists) {
                break;
            }
        }

        return affectsMultiLevelLists;
    }

}
